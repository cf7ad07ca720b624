/*
 * Image view that tints its drawable with a color filter chosen from a ColorStateList for the
 * current drawable state, using a PorterDuff mode that is SRC_IN unless changed. The list comes
 * from the tint attribute when the view is inflated, or from setTint at runtime.
 * drawableStateChanged reapplies the filter so that state-dependent colors follow the view's
 * current states.
 */
package com.cynodex.laguostnarutonew;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Provides an ImageView that allows runtime changing of the tint.
 * 
 */
public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		loadTintAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
		
		loadTintAttributes( context, attrs, defStyle );
	}
	
	private void applyTint() {
		if(null != this.tintList) {
			// getColorForState returns 0 when no entry matches the current states.
			this.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
		}	
	}		
	
	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		try {
			if ( null != context ) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
		
				int colorResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A color resource reference is loaded through AppCompatResources. An inline color
				// has no resource id, so getResourceId gives 0 and the attribute is read directly
				// as a list.
				if (colorResId != 0)
					this.tintList = AppCompatResources.getColorStateList(context, colorResId);
				else
					this.tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
		
				a.recycle();
				applyTint();
			}
		}
		catch(Resources.NotFoundException nfe) {}
	}

	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode)
	{
		this.tintList = tintList;
		this.tintMode = tintMode;
		if(null != tintList) {
			super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
			invalidate();
		}
		else {
			// A null list removes the filter, so the drawable is shown untinted.
			super.clearColorFilter();
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (null != this.tintList) {
			// A list that is not stateful has only one color, and it is already applied, so only
			// stateful lists need the filter reapplied.
			if ( this.tintList.isStateful() )
				applyTint();
		}
	}
}
