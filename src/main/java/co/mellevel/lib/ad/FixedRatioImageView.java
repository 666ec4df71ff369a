/*
 * Image view whose measured height is always its measured width times ratio; for example, width
 * 300 with the default 1.43 gives height 429. The ratio comes from the width_height_ratio XML
 * attribute when set.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import free.vpn.proxy.master.vpn.R;

public class FixedRatioImageView extends ImageView {
    private float ratio = 1.43f;

    public FixedRatioImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The height from super.onMeasure is discarded, and the cast truncates the product.
        setMeasuredDimension(width, (int) (width * ratio));
    }

    private void readAttributes(@Nullable AttributeSet attrs) {
        TypedArray types = getContext().obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView);
        if (types.hasValue(R.styleable.FixedRatioImageView_width_height_ratio)) {
            ratio = types.getFloat(R.styleable.FixedRatioImageView_width_height_ratio, 1.43f);
        }
        types.recycle();
    }
}
