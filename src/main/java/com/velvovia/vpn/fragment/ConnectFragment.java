/*
 * Runs the VPN connect screen: it turns taps on the shake layout into connect or disconnect
 * requests, listens to VpnConnectionManager events, and reflects progress through a status text,
 * tick icon, shimmer and a 20-second sector progress timeout. The fields connected, selectedServer
 * and lastServer are shared between the VPN listener, activity results and the menu.
 * selectedServer holds a server the user picked; lastServer holds an automatically chosen one. A
 * single Handler carries delayed work: the connected tick, the scanning fallback, the disconnect
 * ad, the rewarded VIP countdown and retries of server selection and connect. After a connection
 * succeeds it may open a rate page or a full-screen ad, and it shows a VIP countdown when the
 * rewarded time covers the VIP period.
 */
package com.velvovia.vpn.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.VpnEventListener;
import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.fullscreen.HeyzapFullAd;
import co.mellevel.lib.ad.fullscreen.HomeFullAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdBase2;
import co.mellevel.lib.ad.nativead.NativeMpAd;
import co.mellevel.lib.ad.provider.AdCallback;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnPrefs;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.rate.RateHelper;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.velvovia.vpn.ad.AdTimestamp;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ConnectedActivity;
import com.velvovia.vpn.app.FullNativeAdActivity;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.PrivacyPolicyActivity;
import com.velvovia.vpn.app.RewardExpiredActivity;
import com.velvovia.vpn.app.ServersActivity;
import com.velvovia.vpn.callback.Action;
import com.velvovia.vpn.callback.Callback;
import com.velvovia.vpn.dialog.AuthDialogs;
import com.velvovia.vpn.dialog.ConnectDialogs;
import com.velvovia.vpn.ui.ActivityUtils;
import com.velvovia.vpn.ui.AnimationHelper;
import com.velvovia.vpn.ui.AppPreferences;
import com.velvovia.vpn.ui.NetworkUtils;
import com.velvovia.vpn.ui.ToastUtils;
import com.velvovia.vpn.view.SectorProgressView;
import com.velvovia.vpn.view.ShakeLayout;
import com.velvovia.vpn.view.TickImageView;

import free.vpn.proxy.master.vpn.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements Callback through onComplete and Action through perform, so the application context
 * can call this fragment back once it finishes initializing.
 */
public class ConnectFragment extends Fragment implements Callback, Action {
    private AppContext appContext;
    private MainActivity mainActivity;
    private VpnConnectionManager vpnManager;

    private ShakeLayout shakeLayout;
    private TickImageView statusTickView;
    private TextView statusTextView;
    private ShimmerFrameLayout shimmerLayout;
    private LinearLayout vipLayout;
    private TextView vipCountDownView;

    private ViewStub policyStub;
    private AnimationSet connectAnimation;
    private SectorProgressView progressView;
    private ObjectAnimator progressAnimator;

    private Dialog errorDialog;
    /**
     * Mirrors whether the VPN currently counts as connected. onCreate seeds it from the manager,
     * listener events update it, and it decides whether a tap shows the disconnect dialog or
     * starts a connect.
     */
    private boolean connected = false;
    /**
     * Cleared in onPause and set in onResume. It gates the dialogs and activities that should only
     * appear while the screen is in front.
     */
    private boolean isResumed = true;
    /**
     * Set only when the user picks a new server while the VPN runs. The next onServerFailed then
     * reconnects instead of showing the disconnected state.
     */
    private boolean reconnectPending = false;

    /**
     * Non-null means the user chose this server in the server list. It takes priority over
     * lastServer when connecting, when retrying and for the menu flag.
     */
    private ServerNode selectedServer;
    private ServerNode lastServer;

    /**
     * Rewarded VIP length and start time in milliseconds, read from VpnPrefs in updateVipLayout.
     * Message 1003 counts down from them.
     */
    private long rewardDuration = 0;
    private long rewardStartTime = 0;

