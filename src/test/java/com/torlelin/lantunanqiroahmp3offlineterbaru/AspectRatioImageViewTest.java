/*
 * Robolectric tests that measure AspectRatioImageView inside a FrameLayout and check its size
 * against numbers worked out by hand. The example helper builds the frame and the view from
 * attribute sets and gives the view a 200x100 drawable. It then shows the frame in a started
 * activity, so the view has a window and ancestors, and measures the frame exactly at the
 * requested size. Each test then reads only the view's measured width and height.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView sizing itself to a 200x100 drawable. Mirrors the README example: the frame
 * and the view are built from the example's attributes the way LayoutInflater builds them (the
 * (context, attrs) constructors, layout params from the parent's generateLayoutParams(attrs)).
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The README example measured in size x size, its frame shown in a window; a null parentId
     * leaves out parentViewId and widthRatio.
     */
    private static AspectRatioImageView example(String parentId, int size) {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet frameAttrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.id, "@android:id/widget_frame")
                .addAttribute(android.R.attr.layout_width, "400px")
                .addAttribute(android.R.attr.layout_height, "wrap_content").build();
        FrameLayout frame = new FrameLayout(context, frameAttrs);
        // The frame's own layout params come from a throwaway FrameLayout, because
        // generateLayoutParams needs a parent to be called on. They give the frame a 400px width
        // and a wrap_content height.
        frame.setLayoutParams(new FrameLayout(context).generateLayoutParams(frameAttrs));
        AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .addAttribute(android.R.attr.padding, "10px")
                .addAttribute(R.attr.aspectRatio, "width|height");
        // Without a parent id, no cap attributes are set, and the view sizes only to the room it
        // is given.
        if (parentId != null) {
            builder.addAttribute(R.attr.parentViewId, parentId)
                    .addAttribute(R.attr.widthRatio, "0.5");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        frame.addView(view, frame.generateLayoutParams(attrs));
        // Attaching the frame as the activity's content gives the view a chain of ancestors up to
        // the window's top view for the parentViewId lookup to walk.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(frame, frame.getLayoutParams());
        int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        // The frame has no padding, so the view is offered the full size on each side: 320 or 400.
        frame.measure(spec, spec);
        return view;
    }

    @Test
    public void fitsTheDrawableIntoTheRoomItIsGiven() {
        // 300x300 inside the padding, scales 1.5 and 3: 300x150 plus the padding.
        AspectRatioImageView view = example(null, 320);
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(170, view.getMeasuredHeight());
    }

    @Test
    public void capsTheWidthByAFractionOfTheAncestor() {
        // 400 * 0.5 - 20 = 180 content width instead of 380: 180x90 plus the padding.
        AspectRatioImageView view = example("@android:id/widget_frame", 400);
        // The cap is the tighter limit here. It gives a scale of 0.9 from 200 to 180, so the
        // content height is 90.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(110, view.getMeasuredHeight());
    }

    @Test
    public void anIdThatNoAncestorHasLeavesTheSizeUncapped() {
        // The walk passes the window's top view, whose parent is not a view.
        AspectRatioImageView view = example("@android:id/list", 320);
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(170, view.getMeasuredHeight());
    }
}
