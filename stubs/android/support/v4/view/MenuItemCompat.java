/*
 * Stand-in for the support library's MenuItemCompat (com.android.support:support-compat), which
 * is served only as an AAR, under the names of the shrunk build the app calls: a() collapses an
 * item's action view and b() expands it, done through the framework's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
