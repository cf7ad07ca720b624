/*
 * Tests the up navigation of AndromoActivity under Robolectric, through a Screen subclass whose
 * parent list and detail flag are static fields. installHome registers Home with the package
 * manager so that it counts as installed, and lists an uninstalled class ahead of it. Each test
 * starts a Screen with the app theme and checks whether the action bar shows the up arrow. It then
 * clicks the home item to see which activity starts and whether the screen finishes.
 */
package com.cynodex.laguostnarutonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** The parent screen, installed in @Before as the manifest would declare it. */
    public static class Home extends Activity {
    }

    /** A screen as the Audio2640NN screens make one, with the parent list and detail flag set here. */
    public static class Screen extends AndromoActivity {
        /**
         * Static so that a test can set them before Robolectric constructs the activity, which
         * reads them through the overrides below.
         */
        static String[] parents;
        static boolean detail;
        private final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
        /**
         * Record the arguments of onToolbarSwatchReady so that the tests can assert the toolbar
         * colours.
         */
        int swatch;
        int textColor;

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isDetailActivity() {
            return detail;
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
            this.swatch = toolbarColor;
            this.textColor = textColor;
        }

        @Override
        protected void setContentView() {
            setContentView(new FrameLayout(this));
        }
    }

    @Before
    public void installHome() {
        ActivityInfo info = new ActivityInfo();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = Home.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        // Reset here because static fields would otherwise carry one test's setting into the next.
        Screen.detail = false;
        // The first name is not installed, so up has to skip it and choose Home.
        Screen.parents = new String[] {"com.cynodex.laguostnarutonew.NotInstalled", Home.class.getName()};
    }

    private static Screen start() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
        // The theme is set before setup() runs onCreate, so the toolbar is built with AppTheme.
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    private static boolean showsUp(Screen screen) {
        // True when the action bar shows the up arrow.
        return (screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void upOpensTheFirstInstalledParentOverTheStack() {
        Screen screen = start();
        assertTrue(showsUp(screen));
        assertEquals(screen.getColor(R.color.color_primary), screen.swatch);
        // -1 is the colour int 0xFFFFFFFF, opaque white, expected as the text colour on the
        // primary-coloured toolbar.
        assertEquals(-1, screen.textColor);

        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Home.class.getName(), up.getComponent().getClassName());
        // Up returns to the parent by clearing whatever sits above it on the stack, and the screen
        // itself finishes.
        assertNotEquals(0, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void detailScreenGoesUpByClosing() {
        Screen.detail = true;
        Screen screen = start();
        assertTrue(showsUp(screen));

        shadowOf(screen).clickMenuItem(android.R.id.home);

        // A detail screen starts no activity on up; it only finishes.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noUpWhenNoListedParentIsInstalled() {
        // With no listed parent installed, the up arrow stays hidden.
        Screen.parents = new String[] {"com.cynodex.laguostnarutonew.NotInstalled"};
        assertFalse(showsUp(start()));
    }
}
