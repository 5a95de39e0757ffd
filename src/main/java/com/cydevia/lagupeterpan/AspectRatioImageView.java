/*
 * Resizes itself to the drawable's aspect ratio. The constructor reads the adjust bit flags, an
 * optional ancestor id and two ratios from layout attributes. onMeasure first works out the
 * largest content box from the measure specs minus padding. If an ancestor with the given id is
 * found, it may shrink that box to a fraction of the ancestor's size. It then derives the adjusted
 * dimension or dimensions from the drawable's intrinsic size and passes EXACTLY specs to
 * ImageView. Every case it cannot compute falls back to the unchanged specs.
 */
package com.cydevia.lagupeterpan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /** Whether to adjust the height or width */
    private final boolean adjustWidth;
    /**
     * Both flags come from one integer: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so an
     * adjust value of 3 enables both and 0 enables neither.
     */
    private final boolean adjustHeight;

    /** Parent Id for custom ratios*/
    private final int parentId;

    /** Width and height match ratios */
    private final double widthRatio;
    /**
     * Both default to 1, and the ancestor cap in onMeasure is skipped unless at least one of them
     * differs from 1.
     */
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        adjustWidth = ( ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1 ) == 1;
        adjustHeight = ( ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2 ) == 2;

        // -1 is the default and means no ancestor is searched for.
        parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);

        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // The TypedArray must be recycled once all values are read, and none of them is used after
        // this line.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthPadding = getPaddingLeft() + getPaddingRight();
        final int heightPadding = getPaddingTop() + getPaddingBottom();

        // Content-box bounds; an UNSPECIFIED spec often has size 0, which makes these 0 or
        // negative.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        if ( parentId != -1 && ( widthRatio != 1f || heightRatio != 1f ) ) {

            // The top of the hierarchy may be a ViewParent that is not a View
            ViewParent viewParent = this.getParent();
            View parent = viewParent instanceof View ? (View) viewParent : null;
            while ( parent != null ) {

                if ( parent.getId() == parentId ) {

                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();

                    if ( layoutParams != null ) {

                        // A fixed layout size is used first; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so those fall back to the measured size, which may come from
                        // an earlier pass. Example: width 1000, widthRatio 0.5, padding 20 gives
                        // 480.
                        double maxParentWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                        maxParentWidth *= widthRatio;
                        maxParentWidth -= widthPadding;

                        double maxParentHeight = layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight();
                        maxParentHeight *= heightRatio;
                        maxParentHeight -= heightPadding;

                        // The cap can only shrink the bounds, and a non-positive computed cap is
                        // ignored.
                        if ( maxParentWidth > 0 && maxWidth > maxParentWidth ) {

                            maxWidth = maxParentWidth;
                        }

                        if ( maxParentHeight > 0 && maxHeight > maxParentHeight ) {

                            maxHeight = maxParentHeight;
                        }
                    }

                    // The search stops at the first ancestor with a matching id; if none matches,
                    // the walk ends at the root and the bounds stay unchanged.
                    break;
                }

                viewParent = parent.getParent();
                parent = viewParent instanceof View ? (View) viewParent : null;
            }
        }

        final Drawable d = getDrawable();

        if ( d != null ) {

            // get the image's width and height
            if ( adjustWidth && adjustHeight ) {

                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                if ( w > 0 && h > 0) {

                    // calculate the ratio
                    final double ratio = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));

                    w *= ratio;
                    h *= ratio;

                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel;
                    // padding is added back because the specs include it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + w) + widthPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (0.5 + h) + heightPadding, MeasureSpec.EXACTLY));

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if ( adjustWidth ) {

                final double w = d.getIntrinsicWidth();

                if ( w > 0 ) {

                    final double h = d.getIntrinsicHeight();

                    // The width spec passes through unchanged, and only the height is derived from
                    // maxWidth. Example: maxWidth 480 with a 200x100 drawable gives a height of
                    // 240 plus padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + ((maxWidth * h) / w)) + heightPadding, MeasureSpec.EXACTLY));

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if ( adjustHeight ) {

                final double h = d.getIntrinsicHeight();

                if ( h > 0 ) {

                    final double w = d.getIntrinsicWidth();

                    // This mirrors the width case: the height spec is kept and the width becomes
                    // maxHeight times the drawable's width-to-height ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + ((maxHeight * w) / h)) + widthPadding, MeasureSpec.EXACTLY), heightMeasureSpec);

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else {

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
