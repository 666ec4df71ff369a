/*
 * Wraps an Audience Network interstitial as an ad provider. Whether it may load is fixed at
 * construction from AdStatReporter.isFacebookEnabled; when it is disabled, load() hands straight
 * over to loadNext(). load() clears the inherited listener and requests an ad, and the inner
 * listener updates the loading, showing and retryCount fields and forwards events. A network error
 * gets one retry; any other error code stores a timestamp that isLoadLocked() checks against four
 * remotely configured lock times. Closing an ad starts a new load when reloadOnDismiss is set.
 */
package co.mellevel.lib.ad.fullscreen;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.provider.AdListener;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import org.json.JSONObject;

public class FacebookFullAd extends AdProvider {
    private String placementId;
    private boolean reloadOnDismiss;
    private InterstitialAd interstitial;
    /**
     * enabled is read once in the constructor and never changes afterwards.
     */
    private boolean loading = false, enabled;
    private int retryCount = 0;
    private boolean showing = false;

    public FacebookFullAd(Context context, String placementId, boolean reloadOnDismiss) {
        this.context = context;
        this.placementId = placementId;
        this.enabled = AdStatReporter.isFacebookEnabled(context);
        this.reloadOnDismiss = reloadOnDismiss;
        createAd();
    }

    private void createAd() {
        interstitial = new InterstitialAd(context, placementId);
        interstitial.setAdListener(new FacebookListener());
        loading = false;
    }

    @Override
    public String getPid() {
        return placementId;
    }

    @Override
    public void load() {
        if (showing) {
            return;
        }

        if (enabled) {
            try {
                loading = true;
                listener = null;
                // As in the other providers, a listener set before this call is dropped.
                interstitial.loadAd();
                AdStatReporter.report(context, "sdk100_load_", getPlacement(), getProviderName());
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatAgent.recordEventWithParamString(context, "sdk100_fb_full_ad_load_exception", e.getMessage());
                }
                loading = false;
            }
        } else {
            // When disabled, loadNext() is called and loading is left untouched.
            loadNext();
        }
    }

    @Override
    public boolean show() {
        // isLoaded() is also true while an ad is showing.
        if (isLoaded()) {
            try {
                // A failure to show is recorded when it has a message, and is reported as not
                // shown.
                interstitial.show();
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatAgent.recordEventWithParamString(context, "sdk101_fb_full_ad_show_exception", e.getMessage());
                }
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        // A loaded ad that the SDK has invalidated is not counted.
        return showing || (interstitial != null && interstitial.isAdLoaded() && !interstitial.isAdInvalidated());
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        // Reuses the same interstitial rather than building a new one.
        load();
    }

    @Override
    public boolean isLoadLocked() {
        JSONObject limits = RemoteConfigManager.getRemoteJsonObject("ad_load_error_limits");
        if (limits != null) {
            JSONObject item = limits.optJSONObject("facebook");
            if (item != null) {
                // Four lock windows are checked in order against failure times stored by onError:
                // frequent load (1002), server error (2000), no fill (1001) and internal error
                // (2001). Any window still open locks the provider. For example, a 30 s
                // server-error lock with a 2000 failure 10 s ago gives 10 < 30, so it is locked.
                int limitSecs = item.optInt("lock_secs_frequent_load", 0);
                long lastErrorTime = AdStatReporter.getPrefs(context).getLong(getPid() + "/1002", 0);
                if ((System.currentTimeMillis() - lastErrorTime) / 1000 < limitSecs) {
                    return true;
                }

                limitSecs = item.optInt("lock_secs_server_error", 0);
                lastErrorTime = AdStatReporter.getPrefs(context).getLong(getPid() + "/2000", 0);
                if ((System.currentTimeMillis() - lastErrorTime) / 1000 < limitSecs) {
                    return true;
                }

                limitSecs = item.optInt("lock_secs_no_fill", 0);
                lastErrorTime = AdStatReporter.getPrefs(context).getLong(getPid() + "/1001", 0);
                if ((System.currentTimeMillis() - lastErrorTime) / 1000 < limitSecs) {
                    return true;
                }

                int internal_error_limit_secs = item.optInt("lock_secs_internal_error", 0);
                long lastDisabledTimeInternal = AdStatReporter.getPrefs(context).getLong(getPid() + "/2001", 0);
                if ((System.currentTimeMillis() - lastDisabledTimeInternal) / 1000 < internal_error_limit_secs) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isReloadable() {
        // Reports the provider as not reloadable, even though reload() calls load().
        return false;
    }

    /**
     * Not an override; it releases the SDK interstitial when one exists.
     */
    public void destroy() {
        if (interstitial != null) {
            interstitial.destroy();
        }
    }

    @Override
    public String getProviderName() {
        return "full_fb";
    }

    private class FacebookListener implements InterstitialAdListener {
        @Override
        public void onInterstitialDisplayed(Ad ad) {

            // Called after an ad has been displayed on the screen.
            showing = true;
            // showing stays true until onInterstitialDismissed.
            if (listener != null) {
                listener.onShown();
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {

            // Called after the Interstitial has been dismissed.
            showing = false;
            // Clearing showing first lets the reload below pass the guard in load().
            reportClose(FacebookFullAd.this);
            if (listener != null) {
                listener.onClosed();
            }
            // Cleared after the close callback, so only a listener that re-attaches in
            // onReloadRequired hears of the reload.
            AdListener closedListener = listener;
            listener = null;
            // When reloadOnDismiss is set, the listener is told once load() has cleared it, so it
            // can re-attach for the reload.
            if (reloadOnDismiss) {
                load();
                if (closedListener != null) {
                    closedListener.onReloadRequired(FacebookFullAd.this);
                }
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // loadNext() runs at the end even after a retry starts, and the retry's load() leaves
            // the listener null, so onLoadFailed is skipped.
            reportLoadFailCode(FacebookFullAd.this, adError.getErrorCode());
            // Cleared before the retry below, so a retry that is started reads as loading.
            loading = false;
            // Called after an error has been detected.
            if (adError.getErrorCode() == AdError.NETWORK_ERROR_CODE) { // try again once
                // One retry for network errors, with no ban check; retryCount is reset only by
                // onAdLoaded.
                if (retryCount < 1) {
                    retryCount++;
                    load();
                }
            } else {
                // Other error codes record their failure time under "pid/errorCode" for
                // isLoadLocked().
                AdStatReporter.getPrefs(context).edit().putLong(getPid() + "/" + adError.getErrorCode(), System.currentTimeMillis()).apply();
            }
            if (listener != null) {
                listener.onLoadFailed();
            }
            loadNext();
        }

        @Override
        public void onAdLoaded(Ad ad) {

            // Called after the Interstitial ad has been loaded and is ready to be shown.
            reportLoaded(FacebookFullAd.this);
            // A success re-enables the single retry.
            retryCount = 0;
            loading = false;
            if (listener != null) {
                listener.onLoaded();
            }

        }

        @Override
        public void onAdClicked(Ad ad) {

            // Called after a user has tapped the ad.
            reportClick(FacebookFullAd.this);
            // Clicks are reported before being forwarded.
            if (listener != null) {
                listener.onClick();
            }
        }

        /**
         * The show stat is sent on the SDK's impression callback rather than on display.
         */
        @Override
        public void onLoggingImpression(Ad ad) {

            // Called to indicate an impression has occurred.
            reportShowDefault(FacebookFullAd.this);
        }
    }
}
