// Stand-in for the sage42 CircularProgressBar view (not served by a registry): draws progress/max as an arc.
package com.sage42.android.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a gray stroked arc starting at twelve o'clock and running clockwise, inset by half the
 * stroke width. For example, progress 25 of max 100 sweeps 90 degrees, progress above max is
 * clamped to a full circle, and a max of zero or less draws nothing.
 */
public class CircularProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private double progress;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.GRAY);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(double progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        float sweep = max > 0 ? (float) (360 * Math.min(progress, max) / max) : 0;
        canvas.drawArc(bounds, -90, sweep, false, paint);
    }
}
