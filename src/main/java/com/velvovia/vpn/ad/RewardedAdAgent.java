/*
 * Ties a rewarded video ad to one activity's lifecycle and to VPN connection events. The
 * constructor registers the agent as a lifecycle observer and a VPN listener, and onDestroy
 * removes both. Loading starts 1.5 s after ON_START unless a "splash" fragment is present, and
 * again after a server change or failure; a loaded ad only refreshes the main fragment's button,
 * and showAd plays it. When the user earns the reward, a pending flag is stored and an
 * AdRewardTask runs. Its callbacks close the processing dialog and open the VIP welcome screen,
 * which waits in pendingVipCard for the ad to close if the activity is not resumed.
 */
package com.velvovia.vpn.ad;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.VpnEventListener;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnPrefs;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.net.AdRewardTask;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.BackgroundTaskDispatcher;
import co.mellevel.lib.stat.executor.ConnectMode;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.velvovia.vpn.app.RewardExpiredActivity;
import com.velvovia.vpn.app.VipWelcomeActivity;
import com.velvovia.vpn.fragment.MainFragment;
import com.velvovia.vpn.ui.NetworkUtils;

import free.vpn.proxy.master.vpn.R;

import java.util.HashMap;
import java.util.Map;

/**
 * All four roles feed the same fields below, so an ad event, a VPN event and a reward result can
 * each change adLoading, connecting or pendingVipCard.
 */
public class RewardedAdAgent implements LifecycleObserver, VpnEventListener, AdRewardTask.RewardCallback, RewardedVideoAdListener {
    private FragmentActivity activity;
    private RewardedVideoAd rewardedAd;
    /**
     * True from a load request until onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad, so
     * repeated loadAd calls send only one request.
     */
    private boolean adLoading = false;
    /**
     * Set while a server selection is in progress and cleared on server change, failure or status.
     * While it is true, refreshAd does nothing and a freshly loaded ad does not update the main
     * button.
     */
    private boolean connecting = false;
    /**
     * True between ON_RESUME and ON_PAUSE; showVipWelcome uses it to open the welcome screen now
     * or leave it pending.
     */
    private boolean resumed = false;
    /**
     * Set when a reward result arrives while the activity is not resumed; onRewardedVideoAdClosed
     * then opens the welcome screen at once and clears it.
     */
    private boolean pendingVipCard = false;
    /**
     * Runs the delayed load from onStart and the delayed refresh from onServerFailed; onDestroy
     * removes everything it still holds.
     */
    private Handler handler = new Handler();
    /**
     * Built on first use and set to null after a dismissal, so the next showProcessingDialog
     * builds a fresh dialog.
     */
    private AlertDialog rewardDialog;

    public RewardedAdAgent(FragmentActivity activity) {
        this.activity = activity;
        // Both registrations are undone in onDestroy; without that the manager would keep calling
        // a destroyed activity.
        this.activity.getLifecycle().addObserver(this);
        VpnConnectionManager.getInstance(this.activity).addListener(this);
    }

