package com.mivorio.dev396765.app377067;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: sets the screen's layout and toolbar, offers Up navigation when a
 * parent screen can be reached, reports the screen to analytics, and hands the toolbar colour and
 * a delayed ad load to the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();

    /**
     * Finds whether one of a screen's parent screens (its parent class names) exists in the app.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class.forName(name, false, activity.getClassLoader());
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called first in onCreate.
     */
    protected abstract void setContentView();

    /**
     * The toolbar colour is known (-1 for none), with the fallback colour for the controls.
     */
    protected void onToolbarSwatchReady(int color, int fallback) {
    }

    /**
     * Called a moment after the screen is created, so the ad does not slow its start.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }

        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        final int toolbarColor = colors.getColor(0, -1);
        colors.recycle();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onToolbarSwatchReady(toolbarColor, -1);
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_DELAY_MILLIS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends the screen's own menu set-up; showMenu false shows no menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
