/*
 * Wraps one Audience Network native ad for a placement. reload() destroys any previous ad, creates
 * a new one with the shared adListener and starts the request. The listener's callbacks then
 * update the loading flag, report stats and notify the base-class listener. After a load,
 * renderInto() puts an inflated layout inside a NativeAdLayout in the caller's container, and
 * populateAdViews() fills it with the ad's assets and registers it for interaction. Error codes
 * other than network errors are stamped into preferences, and isLoadLocked() compares those stamps
 * with remotely configured lock durations.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import free.vpn.proxy.master.vpn.R;
import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Native ad served by the Facebook Audience Network SDK.
 */
public class FacebookNativeAd extends NativeAdBase2 {
    /**
     * Root view built by renderInto(). It is kept between renders, so a layout still attached to
     * the same container is refilled instead of inflated again.
     */
    private NativeAdLayout adLayout;
    /**
     * The current SDK ad. It is replaced on every reload() and is null after destroyAd(), which
     * makes isLoaded() false and renderInto() do nothing.
     */
    private NativeAd nativeAd;
    private String placementId;

    /**
     * Set by reload() and cleared by the load and error callbacks or by a load exception.
     */
    private volatile boolean loading = false;
    /**
     * Counts network-error retries and is reset to 0 only on a successful load. After one retry,
     * further network errors are not retried until a load succeeds.
     */
    private int retryCount = 0;
    private boolean facebookEnabled;
    private boolean retryEnabled;

    /**
     * One listener is shared by every NativeAd this object creates. destroyAd() detaches it from
     * replaced ads, and onAdLoaded also checks which ad the callback is for.
     */
    private NativeAdListener adListener = new NativeAdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {// Ad error callback
            // Reported before any retry or lock stamp, so every failure is counted, including one
            // that triggers a retry.
            reportLoadFailCode(FacebookNativeAd.this, adError.getErrorCode());
            // Cleared before the retry below, so a retry that is started reads as loading.
            loading = false;

            // 1000 is a network error: retry once, other errors are remembered for the load locks
            if (adError.getErrorCode() == AdError.NETWORK_ERROR_CODE) {
                if (retryCount < 1 && retryEnabled) {
                    retryCount++;
                    // load() goes through reload(), which destroys this failed ad and requests a
                    // new one with the same listener.
                    load();
                }
            } else {
                // Stores the failure time under "<pid>/<code>"; isLoadLocked() reads these keys to
                // lock loading for a configured number of seconds.
                AdStatReporter.getPrefs(context).edit()
                        .putLong(getPid() + "/" + adError.getErrorCode(), System.currentTimeMillis())
                        .apply();
            }

            if (listener != null) {
                listener.onAdFailed();
            }

            // loadNext() is called on every error, whether or not a retry was started above.
            loadNext();
        }


