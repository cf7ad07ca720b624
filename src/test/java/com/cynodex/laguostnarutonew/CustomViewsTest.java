/*
 * Checks three custom views under Robolectric, each built from an attribute set inside an activity
 * the test class creates. The views are AspectRatioImageView, whose measured height follows its
 * drawable's ratio with an optional ancestor width cap, TintableImageView, whose color filter
 * follows its drawable state, and SlidingPanel, whose fade-out ends GONE and survives a parcelled
 * save and restore. Building views from attribute sets sets the same attrs a layout would.
 */
package com.cynodex.laguostnarutonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static int exactly(int size) {
        // EXACTLY specs fix the measured width at the given size, leaving the height as the only
        // value the view derives.
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewFollowsDrawableRatioWithinAncestorCap() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width")
                .addAttribute(R.attr.ratioParent, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        // aspectMatch width derives the height from the width. ratioParent names an ancestor id,
        // and widthRatio scales that ancestor's width into a cap on the width used.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The 200x100 bitmap gives a height-to-width ratio of 1/2.
        view.getDrawable().setBounds(0, 0, 200, 100);

        // No ancestor with the id: the height follows the whole width.
        view.measure(exactly(300), exactly(300));
        // Width 300 times ratio 100/200 gives 150; the delta of 1 allows rounding.
        assertEquals(150, view.getMeasuredHeight(), 1);

        // An ancestor 400 wide at ratio 0.5 caps the width it measures against to 200.
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        parent.addView(view);
        // The cap is 400 * 0.5 = 200, below the 300 measured, so the height becomes 200 / 2 = 100.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        view.measure(exactly(300), exactly(300));
        assertEquals(100, view.getMeasuredHeight(), 1);

        // In a window with no ancestor of the id, the search stops at the window's root.
        AspectRatioImageView shown = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width")
                .addAttribute(R.attr.ratioParent, "@android:id/empty")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        // Shares the 200x100 drawable, so the ratio is 1/2 again.
        shown.setImageDrawable(view.getDrawable());
        activity.setContentView(shown);
        shown.measure(exactly(300), exactly(300));
        // No ancestor carries the id, so no cap applies and the height is 300 / 2 = 150, as in the
        // first case.
        assertEquals(150, shown.getMeasuredHeight(), 1);
    }

    @Test
    public void tintableImageViewTintsForItsDrawableState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark")
                .build();
        TintableImageView view = new TintableImageView(activity, attrs);
        android.content.res.ColorStateList colors =
                activity.getColorStateList(android.R.color.primary_text_dark);

        view.setEnabled(true);
        // The filter is SRC_IN with whatever color the tint list gives for the view's current
        // drawable state.
        assertEquals(new PorterDuffColorFilter(colors.getColorForState(view.getDrawableState(), 0),
                PorterDuff.Mode.SRC_IN), view.getColorFilter());
        int enabledColor = colors.getColorForState(view.getDrawableState(), 0);

        view.setEnabled(false);
        int disabledColor = colors.getColorForState(view.getDrawableState(), 0);
        // The two states map to different colors, so the next assertion proves the filter changed
        // with the state.
        assertNotEquals(enabledColor, disabledColor);
        assertEquals(new PorterDuffColorFilter(disabledColor, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesOutAndStaysGoneAcrossSavedState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "100")
                .build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        // An id is needed for saveHierarchyState to store the panel's state, under key 1.
        panel.setId(1);
        activity.setContentView(panel);

        panel.fadeOut();
        // The duration comes from the animationDuration attr, and the panel stays VISIBLE until
        // the animation ends.
        assertEquals(100, panel.getAnimation().getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        // Advancing the looper 100 ms finishes the animation, after which the panel is GONE.
        assertEquals(View.GONE, panel.getVisibility());

        // The state goes through a Parcel, as when the screen is recreated, into a new panel.
        SparseArray<Parcelable> states = new SparseArray<>();
        panel.saveHierarchyState(states);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(states.get(1), 0);
        parcel.setDataPosition(0);
        // Reading with SlidingPanel's class loader lets the parcel recreate the panel's own
        // saved-state class.
        states.put(1, parcel.readParcelable(SlidingPanel.class.getClassLoader()));
        SlidingPanel recreated = new SlidingPanel(activity, attrs);
        recreated.setId(1);
        recreated.restoreHierarchyState(states);
        // The restored state carries the gone visibility into a panel that was never faded.
        assertEquals(View.GONE, recreated.getVisibility());
    }
}
