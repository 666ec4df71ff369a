/*
 * Pie-style progress view: each draw fills the whole oval with the background colour, then draws a
 * wedge from startAngle whose sweep is percent times 3.6 degrees, so 25 gives a 90-degree quarter.
 * The oval is the padded content area set in onSizeChanged, and nothing is drawn before the first
 * size pass.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SectorProgressView extends View {
    private RectF bounds;

    private Paint bgPaint;
    private Paint fgPaint;

    private int bgColor;
    private int fgColor;

    private float percent;
    private float startAngle;

    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Both colours are still 0 here, so the paints start fully transparent until setBgColor and
     * setFgColor are called.
     */
    private void initPaints() {
        bgPaint = new Paint();
        bgPaint.setColor(bgColor);
        bgPaint.setAntiAlias(true);

        fgPaint = new Paint();
        fgPaint.setColor(fgColor);
        fgPaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float horizontalPadding = getPaddingLeft() + getPaddingRight();
        float verticalPadding = getPaddingBottom() + getPaddingTop();
        // The right and bottom edges work out to w minus the right padding and h minus the bottom
        // padding.
        bounds = new RectF(getPaddingLeft(),
                getPaddingTop(),
                getPaddingLeft() + (w - horizontalPadding),
                getPaddingTop() + (h - verticalPadding));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bounds != null) {
            canvas.drawArc(bounds, 0, 360, true, bgPaint);
            canvas.drawArc(bounds, startAngle, percent * 3.6f, true, fgPaint);
        }
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        this.bgPaint.setColor(this.bgColor);
        refresh();
    }

    public int getFgColor() {
        return fgColor;
    }

    public void setFgColor(int fgColor) {
        this.fgColor = fgColor;
        this.fgPaint.setColor(this.fgColor);
        refresh();
    }

    private void refresh() {
        invalidate();
        requestLayout();
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float startAngle) {
        // Adds 270 so an input of 0 starts the wedge at the top, because canvas angle 0 points
        // right and angles grow clockwise; getStartAngle returns the shifted value.
        this.startAngle = startAngle + 270f;
        invalidate();
        requestLayout();
    }

    public float getPercent() {
        return percent;
    }

    /**
     * Expected in 0 to 100; there is no clamping, and 100 or more draws the full circle.
     */
    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }
}
