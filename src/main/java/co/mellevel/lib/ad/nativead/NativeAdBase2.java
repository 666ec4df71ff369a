/*
 * Base class for native ad providers: it holds public text, rating and bitmap fields and downloads
 * the icon and main image from iconUrl and imageUrl. Subclasses set the URLs, then call loadIcon()
 * or loadImage(). Each success stores the bitmap and notifies the matching image listener. For
 * HomeAppAd instances the bitmap can also be written to a file, and the provider listener gets
 * onAdLoaded only once both downloads have succeeded; other providers fall back to a bundled
 * drawable on failure.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import free.vpn.proxy.master.vpn.R;

import co.mellevel.lib.ad.image.ImageLoadCallback;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.stat.StatAgent;

import java.io.FileOutputStream;
import java.util.List;

public abstract class NativeAdBase2 extends AdProvider {
    public String title;
    public String shortDesc;
    public String callToAction;
    public float rating = 0;
    public Bitmap iconBitmap;
    public Bitmap imageBitmap;
    public String iconUrl;
    public String imageUrl;

    /**
     * Each holds one listener at a time, and a later setter call replaces it. It is called with
     * the downloaded or fallback bitmap.
     */
    ImageReadyListener imageListener;
    ImageLoadListener iconListener;

    /**
     * Used by the HomeAppAd path to wait for both downloads. For example, if the icon succeeds
     * while imageLoaded is false, nothing fires; when the image later succeeds and sees iconLoaded
     * true, onAdLoaded fires. Failure sets the matching flag false.
     */
    volatile boolean imageLoaded = false;
    volatile boolean iconLoaded = false;

    public abstract void registerView(View view);

    public abstract void registerView(View view, List<View> list);

    public abstract void unregisterView();

    public void setIconListener(ImageLoadListener l) {
        iconListener = l;
    }

    public void setImageListener(ImageReadyListener l) {
        imageListener = l;
    }

    void loadIcon() {
        loadIcon(null);
    }

    void loadIcon(final String dest) {
        // An empty or null URL starts no download and triggers no callback.
        if (!TextUtils.isEmpty(iconUrl)) {
            // The application context is passed to the loader, so the request does not hold the
            // caller's context.
            ImageLoader.loadBitmap(context.getApplicationContext(), iconUrl, new ImageLoadCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    iconBitmap = bitmap;
                    iconLoaded = true;
                    if (iconListener != null) {
                        iconListener.onImageLoaded(NativeAdBase2.this, bitmap);
                    }
                    if (NativeAdBase2.this instanceof HomeAppAd) {
                        StatAgent.recordEvent(context, "sdk101_home_app_pic_load_success");
                        if (!TextUtils.isEmpty(dest)) {
                            // The suffix of dest picks the format: "a.png" gives PNG, "a.webp"
                            // gives WEBP, and anything else gives JPEG, all at quality 100. Write
                            // errors are ignored.
                            try (FileOutputStream fos = new FileOutputStream(dest)) {
                                if (dest.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else if (dest.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                fos.flush();
                            } catch (Exception e) {
                            }
                        }

                        // Fires only when the image has already succeeded; otherwise the image
                        // callback fires it later.
                        if (imageLoaded) {
                            if (listener != null) {
                                listener.onAdLoaded();
                            }
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    // For HomeAppAd the failure is reported as a failed ad. Other providers decode
                    // a placeholder icon and pass it to the listener, so the view still gets an
                    // image.
                    iconLoaded = false;
                    if (NativeAdBase2.this instanceof HomeAppAd) {
                        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                            StatAgent.recordEventWithParamString(context, "sdk101_home_app_pic_load_error", e.getMessage());
                        }
                        if (listener != null) {
                            listener.onAdFailed();
                        }
                    } else {
                        iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ad_load_icon);
                        if (iconListener != null) {
                            iconListener.onImageLoaded(NativeAdBase2.this, iconBitmap);
                        }
                    }
                }
            });
        }
    }

    void loadImage() {
        loadImage(null);
    }

    /**
     * Same flow as loadIcon(dest) but for imageUrl, imageBitmap and imageListener, with iconLoaded
     * as the partner flag.
     */
    void loadImage(final String dest) {
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.loadBitmap(context.getApplicationContext(), imageUrl, new ImageLoadCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    imageBitmap = bitmap;
                    imageLoaded = true;
                    if (imageListener != null) {
                        imageListener.onImageLoaded(NativeAdBase2.this, bitmap);
                    }
                    if (NativeAdBase2.this instanceof HomeAppAd) {
                        StatAgent.recordEvent(context, "sdk101_home_app_pic_load_success");
                        if (!TextUtils.isEmpty(dest)) {
                            try (FileOutputStream fos = new FileOutputStream(dest)) {
                                if (dest.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else if (dest.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                fos.flush();
                            } catch (Exception e) {
                            }
                        }

                        // Fires only when the icon has already succeeded, matching the check in
                        // loadIcon.
                        if (iconLoaded) {
                            if (listener != null) {
                                listener.onAdLoaded();
                            }
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    imageLoaded = false;
                    if (NativeAdBase2.this instanceof HomeAppAd) {
                        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                            StatAgent.recordEventWithParamString(context, "sdk101_home_app_pic_load_error", e.getMessage());
                        }
                        if (listener != null) {
                            listener.onAdFailed();
                        }
                    } else {
                        try {
                            // An OutOfMemoryError while decoding the fallback is caught;
                            // imageBitmap then keeps its earlier value and the listener is not
                            // called.
                            imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.native_ad_default_image);
                            if (imageListener != null) {
                                imageListener.onImageLoaded(NativeAdBase2.this, imageBitmap);
                            }
                        } catch (OutOfMemoryError err) {
                        }
                    }
                }
            });
        }
    }
}
