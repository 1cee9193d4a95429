/*
 * Checks how AspectRatioImageView sizes itself under AT_MOST specs from its drawable's 2:1 ratio,
 * and how an ancestor found by id caps that size. Each case builds a fresh view through image(),
 * which supplies the attributes through an AttributeSet rather than XML. The case then places the
 * view in a different hierarchy and measures it at 400x400.
 */
package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A 200x100 image that follows its drawable's ratio on both sides, capped at 1/2 x 1/20 of its ancestor. */
    private static AspectRatioImageView image(Activity activity, String parentId) {
        // The values are given as text, the way layout XML would give them: a flag list, an id
        // reference and two decimal ratios.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, parentId)
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.05")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // setSize gives the GradientDrawable an intrinsic size of 200x100, the only source of the
        // 2:1 ratio, with no bitmap needed.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST lets the view pick any size up to the bounds, so the measured result shows its
        // own ratio and caps.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void measuresToItsDrawablesRatioCappedByItsAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // no ancestor with the id: fits 400x400 at the drawable's 2:1
        AspectRatioImageView free = image(activity, "@android:id/content");
        // The bare FrameLayout parent has no id, so the ancestor search finds nothing and only the
        // 400x400 spec limits the view.
        new FrameLayout(activity).addView(free);
        measure(free, 400, 400);
        // Width is the limit: 400 wide at 2:1 needs 200 high, which fits within 400.
        assertEquals(400, free.getMeasuredWidth());
        assertEquals(200, free.getMeasuredHeight());

        // ancestor 300x1000 caps the space at 150x50, so 100x50
        AspectRatioImageView capped = image(activity, "@android:id/content");
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured or laid out, so only its LayoutParams carry the 300x1000
        // size: 300 x 0.5 = 150 and 1000 x 0.05 = 50.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 1000));
        FrameLayout parent = new FrameLayout(activity);
        // An id-less FrameLayout sits between the two, so the search must climb past the view's
        // direct parent to reach the ancestor.
        ancestor.addView(parent);
        parent.addView(capped);
        measure(capped, 400, 400);
        // Height is the limit: 50 high at 2:1 allows 100 wide, which is within 150.
        assertEquals(100, capped.getMeasuredWidth());
        assertEquals(50, capped.getMeasuredHeight());

        // in the activity's window, where no ancestor has the id: the walk ends at the window's
        // root, whose parent is not a view
        AspectRatioImageView shown = image(activity, "@android:id/list");
        // setContentView gives the view real window ancestors, so the search climbs until the
        // parent is no longer a View.
        activity.setContentView(shown);
        measure(shown, 400, 400);
        // With no cap found, the result is the same as in the first, uncapped case.
        assertEquals(400, shown.getMeasuredWidth());
        assertEquals(200, shown.getMeasuredHeight());
    }
}
