package com.drameto.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. Its onCreate has the screen set its content view (setContentView()) and
 * sets up the window's action bar as the toolbar, with an Up arrow when a parent screen can be
 * reached. Once the screen's own onCreate is done (onPostCreate), it hands the toolbar colours to
 * onToolbarSwatchReady, and a moment later calls onDelayedAdLoad.
 */
public class AndromoActivity extends Activity {

    /** How long after the screen is up onDelayedAdLoad is called. */
    static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Bound to the main looper, so onDelayedAdLoad runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be reached: one of the class names its
     * getParentClassNamesArray() gives is another activity of this app. The answer is kept.
     * The style argument names the navigation style; every screen passes "material", where the way
     * up is the toolbar's Up arrow. The answer does not depend on it.
     */
    public static class NavigationHelper {
        /**
         * Null until first asked. After that the first answer is kept for this helper's life, so
         * later changes to the parent names are not seen.
         */
        private Boolean reachable;

        public NavigationHelper() {
        }

        boolean canReachParent(Activity activity, String theme) {
            if (reachable == null) {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }

        /** The first parent class name that is another activity of the app, or null. */
        static String findParent(Activity activity) {
            // Only AndromoActivity screens name parents; any other activity has none.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                // Null names, empty names and the screen's own class are skipped, so a screen
                // never counts as its own parent.
                if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // The name is looked up in this app's package. The call throws when no such
                    // activity is declared there, and the loop tries the next name.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView() comes before getActionBar(), so the screen's layout is in place when
        // the action bar is set up.
        setContentView();
        ActionBar actionBar = getActionBar();
        // A theme without an action bar gives null, and then nothing is set.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when the screen reports a reachable parent;
                // onOptionsItemSelected checks the same two conditions.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 stands for no colour here, and the window is painted only with a real colour.
        int color = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
        // Stays -1 when the theme names no toolbar theme.
        int textColor = -1;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, toolbarTheme));
        }
        if (getHandleCustomWindowColor() && color != -1) {
            getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }
        onToolbarSwatchReady(color, textColor);
        // Clearing first keeps a single pending call if onPostCreate runs again on this instance.
        handler.removeCallbacks(delayedAdLoad);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending call so onDelayedAdLoad never runs after the screen is destroyed.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * The screens call this after filling the menu. The base adds no items of its own; the flag is
     * false at every caller and changes nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here, and only while it is shown; anything else goes to the
        // platform.
        if (item.getItemId() == android.R.id.home && isToolbarEnabled() && isParentReachable()) {
            String parent = NavigationHelper.findParent(this);
            if (parent != null) {
                // CLEAR_TOP brings back a parent already on the stack and closes the screens above
                // it, instead of adding a new one. This screen finishes either way.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform hook is routed to the method screens override; the base's null keeps
        // nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    /** What the screen keeps across a configuration change (read back with getLastNonConfigurationInstance). */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Sets the screen's content view; called from onCreate. */
    protected void setContentView() {
    }

    /** The toolbar's colour and its text colour, each -1 when the theme gives none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once, a moment after the screen is up, for ads that load late. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** True when the base itself paints the window in the toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screens that are this screen's parent. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the toolbar shows an Up arrow to the parent. */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
