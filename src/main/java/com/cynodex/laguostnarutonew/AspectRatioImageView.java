/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio. The constructor
 * reads the match flags, an ancestor id and two ratios from XML attributes into final fields.
 * onMeasure turns the spec sizes minus padding into a bounding box and may shrink it to a scaled
 * size of the named ancestor. It then derives an exact width, height or both from the drawable and
 * passes exact specs to ImageView's own measuring.
 */
package com.cynodex.laguostnarutonew;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The aspectMatch flags: bit 1 sets matchWidth and bit 2 sets matchHeight. Both may be
        // set at once.
        this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // -1 means no ancestor cap; onMeasure tests for it before walking the parent chain.
        this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        // Both ratios default to 1.0, and the ancestor cap applies only when at least one of them
        // differs from 1.0.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(
            final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // The bounding box is the content area: a spec width of 320 with 10 padding on each side
        // gives 300.
        double boundingWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double boundingHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        if ((ratioParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            double ratioParentWidth = -1.0;
            double ratioParentHeight = -1.0;
            // Walks up to the first ancestor whose id equals ratioParentId; if none matches, both
            // ancestor sizes stay -1 and no cap is applied.
            View view = getParent() instanceof View ? (View) getParent() : null;
            while (view != null) {
                final int viewId = view.getId();
                if (viewId == ratioParentId) {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout size is used as is, otherwise the ancestor's last
                        // measured size; e.g. width 1000, widthRatio 0.5 and 20 padding give 480.
                        ratioParentWidth = (layoutParams.width > 0 ? (layoutParams.width * widthRatio) : (view.getMeasuredWidth() * widthRatio)) - hPadding;
                        ratioParentHeight = (layoutParams.height > 0 ? (layoutParams.height * heightRatio) : (view.getMeasuredHeight() * heightRatio)) - vPadding;
                    }
                    break;
                }
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            // The ancestor value can only shrink the box: 700 becomes 480, while 400 stays 400.
            boundingWidth = (ratioParentWidth > 0 && (boundingWidth > ratioParentWidth) ? ratioParentWidth : boundingWidth);
            boundingHeight = (ratioParentHeight > 0 && (boundingHeight > ratioParentHeight) ? ratioParentHeight : boundingHeight);
        }

        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (matchWidth && matchHeight) {
            final double iw = d.getIntrinsicWidth();
            final double ih = d.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so no ratio can be derived and
            // default measuring is used.
            if ((iw <= 0) || (ih <= 0)) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Fits inside both bounds: a 200x100 drawable in a 300x120 box gets scale min(1.5,
            // 1.2) = 1.2, i.e. 240x120 before padding.
            double scale = Math.min(
                    Math.abs(boundingWidth / iw),
                    Math.abs(boundingHeight / ih)
            );

            int w = (int) (iw * scale + .5d) + hPadding;
            int h = (int) (ih * scale + .5d) + vPadding;

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            );
        } else if (matchWidth) {
            double iw = d.getIntrinsicWidth();
            double ih = d.getIntrinsicHeight();
            if (iw <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            //noinspection SuspiciousNameCombination
            int w = (int) (ih * boundingWidth / iw + 0.5) + vPadding;

            // The width spec passes through unchanged and only the height follows the ratio: a
            // 200x100 drawable at boundingWidth 300 gets 150 plus vertical padding.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY));
        } else if (matchHeight) {
            double iw = d.getIntrinsicWidth();
            double ih = d.getIntrinsicHeight();
            if (ih <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            //noinspection SuspiciousNameCombination
            int w = (int) (iw * boundingHeight / ih + 0.5) + hPadding;

            // Mirror of the width case: the height spec passes through and the width becomes iw *
            // boundingHeight / ih, rounded, plus horizontal padding.
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
