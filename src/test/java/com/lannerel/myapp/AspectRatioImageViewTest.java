/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 drawable with 16 px padding under
 * the aspectMatch flags. measure builds the view from attributes and places it in a 600x400
 * FrameLayout with the android content id, so a referenceView attribute can name that frame. It
 * then measures the view with the given specs. Each expected size keeps the drawable's 2:1 ratio
 * inside the padding. The reference test also shrinks the space by widthRatio and heightRatio.
 */
package com.lannerel.myapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view showing a 200x100 drawable with 16 px padding, measured at the given specs; returns {width, height}. */
    private static int[] measure(AttributeSetBuilder attrs, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        view.setImageDrawable(drawable200x100());
        // 16 px on each side takes 32 px from each axis in every expected size below.
        view.setPadding(16, 16, 16, 16);
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(android.R.id.content);
        // This 600 x 400 size is what the reference test scales by widthRatio and heightRatio.
        reference.setLayoutParams(new FrameLayout.LayoutParams(600, 400));
        reference.addView(view);
        view.measure(widthSpec, heightSpec);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static ShapeDrawable drawable200x100() {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        return d;
    }

    private static AttributeSetBuilder match(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, flags);
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void heightFollowsWidth() {
        // 400 - 32 = 368 wide: 184 high plus padding.
        int[] size = measure(match("heightToWidth"), exactly(400), exactly(1000));
        assertEquals(400, size[0]);
        assertEquals(216, size[1]);
    }

    @Test
    public void widthFollowsHeight() {
        // 300 - 32 = 268 high, so 536 wide plus 32 padding gives 568, though 1000 was offered.
        int[] size = measure(match("widthToHeight"), exactly(1000), exactly(300));
        assertEquals(568, size[0]);
        assertEquals(300, size[1]);
    }

    @Test
    public void bothFitInsideTheSmallerLimit() {
        // 368 x 68 available: the height limits, scale 0.68.
        int[] size = measure(match("heightToWidth|widthToHeight"), exactly(400), exactly(100));
        // 200 x 0.68 = 136 plus 32 gives 168; the height stays at the 100 it was given.
        assertEquals(168, size[0]);
        assertEquals(100, size[1]);
    }

    @Test
    public void referenceViewScaledByRatiosLimitsTheSize() {
        // Reference 600 x 400: 600 * 0.5 - 32 = 268 wide, 400 * 0.75 - 32 = 268 high: scale 1.34.
        AttributeSetBuilder attrs = match("heightToWidth|widthToHeight")
                .addAttribute(R.attr.referenceView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.75");
        int[] size = measure(attrs, exactly(1000), exactly(1000));
        // 200 x 1.34 = 268 plus 32 gives 300; 100 x 1.34 = 134 plus 32 gives 166.
        assertEquals(300, size[0]);
        assertEquals(166, size[1]);
    }

    @Test
    public void referenceMissingFromTheAncestorsOfAnAttachedViewLeavesTheLimits() {
        // A real activity, where no android.R.id.button1 view sits among the view's ancestors once
        // it is set as content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, match("heightToWidth")
                .addAttribute(R.attr.referenceView, "@android:id/button1")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(drawable200x100());
        activity.setContentView(view);
        view.measure(exactly(400), exactly(1000));
        // No padding here: 400 wide over a 2:1 drawable gives 200, the same as with no reference,
        // so widthRatio had no effect.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void noFlagsMeasuresAsAnImageView() {
        // Without aspectMatch the exact specs come back unchanged.
        int[] size = measure(Robolectric.buildAttributeSet(), exactly(400), exactly(300));
        assertEquals(400, size[0]);
        assertEquals(300, size[1]);
    }
}
