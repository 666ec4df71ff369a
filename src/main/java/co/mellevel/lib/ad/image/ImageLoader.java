/*
 * Static helpers over Glide. loadBitmap decodes a URL to a Bitmap and passes it to an optional
 * callback, while loadImage puts the image into an ImageView, with a placeholder when a positive
 * resource id is given.
 */
package co.mellevel.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class ImageLoader {
    /**
     * Unlike loadImage, context is not checked for null here.
     */
    public static void loadBitmap(Context context, String url, final ImageLoadCallback callback){
        RequestManager requestManager = Glide.with(context);
        loadBitmapWith(requestManager,url, callback);
    }

    private static void loadBitmapWith(RequestManager requestManager, String url, final ImageLoadCallback callback) {
        requestManager.load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                // A null callback is allowed; the result is then dropped.
                if (callback != null) {
                    callback.onSuccess(resource);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // Glide's default failure handling runs before the callback hears of the error.
                super.onLoadFailed(e, errorDrawable);
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }
    
    public static void loadImage(Context context, String url, ImageView imageView, int holderResId){
        // A null context returns quietly without loading anything.
        if (context == null){
            return;
        }

        RequestManager requestManager = Glide.with(context);
        loadImageWith(requestManager,url,imageView,holderResId);
    }

    private static void loadImageWith(RequestManager requestManager, String url, ImageView imageView, int holderResId) {
        // A resource id of 0 or below means no placeholder.
        if (holderResId <= 0){
            requestManager.load(url).asBitmap().into(imageView);
        }else {
            requestManager.load(url).asBitmap().placeholder(holderResId).into(imageView);
        }
    }
}
