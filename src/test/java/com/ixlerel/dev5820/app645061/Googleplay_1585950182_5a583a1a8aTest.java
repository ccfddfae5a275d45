package com.ixlerel.dev5820.app645061;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Googleplay_1585950182_5a583a1a8aTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensTheMarketLink() {
        new Googleplay_1585950182_5a583a1a8a().runIntent(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.ixlerel.dev5820.app645061", started.getDataString());
    }

    @Test
    public void fallsBackToTheWebLinkWhenNoStoreAppTakesIt() {
        String web = "http://play.google.com/store/apps/details?id=com.ixlerel.dev5820.app645061";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);

        new Googleplay_1585950182_5a583a1a8a().runIntent(app);

        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
