package com.EldeFen.tiktokakimilaku;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The worked examples in AspectRatioImageView's comments, with a 100x50 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String fixedSides, String widthRatio) {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedSides, fixedSides)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.referenceView, "@id/container")
                .build();
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void fixedSidesFollowTheDrawablesRatio() {
        final AspectRatioImageView width = view("width", "1.0");
        width.measure(exactly(200), exactly(500));
        assertEquals(100, width.getMeasuredHeight());

        final AspectRatioImageView height = view("height", "1.0");
        height.measure(exactly(500), exactly(100));
        assertEquals(200, height.getMeasuredWidth());

        final AspectRatioImageView both = view("width|height", "1.0");
        both.measure(exactly(300), exactly(200));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorLimitsTheSpaceByItsRatio() {
        final AspectRatioImageView view = view("width|height", "0.5");
        view.setPadding(10, 0, 10, 0);
        final FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        container.setId(R.id.container);
        container.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        container.addView(view);
        view.measure(exactly(500), exactly(1000));
        // 400 * 0.5 - 20 = 180 wide, so 180x90 plus the padding.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void referenceOutsideTheAncestorsLeavesTheSpaceAlone() {
        final AspectRatioImageView view = view("width|height", "0.5");
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout parent = new FrameLayout(activity);
        final View sibling = new View(activity);
        sibling.setId(R.id.container);
        parent.addView(sibling);
        parent.addView(view);
        activity.setContentView(parent);
        view.measure(exactly(300), exactly(200));
        assertEquals(150, view.getMeasuredHeight());
    }
}
