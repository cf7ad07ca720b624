/*
 * Stand-in for the screens' ad helper, which would place a banner ad into a screen's ad layout.
 * This app shows no ads: the layout is hidden, so it takes no room, and a restart has nothing to
 * reload.
 */
package com.cynodex.laguostnarutonew;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void attach(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }
}
