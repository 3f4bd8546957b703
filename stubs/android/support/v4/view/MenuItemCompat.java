/*
 * Stand-in for android.support.v4.view.MenuItemCompat: b(MenuItem) expands the item's action view
 * (the refresh progress), a(MenuItem) collapses it; the framework's MenuItem does the work.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
