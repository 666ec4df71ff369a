/*
 * Runs the screen shown while the VPN is connected. onCreate puts the current server's country
 * flag under the connected text. loadAdsAndAnimateIn then chooses how a full-screen ad is
 * requested, fills the shared ad container with either a rating fragment or a Facebook card, and
 * slides that container up from the bottom of the screen. When the slide ends, a further native
 * placement is loaded after a delay. Closing a full-screen ad leads to MainActivity through
 * goToMain, back presses pass through showFullAdOnExit first, and every resume finishes the page
 * once the VPN is no longer running.
 */
package com.velvovia.vpn.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.fullscreen.HeyzapFullAd;
import co.mellevel.lib.ad.fullscreen.HomeFullAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdBase2;
import co.mellevel.lib.ad.nativead.NativeMpAd;
import co.mellevel.lib.ad.provider.AdCallback;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.ad.util.AdUtils;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.rate.RateDialog;
import co.mellevel.lib.rate.RateHelper;
import co.mellevel.lib.rate.RateListener;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.DeviceInfo;
import co.mellevel.lib.stat.util.Logger;

import com.crashlytics.android.Crashlytics;

import com.velvovia.vpn.ad.AdTimestamp;
import com.velvovia.vpn.fragment.FbCardFragment;
import com.velvovia.vpn.ui.ActivityUtils;
import com.velvovia.vpn.ui.ScreenUtils;

import free.vpn.proxy.master.vpn.R;

public class ConnectedActivity extends BaseActivity {
    /**
     * Holds this activity so anonymous listeners and runnables can pass it as a Context; it is set
     * at the start of onCreate, before anything that uses it is registered.
     */
    private Context context;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread; it delays
     * the full-screen ad by 200 ms and the disconnected placement by 800 ms.
     */
    private Handler handler = new Handler();
    private ViewGroup adContainer;
    /**
     * Set only by loadAdsAndAnimateIn when a rating prompt is due; while it is non-null,
     * showFullAdOnExit returns without doing anything.
     */
    private AdProvider fullAd;
    /**
     * Card click listener: it records a click event, then opens the Facebook page built from the
     * facebook_page_id string; a failure to start that activity is logged instead of crashing the
     * page.
     */
    private FbCardFragment.OnCardClickListener fbCardListener = new FbCardFragment.OnCardClickListener() {
        @Override
        public void onCardClick() {
            StatAgent.recordEventWithParams(context, "s_fb_card_show", "action", "click");
            try {
                startActivity(ActivityUtils.facebookIntent(context, getString(R.string.facebook_page_id)));
            } catch (Exception e) {
                Logger.error("ConnectedActivity", "facebook like", e);
            }
        }
    };

