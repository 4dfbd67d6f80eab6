/*
 * A RelativeLayout that makes itself square, with each side equal to the larger of the two sizes
 * an ordinary RelativeLayout measure produces. onMeasure measures once as usual, then measures
 * again with equal exact specs so the children are laid out inside the square.
 */
package com.lorrobex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {

    /*
    ------------------------------- Constructor -------------------------------
     */
    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
    ------------------------------- Function -------------------------------
     */

    /**
     * Define how this was displayed on the screen
     *
     * @param widthMeasureSpec  : width size
     * @param heightMeasureSpec : height size
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The first pass only finds the natural size, which is then read back through
        // getMeasuredWidth and getMeasuredHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Both sides take the larger measured size
        if (height > width) {
            width = height;
        } else {
            height = width;
        }

        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // The children only get the square size from this second measure; a natural 300 by 500
        // result gives two EXACTLY 500 specs.
        super.onMeasure(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