    /**
     * Counts how many connect delays getLatency has granted while waiting for an ad.
     * onServerSelected resets it to 0.
     */
    private int adRetryCount = 0;
    /**
     * Stamped each time the status switches to connecting. getLatency only delays a connect within
     * 10 seconds of this time.
     */
    public long lastConnectTime = 0L;
    /**
     * Message codes: 1000 shows connected with an animated tick; 1001 ends scanning; 1002 shows
     * the disconnected-placement ad; 1003 ticks the VIP countdown; 1004 retries selectServer; 1005
     * retries connect. Each returns true once handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    updateStatus(R.string.check_status_connected, true);
                    return true;
                case 1001:
                    // Sent 10 seconds after the scanning status is set. It falls back to
                    // touch-to-connect only if the text still reads scanning, so a later status is
                    // left alone.
                    if (isAdded() && TextUtils.equals(mainActivity.getString(R.string.check_status_scaning), statusTextView.getText())) {
                        updateStatus(R.string.check_status_touch_to_connect);
                    }
                    return true;
                case 1002:
                    new AdManager2.AdLoaderBuilder(mainActivity).setPlacement("vpn_disconnected").setIncludeIds("native_advanced_admob", "native_fb").build().showAd();
                    return true;
                case 1003:
                    if (UserSession.isVip()) {
                        // Remaining time is duration minus time elapsed since rewardStartTime. It
                        // can go negative once the reward is over.
                        long vipTime = System.currentTimeMillis() - rewardStartTime;
                        long leftTime = rewardDuration - vipTime;
                        // Once the rewarded time has run out, the server list is reset. The expiry
                        // screen opens only while the fragment is resumed, the country is not
                        // masked and no "splash" fragment is attached.
                        if (leftTime < 0) {
                            VpnConnectionManager.getInstance(mainActivity).resetServers(true);
                            if (isResumed && !NetworkUtils.isMaskedCountry(mainActivity) && mainActivity.getSupportFragmentManager().findFragmentByTag("splash") == null) {
                                mainActivity.startActivity(new Intent(mainActivity, RewardExpiredActivity.class));
                            }
                        } else {
                            // Splits leftTime into hh:mm:ss by subtracting the whole units already
                            // counted. For example, 3,725,000 ms gives 1 hour, 62−60 = 2 minutes
                            // and 3725−3720 = 5 seconds, so "01:02:05".
                            String timeFmt = String.format(Locale.US, "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(leftTime), TimeUnit.MILLISECONDS.toMinutes(leftTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(leftTime)), TimeUnit.MILLISECONDS.toSeconds(leftTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(leftTime)));
                            vipCountDownView.setText(timeFmt);
                            // Re-posts itself every second, so the countdown runs until the time
                            // expires, the user stops being VIP, or onStop or onDestroy removes
                            // the message.
                            handler.sendEmptyMessageDelayed(1003, 1000);
                        }
                    } else {
                        vipLayout.setVisibility(View.GONE);
                    }
                    return true;
                case 1004:
                    selectServer();
                    return true;
                case 1005:
                    connect();
                    return true;
            }
            return false;
        }
    });

    /**
     * A tap while connected adds a DisconnectAdDialog with scene "vpn_disconnected" via
     * commitAllowingStateLoss, so the transaction does not fail after state is saved. Otherwise
     * the tap goes through handleConnectClick.
     */
    private View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (connected) {
                DisconnectAdDialog confirmDialog = new DisconnectAdDialog();
                Bundle args = new Bundle();
                args.putString("scene", "vpn_disconnected");
                confirmDialog.setArguments(args);
                mainActivity.getSupportFragmentManager().beginTransaction().add(confirmDialog, "disconnect_confirm").commitAllowingStateLoss();
            } else {
                handleConnectClick();
            }
        }
    };

    private VpnEventListener vpnListener = new VpnEventListener() {

        @Override
        public void onConnectPreparing() {
            // Clears the automatically chosen server before a new preparation, so a later event
            // can fill in the new one.
            lastServer = null;
        }

        @Override
        public void onBroadcast(Intent broadcast) {
            // The permission request is shown only while resumed. The status still resets to
            // touch-to-connect, except when it already shows retry.
            if (isResumed) {
                AuthDialogs.requestVpnPermission(mainActivity, broadcast);
            }
            if (!TextUtils.equals(mainActivity.getString(R.string.check_status_retry), statusTextView.getText())) {
                updateStatus(R.string.check_status_touch_to_connect);
            }
            vpnManager.reportConnectEvent("vpn_4_vpn_auth_show");
        }

        @Override
        public void onServerSelected(ServerNode server) {
            // Each newly selected server starts with a fresh ad delay budget. The server is stored
            // in selectedServer only when the user had picked one; otherwise it goes to
            // lastServer.
            adRetryCount = 0;
            connected = false;
            if (selectedServer != null) {
                selectedServer = server;
            } else {
                lastServer = server;
            }
            updateStatus(R.string.check_status_connecting);

        }

        // Delays an ipsec connection while the connected full-screen ad is still loading
        @Override
        public long getLatency(ServerNode server) {
            long delay = 0L;
            // Delays only apply to non-VIP users on the ipsec protocol, and only when neither the
            // cached nor the normal connected full-screen ad has loaded.
            if (!UserSession.isVip() && server != null && TextUtils.equals(server.protocol, "ipsec")) {
                AdProvider ad = AdManager2.findLoadedAd(mainActivity, "vpn_connected_full_cached", false, false);
                if (ad == null) {
                    ad = AdManager2.findLoadedAd(mainActivity, "vpn_connected_full", false, false);
                }

                // With no ad, the first delay requires the user to be rated on "main"; once
                // adRetryCount is above 0, later calls keep delaying.
                if (ad == null && (adRetryCount > 0 || RateHelper.isRated(appContext, "main"))) {
                    boolean isDelay = System.currentTimeMillis() - lastConnectTime <= 10000L;

                    if (isDelay) {
                        boolean isAdLoading = false;
                        List<AdProvider> providers = AdManager2.getAdProviders("vpn_connected_full");
                        if (providers != null) {
                            for (AdProvider provider : providers) {
                                if (provider.isLoading()) {
                                    isAdLoading = true;
                                    break;
                                }
                            }
                        }

                        // Delays shrink per call: count 0 gives 2000 ms, 1 gives 1500, 2 and 3
                        // give 1000, and from 4 on it returns 0. That caps the wait at 5500 ms per
                        // server and only while some provider still reports loading.
                        if (isAdLoading) {
                            if (adRetryCount == 0) {
                                delay = 2000;
                                adRetryCount++;
                            } else if (adRetryCount == 1) {
                                delay = 1500;
                                adRetryCount++;
                            } else if (adRetryCount == 2 || adRetryCount == 3) {
                                delay = 1000;
                                adRetryCount++;
                            }
                        }
                    }
                }
            }
            return delay;
        }

        @Override
        public void onServerChanged(ServerNode newServer) {
            // Reaching this event marks the connection as up. The menu is refreshed only when no
            // user-picked server is showing its flag already, and the stored connected count is
            // incremented by one.
            connected = true;
            if (selectedServer == null) {
                mainActivity.invalidateOptionsMenu();
            }
            int count = AppPreferences.getConnectedCount(appContext);
            AppPreferences.setConnectedCount(appContext, ++count);
            ConnectDialogs.onConnected();
            ACVpnService.setMainActivityClass(MainActivity.class);
            showConnectedPage();
            mainActivity.setConnecting(false);
        }

        @Override
        public void onServerFailed(ServerNode failedNode) {
            // After onActivityResult disconnected to switch servers, the failure that follows is
            // that disconnect. The code reconnects right away, or after 2 seconds via message 1005
            // when the preferred protocol is ipsec.
            if (reconnectPending && mainActivity.isConnecting()) {
                String protocol = vpnManager.getPreferredProtocol();
                if (TextUtils.equals(protocol, "ipsec")) {
                    handler.sendEmptyMessageDelayed(1005, 2000);
                } else {
                    connect();
                }
            } else {
                // A genuine failure resets the status and menu only if the fragment is attached
                // and was connected. The connecting flag is cleared either way.
                if (isAdded() && connected) {
                    updateStatus(R.string.check_status_touch_to_connect);
                    connected = false;
                    if (selectedServer == null) {
                        mainActivity.invalidateOptionsMenu();
                    }
                }
                mainActivity.setConnecting(false);
            }
            // Both flags are cleared on every path, so a reconnect is tried at most once per
            // server change.
            connected = false;
            reconnectPending = false;
        }

        @Override
        public void onStatus(int status, String broadcast) {
            // Every status report puts the screen into retry. Status 7 also shows the
            // permission-denied dialog, but only when no visible splash fragment covers the screen
            // and the fragment is resumed.
            connected = false;
            updateStatus(R.string.check_status_retry);
            mainActivity.setConnecting(false);
            if (status == 7) {
                Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("splash");
                if (fragment == null || !fragment.isVisible()) {
                    if (isResumed) {
                        AuthDialogs.showPermissionDenied(mainActivity);
                    }
                }
            }
        }

        @Override
        public void onStop() {
            // A stop from the service shows connecting rather than disconnected, which also
            // restarts the 20-second progress timeout in updateStatus.
            connected = false;
            updateStatus(R.string.check_status_connecting);
        }

        @Override
        public boolean onRetryServer(ServerNode server) {
            // Keeps the same split as onServerSelected: the retried server replaces the
            // user-picked one if there is one, otherwise the automatic one. Returning true allows
            // the retry.
            if (selectedServer != null) {
                selectedServer = server;
            } else {
                lastServer = server;
            }
            return true;
        }

        @Override
        public boolean onRetryPort(int port, String proto) {
            return true;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Caches the hosting activity and application; both are cast directly, so this fragment
        // must live in a MainActivity whose application is an AppContext.
        mainActivity = (MainActivity) getActivity();
        appContext = (AppContext) mainActivity.getApplication();
        if (!appContext.isInitialized()) {
            appContext.setInitCallback(this);
        }
        vpnManager = VpnConnectionManager.getInstance(mainActivity);
        // Restores state from the running service. With auto-select on, the current server is
        // treated as automatic; otherwise it is treated as user-picked and drives the menu flag.
        connected = vpnManager.isVpnRunning();
        if (vpnManager.isAutoSelectEnabled()) {
            lastServer = vpnManager.getCurrentServer();
        } else {
            selectedServer = vpnManager.getCurrentServer();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root.
        return inflater.inflate(R.layout.fragment_connect, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        shakeLayout = view.findViewById(R.id.connect_shake_layout);
        // The shake layout observes the fragment lifecycle and its auto-shake time is set to 5.
        getLifecycle().addObserver(shakeLayout);
        shakeLayout.setOnClickListener(connectClickListener);
        shakeLayout.setAutoShakeTime(5);

        shimmerLayout = (ShimmerFrameLayout) view.findViewById(R.id.connect_shimmer_layout);
        shimmerLayout.setRepeatDelay(1000);
        shimmerLayout.setDuration(1000);

        statusTickView = (TickImageView) view.findViewById(R.id.connect_tick_iv);

        vipLayout = (LinearLayout) view.findViewById(R.id.vipLayout);
        vipCountDownView = (TextView) view.findViewById(R.id.rewardedVipCountDown);

        statusTextView = (TextView) view.findViewById(R.id.connect_status_tv);
        policyStub = (ViewStub) view.findViewById(R.id.connect_stub_policy);

        // The connecting animation shrinks the tick to zero around its centre, moves it 60 dp
        // right and 60 dp up, and fades it out over 600 ms with one shared interpolator. When it
        // ends the tick is hidden.
        int distance = ActivityUtils.dpToPx(mainActivity, 60);
        ScaleAnimation scaleAnim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        TranslateAnimation translateAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, distance, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -distance);
        AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);

        connectAnimation = new AnimationSet(true);
        connectAnimation.setDuration(600);
        connectAnimation.addAnimation(scaleAnim);
        connectAnimation.addAnimation(translateAnim);
        connectAnimation.addAnimation(alphaAnim);
        connectAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                statusTickView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        progressView = (SectorProgressView) view.findViewById(R.id.connect_progress_view);
        progressView.setPercent(0f);
        progressView.setStartAngle(0f);
        progressView.setFgColor(getResources().getColor(R.color.connecting_progress_fg));
        progressView.setBgColor(getResources().getColor(R.color.connecting_progress_bg));
        progressView.setVisibility(View.GONE);
        // Acts as a 20-second connect timeout shown as a sector filling from 0 to 100 percent.
        // updateStatus starts it on connecting and cancels it on other states.
        progressAnimator = ObjectAnimator.ofFloat(progressView, "percent", 0f, 100f).setDuration(20 * 1000);
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(View.GONE);
                // onAnimationEnd also runs after cancel, so the percent check (at least 99) plus
                // the VPN not running separates a real timeout from a cancelled run. Only a
                // timeout counts as a failure.
                if (progressView.getPercent() >= 99f && !vpnManager.isVpnRunning()) {
                    ConnectDialogs.onConnectFailed();
                    vpnManager.disconnect();
                    mainActivity.setConnecting(false);
                    String protocol = vpnManager.getPreferredProtocol();
                    if (TextUtils.equals(protocol, "ipsec")) {
                        vpnManager.reportConnectEvent("vpn_4_connect_fail_ipsec");
                    } else {
                        vpnManager.reportConnectEvent("vpn_4_connect_fail");
                    }
                    // Opens a new error dialog only if none is showing. If ConnectDialogs returns
                    // null, a toast reports the error instead.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        errorDialog = ConnectDialogs.showErrorDialog(mainActivity, dialogListener);
                    }
                    if (errorDialog == null) {
                        ToastUtils.showToast(mainActivity, R.string.vpn_connect_error);
                    }
                    updateStatus(R.string.check_status_retry);

                    // Advances to the next server so the next retry tries a different node. The
                    // user-picked one takes priority; the automatic one is advanced only if it
                    // exists.
                    if (selectedServer != null) {
                        selectedServer = vpnManager.pickNextServer(selectedServer);
                    } else {
                        if (lastServer != null) {
                            lastServer = vpnManager.pickNextServer(lastServer);
                        }
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                progressView.setVisibility(View.GONE);
            }
        });

        // The privacy notice is shown only before the app has initialized; perform later hides it.
        if (!appContext.isInitialized()) {
            setupPrivacyPolicy(view);
        }

        // Registered here and removed in onDestroyView, so events only reach this fragment while
        // its views exist.
        vpnManager.addListener(vpnListener);

        // While initialization runs, refreshState waits for the init listener; otherwise it runs
        // at once.
        if (appContext.isInitializing()) {
            appContext.registerInitListener(this);
        } else {
            refreshState();
        }
    }

    private void setupPrivacyPolicy(final View rootView) {
        policyStub.setVisibility(View.VISIBLE);

        String source = getString(R.string.privacy_policy_general);
        SpannableString link = new SpannableString(source);
        // The underline and click span run from the first "Privacy" up to but not including the
        // final character. The colour span covers the whole text.
        int startIndex = source.indexOf("Privacy");
        link.setSpan(new UnderlineSpan(), startIndex, source.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        link.setSpan(new PrivacyPolicySpan(), startIndex, source.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        link.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.white_80)), 0, source.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView policyTextView = (TextView) rootView.findViewById(R.id.policy_tv);
        // LinkMovementMethod is what makes the ClickableSpan respond to taps.
        policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        policyTextView.setText(link);
    }

    @Override
    public void onComplete() {
        // Posted to the UI thread because the completion call may arrive on another thread, and
        // refreshState touches views.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshState();
            }
        });
    }

    @Override
    public void perform() {
        policyStub.setVisibility(View.GONE);
        updateVipLayout();
    }

    /**
     * Picks the status from connected first, then from whether the activity is connecting, and
     * refreshes the VIP views.
     */
    private void refreshState() {
        updateVipLayout();
        if (connected) {
            updateStatus(R.string.check_status_connected);
        } else {
            updateStatus(mainActivity.isConnecting() ? R.string.check_status_connecting : R.string.check_status_touch_to_connect);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!appContext.isInitializing()) {
            // Restarts the VIP countdown that onStop cancelled, unless initialization is still
            // running.
            updateVipLayout();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        vpnManager.removeListener(vpnListener);
    }

    @Override
    public void onDestroy() {
        // Detaches from the application callbacks and drops every pending handler message, so no
        // delayed work runs after the fragment is gone.
        appContext.setInitCallback(null);
        appContext.unregisterInitListener(this);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The error dialog is dropped on stop, so a later timeout creates a fresh one.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (vpnManager.isVpnRunning() && !UserSession.isVip()) {
            // Removing before sending keeps at most one pending disconnected-ad message while a
            // non-VIP user leaves with the VPN running.
            handler.removeMessages(1002);
            handler.sendEmptyMessage(1002);
        }
        handler.removeMessages(1003);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result for request code 10019: success reports an event and connects again; any other
        // result reports a cancel, sets retry and disconnects. A cancel also offers the
        // reauthorize dialog once, unless it was shown before.
        if (requestCode == 10019) {
            if (resultCode == MainActivity.RESULT_OK) {
                vpnManager.reportConnectEvent("vpn_4_vpn_auth_succ");
                connect();
            } else {
                if (resultCode == MainActivity.RESULT_CANCELED && !AppPreferences.isReauthorityDialogShown(mainActivity)) {
                    AuthDialogs.showReauthorize(mainActivity);
                }
                updateStatus(R.string.check_status_retry);
                vpnManager.reportConnectEvent("vpn_4_vpn_auth_cancel");
                vpnManager.disconnect();
            }
        } else if (requestCode == 102) {
            if (resultCode == MainActivity.RESULT_OK) {
                // The server list can ask to forget the automatic server so it is not reused.
                boolean isResetCurrentServer = data.getBooleanExtra("reset_current_server", false);
                if (isResetCurrentServer) {
                    lastServer = null;
                }
                selectedServer = (ServerNode) data.getSerializableExtra("vpn_server");
                connected = false;
                mainActivity.invalidateOptionsMenu();
                if (vpnManager.isVpnRunning()) {
                    reconnectPending = true;
                    updateStatus(R.string.check_status_connecting);
                    mainActivity.setConnecting(true);
                    vpnManager.disconnect();
                } else {
                    connect();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem flagItem = menu.findItem(R.id.menuFlag);
        if (flagItem == null) {
            return;
        }
        int flagResId;
        // The flag follows the user-picked server, else the current server while connected, else a
        // generic server-list icon. A NullPointerException while resolving it is swallowed and
        // leaves the icon unchanged.
        try {
            if (selectedServer != null) {
                flagResId = ActivityUtils.flagResId(mainActivity, selectedServer.countryCode);
                flagItem.setIcon(flagResId);
            } else if (connected && vpnManager.getCurrentServer() != null) {
                flagResId = ActivityUtils.flagResId(mainActivity, vpnManager.getCurrentServer().countryCode);
                flagItem.setIcon(flagResId);
            } else {
                flagItem.setIcon(R.drawable.ic_serverlist);
            }
        } catch (NullPointerException ex) {

        }
    }

    /**
     * Forgets any stored server whose preferred flag is set. The menu is refreshed only when the
     * user-picked server was dropped.
     */
    public void clearInvalidServers() {
        if (selectedServer != null && selectedServer.preferred) {
            selectedServer = null;
            mainActivity.invalidateOptionsMenu();
        }
        if (lastServer != null && lastServer.preferred) {
            lastServer = null;
        }
    }

    public void connect() {
        // Does nothing while the VPN already runs or an auth dialog is open. Without a network it
        // only shows a toast.
        boolean canStart = !vpnManager.isVpnRunning() && !AuthDialogs.isShowing(mainActivity);
        if (!canStart) {
            return;
        }

        if (!VpnUtils.isNetworkAvailable(mainActivity)) {
            ToastUtils.showToast(mainActivity, R.string.no_available_network);
            return;
        }

        setupNotification();
        // Selection starts on the manager before the data check below, so the attempt is requested
        // even when the status then shows scanning.
        selectServer();

        // Only with server data ready and no load in progress does it prepare the VPN service. A
        // NullPointerException from prepare shows a prepare-error dialog instead.
        if (!vpnManager.isLoading() && UserSession.hasCachedServers(mainActivity)) {
            Intent intent;
            try {
                intent = ACVpnService.prepare(mainActivity);
            } catch (NullPointerException e) {
                ConnectDialogs.showPrepareError(mainActivity);
                return;
            }

            // A null intent from prepare means permission is already granted. Only then does it
            // report a start event per protocol and move the status to connecting; otherwise the
            // status is left as is.
            if (intent == null) {
                String protocol = vpnManager.getPreferredProtocol();
                if (TextUtils.equals(protocol, "ipsec")) {
                    vpnManager.reportConnectEvent("vpn_4_connect_start_ipsec");
                } else {
                    vpnManager.reportConnectEvent("vpn_4_connect_start");
                }
                updateStatus(R.string.check_status_connecting);
                mainActivity.setConnecting(true);
            }
        } else {
            updateStatus(R.string.check_status_scaning);
        }
    }

    private void selectServer() {
        try {
            if (selectedServer != null) {
                vpnManager.startConnect(selectedServer);
            } else {
                // Falls back to the automatic server, which may be null, when the user picked
                // none.
                vpnManager.startConnect(lastServer);
            }
        } catch (IllegalStateException e) {
            // When the manager refuses to start, it retries after 1 second via message 1004, and
            // again on each further failure.
            handler.sendEmptyMessageDelayed(1004, 1000);
        }
    }

    private void setupNotification() {
        Intent intent = new Intent(mainActivity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The connection notification opens MainActivity in a new task. The profile directory is
        // named after the app.
        vpnManager.setPendingIntent(PendingIntent.getActivity(mainActivity, 0, intent, 0));
        vpnManager.setProfileDir(mainActivity.getString(R.string.app_name));
    }

    public void updateVipLayout() {
        // Does nothing until the application has initialized, so it is safe to call early from
        // onStart or perform.
        if (appContext.isInitialized()) {
            boolean isVisible = UserSession.isVip() && UserSession.currentUser != null;
            if (isVisible) {
                vipLayout.setVisibility(View.VISIBLE);
                rewardDuration = VpnPrefs.getRewardedTime(mainActivity);
                rewardStartTime = VpnPrefs.getRewardedTimestamp(mainActivity);
                VipInfo vip = UserSession.currentUser.getVipInfo();
                // The countdown shows only when a reward exists and the VIP period (expire minus
                // request time) fits within it. For example, a 3,600,000 ms reward with a
                // 3,600,000 ms VIP span qualifies. Otherwise the reward state is cleared.
                if (rewardDuration > 0 && vip.getExpireTime() - vip.getRequestTime() <= rewardDuration) {
                    vipCountDownView.setVisibility(View.VISIBLE);
                    // The hasMessages check prevents a second one-second countdown loop from
                    // starting.
                    if (!handler.hasMessages(1003)) {
                        handler.sendEmptyMessage(1003);
                    }
                } else {
                    vipCountDownView.setVisibility(View.GONE);
                    VpnPrefs.clearRewardState(mainActivity);
                }
            } else {
                vipLayout.setVisibility(View.GONE);
                vipCountDownView.setVisibility(View.GONE);
                VpnPrefs.clearRewardState(mainActivity);
            }
        }
    }

    private void updateStatus(@StringRes int statusResId) {
        updateStatus(statusResId, false);
    }

    private void updateStatus(@StringRes int statusResId, boolean completeTick) {
        // Comparing the displayed text makes repeated calls with the same status no-ops, so
        // animations and the timeout are not restarted. It also means a completeTick request is
        // ignored when the text already reads connected.
        boolean statusSame = TextUtils.equals(mainActivity.getString(statusResId), statusTextView.getText());
        if (statusSame) {
            return;
        }


        // The scanning orbit animator is kept in the tick view's tag. It is cancelled here before
        // any new state is drawn.
        if (statusTickView.getTag() instanceof ValueAnimator) {
            ((ValueAnimator) statusTickView.getTag()).cancel();
            statusTickView.setTag(null);
        }
        shimmerLayout.stopShimmerAnimation();

        statusTickView.setVisibility(View.VISIBLE);
        statusTickView.clearAnimation();
        statusTickView.setTickProgress(-1f);
        statusTextView.setText(statusResId);
        // Dropping a pending message 1000 stops a delayed connected tick from overriding the
        // status just set.
        handler.removeMessages(1000);

        switch (statusResId) {
            case R.string.check_status_connected:
                statusTickView.setImageDrawable(null);
                shakeLayout.setShakeEnabled(false);
                shakeLayout.setClickable(true);
                // Connected stops the timeout. It either animates the tick over 1200 ms or draws
                // it complete, depending on completeTick.
                progressAnimator.cancel();
                if (completeTick) {
                    statusTickView.animateTick(1200);
                } else {
                    statusTickView.setTickProgress(100);
                }
                break;
            case R.string.check_status_connecting:
                statusTickView.setImageResource(R.drawable.ic_status_connect);
                statusTickView.startAnimation(connectAnimation);
                shakeLayout.setShakeEnabled(false);
                shakeLayout.setClickable(true);
                // Connecting starts the 20-second timeout and shimmer, and stamps lastConnectTime
                // for getLatency.
                progressAnimator.start();
                shimmerLayout.startShimmerAnimation();
                lastConnectTime = System.currentTimeMillis();
                break;
            case R.string.check_status_scaning:
                statusTickView.setImageResource(R.drawable.ic_status_scanning);
                statusTickView.setTag(AnimationHelper.createOrbitAnimator(statusTickView, ActivityUtils.dpToPx(mainActivity, 12), true));
                shakeLayout.setShakeEnabled(false);
                // Scanning disables taps on the button and schedules the 10-second fallback to
                // touch-to-connect.
                shakeLayout.setClickable(false);
                handler.sendEmptyMessageDelayed(1001, 10000L);
                break;
            default:
                // Any other status, such as retry or touch-to-connect, re-enables the shake hint
                // and taps and stops the timeout.
                statusTickView.setImageResource(R.drawable.ic_status_connect);
                shakeLayout.setShakeEnabled(true);
                shakeLayout.setClickable(true);
                progressAnimator.cancel();
                break;
        }
    }

    private class PrivacyPolicySpan extends ClickableSpan {

        @Override
        public void onClick(@NonNull View view) {
            mainActivity.startActivity(new Intent(mainActivity, PrivacyPolicyActivity.class));
        }
    }

    private ConnectDialogs.Listener dialogListener = new ConnectDialogs.Listener() {
        @Override
        public void onRetry() {
            connect();
        }

        @Override
        public void onChangeServer() {
            // Marks the activity to skip its on-stop ad before opening the server list. The result
            // comes back to onActivityResult as request code 102.
            mainActivity.setSkipAdOnStop(true);
            Intent serverIntent = new Intent(mainActivity, ServersActivity.class);
            mainActivity.startActivityForResult(serverIntent, 102);
        }
    };

    private void showConnectedPage() {
        long delayTime = 0;
        // Both pages open only while resumed. When a rate prompt is due it opens ConnectedActivity
        // with request code 104 instead of the ad, and the connected tick is delayed by 200 ms.
        if (isResumed) {
            if (RateHelper.shouldShowRate(mainActivity, "main")) {
                mainActivity.startActivityForResult(new Intent(mainActivity, ConnectedActivity.class), 104);
                delayTime = 200L;
                mainActivity.setSkipAdOnStop(true);
            } else {
                showFullAd();
            }
        }

        // The connected status is always applied through message 1000, with the animated tick.
        // Non-VIP users also get the disconnected-placement ad queued at once.
        handler.sendEmptyMessageDelayed(1000, delayTime);
        if (!UserSession.isVip()) {
            handler.sendEmptyMessage(1002);
        }
    }

    private void showFullAd() {
        if (UserSession.isVip()) {
            return;
        }

        // Prefers an already loaded cached ad, else asks for the connected placement. With
        // neither, nothing is shown.
        AdProvider adProvider = AdManager2.findLoadedAd(mainActivity, "vpn_connected_full_cached", false, false);
        if (adProvider == null) {
            adProvider = AdManager2.getAd(mainActivity, "vpn_connected_full");
        }

        if (adProvider == null) {
            return;
        }

        // Native ads of the three listed types are shown full-screen in FullNativeAdActivity after
        // 200 ms. Other native types, except HomeFullAd, are not shown.
        if (adProvider instanceof NativeAdBase2 && !(adProvider instanceof HomeFullAd)) {
            if (adProvider instanceof AdmobNativeAd || adProvider instanceof FacebookNativeAd || adProvider instanceof NativeMpAd) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mainActivity, FullNativeAdActivity.class);
                        intent.putExtra("placement_name", "vpn_connected_full");
                        startActivity(intent);
                    }
                }, 200L);
            }
        } else {
            // Interstitial-style providers record a timestamp when shown and mark the activity as
            // returning from background when closed. They are shown 200 ms later; one type needs
            // the activity passed to show.
            adProvider.setListener(new AdCallback() {
                @Override
                public void onShown() {
                    super.onShown();
                    AdTimestamp.recordTime();
                }

                @Override
                public void onClosed() {
                    super.onClosed();
                    mainActivity.setFromBackground(true);
                }
            });
            final AdProvider adToShow = adProvider;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adToShow instanceof HeyzapFullAd) {
                        ((HeyzapFullAd) adToShow).show(mainActivity);
                    } else {
                        adToShow.show();
                    }
                }
            }, 200L);
        }
    }

    private void handleConnectClick() {
        // Initialization is started on every tap before any check, so server data can begin
        // loading.
        appContext.startInit(false);

        if (vpnManager.isAuthFailed()) {
            AuthDialogs.showPermissionDenied(mainActivity);
            return;
        }

        // Scanning is shown when data is missing even if the tap is then ignored because a connect
        // is already running.
        boolean noData = vpnManager.isLoading() || !UserSession.hasCachedServers(mainActivity);
        if (noData) {
            updateStatus(R.string.check_status_scaning);
        }

        // mainActivity.isConnecting() is true while an attempt is in progress, so repeated taps do
        // not start a second connect.
        if (mainActivity.isConnecting()) {
            return;
        }

        connect();
    }

    /**
     * Puts the screen back to touch-to-connect and clears connecting. The menu is refreshed only
     * when no user-picked flag is shown.
     */
    public void resetToDisconnected() {
        updateStatus(R.string.check_status_touch_to_connect);
        connected = false;
        if (selectedServer == null) {
            mainActivity.invalidateOptionsMenu();
        }
        mainActivity.setConnecting(false);
    }
}
