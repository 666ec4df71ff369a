/*
 * Produces a copy of a bitmap clipped to a rounded shape: all four corners rounded, or only the
 * two corners along one chosen edge. applyShapeMask paints an opaque mask of the shape on a
 * transparent ARGB_8888 canvas of the source's size, then draws the source with SRC_IN so only
 * pixels inside the mask keep the source colours. Each one-edge helper builds its mask from a
 * plain rectangle and a rounded rectangle that overlap.
 */
package com.velvovia.vpn.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Apply a mask to bitmap, eg: add rounded corner to a bitmap
 */

public class BitmapMasker {
    /**
     * Shape codes are distinct ints compared by equality; any other value, 0 included, rounds all
     * four corners.
     */
    public static final int VPN_RIGHT_CORNER = 747120;
    public static final int VPN_LEFT_CORNER = 647120;
    public static final int VPN_BOTTOM_CORNER = 847120;
    public static final int VPN_TOP_CORNER = 547120;

    public static Bitmap applyShapeMask(int shape, Bitmap source, int radius) {

        Bitmap resultBitmap = null;

        try {
            int w = source.getWidth();
            int h = source.getHeight();

            resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            // A fully transparent start leaves pixels outside the mask at alpha 0 after SRC_IN.
            canvas.drawARGB(0, 0, 0, 0);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Only the mask's alpha matters for SRC_IN; opaque black lets the source show at full
            // strength.
            paint.setColor(Color.BLACK);
            if (VPN_TOP_CORNER == shape) {
                drawTopCorner(canvas, paint, radius, w, h);
            } else if (VPN_LEFT_CORNER == shape) {
                drawLeftCorner(canvas, paint, radius, w, h);
            } else if (VPN_RIGHT_CORNER == shape) {
                drawRightCorner(canvas, paint, radius, w, h);
            } else if (VPN_BOTTOM_CORNER == shape) {
                drawBottomCorner(canvas, paint, radius, w, h);
            } else {
                drawFullRound(canvas, paint, radius, w, h);
            }
            // SRC_IN keeps source pixels where the mask has alpha, scaled by it, so anti-aliased
            // mask edges come out smooth.
            paint.setXfermode(new PorterDuffXfermode((PorterDuff.Mode.SRC_IN)));

            // Same source and destination rectangle, so the bitmap is copied without scaling.
            Rect rect = new Rect(0, 0, w, h);
            canvas.drawBitmap(source, rect, rect, paint);
        } catch (Exception e) {
            return source;
        }

        return resultBitmap;
    }

    private static void drawLeftCorner(Canvas canvas, Paint paint, int radius,
                                       int viewWidth, int viewHeight) {

        // With radius 10 and width 100, this rectangle covers x 10..100 with square right corners,
        // and the rounded one covers x 0..20, so only the left corners come out round.
        canvas.drawRect(new Rect(radius, 0, viewWidth, viewHeight), paint);

        RectF rectF = new RectF(0, 0, radius * 2, viewHeight);
        canvas.drawRoundRect(rectF, radius, radius, paint);
    }

    private static void drawRightCorner(Canvas canvas, Paint paint, int radius,
                                        int viewWidth, int viewHeight) {

        // Mirror of the left case: square on the left, and the rounded strip of width 2 * radius
        // rounds the right corners.
        canvas.drawRect(new Rect(0, 0, viewWidth - radius, viewHeight), paint);

        RectF rectF = new RectF(viewWidth - radius * 2, 0, viewWidth, viewHeight);
        canvas.drawRoundRect(rectF, radius, radius, paint);
    }

    private static void drawTopCorner(Canvas canvas, Paint paint, int radius,
                                      int viewWidth, int viewHeight) {

        // Square below the top strip; the rounded strip of height 2 * radius rounds only the top
        // corners.
        canvas.drawRect(new Rect(0, radius, viewWidth, viewHeight), paint);

        RectF rectF = new RectF(0, 0, viewWidth, radius * 2);
        canvas.drawRoundRect(rectF, radius, radius, paint);
    }

    private static void drawBottomCorner(Canvas canvas, Paint paint,
                                         int radius, int viewWidth, int viewHeight) {

        // Square above the bottom strip; the rounded strip of height 2 * radius rounds only the
        // bottom corners.
        canvas.drawRect(new Rect(0, 0, viewWidth, viewHeight - radius), paint);

        RectF rectF = new RectF(0, viewHeight - radius * 2, viewWidth, viewHeight);
        canvas.drawRoundRect(rectF, radius, radius, paint);
    }

    private static void drawFullRound(Canvas canvas, Paint paint, int radius,
                                      int viewWidth, int viewHeight) {

        RectF rectF = new RectF(0f, 0f, viewWidth, viewHeight);
        // radius is used as both the horizontal and the vertical corner radius.
        canvas.drawRoundRect(rectF, radius, radius, paint);
    }
}
