/*
 * ImageView that reveals its bitmap from left to right. setup takes the bitmap from the current
 * drawable, resets progress and hides the view; startReveal shows it, and each onDraw widens the
 * drawn slice by 1.4 percent of the width and schedules another frame 17 ms later until the full
 * width is drawn.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SpreadImageView extends AppCompatImageView {
    private Bitmap bitmap;
    private RectF destRect;
    private Rect srcRect;
    private float revealProgress = 0;
    private boolean revealing = false;

    public SpreadImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpreadImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setup();
    }

    private void setup() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // The drawable must be a BitmapDrawable; source and destination rectangles share their
        // size, so the slice is drawn unscaled at the top-left corner.
        bitmap = ((BitmapDrawable) drawable).getBitmap();
        destRect = new RectF();
        destRect.left = 0;
        destRect.top = 0;
        destRect.bottom = bitmap.getHeight();
        srcRect = new Rect();
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.bottom = bitmap.getHeight();
        revealProgress = 0;

        setVisibility(INVISIBLE);
    }

    /**
     * Progress is not reset here, only in setup, so a second call after completion draws the full
     * bitmap straight away.
     */
    public void startReveal() {
        revealing = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null == bitmap || !revealing) {
            super.onDraw(canvas);
            return;
        }

        // Steps of 0.014 reach 1.0 on the 72nd frame, since 71 steps give 0.994, which is about
        // 1.2 s with frames 17 ms apart.
        revealProgress = revealProgress + 0.014f > 1.0f ? 1.0f : revealProgress + 0.014f;
        destRect.right = bitmap.getWidth() * revealProgress;
        srcRect.right = (int) (bitmap.getWidth() * revealProgress);
        canvas.drawBitmap(bitmap, srcRect, destRect, null);

        if (revealProgress < 1.0f) {
            postInvalidateDelayed(17);
        }
    }
}
