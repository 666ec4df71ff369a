/*
 * Runs Google Play purchases for the app and turns each confirmed purchase into VIP status on the
 * user's account. One shared BillingAgent wraps a BillingHelper and keeps an ordered list of
 * attached FragmentActivities, and the most recently attached one hosts every dialog, toast and
 * screen launch. startPurchaseForSku either launches the purchase flow at once or, if billing is
 * not yet connected, saves the request so BillingListener.onSetupFinished can replay it.
 * BillingListener.onPurchasesLoaded publishes each purchase list to listeners and decides, per
 * purchase, whether to consume it, skip it or queue an OrderVerifier. OrderVerifier posts the
 * order to the server on a background dispatcher, updates the cached user, opens the welcome
 * screen and consumes one-time items; the billing.prefs store and BillingChecker records hold the
 * state that spans these steps.
 */
package com.velvovia.vpn.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.cache.ServerRegistry;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.net.ServerSelector;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.BackgroundTaskDispatcher;
import co.mellevel.lib.stat.executor.ConnectMode;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.util.DeviceInfo;
import co.mellevel.lib.stat.util.Logger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.velvovia.vpn.api.ApiClient;
import com.velvovia.vpn.app.VipWelcomeActivity;
import com.velvovia.vpn.ui.ActivityUtils;
import com.velvovia.vpn.ui.NetworkUtils;

import free.vpn.proxy.master.vpn.R;

import io.fabric.sdk.android.services.b.i;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lifecycle events from every attached activity reach this one object, because the same instance
 * is added as an observer to each activity.
 */
public class BillingAgent implements LifecycleObserver {
    /**
     * The VIP type from the last startPurchaseForSku call; reportSuccess and reportFailure send it
     * as vip_type.
     */
    private String vipType;
    /**
     * Set by startPurchaseForSku and cleared on any ON_DESTROY event; while it is false, the
     * progress, Play-unavailable and charge-failed dialogs and the welcome screen are not shown.
     */
    private boolean purchaseInProgress = false;
    private BillingHelper billingHelper;
    private Dialog progressDialog;
    private List<PurchaseListener> listeners;
    private AlertDialog googlePlayErrorDialog;
    private Dialog purchaseErrorDialog;
    /**
     * The pending fields hold a purchase request made before billing was connected;
     * onSetupFinished replays it once setup returns OK.
     */
    private String pendingVipType;
    private String pendingSourceTag;
    /**
     * Picks the analytics event name in reportSuccess and reportFailure; while it is empty,
     * neither reports anything.
     */
    private String pageSource;
    /**
     * -1 means the welcome screen is opened with plain startActivity; it is reset to -1 on every
     * ON_DESTROY event.
     */
    private int requestCode;
    /**
     * The last list delivered to onPurchasesLoaded; it is null until the first load, and
     * addListener passes it to each new listener as it stands.
     */
    private List<Purchase> purchases;
    /**
     * Kept in attach order; getLast() is the activity used for UI, so the newest attached screen
     * receives dialogs.
     */
    private LinkedList<FragmentActivity> activities;
    private String pendingSku;

    /**
     * Becomes null once the last activity is removed, so the next attach builds a fresh agent with
     * a new BillingHelper.
     */
    private static BillingAgent instance;

    /**
     * Registers the first activity and creates the helper with a BillingListener, whose callbacks
     * drive the rest of the purchase flow.
     */
    private BillingAgent(FragmentActivity activity) {
        listeners = new ArrayList<>();
        requestCode = -1;
        activities = new LinkedList<>();

        BillingListener listener = new BillingListener();

        if (!activities.contains(activity)) {
            this.activities.addLast(activity);
            // add component that ties the agent lifecycle to our activity
            activity.getLifecycle().addObserver(this);
        }

        billingHelper = new BillingHelper(activity, listener);
    }

    /**
     * Creates the agent on the first call and appends each new activity after that; the contains
     * check stops an activity from being observed twice, which would run every lifecycle handler
     * twice per event.
     */
    public static void attach(FragmentActivity activity) {
        if (instance == null) {
            instance = new BillingAgent(activity);
        }
        if (!instance.activities.contains(activity)) {
            instance.activities.addLast(activity);
            // add component that ties the agent lifecycle to our activity
            activity.getLifecycle().addObserver(instance);
        }
    }

