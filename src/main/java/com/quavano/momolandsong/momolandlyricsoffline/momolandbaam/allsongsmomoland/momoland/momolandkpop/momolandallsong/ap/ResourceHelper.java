package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.content.Context;

/** Texts and colours taken from the app's resources. */
public final class ResourceHelper {
    private ResourceHelper() {
    }

    /** The app's name, shared when no track can be named. */
    public static String getShareTitle(Context context, int themeColor) {
        // This returns the app label from the package manager, the same text whatever the theme
        // colour is.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's primary colour. */
    public static int resolveThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }
}
