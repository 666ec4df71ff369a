/*
 * Wraps a Google Mobile Ads interstitial as an ad provider. The constructor builds the
 * interstitial with an inner listener, and load() requests an ad and reports the attempt. The
 * listener's callbacks update the shared loading, showing and retryCount fields and pass events on
 * to the inherited listener field. load() clears that listener, so any listener set before it is
 * dropped. Closing an ad starts a new load when reloadOnClose is set. A failure with code 1 or 2
 * gets one retry; any other code stores a timestamp that isLoadLocked() checks against remotely
 * configured lock times.
 */
package co.mellevel.lib.ad.fullscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdmobFullAd extends AdProvider {
    private String adUnitId;
    private boolean reloadOnClose;
    private InterstitialAd interstitial;
    /**
     * True from load() until onAdLoaded, onAdFailedToLoad or an exception inside load() resets it.
     */
    private boolean loading = false;
    /**
     * Counts retries after failures with code 1 or 2. It is reset to 0 only in onAdLoaded, so
     * after one retry no further retry happens until a load succeeds.
     */
    private int retryCount = 0;
    /**
     * Set in onAdOpened and cleared in onAdClosed. While it is true, load() and reload() do
     * nothing and isLoaded() reports true.
     */
    private boolean showing = false;

    public AdmobFullAd(Context context, String adUnitId, boolean reloadOnClose) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.reloadOnClose = reloadOnClose;
        // Only builds the interstitial; nothing is requested until load() is called.
        createAd();
    }

    /**
     * Each call replaces the interstitial with a fresh one and a fresh listener, and resets
     * loading.
     */
    private void createAd() {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(adUnitId);
        interstitial.setAdListener(new AdmobListener());
        loading = false;
    }

    @Override
    public String getPid() {
        return adUnitId;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void load() {
        // Loading is skipped while an ad is on screen.
        if (showing) {
            return;
        }

        try {
            loading = true;
            // The listener is dropped on every load, so callers attach theirs after calling
            // load().
            listener = null;
            interstitial.loadAd(new AdRequest.Builder().build());
            String tag = getTag();
            // With no tag, a plain load stat is sent. Otherwise load_info combines the tag with
            // the VPN state; for example, tag "home" with a VPN running gives "home_admob_vpn".
            if (TextUtils.isEmpty(tag)) {
                AdStatReporter.report(context, "sdk100_load_", getPlacement(), getProviderName());
            } else {
                Map<String, String> params = new HashMap<>();
                if (VpnConnectionManager.getInstance(context).isVpnRunning()) {
                    params.put("load_info", tag + "_admob_vpn");
                } else {
                    params.put("load_info", tag + "_admob_normal");
                }
                AdStatReporter.report(context, "sdk100_load_", getPlacement(), getProviderName(), params);
            }

        } catch (Exception e) {
            // The message is recorded only when it is non-empty. loading is reset either way, so
            // the provider does not stay marked as loading.
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.recordEventWithParamString(context, "sdk100_admob_full_ad_load_exception", e.getMessage());
            }
            loading = false;
        }
    }

    /**
     * Shows the ad when one is loaded and returns whether it was shown.
     */
    @Override
    public boolean show() {
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        // An ad on screen still counts as loaded.
        return showing || (interstitial != null && interstitial.isLoaded());
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        if (showing) {
            return;
        }

        // Unlike load(), reload() starts from a new interstitial.
        createAd();
        load();
    }

    @Override
    public boolean isLoadLocked() {
        // Keys "pid/3" and "pid/0" hold the timestamps written by onAdFailedToLoad for error codes
        // 3 and 0. The provider is locked while the seconds since that failure are below the
        // configured limit. For example, a 60 s no-fill lock with a failure 45 s ago gives 45 <
        // 60, so it is locked. With no config, no stored time (0) or a limit of 0, it is not
        // locked.
        JSONObject limits = RemoteConfigManager.getRemoteJsonObject("ad_load_error_limits");
        if (limits != null) {
            JSONObject item = limits.optJSONObject("admob");
            if (item != null) {
                int no_fill_limit_secs = item.optInt("lock_secs_no_fill", 0);
                long lastDisabledTimeNoFill = AdStatReporter.getPrefs(context).getLong(getPid() + "/3", 0);
                if ((System.currentTimeMillis() - lastDisabledTimeNoFill) / 1000 < no_fill_limit_secs) {
                    return true;
                }

                int internal_error_limit_secs = item.optInt("lock_secs_internal_error", 0);
                long lastDisabledTimeInternal = AdStatReporter.getPrefs(context).getLong(getPid() + "/0", 0);
                if ((System.currentTimeMillis() - lastDisabledTimeInternal) / 1000 < internal_error_limit_secs) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String getProviderName() {
        return "full_admob";
    }

    private class AdmobListener extends AdListener {
        @Override
        public void onAdClosed() {
            //  Code to be executed when the interstitial ad is closed.
            {
                // The ad has left the screen, so load() and reload() work again.
                showing = false;

                reportClose(AdmobFullAd.this);
                if (listener != null) {
                    listener.onClosed();
                }
                // Cleared after the close callback, so only a listener that re-attaches in
                // onReloadRequired hears of the reload.
                co.mellevel.lib.ad.provider.AdListener closedListener = listener;
                listener = null;
                // When reloadOnClose is set, a new load starts right away after close. The listener
                // is told once load() has cleared it, so it can re-attach for the reload.
                if (reloadOnClose) {
                    load();
                    if (closedListener != null) {
                        closedListener.onReloadRequired(AdmobFullAd.this);
                    }
                }
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Code to be executed when an ad request fails.
            try {
                // loadNext() runs at the end whether or not a retry started. Because a retry's
                // load() clears the listener, onLoadFailed is then skipped.
                reportLoadFailCode(AdmobFullAd.this, errorCode);
                // Cleared before the retry below, so a retry that is started reads as loading.
                loading = false;
                // use a counter to retry load it
                if (errorCode == 2 || errorCode == 1) {
                    // Only one retry, and only while the remote ban flag
                    // "admob_full_ad_ban_reload_config" is off.
                    if (retryCount < 1 && !AdManager.isBanned("admob_full_ad_ban_reload_config")) {
                        retryCount++;
                        load();
                    }
                } else {
                    // Codes other than 1 and 2 store the failure time under "pid/errorCode".
                    // isLoadLocked() reads this for codes 3 and 0.
                    AdStatReporter.getPrefs(context).edit().putLong(getPid() + "/" + errorCode, System.currentTimeMillis()).apply();
                }
                if (listener != null) {
                    listener.onLoadFailed();
                }
                loadNext();
            } catch (OutOfMemoryError memoryError) {
                // On out-of-memory, all ads are released instead of the error propagating.
                AdManager2.releaseAll();
            }
        }

        @Override
        public void onAdLeftApplication() {
            // Code to be executed when the user has left the app.
            reportClick(AdmobFullAd.this);
            // Leaving the app is reported and passed on as a click.
            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onAdLoaded() {
            // Code to be executed when an ad finishes loading.
            {
                reportLoaded(AdmobFullAd.this);
                // A success re-enables the single retry for later failures.
                retryCount = 0;
                loading = false;
                if (listener != null) {
                    listener.onLoaded();
                }
            }
        }

        @Override
        public void onAdOpened() {
            // Code to be executed when the ad is displayed.
            showing = true;
            // showing is set first, so the provider counts as loaded and ignores loads while the
            // ad is up. The load_info tag follows the same rule as in load().
            String tag = getTag();
            if (TextUtils.isEmpty(tag)) {
                reportShowDefault(AdmobFullAd.this);
            } else {
                Map<String, String> params = new HashMap<>();
                if (VpnConnectionManager.getInstance(context).isVpnRunning()) {
                    params.put("load_info", tag + "_admob_vpn");
                } else {
                    params.put("load_info", tag + "_admob_normal");
                }
                reportShow(AdmobFullAd.this, params);
            }

            if (listener != null) {
                listener.onShown();
            }
        }
    }
}
