/*
 * Requests one unified native ad through AdLoader, keeps it in nativeAd and draws it into a
 * UnifiedNativeAdView built from an inflated layout. load() checks a remote ban config first. It
 * then builds an AdLoader: its AdListener updates the loading flag, reports stats and forwards
 * events to the inherited listener, and its unified-ad callback stores the ad and starts icon and
 * image downloads through the base class. attachAd() only renders once nativeAd is set; it reuses
 * adView while that view is still a child of the given container. reload() clears the cached image
 * state, destroys the ad and loads again.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import free.vpn.proxy.master.vpn.R;

import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmobNativeAd extends NativeAdBase2 {
    /**
     * Set true at the end of load() and cleared by onAdLoaded or onAdFailedToLoad; while true,
     * load() sends no new request.
     */
    private boolean loading = false;
    private String adUnitId;
    /**
     * Non-null exactly while an ad is held. isLoaded() reads it, the unified-ad callback sets it,
     * and destroyAd() clears it.
     */
    private UnifiedNativeAd nativeAd;
    /**
     * The view most recently built by attachAd(). onAdClicked uses it to show the forwarding
     * progress, and image listeners check it before drawing.
     */
    private UnifiedNativeAdView adView;

    public AdmobNativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        // Starts the inherited image fields and listeners empty, as reload() and destroyAd() do
        // later.
        resetState();
    }

    /**
     * Clears cached bitmaps, URLs and pending listeners inherited from NativeAdBase2, so a bitmap
     * from the previous ad is never drawn or delivered for the next one. The base imageLoaded and
     * iconLoaded flags are left untouched.
     */
    private void resetState() {
        iconBitmap = null;
        imageBitmap = null;
        iconListener = null;
        imageListener = null;
        iconUrl = null;
        imageUrl = null;
    }

    @Override
    public String getPid() {
        return adUnitId;
    }

    // Returns false only when the remote config bans this SDK version and the brand is not excluded.
    private boolean isDeviceAllowed() {
        // Example config {"ban_sdk_versions":[23],"excluded_brands":["brandA"]}: on SDK 23 with
        // Build.BRAND "BRANDA" this returns true, and on SDK 23 with any other brand it returns
        // false. With no config, or on a JSONException such as a missing key, it returns true.
        JSONObject config = RemoteConfigManager.getJsonObject("admob_native_ad_ban_config");
        if (config != null) {
            int sdkInt = Build.VERSION.SDK_INT;
            try {
                JSONArray array = config.getJSONArray("ban_sdk_versions");
                boolean needFilter = false;
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // Exact integer match against Build.VERSION.SDK_INT; the first match ends
                        // the scan.
                        if (sdkInt == array.getInt(i)) {
                            needFilter = true;
                            break;
                        }
                    }
                }
                if (needFilter) {
                    String brand = Build.BRAND;
                    JSONArray brandArray = config.getJSONArray("excluded_brands");
                    if (brandArray != null) {
                        for (int i = 0; i < brandArray.length(); i++) {
                            String bName = brandArray.getString(i);
                            // Empty entries are skipped, and brands are compared without regard to
                            // case.
                            if (!TextUtils.isEmpty(bName) && bName.equalsIgnoreCase(brand)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            } catch (JSONException e) {
            }
        }
        return true;
    }

    /**
     * True only when the ad has a video controller that reports no video content; a null ad gives
     * false. populateAdView uses this to choose between the ImageView and the MediaView.
     */
    private boolean isImageOnlyAd(UnifiedNativeAd ad) {
        return ad != null && ad.getVideoController() != null && !ad.getVideoController().hasVideoContent();
    }

    @Override
    public void load() {
        // No request is sent for a banned device, but loading is set so that isLoading() reports
        // busy.
        if (!isDeviceAllowed()) {
            loading = true;
            return;
        }
        // Prevents a second concurrent request and prevents replacing an ad that is already held.
        if (loading || isLoaded()) {
            return;
        }
        // The AdChoices corner is mirrored for right-to-left layouts, following a boolean
        // resource.
        boolean isRtl = context.getResources().getBoolean(R.bool.ad_is_right_to_left);
        final int adChoicePosition = isRtl ? NativeAdOptions.ADCHOICES_TOP_LEFT : NativeAdOptions.ADCHOICES_TOP_RIGHT;

        try {
            // setReturnUrlsForImageAssets(true) makes the SDK return image URIs. That is why the
            // callback below reads getUri() and lets the base class download the bitmaps.
            AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId)
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            // loading is cleared before the listener is told, so a listener that
                            // calls load() again passes the guard; then the inherited loadNext()
                            // runs.
                            loading = false;
                            reportLoadFailCode(AdmobNativeAd.this, errorCode);
                            if (listener != null) {
                                listener.onAdFailed();
                            }
                            loadNext();
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                            if (listener != null) {
                                listener.onAdLeftApplication();
                            }
                        }

                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            reportClick(AdmobNativeAd.this);
                            if (listener != null) {
                                listener.onAdClicked();
                            }
                            // After a click, the progress view is shown and the call-to-action
                            // view is hidden according to its tag: no tag or "INVISIBLE" gives
                            // INVISIBLE, "GONE" gives GONE, and any other tag leaves it as it is.
                            // populateAdView restores both views.
                            if (adView != null) {
                                adView.findViewById(R.id.progressForwarding).setVisibility(View.VISIBLE);
                                final TextView textView = adView.findViewById(R.id.ad_call_to_action);
                                if (textView.getTag() == null) {
                                    textView.setVisibility(View.INVISIBLE);
                                } else if (textView.getTag().toString().equalsIgnoreCase("INVISIBLE")) {
                                    textView.setVisibility(View.INVISIBLE);
                                } else if (textView.getTag().toString().equalsIgnoreCase("GONE")) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // Cleared before listeners run, so isLoading() is already false in
                            // onAdLoaded handlers.
                            loading = false;
                            reportLoaded(AdmobNativeAd.this);
                            if (listener != null) {
                                listener.onAdLoaded();
                            }
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE)
                            .setAdChoicesPlacement(adChoicePosition).setReturnUrlsForImageAssets(true).build());

            // Stores the ad, which makes isLoaded() true. The main image is downloaded only for
            // image-only ads, because video ads render through the MediaView; the icon is
            // downloaded whenever the ad has one.
            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    nativeAd = unifiedNativeAd;

                    if (isImageOnlyAd(unifiedNativeAd)) {
                        //Image only ad
                        List<NativeAd.Image> images = unifiedNativeAd.getImages();
                        if (images != null && !images.isEmpty()) {
                            imageUrl = images.get(0).getUri().toString();
                            loadImage();
                        }
                    }
                    if (unifiedNativeAd.getIcon() != null) {
                        iconUrl = unifiedNativeAd.getIcon().getUri().toString();
                        loadIcon();
                    }
                }
            });
            builder.build().loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
        }

        // The load stat and the loading flag are set after the request has been handed to the SDK.
        AdStatReporter.report(context, "sdk100_load_", getPlacement(), getProviderName());
        loading = true;
    }

    @Override
    public boolean isLoaded() {
        // Depends only on the ad object; icon and image downloads may still be pending.
        return nativeAd != null;
    }

    @Override
    public boolean show() {
        // Always false, because rendering goes through attachAd() instead.
        return false;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        // Order matters. Clearing loading and then nativeAd, via destroyAd(false), lets the guard
        // in load() pass. adView is kept so the next attachAd() into the same container can reuse
        // it.
        resetState();
        loading = false;
        destroyAd(false);
        this.load();
    }

    /**
     * A resId of 0 selects the default layout. Nothing happens while no ad is held; a show is
     * reported on every call that has an ad.
     */
    public void attachAd(ViewGroup rootContainer, @LayoutRes int resId, ViewGroup.LayoutParams params) {
        if (resId == 0) {
            resId = R.layout.admob_ad_child_layout;
        }
        if (nativeAd != null) {
            reportShowDefault(this);
            // A new view is built when none exists or when the old one is not a direct child of
            // rootContainer. With params it is added next to the existing children; without params
            // the container is emptied first. Otherwise the existing view is only refilled.
            if (adView == null || rootContainer.indexOfChild(adView) == -1) {
                adView = new UnifiedNativeAdView(context);
                adView.setId(R.id.admobRootView);
                adView.addView(LayoutInflater.from(context).inflate(resId, null));
                populateAdView(adView, nativeAd);

                if (params != null) {
                    rootContainer.addView(adView, params);
                } else {
                    rootContainer.removeAllViews();
                    rootContainer.addView(adView);
                }
            } else {
                populateAdView(adView, nativeAd);
            }
        }
    }

    public void attachAd(ViewGroup rootContainer, ViewGroup.LayoutParams params) {
        attachAd(rootContainer, 0, params);
    }

    /**
     * Registers each asset view with the UnifiedNativeAdView and fills in the text. It chooses the
     * image or media asset, prepares placeholders and listeners for bitmaps still downloading, and
     * calls setNativeAd last, after every asset view has been assigned.
     */
    private void populateAdView(UnifiedNativeAdView adView, UnifiedNativeAd nativeAd) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        // Looks up an optional drawable named "native_ad_btn" at run time. The lookup gives 0 when
        // the app has none, and the layout's own background is then kept.
        int btnId = context.getResources().getIdentifier("native_ad_btn", "drawable", context.getPackageName());
        if (btnId != 0) {
            adView.findViewById(R.id.ad_call_to_action).setBackgroundResource(btnId);
        }
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));

        final ImageView adImage = adView.findViewById(R.id.ad_image);
        final MediaView mediaView = adView.findViewById(R.id.mediaView);
        // The visible asset view is registered and the other is set to null. A hidden view becomes
        // GONE when tagged "GONE"; otherwise it becomes INVISIBLE and keeps its space.
        if (isImageOnlyAd(nativeAd)) {
            //Image only ad
            adImage.setVisibility(View.VISIBLE);

            if (mediaView.getTag() != null && "GONE".equalsIgnoreCase(mediaView.getTag().toString())) {
                mediaView.setVisibility(View.GONE);
            } else {
                mediaView.setVisibility(View.INVISIBLE);
            }

            adView.setImageView(adImage);
            adView.setMediaView(null);
        } else {
            if (adImage.getTag() != null && "GONE".equalsIgnoreCase(adImage.getTag().toString())) {
                adImage.setVisibility(View.GONE);
            } else {
                adImage.setVisibility(View.INVISIBLE);
            }
            mediaView.setVisibility(View.VISIBLE);

            adView.setImageView(null);
            adView.setMediaView(mediaView);
        }

        adView.setBodyView(adView.findViewById(R.id.ad_body));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        final TextView textBody = adView.findViewById(R.id.ad_body);
        textBody.setText(nativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        adView.getCallToActionView().setVisibility(View.VISIBLE);

        // Undoes the click state: the progress view becomes GONE when it has no tag, and INVISIBLE
        // when it has any tag.
        if (adView.findViewById(R.id.progressForwarding).getTag() == null) {
            adView.findViewById(R.id.progressForwarding).setVisibility(View.GONE);
        } else {
            adView.findViewById(R.id.progressForwarding).setVisibility(View.INVISIBLE);
        }

        // The badge is optional in the layout; right-to-left layouts get the mirrored drawable.
        ImageView adBadgeImgView = adView.findViewById(R.id.adBadgeImgView);
        if (adBadgeImgView != null) {
            boolean isRtl = context.getResources().getBoolean(R.bool.ad_is_right_to_left);
            if (isRtl) {
                adBadgeImgView.setImageResource(R.drawable.ic_ad_badge_rtl);
            } else {
                adBadgeImgView.setImageResource(R.drawable.ic_ad_badge);
            }
        }

        // getImageView() is non-null only in the image-only branch above. A cached bitmap is drawn
        // directly. Otherwise a placeholder is shown, and a listener redraws once the base class
        // stores imageBitmap, which it sets before calling the listener.
        final ImageView imageView = (ImageView) adView.getImageView();
        if (imageView != null) {
            List<NativeAd.Image> images = nativeAd.getImages();
            if (images != null && !images.isEmpty()) {
                if (imageBitmap != null) {
                    ((ImageView) adView.getImageView()).setImageBitmap(imageBitmap);
                } else {
                    ((ImageView) adView.getImageView()).setImageResource(R.drawable.native_ad_load_image);
                    setImageListener(new ImageReadyListener() {
                        @Override
                        public void onImageLoaded(NativeAdBase2 ad, Bitmap bitmap) {
                            if (AdmobNativeAd.this.nativeAd != null && AdmobNativeAd.this.adView != null) {
                                ((ImageView) adView.getImageView()).setImageBitmap(imageBitmap);
                            }
                        }
                    });
                }
            }
        }

        // With no icon asset, a placeholder is shown. Otherwise the cached bitmap is used, or a
        // listener draws it later. Each populate replaces that listener, so only the latest view
        // gets the late bitmap.
        final ImageView iconView = (ImageView) adView.getIconView();
        iconView.setVisibility(View.VISIBLE);
        if (nativeAd.getIcon() == null) {
            iconView.setImageResource(R.drawable.ad_load_icon);
        } else {
            if (iconBitmap != null) {
                iconView.setImageBitmap(iconBitmap);
            } else {
                setIconListener(new ImageLoadListener() {
                    @Override
                    public void onImageLoaded(NativeAdBase2 ad, Bitmap bitmap) {
                        if (AdmobNativeAd.this.nativeAd != null && AdmobNativeAd.this.adView != null) {
                            iconView.setImageBitmap(iconBitmap);
                        }
                    }
                });
            }
        }

        View starRatingView = adView.getStarRatingView();
        if (starRatingView != null) {
            // Stars are shown only when a rating exists and the body is empty. For example, rating
            // 4.5 with body "" shows 4.5 stars and hides the body, while any non-empty body shows
            // the body instead.
            if (nativeAd.getStarRating() == null || !TextUtils.isEmpty(nativeAd.getBody())) {
                starRatingView.setVisibility(View.INVISIBLE);
                textBody.setVisibility(View.VISIBLE);
            } else {
                ((RatingBar) starRatingView).setRating(nativeAd.getStarRating().floatValue());
                starRatingView.setVisibility(View.VISIBLE);
                textBody.setVisibility(View.INVISIBLE);
            }
        }
        adView.setNativeAd(nativeAd);
    }

    /**
     * Destroys the SDK ad and clears image state only when an ad is held. The view reference is
     * dropped only when destroyAdView is true, and reload() passes false.
     */
    public void destroyAd(boolean destroyAdView) {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
            resetState();
        }
        if (destroyAdView) {
            adView = null;
        }
    }

    /**
     * Drops only the view reference, so the next attachAd() builds a new view; the loaded ad is
     * kept.
     */
    public void clearAdView() {
        adView = null;
    }


    /**
     * Empty, because interaction is registered through setNativeAd in populateAdView.
     */
    @Override
    public void registerView(View view) {

    }

    @Override
    public void registerView(View view, List<View> list) {

    }

    @Override
    public void unregisterView() {

    }

    @Override
    public String getProviderName() {
        // Passed to AdStatReporter in load() as the provider label.
        return "native_advanced_admob";
    }
}
