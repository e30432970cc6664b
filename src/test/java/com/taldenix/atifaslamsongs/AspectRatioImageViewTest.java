/*
 * Checks how AspectRatioImageView sizes itself from a 200x100 drawable under exact measure specs.
 * The adjust attribute chooses which side is derived from the other, and relativeTo with
 * heightRatio lets an ancestor found by id limit the space. Each view is built from an attribute
 * set and given a ColorDrawable that overrides its intrinsic size.
 */
package com.taldenix.atifaslamsongs;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int EXACTLY = MeasureSpec.EXACTLY;

    private AspectRatioImageView view(String adjust, String relativeTo, String heightRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        attrs.addAttribute(R.attr.adjust, adjust);
        if (relativeTo != null) {
            attrs.addAttribute(R.attr.relativeTo, relativeTo);
            attrs.addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        view.setImageDrawable(new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        });
        return view;
    }

    private static void measure(android.view.View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, EXACTLY), MeasureSpec.makeMeasureSpec(height, EXACTLY));
    }

    @Test
    public void sizesTheViewToTheDrawablesProportions() {
        AspectRatioImageView both = view("width|height", null, null);
        // Worked: the 2:1 drawable fitted into 300x300 keeps width 300 and takes height 300 * 100
        // / 200 = 150.
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = view("width", null, null);
        measure(width, 100, 300);
        // With only width adjusted, height follows the given width: 100 / 2 = 50, whatever height
        // was offered.
        assertEquals(50, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", null, null);
        measure(height, 50, 30);
        // With only height adjusted, width follows the given height: 30 * 2 = 60.
        assertEquals(60, height.getMeasuredWidth());
    }

    @Test
    public void aRatioOfTheNamedAncestorLimitsTheSpace() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.cover);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
        AspectRatioImageView view = view("width|height", "@id/cover", "0.5");
        parent.addView(view);
        // Alone, 'width|height' would fit the 2:1 drawable exactly into 400x200; the expected
        // 200x100 is consistent with heightRatio 0.5 of the parent's 200 limiting the height to
        // 100, with width following at 2:1.
        measure(view, 400, 200);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