    public void loadAd() {
        // No ad is requested while an earned reward still waits for confirmation, or for a VIP
        // user.
        if (VpnPrefs.hasPendingReward(activity) || UserSession.isVip()) {
            return;
        }

        try {
            // The ad instance is created and given this listener once per agent; onDestroy clears
            // both, so a later loadAd makes a new one.
            if (rewardedAd == null) {
                rewardedAd = MobileAds.getRewardedVideoAdInstance(activity.getApplicationContext());
                rewardedAd.setRewardedVideoAdListener(this);
            }

            // An ad already loaded needs no request, only a button refresh so the main screen can
            // offer it.
            if (rewardedAd.isLoaded()) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentApps);
                if (fragment instanceof MainFragment) {
                    ((MainFragment) fragment).updateUncertainButton();
                }
            } else {
                if (!adLoading) {
                    adLoading = true;
                    // The outcome arrives through onRewardedVideoAdLoaded or
                    // onRewardedVideoAdFailedToLoad, and both of them clear adLoading.
                    rewardedAd.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());
                    StatAgent.recordEvent(activity, "ad_reward_load");
                }
            }
        } catch (Throwable e) {
            // Any error from the ad calls or the fragment lookup is printed and not rethrown, so
            // callers such as refreshAd carry on.
            e.printStackTrace();
        }
    }

    public boolean isAdLoaded() {
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    /**
     * Does nothing when no ad is loaded; callers check isAdLoaded first to decide what the button
     * shows.
     */
    public void showAd() {
        if (rewardedAd != null && rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        resumed = true;

        if (rewardedAd != null) {
            rewardedAd.resume(activity);
        }

        // Retries a reward that was earned but not yet confirmed, only when no reward task is
        // running and the network is up.
        if (!AdRewardTask.isBusy() && VpnPrefs.hasPendingReward(activity) && VpnUtils.isNetworkAvailable(activity)) {
            long duration = System.currentTimeMillis() - VpnPrefs.getVerifyRewardTimestamp(activity);
            // At most one retry per minute: a verify 45 s ago gives 45 000, which is not over 60
            // 000, so it is skipped; one 61 s ago runs the task with NORMAL priority.
            if (duration > 60 * 1000) {
                BackgroundTaskDispatcher.getInstance().execute(new AdRewardTask(activity, ConnectMode.NORMAL, this));
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // The 1500 ms delay lets the splash fragment appear first; while it is present, neither
        // the load nor the expired screen happens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("splash");
                if (fragment == null) {
                    loadAd();

                    // show reward expired
                    if (!NetworkUtils.isMaskedCountry(activity) && VpnPrefs.shouldShowRewardExpired(activity)) {
                        activity.startActivity(new Intent(activity, RewardExpiredActivity.class));
                    }
                }
            }
        }, 1500L);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        resumed = false;

        // Pause and resume are passed on to the ad, which needs them to follow the activity.
        if (rewardedAd != null) {
            rewardedAd.pause(activity);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        activity.getLifecycle().removeObserver(this);
        // Drops the delayed load from onStart, so it cannot run for this destroyed activity.
        handler.removeCallbacksAndMessages(null);

        if (rewardedAd != null) {
            // The listener is cleared so late ad events no longer reach this agent; the instance
            // is destroyed only for a VIP user, and the reference is dropped in both cases.
            rewardedAd.setRewardedVideoAdListener(null);
            if (UserSession.isVip()) {
                rewardedAd.destroy(activity);
            }
            rewardedAd = null;
        }

        VpnConnectionManager.getInstance(activity).removeListener(this);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Cleared before the connecting check, so the next loadAd may request again even when the
        // button is left alone.
        adLoading = false;
        StatAgent.recordEvent(activity, "ad_reward_loaded");

        // During a server selection the button is not touched; onServerChanged later calls
        // refreshAd, which updates it.
        if (connecting) {
            return;
        }

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentApps);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).updateUncertainButton();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        StatAgent.recordEvent(activity, "ad_reward_show");
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // The shown ad is used up, so the button is refreshed to match.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentApps);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).updateUncertainButton();
        }

        if (pendingVipCard) {
            // Hours come from whole-number division of milliseconds: 7 200 000 ms gives 2, and 5
            // 400 000 ms gives 1 because the half hour is dropped.
            showVipWelcome(false, (int) (VpnPrefs.getRewardedTime(activity) / 1000 / 60 / 60));
        } else if (!UserSession.isVip() && AdRewardTask.isBusy()) {
            showProcessingDialog(activity);
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The pending flag is stored first, so if the network is down or a task is busy, onResume
        // retries later and loadAd stops requesting ads meanwhile.
        VpnPrefs.setPendingReward(activity, true);
        if (VpnUtils.isNetworkAvailable(activity) && !AdRewardTask.isBusy()) {
            // IMMEDIATE priority, unlike the NORMAL retry in onResume, since the user is waiting
            // on this result.
            BackgroundTaskDispatcher.getInstance().execute(new AdRewardTask(activity, ConnectMode.IMMEDIATE, this));
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Clearing the flag lets a later loadAd retry; the error code is logged as a string map
        // value.
        adLoading = false;
        Map<String, String> map = new HashMap<>();
        map.put("error_code", String.valueOf(errorCode));
        StatAgent.recordEventWithMap(activity, "ad_reward_load_failed", map);
    }

    @Override
    public void onRewardedVideoCompleted() {
        StatAgent.recordEvent(activity, "ad_reward_complete");
    }

    @Override
    public void onBroadcast(Intent intent) {

    }

    @Override
    public void onServerSelected(ServerNode server) {
        // Blocks refreshAd and the button update in onRewardedVideoAdLoaded until the selection
        // ends.
        connecting = true;
    }

    @Override
    public void onServerChanged(ServerNode server) {
        connecting = false;
        // With connecting now false, refreshAd either updates the button or starts a load.
        refreshAd();
    }

    @Override
    public void onServerFailed(ServerNode server) {
        connecting = false;
        if (!UserSession.isVip() && UserSession.currentUser != null) {
            // The refresh runs 1 s later and rechecks VIP state, the user and connecting at that
            // time, not at the time of the failure.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshAd();
                }
            }, 1000L);

        }
    }

    @Override
    public long getLatency(ServerNode server) {
        // These neutral answers add no latency value and ask for no server or port retry.
        return 0L;
    }

    @Override
    public boolean onRetryServer(ServerNode server) {
        return false;
    }

    @Override
    public boolean onRetryPort(int port, String proto) {
        return false;
    }

    @Override
    public void onStatus(int code, String status) {
        // Any status report ends the connecting state, whatever the code.
        connecting = false;
    }

    @Override
    public void onConnectPreparing() {

    }

    @Override
    public void onStop() {

    }

    public void onDisconnected() {

    }

    public void onConnected() {

    }

    private void refreshAd() {
        // Skips VIP users, a missing user and an ongoing server selection.
        if (UserSession.isVip() || UserSession.currentUser == null || connecting) return;

        if (isAdLoaded()) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentApps);
            if (fragment instanceof MainFragment) {
                ((MainFragment) fragment).updateUncertainButton();
            }
        } else {
            loadAd();
        }
    }

    private void showProcessingDialog(FragmentActivity activity) {
        // A finishing activity cannot show a dialog, so nothing is built.
        if (activity.isFinishing()) return;

        if (rewardDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Back can cancel it, but a touch outside does not, so a stray tap does not hide it.
            builder.setCancelable(true);
            builder.setView(R.layout.layout_billing_process);
            rewardDialog = builder.create();
            rewardDialog.setCanceledOnTouchOutside(false);
        }

        try {
            // Errors from show are ignored; the dialog is kept for the next attempt.
            rewardDialog.show();
        } catch (Exception ignored) {
        }
    }

    //关闭充值提示弹窗
    private void dismissDialog() {
        // Runs on the UI thread, so reward task callbacks may call it from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rewardDialog != null && rewardDialog.isShowing()) {
                    try {
                        rewardDialog.dismiss();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    // Dropped after dismissal so the next show builds a new dialog.
                    rewardDialog = null;
                }
            }
        });
    }

    /**
     * With delay true, the work runs on the UI thread and opens the screen only if resumed,
     * otherwise leaving pendingVipCard set for onRewardedVideoAdClosed; with delay false it opens
     * at once.
     */
    private void showVipWelcome(boolean delay, final int hours) {
        if (delay) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();

                    if (resumed) {
                        pendingVipCard = false;
                        StatAgent.recordEvent(activity, "ad_reward_card_show");
                        Intent intent = new Intent(activity, VipWelcomeActivity.class);
                        intent.putExtra("free_vip", true);
                        intent.putExtra("vip_hours", hours);
                        activity.startActivity(intent);
                    } else {
                        pendingVipCard = true;
                    }
                }
            });
        } else {
            dismissDialog();
            pendingVipCard = false;
            StatAgent.recordEvent(activity, "ad_reward_card_show");
            Intent intent = new Intent(activity, VipWelcomeActivity.class);
            intent.putExtra("free_vip", true);
            intent.putExtra("vip_hours", hours);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onRewardAdded(long time) {
        // The added time is converted from milliseconds to whole hours, e.g. 3 600 000 gives 1.
        showVipWelcome(true, (int) (time / 1000 / 60 / 60));
    }

    @Override
    public void onRewardFailed(long time) {
        // Takes the same welcome path as a success, with the hours from the time it receives.
        showVipWelcome(true, (int) (time / 1000 / 60 / 60));
    }

    @Override
    public void onAuthorizeFailed() {
        // Ends only the processing dialog; no welcome screen is shown.
        dismissDialog();
    }

    @Override
    public void onFinished() {
        // Closes the processing dialog whatever the outcome, once the task is done.
        dismissDialog();
    }

}
