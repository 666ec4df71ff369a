/*
 * Keeps two bounded queues of rates; each add drops the oldest value past MAX_POINTS and redraws.
 * onDraw finds one maximum shared by both queues and draws each queue as a polyline, so the two
 * lines stay on the same scale.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import free.vpn.proxy.master.vpn.R;

import java.util.LinkedList;

/**
 * Line chart of the last MAX_POINTS download and upload rates (KB/s), scaled to the highest rate
 * shown. The download line is green while the VPN is on and grey while it is off.
 */
public class ChartView extends View {
    private static final int MAX_POINTS = 30;
    private final LinkedList<Long> downloadSpeeds = new LinkedList<>();
    private final LinkedList<Long> uploadSpeeds = new LinkedList<>();
    private int downloadColor = getResources().getColor(R.color.chart_download);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float density = getResources().getDisplayMetrics().density;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
    }

    public void setDownloadSpeed(long speed) {
        add(downloadSpeeds, speed);
    }

    public void setUploadSpeed(long speed) {
        add(uploadSpeeds, speed);
    }

    public void setSpeedColor(boolean vpnOn) {
        downloadColor = getResources().getColor(vpnOn ? R.color.chart_download : R.color.chart_vpn_off);
        invalidate();
    }

    /**
     * With MAX_POINTS at 30, the 31st add drops the first value, so each list holds at most 30
     * points.
     */
    private void add(LinkedList<Long> speeds, long speed) {
        speeds.add(speed);
        if (speeds.size() > MAX_POINTS) {
            speeds.removeFirst();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Starting at 1 keeps the division in drawLine defined when every rate is zero or both
        // lists are empty.
        long max = 1;
        for (long speed : downloadSpeeds) {
            max = Math.max(max, speed);
        }
        for (long speed : uploadSpeeds) {
            max = Math.max(max, speed);
        }
        paint.setColor(downloadColor);
        drawLine(canvas, downloadSpeeds, max);
        paint.setColor(getResources().getColor(R.color.chart_upload));
        drawLine(canvas, uploadSpeeds, max);
    }

    private void drawLine(Canvas canvas, LinkedList<Long> speeds, long max) {
        // Points are spaced for a full list starting at x = 0, so a short list is drawn from the
        // left edge. A width of 290 gives a step of 10, which puts the 30th point at x = 290.
        float step = getWidth() / (float) (MAX_POINTS - 1);
        float height = getHeight() - paint.getStrokeWidth();
        float lastX = 0;
        float lastY = 0;
        int i = 0;
        for (long speed : speeds) {
            float x = i * step;
            // A rate of 0 lands on the bottom edge and the maximum lands at y = stroke width, so
            // the top stroke is not clipped. With a view height of 100 and a 4 px stroke, the
            // maximum gives y 4 and half the maximum gives y 52.
            float y = getHeight() - height * speed / max;
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            lastX = x;
            lastY = y;
            i++;
        }
    }
}
