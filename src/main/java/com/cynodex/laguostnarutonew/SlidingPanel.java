/*
 * Panel layout whose fadeOut plays a fade animation and sets the panel GONE when that animation
 * ends. The animation is loaded once in the constructor, with its duration taken from the
 * animationDuration attribute. The panel's visibility survives state saving: onSaveInstanceState
 * packs it into SavedState, which writes it into a Parcel after the parent state and reads it back
 * in the same order, and onRestoreInstanceState applies it again.
 */
package com.cynodex.laguostnarutonew;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A LinearLayout with a configurable animation duration and a fade animation
 * that hides the panel once it ends.
 */
public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean expanded = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);

		// When the attribute is absent the duration stays at 300.
		duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);

		// The typed array is recycled right after its single read, since nothing else is taken
		// from it.
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		// animationListener is set by a field initializer, which has already run by the time the
		// constructor body reaches this line, so the listener is not null here.
		fadeAnimation.setAnimationListener(animationListener);

	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			// GONE also takes the panel out of layout, so the views around it can use its space.
			setVisibility(View.GONE);
		}
	};

	/**
	 * Starts the panel's fade; the panel is GONE once it ends.
	 */
	public void fadeOut() {
		startAnimation(fadeAnimation);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setVisibility(savedState.visibility);
	}

	static class SavedState extends BaseSavedState {

		int visibility;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// The parent's data is written first, so the Parcel constructor must read this int
			// back after super(in) to stay in step.
			out.writeInt(visibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
