/*
 * onCreate sets the layout through the subclass, then either installs the toolbar as the action
 * bar, with Up tied to isParentReachable, or hides it. It also schedules onDelayedAdLoad on the
 * decor view; onDestroy removes that callback so it cannot fire after the screen is gone.
 * onPostCreate resolves the toolbar colours from theme attributes, colours the status bar unless
 * the subclass does so, and passes both colours to onToolbarSwatchReady. The Up item just finishes
 * the screen.
 */
package com.mivorio.dev775341.app914411;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it sets the screen's layout, puts up its toolbar, shows Up when a parent
 * screen is reachable, and tells the screen the toolbar's colours and when to load its ads again.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long DELAYED_AD_LOAD_MILLIS = 1000;

    /**
     * Held in a field so that onDestroy can pass this same instance to removeCallbacks; a new
     * Runnable there would not match the posted one.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the status bar itself instead of the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** The class names of the screens that this one goes Up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar exists only once the subclass's layout
        // is set.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // With the toolbar disabled, GONE also frees the space the toolbar takes in the
                // layout.
                toolbar.setVisibility(Toolbar.GONE);
            }
        }
        getWindow().getDecorView().postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    /**
     * Once the screen has built its views, hands it the toolbar's background colour (colorPrimary)
     * and the toolbar theme's text colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // A toolbar theme id of zero falls back to the activity itself, so the text colour then
        // comes from the screen's own theme.
        int foreground = ThemeUtils.getForegroundColor(toolbarTheme != 0
                ? ThemeUtils.createThemedContext(this, toolbarTheme) : this);
        // setStatusBarColor exists only from Lollipop (API 21), so older devices keep their
        // default status bar.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(background);
        }
        onToolbarSwatchReady(background, foreground);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        // Without a support action bar (toolbar disabled or absent) the title goes to the
        // activity's own title instead.
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /** Called with the screen's own menu inflated; the base adds nothing to it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called a second after the screen is created, to load its ads again. */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up button; finishing returns to whatever screen lies below in
        // the back stack and starts no parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether any of the screen's parent screens is an activity of this app.
     */
    public static class ParentChecker {
        /**
         * navigationStyle is not used. Each parent class name is looked up with the package
         * manager under this app's package. The first name that resolves gives true, a
         * NameNotFoundException moves on to the next name, and an empty array gives false.
         */
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return false;
        }
    }
}
