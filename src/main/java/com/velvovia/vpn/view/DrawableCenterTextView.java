/*
 * TextView that centres its left compound drawable and its text as one block. After layout,
 * onLayout puts the spare width into right padding so the block sits at the left edge, and onDraw
 * shifts the canvas right by half that spare width.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class DrawableCenterTextView extends AppCompatTextView {

    private Drawable[] compoundDrawables;
    private float contentWidth;

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cacheDrawables();
    }

    private void cacheDrawables() {
        compoundDrawables = getCompoundDrawables();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the left drawable is measured, from the array cached in the constructor; with no
        // left drawable the padding is left unchanged.
        Drawable drawable = compoundDrawables[0];
        if (drawable != null) {
            contentWidth = getPaint().measureText(getText().toString())
                    + drawable.getIntrinsicWidth()
                    + getCompoundDrawablePadding();
            int gapWidth = (int) (getWidth() - contentWidth);
            setPadding(0, 0, gapWidth, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a width of 300 and content of 200 give right padding 100 and a shift of 50, so
        // 50 px remain on each side.
        canvas.translate((getWidth()- contentWidth) / 2, 0);
        super.onDraw(canvas);
    }
}
