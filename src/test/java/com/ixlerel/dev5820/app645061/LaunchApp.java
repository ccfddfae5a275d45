/*
 * Launches the app's own MAIN/LAUNCHER activity under Robolectric and prints a text dump of what
 * it shows. The launcher intent is resolved through the package manager and AudioService is handed
 * to Host. The activity is then built and run through setup(), and Host is drained. collect
 * flattens the decor view once for the whole screen, and again per RecyclerView row. That keeps
 * list rows and top-level buttons in separate listings.
 */
package com.ixlerel.dev5820.app645061;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host, Robolectric: resolves the manifest's MAIN/LAUNCHER activity, starts
 * it (its services run as Android runs them) and prints what the screen shows: the title, the
 * list's rows and the buttons. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so a launcher activity of another installed
        // package can never be picked.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        // An app with no launcher entry prints a message and returns instead of failing the run.
        if (found.isEmpty()) {
            System.out.println("No MAIN/LAUNCHER activity in the manifest");
            return;
        }
        // If the manifest declares several launcher activities, only the first match is started.
        ActivityInfo info = found.get(0).activityInfo;
        main.setClassName(context, info.name);
        Host host = new Host();
        // AudioService is handed to host before the activity exists, and drain() runs only after
        // setup() has taken the activity through create, start and resume.
        host.bind(AudioService.class);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), main).setup().get();
        host.drain();

        // AppCompat activities show the support action bar's title, so that title is preferred
        // when there is a bar; otherwise the window title is used.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Title: " + title);
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof RecyclerView) {
                RecyclerView list = (RecyclerView) view;
                // getChildCount counts only row views currently attached, not adapter items, so
                // rows scrolled out of the laid-out area are not printed.
                for (int i = 0; i < list.getChildCount(); i++) {
                    List<View> cells = new ArrayList<>();
                    collect(list.getChildAt(i), cells);
                    // Activated rows are marked with "*"; both prefixes have the same width, so
                    // the columns line up.
                    StringBuilder row = new StringBuilder(list.getChildAt(i).isActivated() ? "Row * " : "Row   ");
                    for (View cell : cells) {
                        if (cell instanceof TextView && cell.getVisibility() == View.VISIBLE) {
                            row.append(" | ").append(((TextView) cell).getText());
                        }
                    }
                    System.out.println(row);
                }
            }
        }
        // collect never descends into a RecyclerView, so buttons inside list rows are left out
        // here and appear only as part of their row.
        for (View view : views) {
            if (view instanceof ImageButton) {
                // getResourceEntryName throws Resources.NotFoundException for an id with no
                // resource, so every ImageButton on the screen needs an id.
                System.out.println("Button " + activity.getResources().getResourceEntryName(view.getId())
                        + (view.getVisibility() == View.VISIBLE ? " shown" : " hidden")
                        + (view.isEnabled() ? "" : ", disabled"));
            }
        }
    }

    /**
     * Pre-order walk: each view is added before its children. A RecyclerView is added but not
     * entered, so its rows are handled by the row loop in launch().
     */
    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup && !(view instanceof RecyclerView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }
}
