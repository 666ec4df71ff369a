/*
 * Shared lifecycle logic for the app's screens. In onCreate, the VIP status and the application's
 * flags decide whether this instance takes part in stats and ads, and some cases redirect to the
 * VIP guide. onPause records a static pause time, and the next onStart uses it through
 * logLaunchEvents and canShowFullAd to report launch events and decide on an ad. The per-instance
 * fromBackground flag is cleared in onResume and set when an ad closes, and it blocks an ad on an
 * instance's first start and right after an ad. Once the app leaves the foreground, onStop
 * requests ads for the main and connected screens.
 */
package com.velvovia.vpn.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.fullscreen.AdmobFullAd;
import co.mellevel.lib.ad.fullscreen.FacebookFullAd;
import co.mellevel.lib.ad.fullscreen.HeyzapFullAd;
import co.mellevel.lib.ad.fullscreen.HomeFullAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdBase2;
import co.mellevel.lib.ad.nativead.NativeMpAd;
import co.mellevel.lib.ad.provider.AdCallback;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.rate.RateHelper;
import co.mellevel.lib.stat.StatAgent;

import com.velvovia.vpn.ad.AdTimestamp;
import com.velvovia.vpn.ui.AppPreferences;

import free.vpn.proxy.master.vpn.R;

/**
 * Base class of the app's activities; sets up the toolbar whenever the content view is set
 * and shows the app return ad when coming back from the background.
 */
