/*
 * Speed gauge view. In testing mode it draws a 240-degree ring starting at 150 degrees, green for
 * the share of speed over maxSpeed and light grey for the rest, plus a needle rotated to the
 * boundary between them and a filled hub dot. Otherwise drawIdle shows the full grey ring and a
 * fixed blue line. setSpeed stores the value and invalidates, while setIsTesting only changes the
 * mode used by the next draw.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import free.vpn.proxy.master.vpn.R;

public class PanelView extends View {
    int viewWidth;
    int viewHeight;
    int centerX;
    int centerY;
    float speed;//0~2000;
    float startOffset = 60;
    float maxSpeed = 2000;
    /**
     * Recomputed from speed on every testing draw; this initial value only holds until then.
     */
    float speedRatio = startOffset / maxSpeed;
    float arcStart = 150;
    float arcSweep = 240;
    private boolean testing = false;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float density = getResources().getDisplayMetrics().density;

    public PanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Only exact measure specs are adopted; for other modes the previous size is kept, which
        // is zero on the first pass.
        if (widthMode == MeasureSpec.EXACTLY) {
            viewWidth = desiredWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            viewHeight = desiredHeight;
        }

        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!testing) {
            drawIdle(canvas);
            return;
        }

        // The stroke is 8/3 dp, e.g. 8 px at density 3, and the ring is inset by half the stroke
        // so it stays inside the view.
        float lineWidth = density * 8.0f / 3.0f;
        float lineOffset = lineWidth / 2;
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.STROKE);

        speedRatio = speed / maxSpeed;
        // At zero speed the green arc is skipped and the grey arc covers the full sweep.
        if (speedRatio != 0) {
            paint.setColor(getResources().getColor(R.color.btn_green_normal));
            canvas.drawArc(new RectF(lineOffset, lineOffset, viewWidth - lineOffset, viewHeight - lineOffset),
                    arcStart, arcSweep * speedRatio, false, paint);
        }

        paint.setColor(Color.LTGRAY);
        canvas.drawArc(new RectF(lineOffset, lineOffset, viewWidth - lineOffset, viewHeight - lineOffset),
                arcStart + arcSweep * speedRatio, arcSweep * (1 - speedRatio), false, paint);

        canvas.save();
        paint.setStrokeWidth(lineOffset);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        // The needle is drawn pointing down, then rotated onto the arc
        canvas.rotate(startOffset + arcSweep * speedRatio, centerX, centerY);
        // The line points straight down, which is 90 degrees on the canvas, so a rotation of 60
        // plus 240 times the ratio puts it at 150 degrees, the arc start, at zero speed and at
        // 390, the arc end, at full speed.
        canvas.drawLine(centerX, centerY, centerX, (centerY - lineWidth) * 2, paint);
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, lineWidth, paint);
    }

    public void setSpeed(float speed) {
        // Caps at 2000 so the ratio never exceeds 1; lower values pass through unchanged.
        this.speed = speed > 2000 ? 2000 : speed;
        invalidate();
    }

    public void setIsTesting(boolean testing) {
        this.testing = testing;
    }

    private void drawIdle(Canvas canvas) {
        paint.setColor(Color.LTGRAY);
        // Idle stroke widths, insets and needle length are raw pixels, not scaled by density.
        paint.setStrokeWidth(8);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(new RectF(8, 8, viewWidth - 8, viewHeight - 8), arcStart, arcSweep, false, paint);

        paint.setStrokeWidth(5);
        paint.setColor(Color.BLUE);
        canvas.drawLine(centerX, centerY, centerX, centerY - 68, paint);
    }
}
