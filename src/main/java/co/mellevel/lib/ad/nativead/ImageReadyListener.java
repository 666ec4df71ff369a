/*
 * Callback that hands over a ready bitmap together with its owning ad.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface ImageReadyListener {
    void onImageLoaded(NativeAdBase2 nativeAdBase, Bitmap bitmap);
}
