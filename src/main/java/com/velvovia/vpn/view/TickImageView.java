/*
 * ImageView that draws an animated check mark over its image. Progress runs from 0 to 100: the
 * first 33 units draw the short down-right stroke and the rest the long up-right stroke, inside a
 * centred square whose side is min(width, height). onSizeChanged fixes that square and rebuilds
 * the paint, which in turn rebuilds the path, and animateTick drives setTickProgress through an
 * ObjectAnimator.
 */
package com.velvovia.vpn.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Keep;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TickImageView extends AppCompatImageView {

    /**
     * Negative means no tick; nothing is drawn until progress goes above 0.
     */
    private float tickProgress = -1;
    private int offsetX;
    private int offsetY;
    private int size;
    private Paint tickPaint;
    private Path tickPath;
    private int tickColor = 0xff2fc7a6;
    private ObjectAnimator progressAnimator;

    public TickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getTickColor() {
        return tickColor;
    }

    public void setTickColor(int tickColor) {
        this.tickColor = tickColor;
        initPaint();
    }

    public float getTickProgress() {
        return tickProgress;
    }

    /**
     * Kept because ObjectAnimator finds this setter by the property name tickProgress at run time.
     */
    @Keep
    public void setTickProgress(float tickProgress) {
        if (tickProgress > 100) {
            tickProgress = 100;
        }
        this.tickProgress = tickProgress;

        // With no paint yet, because the size is unknown or 12 px or less, or with progress at or
        // below 0, the path is cleared so nothing is drawn.
        if (tickPaint == null || tickProgress <= 0) {
            tickPath = null;
            invalidate();
            return;
        }

        tickPath = new Path();
        int startX = offsetX + size / 4;
        int startY = offsetY + size / 2;
        tickPath.moveTo(startX, startY);

        // Worked example for size 120 at offset 0: the start is (30, 60); progress 33 moves it
        // down-right by 20 to (50, 80); progress 99 then adds a rise of 40, ending at (90, 40).
        int leftOffset = (int) (Math.min(tickProgress, 33) / 33 * size / 6);
        startX += leftOffset;
        startY += leftOffset;
        tickPath.lineTo(startX, startY);

        if (tickProgress > 33) {
            int rightOffset = (int) ((tickProgress - 33) / 66 * size / 3);
            tickPath.lineTo(startX + rightOffset, startY - rightOffset);
        }

        invalidate();
    }

    public void animateTick(long duration) {
        if (progressAnimator != null && (progressAnimator.isRunning() || progressAnimator.isStarted())) {
            progressAnimator.cancel();
        }

        // Always runs from 0 to 100 over the given duration in milliseconds.
        progressAnimator = ObjectAnimator.ofFloat(this, "tickProgress", 0, 100);
        progressAnimator.setDuration(duration);
        progressAnimator.start();
    }

    @Override
    public void clearAnimation() {
        // Cancelling leaves the tick at whatever progress was last drawn.
        if (progressAnimator != null && (progressAnimator.isRunning() || progressAnimator.isStarted())) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        super.clearAnimation();
    }

    private void initPaint() {
        // Views 12 px or smaller get no paint and so no tick; otherwise the stroke is size/12,
        // e.g. 10 px for size 120.
        if (size <= 12) {
            tickPaint = null;
            return;
        }

        tickPaint = new Paint();
        tickPaint.setColor(tickColor);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeWidth(size / 12);
        // Re-applies the current progress so the path is rebuilt for the new size.
        setTickProgress(tickProgress);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        size = Math.min(w, h);
        offsetX = (w - size) / 2;
        offsetY = (h - size) / 2;
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tickPaint == null || tickPath == null) return;
        canvas.drawPath(tickPath, tickPaint);
    }
}
