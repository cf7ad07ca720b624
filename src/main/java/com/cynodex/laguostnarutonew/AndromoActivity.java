package com.cynodex.laguostnarutonew;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it gives each screen its layout (setContentView()) and the theme's action bar
 * with the screen's title and an up button to the parent screen, hands the toolbar color to the
 * screen (onToolbarSwatchReady), and reports each screen view under the screen's analytics title
 * and type.
 */
public abstract class AndromoActivity extends Activity {

    private static final String TAG = "AndromoActivity";

    /**
     * Tells whether a parent screen named in the activity's getParentClassNamesArray is installed,
     * so up navigation can open it. The answer is looked up once and kept.
     */
    public static class ParentChecker {

        private Boolean reachable;

        /**
         * @param variant the UI variant the screen was made for ("material"); the app has only
         *                that one, so it does not narrow the search.
         */
        public boolean isReachable(Context context, String variant) {
            if (reachable == null) {
                reachable = findParent(context) != null;
            }
            return reachable;
        }
    }

    /**
     * The first class named in the activity's parent list that this package declares as an
     * activity, or null.
     */
    static String findParent(Context context) {
        if (!(context instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) context).getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        for (String name : names) {
            try {
                packageManager.getActivityInfo(new ComponentName(context, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: try the next name
            }
        }
        return null;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the base colors the window (status bar) with the toolbar color. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens this one navigates up to, the first reachable one wins. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes up by closing itself, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen is built, with the toolbar color (-1 when the theme gives none) and
     * the toolbar text color (-1: take it from the theme's toolbar_theme).
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        boolean hasToolbarColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        int toolbarColor = hasToolbarColor ? value.data : -1;
        if (hasToolbarColor && getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "screen view: " + getActivityTypeForAnalytics() + " / "
                + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends the screens' onCreateOptionsMenu. With handleCustomWindowColor the item icons take the
     * toolbar theme's text color, as they sit on the custom-colored toolbar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu,
            boolean handleCustomWindowColor) {
        TypedValue value = new TypedValue();
        if (handleCustomWindowColor && getTheme().resolveAttribute(R.attr.toolbar_theme, value, true)) {
            TypedArray array = obtainStyledAttributes(value.resourceId,
                    new int[] {android.R.attr.textColorPrimary});
            int color = array.getColor(0, 0);
            array.recycle();
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        String parent = isDetailActivity() || !isParentReachable() ? null : findParent(this);
        if (parent != null) {
            startActivity(new Intent().setClassName(this, parent)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
        return true;
    }

    /** What the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
