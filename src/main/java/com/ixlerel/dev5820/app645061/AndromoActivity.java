package com.ixlerel.dev5820.app645061;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the content through the {@link #setContentView()} hook and
 * the toolbar (the theme's action bar) with its title and colours, navigates up to a parent screen
 * when one is reachable, and has the screen load its ad once it shows. The analytics hooks are for
 * the screens to override; no analytics service runs here.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds a screen's parent: the first of its parent classes that is an activity of this app.
     */
    public static class ParentChecker {

        /**
         * @param navigationStyle the app's navigation style; in "material" the toolbar's up button
         *                        leads to the parent
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // True when one of the listed parent classes resolves to an activity of the installed
            // app.
            return parentIntent(activity) != null;
        }

        /**
         * Tries the names in array order, so the first one that resolves wins. Returns null when
         * none resolves, and so also for an empty array.
         */
        static Intent parentIntent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                Intent parent = new Intent().setClassName(activity, className);
                // resolveActivity gives null for a class the package does not declare as an
                // activity, so such a name is skipped rather than started.
                if (activity.getPackageManager().resolveActivity(parent, 0) != null) {
                    return parent;
                }
            }
            return null;
        }
    }

    /**
     * Built on the thread that constructs the activity, the main thread, so the posted ad load
     * runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Keeps the ad load to one post per activity instance, however often the screen resumes.
     */
    private boolean adLoadPosted;

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** The class names of the screens that this one goes up to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Whether the status bar takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The toolbar's colours are known: the theme's primary colour, and a swatch colour for the
     * screen's own controls, or -1 for the theme's.
     */
    protected void onToolbarSwatchReady(int primary, int secondary) {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Runs once the screen shows, to load its ad. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * @param addItems whether the base adds menu items of its own; it has none
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // Null when the theme has no action bar. Then there is nothing to configure.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                // The base answers false for isParentReachable, so the up arrow shows only where a
                // screen overrides it.
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the screen's onCreate, so that its views are there
        int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // Window.setStatusBarColor exists only from API 21.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(primary);
        }
        // -1 means no swatch colour, so the screen keeps the theme's colours for its controls.
        onToolbarSwatchReady(primary, -1);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // Posted rather than called, so the ad load runs after the resume has finished.
            handler.post(this::onDelayedAdLoad);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up arrow.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = ParentChecker.parentIntent(this);
            if (parent != null) {
                // With CLEAR_TOP, a parent already on the back stack is brought forward and the
                // screens above it are removed, rather than a second copy being stacked.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Reached also when isParentReachable is true but no parent class resolves.
        return super.onOptionsItemSelected(item);
    }
}
