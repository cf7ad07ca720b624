/*
 * Stand-in for the support library's AppCompatResources (com.android.support:appcompat-v7), which
 * is served only as an AAR: just the member this app calls, done through the framework.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {

    private AppCompatResources() {
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
