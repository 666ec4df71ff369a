package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;

/**
 * Result of a bitmap download started by ImageLoader.
 */
public interface ImageLoadCallback {
    void onSuccess(Bitmap bitmap);

    /**
     * Called instead of onSuccess when no bitmap could be obtained.
     */
    void onError(Exception e);
}
