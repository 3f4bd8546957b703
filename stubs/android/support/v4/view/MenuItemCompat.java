/*
 * Stand-in for android.support.v4.view.MenuItemCompat: expandActionView(MenuItem) shows the item's
 * action view (the refresh progress), collapseActionView(MenuItem) hides it; the framework's
 * MenuItem does the work.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
