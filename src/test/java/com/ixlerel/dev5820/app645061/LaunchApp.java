package com.ixlerel.dev5820.app645061;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app in its host, Robolectric: resolves the manifest's MAIN/LAUNCHER activity, starts
 * it and prints what the screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            System.out.println("No MAIN/LAUNCHER activity in the manifest");
            return;
        }
        ActivityInfo info = found.get(0).activityInfo;
        main.setClassName(context, info.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + info.name + ": " + activity.getTitle());
    }
}
