/*
 * Sizes an ImageView so that its content keeps the drawable's intrinsic aspect ratio within the
 * space offered by the parent. The constructor reads flags, an ancestor id and two ratios from
 * styled attributes once. onMeasure can first shrink the available content area to a fraction of a
 * matching ancestor's size. It then derives the width, the height or both from the drawable and
 * passes exact specs to ImageView.onMeasure.
 */
package net.mivorio.dev528355.app520497;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.StyleableAttrs.AspectRatioImageView, defStyle, 0);
        // Attribute index 0 is read as a bit set: bit 1 turns on width adjustment and bit 2 turns
        // on height adjustment, so a value of 3 enables both.
        adjustWidth = (a.getInt(0, 0) & 1) == 1;
        adjustHeight = (a.getInt(0, 0) & 2) == 2;
        // A value of -1 means no ancestor is named, and that turns off the capping step in
        // onMeasure.
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0F);
        heightRatio = a.getFloat(1, 1.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();

        // These are content-area sizes with padding removed, kept as doubles; the ancestor cap may
        // shrink them, and the drawable is scaled into them.
        double measuredWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double measuredHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // Limit the size to a fraction of the given ancestor view's size
        if (parentId != -1 && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            View v = getParent() instanceof View ? (View) getParent() : null;
            // Walks up the view tree until it finds the ancestor whose id is parentId; the first
            // match ends the walk even when that ancestor has no layout params.
            while (v != null) {
                if (v.getId() == parentId) {
                    final ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        double w;
                        double h;
                        // A fixed layout width takes priority over the measured width, because
                        // MATCH_PARENT and WRAP_CONTENT are negative constants.
                        if (lp.width > 0)
                            w = lp.width;
                        else
                            w = v.getMeasuredWidth();
                        w = (w * widthRatio) - paddingHorizontal;
                        if (lp.height > 0)
                            h = lp.height;
                        else
                            h = v.getMeasuredHeight();
                        h = (h * heightRatio) - paddingVertical;
                        // The cap can only shrink a size. For example, an ancestor 1000 wide with
                        // widthRatio 0.5 and padding 20 gives w = 480, so a width of 600 becomes
                        // 480 and a width of 400 stays 400.
                        if ((w > 0) && (measuredWidth > w))
                            measuredWidth = w;
                        if ((h > 0) && (measuredHeight > h))
                            measuredHeight = h;
                    }
                    break;
                }
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            double desiredHeight;
            double desiredWidth;
            if (adjustWidth && adjustHeight) {
                desiredWidth = drawable.getIntrinsicWidth();
                desiredHeight = drawable.getIntrinsicHeight();
                if ((desiredWidth > 0f) && (desiredHeight > 0f)) {
                    // Uses the scale that fits both sides. Content of 300x400 and a 100x50
                    // drawable give scaleX 3 and scaleY 8, so 3 is used and the result is 300x150
                    // plus padding; each side is rounded by adding 0.5 and truncating.
                    double scaleX = Math.abs(measuredWidth / desiredWidth);
                    double scaleY = Math.abs(measuredHeight / desiredHeight);
                    double adjustment = Math.min(scaleX, scaleY);
                    int intrinsicHeight = (int) ((desiredHeight * adjustment) + 0.5);
                    int intrinsicWidth = (int) ((desiredWidth * adjustment) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(intrinsicWidth + paddingHorizontal, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(intrinsicHeight + paddingVertical, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustWidth && ((desiredWidth = drawable.getIntrinsicWidth()) > 0f)) {
                desiredHeight = drawable.getIntrinsicHeight();
                int intrinsicHeight = (int) (measuredWidth * desiredHeight / desiredWidth + 0.5);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(intrinsicHeight + paddingVertical, MeasureSpec.EXACTLY));
                return;
            } else if (adjustHeight && ((desiredHeight = drawable.getIntrinsicHeight()) > 0f)) {
                desiredWidth = drawable.getIntrinsicWidth();
                int intrinsicWidth = (int) (measuredHeight * desiredWidth / desiredHeight + 0.5);
                super.onMeasure(MeasureSpec.makeMeasureSpec(intrinsicWidth + paddingHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
        }
        // Reached when there is no drawable, no flag is set, or the needed intrinsic dimension is
        // not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
