/*
 * ImageView that sizes itself to keep its drawable's aspect ratio, optionally capped by a scaled
 * share of a chosen ancestor's size. The constructor reads the adjust bit set, the ancestor id and
 * two ratios from XML attributes once. onMeasure works out a target content size from the incoming
 * specs minus padding and shrinks it to the ancestor bound if one applies. It then picks a mode
 * from the adjust bits and passes EXACTLY specs to ImageView's own measuring.
 */
package com.melvevik.oussamaansalmane;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Stays -1 when no bound attribute is given, which turns the ancestor cap off.
     */
    private final int parentId;

    /**
     * Both ratios default to 1.0; while both stay 1.0 the ancestor cap is skipped even if a bound
     * id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust is a bit set: 0x01 sets adjustWidth, 0x02 sets adjustHeight, and 3 sets
        // both.
        adjustWidth = ((arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
        adjustHeight = ((arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
        parentId = arr.getResourceId(R.styleable.AspectRatioImageView_bound, -1);
        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_ratioX, 1.0f);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_ratioY, 1.0f);
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        // Target content size is the spec size less padding, e.g. 500 with 10 + 10 padding gives
        // 480.
        double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Find parent view
            View parentView = (View) this.getParent();
            // Walks up the ancestors until one has the bound id; if none matches, parentView ends
            // null and no cap applies.
            while (parentView != null && parentView.getId() != parentId) {
                parentView = (View) parentView.getParent();
            }

            if (parentView != null) {
                ViewGroup.LayoutParams params = parentView.getLayoutParams();
                if (params != null) {
                    double maxWidth;
                    double maxHeight;

                    // Get parent view max width if available
                    if (params.width > 0) {
                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the measured width, e.g. 400 * 0.5 -
                        // 20 padding = 180.
                        maxWidth = params.width * widthRatio - paddingX;
                    } else {
                        maxWidth = parentView.getMeasuredWidth() * widthRatio - paddingX;
                    }

                    // Get parent view max height if available
                    if (params.height > 0) {
                        maxHeight = params.height * heightRatio - paddingY;
                    } else {
                        maxHeight = parentView.getMeasuredHeight() * heightRatio - paddingY;
                    }

                    // Make sure is less than current width/height
                    targetHeight = (maxHeight > 0 && targetHeight > maxHeight) ? maxHeight : targetHeight;
                    // A non-positive max, such as an ancestor not yet measured, leaves the target
                    // unchanged; otherwise the smaller value wins, e.g. target 300 against max 180
                    // gives 180.
                    targetWidth = (maxWidth > 0 && targetWidth > maxWidth) ? maxWidth : targetWidth;
                }
            }
        }

        Drawable d = getDrawable();

        // Without a drawable there is no ratio to keep, so default measuring is used.
        if(d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else if (adjustWidth && adjustHeight) {
            double imageWidth = d.getIntrinsicWidth();
            double imageHeight = d.getIntrinsicHeight();

            // Drawables with no intrinsic size, such as plain colours, report -1 and get default
            // measuring.
            if(imageWidth <= 0 || imageHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
                //scale the image and round to nearest pixel value; use abs in case either w or h is negative
                double scale = Math.min(Math.abs(targetWidth / imageWidth), Math.abs(targetHeight / imageHeight));

                // Fit inside the target: with target 300x200 and image 100x100, scale = min(3, 2)
                // = 2, giving 200x200 plus padding; adding 0.5 before the cast rounds to the
                // nearest pixel.
                int width = (int) (scale * imageWidth + 0.5) + paddingX;
                int height = (int) (scale * imageHeight + 0.5) + paddingY;

                // EXACTLY forces ImageView to take these sizes instead of re-deriving its own.
                int newWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int newHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                super.onMeasure(newWidthSpec, newHeightSpec);
            }

        } else if (adjustWidth) {
            double imageWidth = d.getIntrinsicWidth();
            double imageHeight = d.getIntrinsicHeight();

            if(imageWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
                // Width spec is kept and height follows it: target width 300 with a 100x50 image
                // gives 300 * 50 / 100 = 150, plus vertical padding.
                int height = (int) (targetWidth * imageHeight / imageWidth + 0.5) + paddingY;

                int newHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, newHeightSpec);
            }

        } else if (adjustHeight) {
            double imageWidth = d.getIntrinsicWidth();
            double imageHeight = d.getIntrinsicHeight();

            if(imageHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
                // Height spec is kept and width follows it: target height 200 with a 100x50 image
                // gives 200 * 100 / 50 = 400, plus horizontal padding.
                int width = (int) (targetHeight * imageWidth / imageHeight + 0.5) + paddingX;

                int newWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                super.onMeasure(newWidthSpec, heightMeasureSpec);
            }

        } else {
            // Adjust value 0 leaves measuring entirely to ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
