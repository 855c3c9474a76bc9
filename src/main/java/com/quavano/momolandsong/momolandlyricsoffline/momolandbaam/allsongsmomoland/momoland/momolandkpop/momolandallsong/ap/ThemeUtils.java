package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour that the theme attribute names. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource id that the theme attribute refers to, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour; the primary colour if the theme has none. */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return values.getColor(0, primaryColor);
        } finally {
            values.recycle();
        }
    }
}