@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    /**
     * This is decided in onCreate, and when it is false the resume, pause, start and stop hooks
     * skip stats, pause timing and ads entirely.
     */
    protected boolean shouldShowAds = false;
    /**
     * It starts true so that a new instance shows no app return ad on its first onStart, because
     * onResume is the first place that clears it.
     */
    private boolean fromBackground = true;
    /**
     * One-shot flag: the next onStop that gets past the ads and foreground checks clears it and
     * shows nothing, and onResume also clears it.
     */
    private boolean skipAdOnStop = false;

    /**
     * This listener is attached only to ads that showLoadedAd shows full-screen, and native ads
     * opened in FullNativeAdActivity do not use it.
     */
    private AdCallback adListener = new AdCallback() {
        @Override
        public void onShown() {
            super.onShown();
            // Stamps the show time that shouldShowAd measures its 60 second gap from.
            AdTimestamp.recordTime();
        }

        @Override
        public void onClosed() {
            super.onClosed();
            // onStart runs before onResume clears this flag, so an onStart that follows the ad's
            // closing shows no new app return ad.
            setFromBackground(true);
        }
    };

    /**
     * Does nothing when the layout has no view with the toolbar id, and otherwise makes the
     * toolbar the action bar with an up button that onOptionsItemSelected handles.
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
    }

    /**
     * Hides or shows the status bar for this window.
     */
    public void setFullscreenMode(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A VIP user still takes part when isAppEnabled() is true, and a non-VIP user always takes
        // part unless the redirect below clears the flag.
        shouldShowAds = ((AppContext) getApplication()).isAppEnabled() || !UserSession.isVip();
        if (shouldShowAds) {
            ((AppContext) getApplication()).registerActivity(this);
        }

        // A cold start resets the shared pause time to 0, which logLaunchEvents treats as a fresh
        // launch and canShowFullAd treats as no ad.
        if (((AppContext) getApplication()).isColdStart()) {
            lastPauseTime = 0;
        }
        // The redirect needs all five conditions: isAppEnabled() false, this screen is
        // MainActivity, the user is not VIP, the guide has not been shown and no network is
        // available.
        if (!((AppContext) getApplication()).isAppEnabled() && this instanceof MainActivity &&
                !UserSession.isVip() && !AppPreferences.isVipGuideShown(this) && !VpnUtils.isNetworkAvailable(this)) {
            // Clearing the flag keeps the hooks of this finishing activity from logging, timing or
            // showing ads, and the stop-skip flag is also set.
            shouldShowAds = false;
            setSkipAdOnStop(true);
            startActivity(new Intent(this, VipGuideActivity.class));
            finish();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload calls setupToolbar after super returns, because
        // findViewById finds the toolbar only once the layout is in place.
        setupToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupToolbar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldShowAds) {
            StatAgent.onResume(this);
            // onStart has already read fromBackground by this point, so clearing it here affects
            // only the next onStart.
            setFromBackground(false);
            setSkipAdOnStop(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (shouldShowAds) {
            StatAgent.onPause(this);
            // This timestamp is static, so pausing any ad-enabled activity sets the value that the
            // next activity's onStart reads.
            lastPauseTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs before onResume, so both calls see the lastPauseTime and fromBackground values
        // from before this resume.
        if (shouldShowAds) {
            logLaunchEvents(this);
            loadAppReturnAd(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!shouldShowAds) return;
        // While the app is still in the foreground, for example when moving between its own
        // activities, nothing below runs, so these ads appear only when the whole app leaves.
        if (((AppContext) getApplication()).isInForeground()) return;

        if (skipAdOnStop) {
            setSkipAdOnStop(false);
            return;
        }
        if (UserSession.isVip()) {
            return;
        }
        // Only MainActivity and ConnectedActivity show ads on stop. With the VPN running, two
        // placements are requested with auto-show and a cache refresh. Otherwise one app return
        // request is made without auto-show and with one ad id excluded.
        if (this instanceof MainActivity || this instanceof ConnectedActivity) {
            if (VpnConnectionManager.getInstance(this).isVpnRunning()) {
                new AdManager2.AdLoaderBuilder(this)
                        .setPlacement("vpn_connected_full_cached")
                        .setParallel(false)
                        .setAutoShow(true)
                        .setRefreshCache(true)
                        .build()
                        .showAd();
                new AdManager2.AdLoaderBuilder(this)
                        .setPlacement("app_return")
                        .setParallel(false)
                        .setAutoShow(true)
                        .setRefreshCache(true)
                        .build()
                        .showAd();
            } else {
                new AdManager2.AdLoaderBuilder(this)
                        .setPlacement("app_return")
                        .setParallel(false)
                        .setAutoShow(false)
                        .setExcludeIds(new String[]{"native_advanced_admob"})
                        .build()
                        .showAd();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home/up button behaves like back.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Example: an ad shown 45 seconds ago gives 45000 ms, which is not above 60000, so the result
     * is false. VIP users, or isAppEnabled() being false, always give false.
     */
    protected boolean shouldShowAd() {
        if (UserSession.isVip()) {
            return false;
        }
        if (!((AppContext) getApplication()).isAppEnabled()) {
            return false;
        }
        return System.currentTimeMillis() - AdTimestamp.getTimestamp() > 60 * 1000;
    }

    private void loadAppReturnAd(final Activity activity) {
        if (!canShowFullAd()) {
            return;
        }
        // Only an available ad of one of the listed types is shown, and an ad of any other type is
        // ignored with no fallback.
        AdProvider ad = AdManager2.getAd(activity, "app_return");
        if (ad != null) {
            if (ad instanceof AdmobFullAd ||
                    ad instanceof FacebookFullAd ||
                    ad instanceof HomeFullAd ||
                    ad instanceof HeyzapFullAd ||
                    ad instanceof AdmobNativeAd ||
                    ad instanceof FacebookNativeAd ||
                    ad instanceof NativeMpAd) {
                showLoadedAd(activity, ad);
            }
        } else if (this instanceof MainActivity && RateHelper.isAllowed(this, "main")) {
            // When no app return ad is available on MainActivity and the rating check allows it, a
            // connected full ad limited to two ids is requested 500 ms later, but only if neither
            // id already has a loaded ad.
            if (AdManager2.findLoadedAdById("vpn_connected_full", "full_admob") == null &&
                    AdManager2.findLoadedAdById("vpn_connected_full", "full_fairbird") == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new AdManager2.AdLoaderBuilder(BaseActivity.this)
                                .setPlacement("vpn_connected_full")
                                .setIncludeIds("full_admob", "full_fairbird")
                                .build()
                                .showAd();
                    }
                }, 500);
            }
        }
    }

    private void showLoadedAd(Activity activity, final AdProvider ad) {
        // A finishing activity cannot host the loading dialog.
        if (activity.isFinishing()) {
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.loading_text));
        try {
            // If the dialog cannot be shown, for example because the window is gone, the ad is
            // skipped entirely.
            progressDialog.show();
        } catch (Exception e) {
            return;
        }
        // The ad follows 1000 ms after the loading dialog appears, posted to the looper of the
        // calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Dismissed first, so a failure to show the ad does not leave it on screen.
                    progressDialog.dismiss();
                    // HomeFullAd is shown directly even if it is a NativeAdBase2. The three listed
                    // native types open FullNativeAdActivity with the placement name, and any
                    // other native type is dropped.
                    if (!(ad instanceof NativeAdBase2) || ad instanceof HomeFullAd) {
                        ad.setListener(adListener);
                        if (ad instanceof HeyzapFullAd) {
                            ((HeyzapFullAd) ad).show(BaseActivity.this);
                        } else {
                            ad.show();
                        }
                    } else if (ad instanceof AdmobNativeAd || ad instanceof FacebookNativeAd || ad instanceof NativeMpAd) {
                        Intent intent = new Intent(BaseActivity.this, FullNativeAdActivity.class);
                        intent.putExtra("placement_name", "app_return");
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    protected void setSkipAppReturn(boolean skip) {
        // The flag is static, so it blocks or allows the app return ad for every BaseActivity, not
        // only this one.
        BaseActivity.skipAppReturn = skip;
    }

    /**
     * A value of 0 means no pause since the last cold start, and 0 blocks the app return ad.
     */
    protected static long lastPauseTime;
    private static boolean skipAppReturn = false;

    public void setFromBackground(boolean fromBackground) {
        this.fromBackground = fromBackground;
    }

    public void setSkipAdOnStop(boolean skipAdOnStop) {
        this.skipAdOnStop = skipAdOnStop;
    }

    // The app return ad is shown only after the app was paused for at least 30 seconds
    private boolean canShowFullAd() {
        if (!((AppContext) getApplication()).isAppEnabled()) {
            return false;
        }
        if (skipAppReturn) {
            return false;
        }
        if (fromBackground || UserSession.isVip()) {
            return false;
        }

        // Example: paused at t, a check at t+45 s gives 45000 >= 30000 and returns true, a check
        // at t+10 s falls through, and a lastPauseTime of 0 returns false with no fallback ad.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastPauseTime >= 30 * 1000 && lastPauseTime != 0) {
            return true;
        }

        // After a short pause on MainActivity, and if the rating check allows it, the connected
        // full ad limited to two ids is requested instead, while the method still returns false.
        if (lastPauseTime > 0) {
            if (this instanceof MainActivity && RateHelper.isAllowed(this, "main")) {
                new AdManager2.AdLoaderBuilder(this)
                        .setPlacement("vpn_connected_full")
                        .setIncludeIds("full_admob", "full_fairbird")
                        .build()
                        .showAd();
            }
        }

        return false;
    }

    private void logLaunchEvents(Context context) {
        VpnConnectionManager vpnManager = VpnConnectionManager.getInstance(context);
        // Launch events are reported on a cold start or after a pause longer than 30 s.
        // canShowFullAd uses >= 30 s, so at exactly 30000 ms an ad can show without a launch
        // event.
        if (lastPauseTime == 0) {
            vpnManager.reportConnectEvent("vpn_0_launch");
            // The ready-to-connect event also needs cached servers and an available network.
            if (UserSession.hasCachedServers(context) && VpnUtils.isNetworkAvailable(context)) {
                vpnManager.reportConnectEvent("vpn_4_ready_to_connect");
            }
        } else {
            if (System.currentTimeMillis() - lastPauseTime > 30 * 1000) {
                vpnManager.reportConnectEvent("vpn_0_launch");

                if (UserSession.hasCachedServers(context) && VpnUtils.isNetworkAvailable(context)) {
                    vpnManager.reportConnectEvent("vpn_4_ready_to_connect");
                }
            }
        }
    }
}
