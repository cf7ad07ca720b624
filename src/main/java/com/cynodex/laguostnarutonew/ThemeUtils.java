package com.cynodex.laguostnarutonew;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colours the screens take from their theme: the theme's attributes, and the text colours of the
 * toolbar theme that the control strip follows.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute gives, or 0 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource, such as a theme, a theme attribute names, or 0 when the theme has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour: what is active on a toolbar of that theme. */
    public static int getTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of what is inactive beside the given active colour, as a toolbar dims it: the
     * active colour at the opacity of the theme's secondary text colour, or the active colour
     * itself when the theme has none.
     */
    public static int getSecondaryTextColor(Context themedContext, int activeColor) {
        TypedArray values = themedContext.obtainStyledAttributes(
                new int[] {android.R.attr.textColorSecondary});
        int color = activeColor;
        if (values.hasValue(0)) {
            color = (values.getColor(0, 0) & 0xFF000000) | (activeColor & 0x00FFFFFF);
        }
        values.recycle();
        return color;
    }
}
