/*
 * Callback that delivers a loaded bitmap together with the ad it belongs to.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface ImageLoadListener {
     void onImageLoaded(NativeAdBase2 nativeAdBase, Bitmap bitmap);
}
