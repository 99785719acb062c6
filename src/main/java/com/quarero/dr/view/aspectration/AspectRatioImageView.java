/*
 * An ImageView that can size itself to a fixed width-to-height ratio. One side is taken from the
 * parent's measure spec and the other is computed from the ratio. The ratio comes from the
 * aspectRatio XML attribute or from setWidthHeightRatio. setLayoutParams decides which side is
 * fixed, so a ratio-driven measure depends on layout params having been set. When the ratio is
 * zero or negative, measuring is left entirely to ImageView.
 */
package com.quarero.dr.view.aspectration;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarero.dr.eyes.R;

public class AspectRatioImageView extends ImageView {
    /**
     * Width divided by height. Zero or a negative value turns ratio sizing off.
     */
    private float aspectRatio = 0.0f;
    private static final int MODE_UNSET = -1;
    private static final int MODE_WIDTH = 0;
    private static final int MODE_HEIGHT = 1;
    /**
     * Only setLayoutParams changes this. It becomes MODE_WIDTH when the width is given and the
     * height wraps, and MODE_HEIGHT in the reverse case.
     */
    private int measureMode = MODE_UNSET;

    public AspectRatioImageView(Context context) {
        super(context);
        parseAttributes(context, null);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        parseAttributes(context, attrs);
    }

    /**
     * With null attrs, as in the one-argument constructor, nothing is read and the ratio stays 0.
     */
    private void parseAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);
            // 0 when the attribute is absent, which leaves the ratio off.
            aspectRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectRatio, 0);

            // A TypedArray must be recycled after it is read, and it must not be used afterwards.
            array.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //width / height come from the measure spec
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (measureMode == MODE_WIDTH) {
            // Example: a parent width of 300 with ratio 1.5 gives a height of (int)(300 / 1.5) =
            // 200. The cast truncates, and a zero width skips the division entirely.
            int measuredHeight = (parentWidth == 0) ? 0 : (int) (parentWidth / aspectRatio);
            super.onMeasure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        } else if (measureMode == MODE_HEIGHT) {
            // Example: a height of 200 with ratio 1.5 gives a width of 300. Both sizes are passed
            // as EXACTLY, so ImageView takes them as they are.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (parentHeight * aspectRatio), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Exactly one side may be fixed. A width of 300px or MATCH_PARENT with a WRAP_CONTENT
        // height picks MODE_WIDTH. If both sides are fixed, or both wrap, it throws before the
        // params reach super.
        if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            measureMode = MODE_WIDTH;
        } else if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT && params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            measureMode = MODE_HEIGHT;
        } else {
            throw new IllegalArgumentException(
                    "You must set a exact value to width/height, and set WRAP_CONTENT to another");
        }
        super.setLayoutParams(params);
    }

    /**
     * Sets the ratio at runtime, and requestLayout makes onMeasure run again with the new value. A
     * value of 0 or less goes back to plain ImageView measuring.
     */
    public void setWidthHeightRatio(float ratio) {
        aspectRatio = ratio;
        requestLayout();
    }
}
