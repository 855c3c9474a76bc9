package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's obfuscated menu item helper {@code g}, which no served jar
 * has. {@code b} shows the item's progress action view, {@code a} hides it again.
 */
public final class g {
    private g() {
    }

    public static void b(MenuItem menuItem) {
        menuItem.expandActionView();
    }

    public static void a(MenuItem menuItem) {
        menuItem.collapseActionView();
    }
}
