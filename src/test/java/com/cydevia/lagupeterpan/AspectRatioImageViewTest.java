/*
 * Measures AspectRatioImageView under fixed specs. It checks that one side follows the other by
 * the drawable's 2:1 ratio, and that the header in the audio layout is bounded by an ancestor's
 * height.
 */
package com.cydevia.lagupeterpan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The header image is 96 x 48. */
    private View measured(String adjust, int width, int height) {
        // The adjust attribute is built in code, so no layout file is needed.
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        view.setImageResource(R.drawable.header);
        // Both specs are EXACTLY, so only the view's ratio logic can change the side it adjusts.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void heightFollowsWidthWhenAdjustingWidth() {
        View view = measured("width", 300, 500);
        assertEquals(300, view.getMeasuredWidth());
        // At 96:48, a width of 300 gives 300 * 48 / 96 = 150, overriding the 500 px height spec.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeightWhenAdjustingHeight() {
        View view = measured("height", 500, 100);
        // A height of 100 gives 100 * 96 / 48 = 200 wide, overriding the 500 px width spec.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void audioScreenHeaderIsCappedByItsParentIdAncestor() {
        View root = LayoutInflater.from(activity).inflate(R.layout.audio498439, null);
        // The root is never attached or measured; its layout params alone carry the 400 px height.
        root.setLayoutParams(new FrameLayout.LayoutParams(1000, 400));
        View header = root.findViewById(R.id.header_image);
        header.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST));
        // 0.35 of the ancestor's 400 px caps the height; the width keeps the ratio.
        assertEquals(140, header.getMeasuredHeight());
        assertEquals(280, header.getMeasuredWidth());
    }
}