    /**
     * Attached in showFullAd to ads that are not native, or that are HomeFullAd.
     */
    private AdCallback fullAdListener = new AdCallback() {

        @Override
        public void onShown() {
            super.onShown();
            // Stores the time of this full-screen showing in AdTimestamp; FullNativeAdActivity
            // records the same timestamp when it is destroyed.
            AdTimestamp.recordTime();
        }

        @Override
        public void onClosed() {
            super.onClosed();
            // Closing the ad leaves this page entirely: MainActivity is brought forward and this
            // activity finishes.
            goToMain(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_connected_layout);

        // The flag needs a current server with a known country; with no server, or a flag id of 0,
        // the text keeps no drawable.
        ServerNode currentServer = VpnConnectionManager.getInstance(context).getCurrentServer();
        if (currentServer != null) {
            int flagResId = ActivityUtils.flagResId(context, currentServer.countryCode);
            if (flagResId != 0) {
                TextView tvConnected = (TextView) findViewById(R.id.connectedTextView);
                Drawable drawable = getResources().getDrawable(flagResId);
                // setCompoundDrawables draws nothing for a drawable without bounds, so the
                // intrinsic size is set first; the flag goes in the bottom slot, below the text.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                tvConnected.setCompoundDrawables(null, null, null, drawable);
            }
        }

        // Both fragment transactions below must use this same container id.
        adContainer = (ViewGroup) findViewById(R.id.ad_container);
        loadAdsAndAnimateIn();
    }

    /**
     * Sets the result for the caller when the user leaves. It picks the cached connected ad or,
     * failing that, the return placement, and sets RESULT_OK only when that ad is not native or is
     * a HomeFullAd. It shows nothing itself. It returns early when shouldShowAd is false or when a
     * fullAd was already chosen. Example: a cached native ad that is not HomeFullAd leaves the
     * result unset.
     */
    protected void showFullAdOnExit() {
        if (!shouldShowAd()) {
            return;
        }

        if (fullAd != null) {
            return;
        }

        AdProvider provider = AdManager2.findLoadedAd(this, "vpn_connected_full_cached", false, false);
        if (provider == null) {
            provider = AdManager2.getAd(this, "vpn_connected_return");
        }
        if (provider != null) {
            // Same split as in showFullAd: native ads other than HomeFullAd count as native pages,
            // and everything else as a full-screen ad.
            if (!(provider instanceof NativeAdBase2) || provider instanceof HomeFullAd) {
                setResult(RESULT_OK);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this page checks the VPN; if it has stopped in the meantime, the
        // connected page closes, and exceptions from finish are logged to Crashlytics.
        if (!VpnConnectionManager.getInstance(this).isVpnRunning()) {
            try {
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Runs before super so that any RESULT_OK is set before the activity finishes; a result
        // set after finishing is not delivered.
        showFullAdOnExit();
        super.onBackPressed();
    }

    /**
     * Ad requests run only for non-VIP users, but the rating or Facebook card and the slide-in run
     * for everyone. When a "main" rate prompt is due, a cached connected full ad is preferred over
     * a fresh vpn_connected_full one and shown through showFullAd. Otherwise a builder loads and
     * shows the vpn_connected_return placement.
     */
    private void loadAdsAndAnimateIn() {
        if (!UserSession.isVip()) {
            if (RateHelper.shouldShowRate(this, "main")) {
                fullAd = AdManager2.findLoadedAd(this, "vpn_connected_full_cached", false, false);
                if (fullAd == null) {
                    fullAd = AdManager2.getAd(this, "vpn_connected_full");
                }
                showFullAd();
            } else {
                new AdManager2.AdLoaderBuilder(this)
                        .setPlacement("vpn_connected_return")
                        .build().showAd();
            }
        }

        boolean hasRate = false;
        // A non-null dialog takes the container; only without one is the Facebook card shown, and
        // hasRate later shifts the slide target.
        RateDialog rateDialog = RateHelper.getRateDialog(this, "main");
        if (rateDialog != null) {
            showRatingFragment(rateDialog);
            hasRate = true;
        } else {
            showFbCard();
        }

        // Slide the container up from the bottom of the screen
        int height = ScreenUtils.getScreenHeight(this);
        // With a rating, the container stops 13 % of the screen height below its layout position,
        // otherwise at that position; for a 2000 px screen this is 260 px versus 0.
        float targetY = hasRate ? 0.13f * height : 0.f;
        // Starts one full screen height down, so the container begins off screen and slides up to
        // targetY over 1000 ms after a 200 ms delay, slowing as it arrives.
        ObjectAnimator adContainerAnimator = ObjectAnimator.ofFloat(adContainer, View.TRANSLATION_Y, height, targetY);
        adContainerAnimator.setInterpolator(new DecelerateInterpolator());
        adContainerAnimator.setDuration(1000);
        adContainerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Visibility is switched on only when the animation starts, after the 200 ms start
                // delay.
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The disconnected placement is requested only after the slide has finished.
                loadDisconnectedAd();
            }
        });
        adContainerAnimator.setStartDelay(200);
        adContainerAnimator.start();
    }

    /**
     * Native ads other than HomeFullAd are shown in FullNativeAdActivity, and only for the Admob,
     * Facebook and NativeMp types; any other native type is not shown here. All other ads get
     * fullAdListener and are shown directly, and Heyzap's show takes this activity as an argument.
     * Both paths wait 200 ms on the handler. With no ad found, a builder loads vpn_connected_full
     * limited to the full_admob and full_fairbird ids.
     */
    private void showFullAd() {
        if (fullAd != null) {
            if (fullAd instanceof NativeAdBase2 && !(fullAd instanceof HomeFullAd)) {
                if (fullAd instanceof AdmobNativeAd || fullAd instanceof FacebookNativeAd || fullAd instanceof NativeMpAd) {
                    final String placement = fullAd.getPlacement();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ConnectedActivity.this, FullNativeAdActivity.class);
                            // FullNativeAdActivity reads the placement by this name; it is the
                            // placement that fullAd was found under.
                            intent.putExtra("placement_name", placement);
                            startActivity(intent);
                        }
                    }, 200);
                }
            } else {
                fullAd.setListener(fullAdListener);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fullAd instanceof HeyzapFullAd) {
                            ((HeyzapFullAd) fullAd).show(ConnectedActivity.this);
                        } else {
                            fullAd.show();
                        }
                    }
                }, 200);
            }
        } else {
            new AdManager2.AdLoaderBuilder(this)
                    .setPlacement("vpn_connected_full")
                    .setIncludeIds("full_admob", "full_fairbird")
                    .build().showAd();
        }
    }

    /**
     * Adds the Facebook card only once: if a fragment tagged fragment_fbcard already exists, the
     * method returns. Old views in the container are removed before the replace.
     */
    public void showFbCard() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("fragment_fbcard");
        if (fragment != null) {
            return;
        }

        adContainer.removeAllViews();
        FbCardFragment fbCardFragment = new FbCardFragment();
        fm.beginTransaction()
                .replace(R.id.ad_container, fbCardFragment, "fragment_fbcard")
                .commitAllowingStateLoss();

        // The listener is set right after commit, before executePendingTransactions runs the
        // transaction.
        fbCardFragment.setListener(fbCardListener);

        try {
            // Runs the commit now instead of on a later main-thread pass; the show event is
            // recorded only if this does not throw.
            fm.executePendingTransactions();
            StatAgent.recordEventWithParams(context, "s_fb_card_show", "action", "show");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    /**
     * Puts the rating fragment into the same container and wires its buttons. hideCloseButtons and
     * the listener are applied only after the transaction has been executed; if executing throws,
     * the method returns with neither applied.
     */
    private void showRatingFragment(RateDialog rateDialog) {
        FragmentManager fm = getSupportFragmentManager();
        if (rateDialog != null) {
            fm.beginTransaction()
                    .replace(R.id.ad_container, rateDialog, "fragment_rating")
                    .commitAllowingStateLoss();

            try {
                fm.executePendingTransactions();
            } catch (Exception e) {
                Crashlytics.logException(e);
                return;
            }

            rateDialog.hideCloseButtons();
            rateDialog.setListener(new RateListener() {
                @Override
                public void onRate() {
                    // Example: a device country of "DE" with a current user opens the store page
                    // and returns to MainActivity. "us" in any case, an empty country, or no
                    // current user only reports a rate click, and the page stays open.
                    String country = DeviceInfo.getCountryCode(context);
                    if (!TextUtils.isEmpty(country) && !"US".equalsIgnoreCase(country) && UserSession.currentUser != null) {
                        AdStatReporter.openMarket(context, context.getPackageName());
                        goToMain(true);
                    } else {
                        AdUtils.reportRateClick(context, context.getPackageName());
                    }
                }

                @Override
                public void onFeedback() {
                    ActivityUtils.sendFeedback(context);
                }

                @Override
                public void onDismiss() {
                    // Dismissing the rating closes this page without going to MainActivity.
                    try {
                        finish();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Brings the home screen back to the front; with finish this page also closes.
     */
    private void goToMain(boolean finish) {
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing MainActivity in the
        // task, so MainActivity is on top again.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if (finish) {
            finish();
        }
    }

    /**
     * Loads the vpn_disconnected placement, limited to the native_advanced_admob and native_fb
     * ids, 800 ms after the slide-in ends; VIP users skip it. The runnable uses the context field
     * because this would refer to the runnable itself.
     */
    private void loadDisconnectedAd() {
        if (UserSession.isVip()) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new AdManager2.AdLoaderBuilder(context)
                        .setPlacement("vpn_disconnected")
                        .setIncludeIds("native_advanced_admob", "native_fb")
                        .build().showAd();
            }
        }, 800);
    }

}
