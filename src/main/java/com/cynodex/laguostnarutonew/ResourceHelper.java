package com.cynodex.laguostnarutonew;

import android.content.Context;

/**
 * The app's name, which the "listening to" text shares when no track is named. A screen looks up
 * the name's resource once and keeps it.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /** The string resource of the app's name: the manifest's label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
