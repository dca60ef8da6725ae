package com.lannerel.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This class extends ImageView with the ability to resize the view automatically based on the provided drawable's aspect ratio.
 * An optional 'reference' view (an ancestor of this view) can be provided as guide for the view limits.
 * The width and height multipliers scale the reference view's size before it is used as a limit.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchHeightToWidth, matchWidthToHeight;
    private final int referenceViewId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public AspectRatioImageView(Context ctx, AttributeSet attrs, int defaultStyle) {
        super(ctx, attrs, defaultStyle);

        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
        // aspectMatch is a bit set: bit 1 matches height to width, bit 2 width to height. With
        // both set, the image is fitted inside both limits.
        this.matchHeightToWidth = (ta.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        this.matchWidthToHeight = (ta.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // NO_ID means no reference ancestor.
        this.referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        ta.recycle(); // return the TypedArray back to the pool for later reuse
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Available content size is the spec size minus this view's own padding, e.g. 400 − (16 +
        // 16) = 368.
        double referenceWidth = MeasureSpec.getSize(widthSpec) - (paddingWidth);
        double referenceHeight = MeasureSpec.getSize(heightSpec) - (paddingHeight);

        // limit the available size by the scaled size of the reference ancestor view
        if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
            // Only the nearest ancestor with a matching id is used. If none matches, the limits
            // stay unchanged.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                if ((((View) parent)).getId() == this.referenceViewId) {
                    ViewGroup.LayoutParams parentParams = ((View) parent).getLayoutParams();
                    if (parentParams != null) {
                        double w = 0;
                        // A fixed layout size wins. Otherwise the last measured size is used, e.g.
                        // 600 × 0.5 − 32 = 268.
                        if (parentParams.width > 0) {
                            w = parentParams.width;
                        } else {
                            w = ((View) parent).getMeasuredWidth();
                        }
                        w = w * widthRatio - (paddingWidth);
                        double h = 0;
                        if (parentParams.height > 0) {
                            h = parentParams.height;
                        } else {
                            h = ((View) parent).getMeasuredHeight();
                        }
                        h = h * heightRatio - (paddingHeight);
                        // The reference can only shrink the limits, and non-positive results are
                        // ignored.
                        if (w > 0 && referenceWidth > w) referenceWidth = w;
                        if (h > 0 && referenceHeight > h) referenceHeight = h;
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // Uniform scale by the smaller factor. For a 200×100 drawable in 368×300, the scales
            // are 1.84 and 3, giving 368×184 plus padding.
            if (this.matchHeightToWidth && this.matchWidthToHeight) {
                double iw = d.getIntrinsicWidth(); // default width, best effort
                double ih = d.getIntrinsicHeight(); // default height, best effort
                // Drawables without an intrinsic size fall through to the default measure.
                if (iw > 0 && ih > 0) {
                    double scaleW = Math.abs(referenceWidth / iw);
                    double scaleH = Math.abs(referenceHeight / ih);
                    double scale = Math.min(scaleW, scaleH);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int w = (int)(iw * scale + 0.5) + paddingWidth;
                    int h = (int)(ih * scale + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    return;
                }
            } else
            // set height relative to the available width
            if (this.matchHeightToWidth) {
                double iw = d.getIntrinsicWidth(); // default width, best effort
                if (iw > 0) {
                    double ih = d.getIntrinsicHeight(); // default height, best effort
                    // Height follows the width, e.g. 368 × 100 / 200 = 184 plus padding. The width
                    // spec passes through unchanged.
                    int h = (int)(referenceWidth * ih / iw + 0.5) + paddingHeight;
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    return;
                }
            } else
            // set width relative to the available height
            if (this.matchWidthToHeight) {
                double ih = d.getIntrinsicHeight(); // default height, best effort
                if (ih > 0) {
                    double iw = d.getIntrinsicWidth(); // default width, best effort
                    // Width follows the height in the same way. The height spec passes through
                    // unchanged.
                    int w = (int)(referenceHeight * iw / ih + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightSpec);
                    return;
                }
            }
        }
        // Reached with no drawable, no match flags, or a non-positive intrinsic size.
        super.onMeasure(widthSpec, heightSpec);
    }

}