    /**
     * Calling this also attaches the caller, so the caller's activity becomes the UI target if it
     * was not attached before.
     */
    public static BillingAgent getInstance(FragmentActivity activity) {
        attach(activity);
        return instance;
    }

    /**
     * The new listener gets the current purchases (possibly null) right away, so it does not have
     * to wait for the next load; a null or already-added listener is ignored.
     */
    public void addListener(PurchaseListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            listener.onPurchasesUpdated(purchases);
        }
    }

    public void removeListener(PurchaseListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Fires for each attached activity, so returning to any screen retries the connection, and the
     * progress dialog is dismissed once onSetupFinished runs.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (billingHelper != null) {
            // Reconnects on every resume of any attached activity while not connected.
            if (!billingHelper.isBillingReady()) {
                billingHelper.startSetup();
            }
        }
    }

    /**
     * Each destroy event detaches at most one finishing activity, the first one found; an activity
     * destroyed without finishing stays in the list. The loop breaks right after the removal so
     * the iterator never advances over the changed list.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        purchaseInProgress = false;
        if (!activities.isEmpty()) {
            for (FragmentActivity activity : activities) {
                if (activity != null && activity.isFinishing()) {
                    activity.getLifecycle().removeObserver(this);
                    activities.remove(activity);
                    break;
                }
            }
        }

        requestCode = -1;

        // With no activity left, the helper's connection is closed and the singleton is dropped,
        // so later getInstance calls start over.
        if (activities.isEmpty()) {
            if (billingHelper != null) {
                billingHelper.destroy();
            }
            instance = null;
        }
    }

    /**
     * Does nothing when there is no helper, so the listener is never called in that case.
     */
    public void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        if (billingHelper != null) {
            billingHelper.querySkuDetails(skuType, skuList, listener);
        }
    }

    /**
     * @param requestCode id must large than zero
     */
    public void setRequestCode(int requestCode) {
        // Only a value above zero makes launchWelcomeActivity use startActivityForResult; for
        // example, setRequestCode(5) delivers the result under code 5.
        this.requestCode = requestCode;
    }

    /**
     * Called from OrderVerifier on a background thread, so the work is posted to the UI thread. It
     * acts only while a purchase started by this agent is in progress, so a purchase verified
     * without a startPurchaseForSku call in this agent's life opens no welcome screen.
     */
    @SuppressLint("InflateParams")
    private void launchWelcomeActivity() {
        if (activities.isEmpty()) return;

        final Activity activity = activities.getLast();
        if (purchaseInProgress && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    dismissErrorDialog();
                    dismissGooglePlayDialog();

                    Intent intent = new Intent(activity, VipWelcomeActivity.class);
                    intent.putExtra("free_vip", false);
                    if (requestCode > 0) {
                        activity.startActivityForResult(intent, requestCode);
                    } else {
                        activity.startActivity(intent);
                    }

                }
            });

        }
    }

    /**
     * The dialog is built once and reused until dismissProgressDialog nulls it. show() is wrapped
     * because showing a dialog on a window that is already gone throws.
     */
    private void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) return;
        if (activities.isEmpty()) return;

        final Activity activity = activities.getLast();
        if (activity.isFinishing() || !purchaseInProgress) return;

        if (progressDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setView(R.layout.layout_billing_process);
            progressDialog = builder.create();
            progressDialog.setCanceledOnTouchOutside(false);
        }

        try {
            dismissGooglePlayDialog();
            dismissErrorDialog();
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Posted to the UI thread so OrderVerifier can call it from its worker thread; the field is
     * nulled so the next showProgressDialog builds a new dialog.
     */
    private void dismissProgressDialog() {
        if (activities.isEmpty()) return;

        Activity activity = activities.getLast();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                    progressDialog = null;
                }
            }
        });
    }

    public void setPageSource(String pageSource) {
        this.pageSource = pageSource;
    }

    /**
     * Needs a page source, a VIP type and an activity. The menu, server and festival sources send
     * a parameterised event, the other listed sources send a bare event name, and an unknown
     * source sends nothing. For example, pageSource "server" records vip_server_page_succ with
     * vip_type and vpn_connected.
     */
    private void reportSuccess(String vipType) {
        if (TextUtils.isEmpty(pageSource)) return;
        if (TextUtils.isEmpty(vipType)) return;
        if (activities == null || activities.isEmpty()) return;

        Activity activity = activities.getLast();
        Map<String, String> param = new HashMap<>();
        param.put("vip_type", vipType);
        boolean isVpnConnected = VpnConnectionManager.getInstance(activity).isVpnRunning();
        param.put("vpn_connected", String.valueOf(isVpnConnected));
        switch (pageSource) {
            case "menu":
                ActivityUtils.recordEvent(activity, "vip_menu_page_succ", param);
                break;
            case "server":
                ActivityUtils.recordEvent(activity, "vip_server_page_succ", param);
                break;
            case "festival":
                ActivityUtils.recordEvent(activity, "vip_server_festival_page_succ", param);
                break;
            case "server_try":
                ActivityUtils.logEvent(activity, "vip_server_try_succ");
                break;
            case "festival_try":
                ActivityUtils.logEvent(activity, "vip_server_festival_try_succ");
                break;
            case "home_try":
                ActivityUtils.logEvent(activity, "vip_home_try_succ");
                break;
            case "home":
                ActivityUtils.logEvent(activity, "vip_home_page_succ");
                break;
            case "guide":
                ActivityUtils.logEvent(activity, "vip_guide_succ");
                break;
            case "second_guide":
                ActivityUtils.logEvent(activity, "vip_second_guide_succ");
                break;
            case "net_try":
                ActivityUtils.logEvent(activity, "vip_net_try_succ");
                break;
            case "vip_expired":
                ActivityUtils.logEvent(activity, "vip_reward_guide_succ");
                break;
        }
    }

    /**
     * Same checks as reportSuccess plus the failure reason, and every case sends parameters; the
     * three "try" sources and unknown sources have no failure event, so nothing is recorded for
     * them.
     */
    private void reportFailure(String vipType, int reason) {
        if (TextUtils.isEmpty(pageSource)) return;
        if (TextUtils.isEmpty(vipType)) return;
        if (activities == null || activities.isEmpty()) return;

        Activity activity = activities.getLast();
        Map<String, String> param = new HashMap<>();
        param.put("vip_type", vipType);
        boolean isVpnConnected = VpnConnectionManager.getInstance(activity).isVpnRunning();
        param.put("vpn_connected", String.valueOf(isVpnConnected));
        param.put("reason", String.valueOf(reason));

        switch (pageSource) {
            case "menu":
                ActivityUtils.recordEvent(activity, "vip_menu_page_fail", param);
                break;
            case "server":
                ActivityUtils.recordEvent(activity, "vip_server_page_fail", param);
                break;
            case "festival":
                ActivityUtils.recordEvent(activity, "vip_server_festival_page_fail", param);
                break;
            case "home":
                ActivityUtils.recordEvent(activity, "vip_home_page_fail", param);
                break;
            case "guide":
                ActivityUtils.recordEvent(activity, "vip_guide_fail", param);
                break;
            case "second_guide":
                ActivityUtils.recordEvent(activity, "vip_second_guide_fail", param);
                break;
            case "net_try":
                ActivityUtils.recordEvent(activity, "vip_net_try_fail", param);
                break;
            case "vip_expired":
                ActivityUtils.recordEvent(activity, "vip_reward_guide_fail", param);
                break;
        }
    }

    /**
     * With a null SKU, startPurchaseForSku leaves the SKU choice to BillingHelper.launchPurchase.
     */
    public void startPurchase(String type, String sourceTag) {
        startPurchaseForSku(type, null, sourceTag);
    }

    /**
     * Marks a purchase as in progress before anything else, so the dialogs shown later are
     * allowed. When billing is ready, an empty SKU lets the helper pick by type, and a given SKU
     * is sent as a one-element list. Otherwise the request is stored and a progress dialog covers
     * the wait for onSetupFinished.
     */
    public void startPurchaseForSku(String type, String sku, String sourceTag) {
        if (activities.isEmpty()) return;

        Activity activity = activities.getLast();
        this.purchaseInProgress = true;
        this.vipType = type;
        boolean ready = billingHelper != null && billingHelper.isBillingReady();
        if (ready) {
            if (TextUtils.isEmpty(sku)) {
                billingHelper.launchPurchase(activity, type, sourceTag);
            } else {
                ArrayList<String> skus = new ArrayList<>();
                skus.add(sku);
                billingHelper.launchPurchaseFlow(activity, type, skus, sourceTag);
            }
            // Cleared so a later successful setup does not launch the same purchase a second time.
            pendingVipType = null;
            pendingSourceTag = null;
            Logger.log("BillingAgent", "initiate purchase flow: " + type + "  " + sourceTag);
        } else {
            pendingVipType = type;
            pendingSourceTag = sourceTag;
            pendingSku = sku;
            showProgressDialog();
        }

    }

    /**
     * Only the two named one-time SKUs count as non-subscriptions, so any other ID, including an
     * unknown one, is treated as a subscription and is never consumed.
     */
    private static boolean isSubscription(final String itemId) {
        return !TextUtils.equals(itemId, "vpn_day_30") && !TextUtils.equals(itemId, "vpn_day_180");
    }

    /**
     * The field is nulled even when the dialog was not showing, so showChargeFailedDialog always
     * builds a new one.
     */
    private void dismissErrorDialog() {
        if (purchaseErrorDialog != null && purchaseErrorDialog.isShowing()) {
            try {
                purchaseErrorDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        purchaseErrorDialog = null;
    }

    /**
     * 到账失败
     */
    private void showChargeFailedDialog(final Purchase purchase) {
        // Reached from OrderVerifier's catch block on a worker thread. Retry shows progress and
        // queues a new OrderVerifier, which also refreshes the token's timestamp; any other button
        // opens feedback. The dialog cannot be cancelled, so the user must choose one of the two.
        if (activities.isEmpty()) return;

        final Activity activity = activities.getLast();
        if (activity.isFinishing() || !purchaseInProgress) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                dismissErrorDialog();
                dismissGooglePlayDialog();

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // verify purchase order
                            showProgressDialog();
                            BackgroundTaskDispatcher.getInstance().execute(new OrderVerifier(activity, BillingAgent.this, purchase));
                        } else {
                            ActivityUtils.sendFeedback(activity);
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.transform_error_title);
                builder.setMessage(R.string.error_charge_failed);
                builder.setPositiveButton(R.string.transform_retry, listener);
                builder.setNegativeButton(R.string.transform_feedback, listener);
                builder.setCancelable(false);
                purchaseErrorDialog = builder.show();
            }
        });
    }

    /**
     * consume a non subscription purchase
     */
    private void consumePurchase(final Purchase purchase) {
        // Posted to the UI thread and skipped while billing is disconnected; a successful consume
        // is cleaned up in onConsumeFinished.
        if (activities.isEmpty()) return;

        Activity activity = activities.getLast();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingHelper.isBillingReady()) {
                    billingHelper.consumePurchase(purchase.getPurchaseToken());
                }
            }
        });
    }

    /**
     * Unlike the error dialog, the field is nulled only when the dialog was showing, so a hidden
     * dialog is kept for reuse.
     */
    private void dismissGooglePlayDialog() {
        if (googlePlayErrorDialog != null && googlePlayErrorDialog.isShowing()) {
            try {
                googlePlayErrorDialog.dismiss();
            } catch (Exception ignored) {
            }
            googlePlayErrorDialog = null;
        }
    }

    /**
     * Retry shows the progress dialog and restarts setup, and onSetupFinished dismisses that
     * progress. Cancel only closes the dialog.
     */
    private void showGooglePlayUnavailableDialog() {
        if (googlePlayErrorDialog != null && googlePlayErrorDialog.isShowing()) return;
        if (activities.isEmpty()) return;

        Activity activity = activities.getLast();
        if (!purchaseInProgress || activity.isFinishing()) return;

        if (googlePlayErrorDialog == null) {
            googlePlayErrorDialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.vip_google_play_service_unavailable)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (billingHelper != null) {
                                showProgressDialog();
                                billingHelper.startSetup();
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();

            googlePlayErrorDialog.setCanceledOnTouchOutside(false);
        }

        try {
            dismissErrorDialog();
            dismissProgressDialog();
            googlePlayErrorDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * After purchase OK, we will do order verify
     */
    private static class OrderVerifier implements Prioritized, Runnable {
        /**
         * Holds the application context and only a weak reference to the agent, so a task still
         * queued after the screens are gone does not keep them in memory.
         */
        private WeakReference<BillingAgent> agentRef;
        private Purchase purchase;
        private Context context;

        /**
         * getPriority hands the dispatcher this constant's ordinal.
         */
        private ConnectMode priority = ConnectMode.IMMEDIATE;

        OrderVerifier(Context context, BillingAgent billingAgent, Purchase purchase) {
            this.context = context.getApplicationContext();
            this.agentRef = new WeakReference<>(billingAgent);
            this.purchase = purchase;

            // make a mark to avoid frequent verifying
            SharedPreferences sp = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
            sp.edit().putLong(purchase.getPurchaseToken(), System.currentTimeMillis()).apply();
        }

        @Override
        public int getPriority() {
            return priority.ordinal();
        }

        /**
         * Builds a JSON request from the purchase, the user and the device state, sends it, and
         * treats the reply as success or failure. After either result, and even with an empty
         * reply, one-time items are consumed and the progress dialog is closed. Any exception goes
         * to the catch block.
         */
        @Override
        public void run() {
            ServerRegistry.loadServerConfig();

            Logger.log("BillingAgent", "verify order: " + purchase.toString());

            try {
                JSONObject object = new JSONObject();
                // The automatic path only queues a verifier when a user exists, but the Retry
                // button does not check, so these two fields can be missing.
                if (UserSession.currentUser != null) {
                    object.put("token", UserSession.currentUser.userToken);
                    object.put("user_id", UserSession.currentUser.userId);
                }
                String sku = purchase.getSku();
                // Maps the SKU to the service_type the server expects; for example,
                // "vpn_sub_year1" sends 3, and an unlisted SKU falls back to 2, the same as
                // "sub_monthly_save".
                switch (sku) {
                    case "vpn_day_30":
                        object.put("service_type", 30);
                        break;
                    case "vpn_day_180":
                        object.put("service_type", 180);
                        break;
                    case "vpn_sub_month":
                    case "vpn_sub_month1":
                        object.put("service_type", 1);
                        break;
                    case "vpn_sub_year":
                        object.put("service_type", 365);
                        break;
                    case "vpn_sub_year1":
                        object.put("service_type", 3);
                        break;
                    case "vpn_sub_1month_trial":
                        object.put("service_type", 100007);
                        break;
                    case "sub_monthly_save":
                        object.put("service_type", 2);
                        break;
                    case "sub_yearly_save":
                        object.put("service_type", 4);
                        break;
                    default:
                        object.put("service_type", 2);
                        break;
                }
                object.put("orderId", purchase.getOrderId());
                object.put("packageName", purchase.getPackageName());
                object.put("productId", sku);
                object.put("purchaseTime", purchase.getPurchaseTime());
                object.put("purchaseToken", purchase.getPurchaseToken());
                object.put("data_signature", purchase.getSignature());
                object.put("app_version", DeviceInfo.getVersionCode(context));
                object.put("gms_version", NetworkUtils.getAppVersion(context, "com.google.android.gms"));
                object.put("sys_version", Build.VERSION.RELEASE);
                object.put("isRoot", String.valueOf(i.g(context)));
                object.put("country", DeviceInfo.getCountry(context));

                VpnConnectionManager vpnManager = VpnConnectionManager.getInstance(context);
                boolean isVpnConnected = vpnManager.isVpnRunning();
                object.put("vpn_connected", String.valueOf(isVpnConnected));
                if (isVpnConnected) {
                    ServerNode server = vpnManager.getCurrentServer();
                    if (server != null) {
                        object.put("vpn_country", server.countryCode);
                    }
                }

                Map<String, String> header = new HashMap<>();
                header.put("User-Agent", VpnUtils.getUserAgent(context));
                // An empty reply is only logged, but the consume and dismiss steps below still
                // run.
                String response = ApiClient.sendDiagnostic(header, object.toString());

                if (!TextUtils.isEmpty(response)) {
                    JSONObject respond = new JSONObject(response);
                    Logger.log("BillingAgent", "verify respond: " + respond.toString());
                    BillingChecker.markVerifying(context, purchase.getPurchaseToken());
                    BillingChecker.clearVerifying(context, purchase.getPurchaseToken());

                    // getInt and getJSONObject throw when "code" or "data" is missing or of the
                    // wrong type, which sends the flow to the catch block and the charge-failed
                    // dialog.
                    int code = respond.getInt("code");
                    BillingAgent agent = agentRef.get();
                    JSONObject data = respond.getJSONObject("data");
                    // Code 0 is success. Code 2 also counts as success when the returned
                    // expire_time falls on today or a later day of the same month. For example,
                    // code 2 with an expire time earlier today succeeds, while code 5 always
                    // fails.
                    if (code != 0 && (code != 2 || data == null || !isSameDay(data.optLong("expire_time")))) {
                        Logger.log("BillingAgent", "abnormal code: " + code);
                        Map<String, String> param = new HashMap<>();
                        param.put("vip_type", purchase.getSku());
                        param.put("vpn_connected", String.valueOf(VpnConnectionManager.getInstance(context).isVpnRunning()));
                        param.put("message", String.valueOf(code));
                        ActivityUtils.recordEvent(context, "vip_change_fail", param);

                        // Only these three codes mark the token invalid; any other failure code
                        // leaves it, so a later purchase load can verify it again.
                        if (code == 6 || code == 3 || code == 7) {
                            // the order is invalid, remove it in order not to verify again
                            BillingChecker.markInvalid(context, purchase.getPurchaseToken());
                        }

                    } else {
                        // Read before the new VipInfo is saved, so it reflects the state before
                        // this purchase; the welcome screen and the network probe run only when
                        // the user goes from non-VIP to VIP.
                        boolean justBecomeVip = !UserSession.isVip();
                        if (justBecomeVip) {
                            Map<String, String> param = new HashMap<>();
                            param.put("vip_type", purchase.getSku());
                            param.put("vpn_connected", String.valueOf(VpnConnectionManager.getInstance(context).isVpnRunning()));
                            ActivityUtils.recordEvent(context, "vip_change_succ", param);

                            if (agent != null) {
                                agent.launchWelcomeActivity();
                            }

                            // If a server selection is already running it is asked to rerun;
                            // otherwise a fresh probe is started.
                            if (ServerSelector.isBusy()) {
                                ServerSelector.requestRerun();
                            } else {
                                VpnConnectionManager.getInstance(context).runNetworkProbe(true);
                            }
                        }

                        // The same "data" object is parsed into VipInfo and saved, which also
                        // applies to renewals where the user was already VIP.
                        VipInfo vipInfo = new Gson().fromJson(respond.getJSONObject("data").toString(), VipInfo.class);
                        if (UserSession.currentUser != null) {
                            UserSession.currentUser.setVipInfo(vipInfo);
                        }
                        UserSession.saveUser(context, UserSession.currentUser, true);

                        Logger.log("BillingAgent", "succeed to become VIP: " + response);
                    }
                } else {
                    Logger.log("BillingAgent", "API no response");
                }

                // This step uses the static instance, not agentRef, so it acts on whichever agent
                // exists when verification ends, which may be a newer one.
                if (!isSubscription(sku)) {
                    BillingChecker.markFinished(context, purchase.getPurchaseToken());
                    if (instance != null) {
                        instance.consumePurchase(purchase);
                    }
                }

                if (instance != null) {
                    instance.dismissProgressDialog();
                }
            } catch (Exception e) {
                // On this path one-time purchases are not consumed, and the failure event carries
                // no server code.
                Logger.log("BillingAgent", "verify exception: " + e.getMessage());
                BillingAgent agent = agentRef.get();
                if (agent != null) {
                    agent.showChargeFailedDialog(purchase);
                }

                Map<String, String> param = new HashMap<>();
                param.put("vip_type", purchase.getSku());
                param.put("vpn_connected", String.valueOf(VpnConnectionManager.getInstance(context).isVpnRunning()));
                ActivityUtils.recordEvent(context, "vip_change_fail", param);
            }

        }

        /**
         * True when the timestamp is in the current year and month and its day number is today's
         * or later. For example, an expire day of 15 gives 16 > 15, true, on the 15th, and 16 >
         * 16, false, on the 16th.
         */
        private boolean isSameDay(long durationMillis) {
            Calendar date0 = Calendar.getInstance();
            date0.setTimeInMillis(durationMillis);
            int year1 = date0.get(Calendar.YEAR);
            int month1 = date0.get(Calendar.MONTH);
            int day1 = date0.get(Calendar.DATE);
            Calendar date1 = Calendar.getInstance();
            date1.setTimeInMillis(System.currentTimeMillis());
            int year2 = date1.get(Calendar.YEAR);
            int month2 = date1.get(Calendar.MONTH);
            int day2 = date1.get(Calendar.DATE);
            return year1 == year2 && month1 == month2 && (day1 + 1) > day2;
        }
    }

    /**
     * Declared as an inner class so its callbacks can read and change the agent's dialogs, pending
     * request and purchase list.
     */
    private class BillingListener implements BillingHelper.BillingCallbacks {

        /**
         * Progress is dismissed first because showProgressDialog and the Retry button are waiting
         * on this callback. billing.prefs stores false only for BILLING_UNAVAILABLE; any other
         * code, including other errors, stores true.
         */
        @Override
        public void onSetupFinished(int responseCode) {
            Logger.log("BillingAgent", "onBillingClientSetupFinished: " + responseCode);
            dismissProgressDialog();
            if (activities.isEmpty()) return;

            Activity activity = activities.getLast();
            if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                Map<String, String> param = new HashMap<>();
                param.put("country", DeviceInfo.getCountry(activity));
                StatAgent.recordEventWithMap(activity, "vip_billing_service_unavailable", param);

                SharedPreferences sp = activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
                sp.edit().putBoolean("is_billing_available", false).apply();
            } else {
                SharedPreferences sp = activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
                sp.edit().putBoolean("is_billing_available", true).apply();
            }

            // The dialog appears only if a purchase is in progress, because
            // showGooglePlayUnavailableDialog checks that flag.
            if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
                showGooglePlayUnavailableDialog();
            }

            if (responseCode == BillingClient.BillingResponse.OK) {
                // on successfully connected to Google Play
                if (!activity.isFinishing() && !TextUtils.isEmpty(pendingVipType) && !TextUtils.isEmpty(pendingSourceTag)) {
                    startPurchaseForSku(pendingVipType, pendingSku, pendingSourceTag);
                    pendingVipType = null;
                    pendingSourceTag = null;
                    pendingSku = null;
                }
            }
        }

        /**
         * Only an OK result removes the token's verified and pending records; after any other
         * result, a verified one-time purchase takes the already-verified branch on the next load
         * and is consumed again.
         */
        @Override
        public void onConsumeFinished(String token, int result) {
            Logger.log("BillingAgent", "onConsumeFinished: " + token);
            Logger.log("BillingAgent", "onConsumeFinished result: " + result);
            if (activities.isEmpty()) return;

            Activity activity = activities.getLast();
            if (result == BillingClient.BillingResponse.OK) {
                BillingChecker.removeVerified(activity, token);
                BillingChecker.removePending(activity, token);
                Logger.log("BillingAgent", "removeVerifiedOrder: " + token);
            }
        }

        /**
         * Listeners are notified before the activity check, so they get updates even with no
         * activity attached. Each purchase is then either consumed and skipped as already
         * verified, skipped while a recent verification is running, queued for verification, or
         * held back for a minute.
         */
        @Override
        public void onPurchasesLoaded(List<Purchase> list) {
            purchases = list;
            for (PurchaseListener listener : listeners) {
                listener.onPurchasesUpdated(purchases);
            }

            if (activities.isEmpty()) return;

            Activity activity = activities.getLast();
            if (list != null && !list.isEmpty()) {

                /*
                * After purchase OK, we will do order verify
                * */
                for (Purchase purchase : list) {
                    Logger.log("BillingAgent", "purchase in play: " + purchase.toString());

                    // check if the purchase already has been verified
                    if (BillingChecker.isVerified(activity, purchase.getPurchaseToken())
                            && (BillingChecker.isVerifyDone(activity, purchase.getPurchaseToken()) || UserSession.isVip())) {
                        Logger.log("BillingAgent", "purchase already verify: " + purchase.toString());

                        if (!isSubscription(purchase.getSku())) {
                            BillingChecker.markFinished(activity, purchase.getPurchaseToken());
                            billingHelper.consumePurchase(purchase.getPurchaseToken());
                        }

                        if (BillingChecker.isVerifying(activity, purchase.getPurchaseToken())) {
                            BillingChecker.clearVerifying(activity, purchase.getPurchaseToken());
                        }

                        continue;
                    }

                    SharedPreferences sp = activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
                    // A token with no timestamp reads 0, so the elapsed time is huge and both time
                    // windows below are passed.
                    long lastVerifyTime = sp.getLong(purchase.getPurchaseToken(), 0);

                    // skip a purchase that started verifying less than 2 minutes ago
                    if (BillingChecker.isVerifying(activity, purchase.getPurchaseToken())
                            && (System.currentTimeMillis() - lastVerifyTime) <= 2 * 60 * 1000) {
                        Logger.log("BillingAgent", "not meet verifying condition");
                        continue;
                    }

                    // auto verify the purchase
                    if (UserSession.currentUser != null) {

                        // For example, 30 s after the last verifier was built, this check fails
                        // and only the freeze message is logged.
                        if ((System.currentTimeMillis() - lastVerifyTime) > 60 * 1000) {
                            // Success is reported when verification starts, not when the server
                            // confirms it, using the VIP type from the last startPurchaseForSku
                            // call.
                            reportSuccess(vipType);
                            BillingChecker.markVerifyStart(activity, purchase.getPurchaseToken());
                            showProgressDialog();

                            // verify purchase as the first mission
                            BackgroundTaskDispatcher.getInstance().execute(new OrderVerifier(activity, BillingAgent.this, purchase));
                        } else {
                            Logger.log("BillingAgent", "freeze verifying order activity for 1 min");
                        }

                    } else {
                        // Without a user, the purchase is only logged and left for a later load to
                        // verify.
                        Logger.log("BillingAgent", "billing is not supported in API");
                        if (UserSession.currentUser != null) {
                            Logger.log("BillingAgent", "userId: " + UserSession.currentUser.userId);
                        } else {
                            Logger.log("BillingAgent", "user info is null");
                        }
                    }
                }
            }
        }

        /**
         * Only records the failure; no dialog is shown.
         */
        @Override
        public void onBillingError(int reason) {
            Logger.log("BillingAgent", "google service unavailable");
            reportFailure(vipType, reason);
        }

        /**
         * A cancel is recorded with the same failure events as an error.
         */
        @Override
        public void onPurchaseCancelled(int reason) {
            reportFailure(vipType, reason);
        }

        /**
         * The toast appears only if the progress dialog was showing, but the console-error event
         * with the error code and country is always recorded once an activity is attached.
         */
        @Override
        public void onPurchaseFailed(int reason) {
            if (activities.isEmpty()) return;

            reportFailure(vipType, reason);
            Activity activity = activities.getLast();
            if (progressDialog != null && progressDialog.isShowing()) {
                dismissProgressDialog();
                Toast.makeText(activity, R.string.google_play_console_error, Toast.LENGTH_SHORT).show();
            }

            Map<String, String> params = new HashMap<>();
            params.put("error_code", String.valueOf(reason));
            params.put("country", DeviceInfo.getCountry(activity));
            StatAgent.recordEventWithMap(activity, "play_billing_console_error", params);
        }
    }

}