        @Override
        public void onAdLoaded(Ad ad) {
            // Callbacks for any ad other than the current one are ignored, so a late result from a
            // replaced ad cannot mark this wrapper loaded.
            if (nativeAd != null && nativeAd == ad) {
                retryCount = 0;
                loading = false;
                reportLoaded(FacebookNativeAd.this);
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        }


        @Override
        public void onAdClicked(Ad ad) {// Ad clicked callback
            reportClick(FacebookNativeAd.this);
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {// Ad impression logged callback
            // Shows are counted when the SDK logs an impression, not when renderInto() attaches
            // the views.
            reportShowDefault(FacebookNativeAd.this);
        }

        @Override
        public void onMediaDownloaded(Ad ad) {
        }
    };

    /**
     * loadWhenFail only enables the single retry on network error; facebookEnabled is read once here
     * and decides whether reload() asks Facebook at all.
     */
    public FacebookNativeAd(Context context, String placementId, boolean loadWhenFail) {
        this.context = context;
        this.placementId = placementId;
        // Read once here, so a change to this setting only affects wrappers created afterwards.
        this.facebookEnabled = AdStatReporter.isFacebookEnabled(context);
        this.retryEnabled = loadWhenFail;
    }

    @Override
    public String getPid() {
        return placementId;
    }

    @Override
    public void registerView(View clickView) {
        // implementation detail in renderInto(), not here.
    }

    @Override
    public void registerView(View clickView, List<View> nonClickViews) {

    }

    @Override
    public void load() {
        reload();
    }

    @Override
    public boolean show() {
        // Native ads are displayed through renderInto(), so show() does nothing and returns false.
        return false;
    }

    @Override
    public boolean isReloadable() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        // An ad counts as loaded only while it exists, the SDK reports it loaded, and it has not
        // been invalidated.
        return nativeAd != null
                && nativeAd.isAdLoaded()
                && !nativeAd.isAdInvalidated();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void unregisterView() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    @Override
    public String getProviderName() {
        return "native_fb";
    }

    @Override
    public void reload() {
        try {
            // Set before either branch, so isLoading() reads true from here on. Only the listener
            // callbacks or the catch block clear it.
            loading = true;

            if (facebookEnabled) {
                // Passing false keeps adLayout, so renderInto() can refill a layout that is still
                // in its container with the new ad.
                destroyAd(false);

                nativeAd = new NativeAd(context, placementId);
                // The listener must be attached before loadAd() so that this request's callbacks
                // reach adListener.
                nativeAd.setAdListener(adListener);

                nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);

                AdStatReporter.report(context, "sdk100_load_", getPlacement(), getProviderName());
            } else {
                loadNext();
            }
        } catch (Exception e) {
            loading = false;

            // An exception with no message is swallowed without recording any stat event.
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.recordEventWithParamString(context, "sdk100_fb_native_ad_load_exception", e.getMessage());
            }
        }
    }

    /**
     * Fills the inflated layout with the ad assets and registers it for interaction.
     */
    private void populateAdViews() {
        // Drops any earlier registration before registerViewForInteraction() below binds the
        // current views.
        nativeAd.unregisterView();

        MediaView adIcon = adLayout.findViewById(R.id.ad_icon);
        TextView adHeadline = adLayout.findViewById(R.id.ad_headline);
        TextView adBody = adLayout.findViewById(R.id.ad_body);
        MediaView mediaView = adLayout.findViewById(R.id.mediaView);
        TextView adCallToAction = adLayout.findViewById(R.id.ad_call_to_action);
        // The drawable is looked up by name so the app can supply its own button background.
        // getIdentifier returns 0 when no such drawable exists, and the layout's own background
        // then stays.
        int buttonRes = context.getResources().getIdentifier("native_ad_btn", "drawable", context.getPackageName());
        if (buttonRes != 0) {
            adCallToAction.setBackgroundResource(buttonRes);
        }

        // The badge is optional in a layout, hence the null check. The other views are used
        // without a check, so the inflated layout must contain them.
        ImageView adBadgeImgView = adLayout.findViewById(R.id.adBadgeImgView);
        if (adBadgeImgView != null) {
            if (context.getResources().getBoolean(R.bool.ad_is_right_to_left)) {
                adBadgeImgView.setImageResource(R.drawable.ic_ad_badge_rtl);
            } else {
                adBadgeImgView.setImageResource(R.drawable.ic_ad_badge);
            }
        }


        // Set the Text.
        adCallToAction.setText(nativeAd.getAdCallToAction());
        adHeadline.setText(nativeAd.getAdHeadline());
        adBody.setText(nativeAd.getAdBodyText());

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = adLayout.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(adLayout.getContext(), nativeAd, adLayout);
        // Cleared first so that repeated population leaves only one options view.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView);

        // Set the Text.
        TextView nativeAdSocialContext = adLayout.findViewById(R.id.advertiser_name);
        nativeAdSocialContext.setText(nativeAd.getAdvertiserName());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the call-to-action button is clickable. The media view and the icon are passed to
        // the SDK separately.
        clickableViews.add(adCallToAction);

        // Register the CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(
                adLayout,
                mediaView,
                adIcon,
                clickableViews);
    }

    public void renderInto(ViewGroup container, @LayoutRes int adLayoutId, ViewGroup.LayoutParams layoutParams) {
        // A layout id of 0 selects the default layout, which is what the two-argument overload
        // always uses.
        if (adLayoutId == 0) {
            adLayoutId = R.layout.fb_ad_child_layout;
        }
        // A new layout is built when none exists or the kept one is not a child of this container,
        // for example after clearLayout() or when rendering into a different container. Otherwise
        // the existing views are only refilled.
        if (nativeAd != null && (adLayout == null || container.indexOfChild(adLayout) == -1)) {
            // Create native UI using the ad metadata.
            adLayout = new NativeAdLayout(context);
            adLayout.setId(R.id.fbRootView);
            adLayout.addView(LayoutInflater.from(context).inflate(adLayoutId, null));

            // With layout params the ad is appended beside the container's existing children.
            // Without them the container is emptied first.
            if (layoutParams != null) {
                container.addView(adLayout, layoutParams);
            } else {
                container.removeAllViews();
                container.addView(adLayout);
            }

            // Wire up the View with the native ad.
            if (nativeAd != null) {
                populateAdViews();
            }
        } else if (nativeAd != null) {
            populateAdViews();
        }
    }

    public void renderInto(ViewGroup container, ViewGroup.LayoutParams layoutParams) {
        renderInto(container, 0, layoutParams);
    }

    @Override
    public boolean isLoadLocked() {
        // Loading stays locked for the configured seconds after a recent load error of each kind
        JSONObject values = RemoteConfigManager.getRemoteJsonObject("ad_load_error_limits");
        if (values != null) {
            JSONObject limitTime = values.optJSONObject("facebook");
            if (limitTime != null) {
                // Each check pairs a stamp written by onError under "<pid>/<code>" with a
                // configured duration. A missing stamp reads 0, so the elapsed time is huge and
                // that check does not lock.
                long loadTime = AdStatReporter.getPrefs(context).getLong(getPid() + "/1002", 0);
                // A missing duration defaults to 0, so for any stamp in the past an unconfigured
                // check does not lock.
                int frequentDuration = limitTime.optInt("lock_secs_frequent_load", 0);
                long frequentDurationMillis = System.currentTimeMillis() - loadTime;
                // Integer division truncates. With lock_secs_frequent_load at 60, a stamp 59999 ms
                // old gives 59 < 60 and locks, while one 60000 ms old gives 60 and does not.
                if (frequentDurationMillis / 1000 < frequentDuration) {
                    return true;
                }

                int errorDuration = limitTime.optInt("lock_secs_server_error", 0);
                long errorTime = AdStatReporter.getPrefs(context).getLong(getPid() + "/2000", 0);
                long errorDurationMillis = System.currentTimeMillis() - errorTime;
                if (errorDurationMillis / 1000 < errorDuration) {
                    return true;
                }

                int noFillDuration = limitTime.optInt("lock_secs_no_fill", 0);
                long noFillTime = AdStatReporter.getPrefs(context).getLong(getPid() + "/1001", 0);
                long noFillDurationMillis = System.currentTimeMillis() - noFillTime;
                if (noFillDurationMillis / 1000 < noFillDuration) {
                    return true;
                }

                int internalErrorDuration = limitTime.optInt("lock_secs_internal_error", 0);
                long internalErrorTime = AdStatReporter.getPrefs(context).getLong(getPid() + "/2001", 0);
                long internalErrorDurationMillis = System.currentTimeMillis() - internalErrorTime;
                if (internalErrorDurationMillis / 1000 < internalErrorDuration) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Destroys the native ad and, when requested, drops the ad layout too.
     */
    public void destroyAd(boolean destroyLayout) {
        // The listener is detached before destroy() so the destroyed ad cannot deliver further
        // callbacks to this wrapper.
        if (nativeAd != null) {
            nativeAd.unregisterView();
            nativeAd.setAdListener(null);
            nativeAd.destroy();
            nativeAd = null;
        }
        if (destroyLayout) {
            adLayout = null;
        }
    }

    /**
     * Forgets the layout without touching the ad, so the next renderInto() builds and attaches a
     * new one.
     */
    public void clearLayout() {
        adLayout = null;
    }
}
