/*
 * Sets up the app's services once, in the main process only, held back until the consent notice is
 * answered when ActivityUtils.isEuCountry is true. startInitialization sets initializing and
 * queues InitTask, which starts Firebase, Crashlytics and stats, loads the user, collects default
 * configs from assets, starts ads for non-VIP users, then clears initializing, notifies waiting
 * listeners and loads servers. registerInitListener queues callbacks only while initializing is
 * true. Activity start and stop counts back isColdStart and isInForeground, and isAppEnabled
 * combines a 5 s startup timeout with the VIP state.
 */
package com.velvovia.vpn.app;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.nativead.HomeAppAd;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.cache.OpenVpnHelper;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.net.QueryRemainTask;
import co.mellevel.lib.net.ServerSelector;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.executor.ConnectMode;
import co.mellevel.lib.stat.executor.MainTaskDispatcher;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.util.DeviceInfo;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvovia.vpn.callback.Action;
import com.velvovia.vpn.callback.Callback;
import com.velvovia.vpn.ui.ActivityUtils;
import com.velvovia.vpn.ui.AppPreferences;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AppContext extends MultiDexApplication {
    /**
     * Starts true; isAppEnabled turns it false for a VIP user with nothing left to query or
     * select, and setAppEnabled sets it directly.
     */
    private boolean appEnabled = true;
    /**
     * Guards pendingListeners between the init task and the callers that register or unregister.
     */
    private static final Object sLock = new Object();
    /**
     * Default config strings by key, given to RemoteConfigManager.init by InitTask and by
     * sendStatsIfDue.
     */
    private Map<String, Object> configs = new HashMap<>();
    /**
     * True from startInitialization until the end of InitTask.run.
     */
    private volatile AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * When stats were last sent; sendStatsIfDue waits at least 5 minutes after it.
     */
    private long lastStatsTime = 0;
    private List<Callback> pendingListeners = new ArrayList<>();
    /**
     * Once true, startInit does nothing more.
     */
    private boolean initialized = false;
    /**
     * Set when startInit runs while the app is enabled; isAppEnabled reports false once more than
     * 5 s have passed, and setAppEnabled resets it to 0.
     */
    private long startTime = 0;

    /**
     * Run only when startInit is declined, then dropped; an accepted start does not call it.
     */
    private Action initCallback;
    /**
     * True while a Fabric setup is in progress; both result callbacks clear it.
     */
    private AtomicBoolean crashlyticsInitializing = new AtomicBoolean(false);
    private int registeredActivities = 0;
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        String currProcName = ActivityUtils.processName(this, android.os.Process.myPid());
        // Other processes of the app skip all setup.
        if (!TextUtils.equals(currProcName, getPackageName())) return;

        initialized = AppPreferences.isAgreedToGdpr(this);
        // Initialization starts at once if the notice was answered earlier or none is required,
        // and the ads get the stored answer. Otherwise it waits for startInit.
        if (initialized || !ActivityUtils.isEuCountry(this)) {
            // On a first run where isEuCountry is false, initialized is false, so the consent
            // passed is true without reading isGdprConsentGiven.
            startInitialization(!initialized || AppPreferences.isGdprConsentGiven(this));
        }
    }

    public void startInit(boolean agree) {
        if (initialized) return;

        if (appEnabled) {
            // Starts the 5 s window that isAppEnabled checks.
            startTime = System.currentTimeMillis();
        }

        initialized = true;
        // The answer is stored; a decline starts no initialization, so initializing stays false
        // and registered listeners run immediately.
        AppPreferences.setAgreedToGdpr(this, agree);
        if (agree) {
            startInitialization(true);
        } else {
            if (initCallback != null)
                initCallback.perform();
            initCallback = null;
        }
    }

    public void setInitCallback(Action callback) {
        this.initCallback = callback;
    }

    public boolean isInitialized() {
        return initialized;
    }

    private void initCrashlytics(Context context) {
        // Set before the build so initCrashlyticsIfNeeded does not start a second setup meanwhile.
        crashlyticsInitializing.set(true);
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();

        Fabric.with(new Fabric.Builder(context).initializationCallback(new InitializationCallback<Fabric>() {
            @Override
            public void success(Fabric result) {
                crashlyticsInitializing.set(false);
            }

            @Override
            public void failure(Exception exception) {
                crashlyticsInitializing.set(false);
            }
        }).kits(crashlyticsKit).build());
    }

    public void initCrashlyticsIfNeeded(Context context) {
        // Skipped while InitTask runs, since it calls initCrashlytics itself, and when Fabric is
        // set up or a setup is in progress.
        if (initializing.get() || Fabric.isInitialized() || crashlyticsInitializing.get()) {
            return;
        }

        initCrashlytics(context);
    }

    public boolean isInitializing() {
        return initializing.get();
    }

    /**
     * Counts the activity and follows its start and stop, for isColdStart and isInForeground.
     */
    public void registerActivity(LifecycleOwner activity) {
        // Every call counts, even for the same activity, and each adds a new observer.
        registeredActivities++;
        activity.getLifecycle().addObserver(new ForegroundObserver());
    }

    /**
     * True while at most one activity has registered since the process started.
     */
    public boolean isColdStart() {
        // The first activity gives 1 and counts as a cold start; a second registration gives 2 and
        // does not.
        return registeredActivities <= 1;
    }

    /**
     * Lifecycle observers hear ON_STOP before the activity's own onStop runs, so a stopping
     * activity no longer counts here, while the activity it opened has already started.
     */
    public boolean isInForeground() {
        return startedActivities > 0;
    }

    private class ForegroundObserver implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            startedActivities++;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            startedActivities--;
        }
    }

    public void registerInitListener(Callback listener) {
        synchronized (sLock) {
            // Null and duplicate listeners are ignored; during initialization the listener is
            // queued, otherwise onComplete runs now on the caller's thread while sLock is held.
            if (listener != null && !pendingListeners.contains(listener)) {
                if (initializing.get()) {
                    pendingListeners.add(listener);
                } else {
                    listener.onComplete();
                }
            }
        }
    }

    public void unregisterInitListener(Callback listener) {
        if (listener != null) {
            synchronized (sLock) {
                pendingListeners.remove(listener);
            }
        }
    }

    public void sendStatsIfDue() {
        // Skipped while initializing, since InitTask sends the same data and sets lastStatsTime at
        // its end.
        if (initializing.get()) return;

        long diff = System.currentTimeMillis() - lastStatsTime;
        // 5 minutes is 300 000 ms; a call 4 minutes after the last send does nothing, one 6
        // minutes after sends again.
        if (diff > 5 * 60 * 1000) {
            reportVersionInfo();
            RemoteConfigManager.init(this, configs);
            lastStatsTime = System.currentTimeMillis();
        }
    }

    private void startInitialization(boolean consent) {
        // Consent goes to the ad manager before anything starts, and initializing is set before
        // the task is queued so listeners registered in the gap are queued.
        AdManager2.setGdprConsent(this, consent);
        initializing.set(true);
        VpnConnectionManager.initialize(this);
        MainTaskDispatcher.getInstance().execute(new InitTask(this));
    }

    private void reportVersionInfo() {
        String versionCode = String.valueOf(DeviceInfo.getVersionCode(this));
        FirebaseAnalytics.getInstance(this).setUserProperty("version_code", versionCode);
        FirebaseAnalytics.getInstance(this).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
    }

    public boolean isAppEnabled() {
        // For example, 6 s after startInit without a setAppEnabled call, each call logs an event
        // and returns false, while appEnabled itself stays unchanged.
        if (appEnabled && startTime != 0) {
            long diff = System.currentTimeMillis() - startTime;
            if (diff > 5 * 1000) {
                StatAgent.recordEvent(this, "too_long_to_init_app");
                return false;
            }
        }

        // A VIP user with no remaining-time query and no server selection either running or due
        // turns the flag off until setAppEnabled is called.
        if (appEnabled && UserSession.isVip() && !QueryRemainTask.isBusy() && !QueryRemainTask.shouldQueryRemain(this) && !ServerSelector.isBusy() && !ServerSelector.canStart(this)) {
            appEnabled = false;
        }

        return appEnabled;
    }

    public void setAppEnabled(boolean isEnabled) {
        appEnabled = isEnabled;
        // Resetting startTime to 0 ends the 5 s check.
        startTime = 0;
    }

    private class InitTask implements Prioritized, Runnable {
        private AppContext context;
        private ConnectMode priority = ConnectMode.IMMEDIATE;

        private InitTask(AppContext context) {
            this.context = context;
        }

        @Override
        public int getPriority() {
            // The dispatcher receives the ordinal of IMMEDIATE as this task's priority.
            return priority.ordinal();
        }

        @Override
        public void run() {
            // Firebase starts first, ahead of Crashlytics and stats.
            FirebaseApp.initializeApp(context);

            initCrashlytics(context);
            StatAgent.init(context);

            // The stored user is loaded once here; its id, if any, becomes the analytics user id.
            UserSession.currentUser = UserSession.loadUser(context);
            if (UserSession.currentUser != null) {
                FirebaseAnalytics.getInstance(context).setUserId(String.valueOf(UserSession.currentUser.userId));
            }

            StatAgent.startSession(context, VpnUtils.getMetaDataString(context, "flurry_api_key", null));

            String onlineConfig = VpnUtils.readAssetText(context, "configs/online_config_defaults.json");
            if (!TextUtils.isEmpty(onlineConfig)) {
                try {
                    JSONObject object = new JSONObject(onlineConfig);
                    Iterator<String> iterator = object.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Each top-level key is stored as a string; bad JSON is ignored, keeping
                        // any keys stored before the error.
                        configs.put(key, object.get(key).toString());
                    }
                } catch (Exception ignored) {
                }
            }

            // Only one turbo config is stored, under the key that matches the chosen file.
            if (ActivityUtils.shouldUseTurboConfig1(context)) {
                String defaultConfig = VpnUtils.readAssetText(context, "configs/turbo_config_1.json");
                if (!TextUtils.isEmpty(defaultConfig)) {
                    configs.put("turbo_config_1", defaultConfig);
                }
            } else {
                String defaultConfig = VpnUtils.readAssetText(context, "configs/turbo_config_2.json");
                if (!TextUtils.isEmpty(defaultConfig)) {
                    configs.put("turbo_config_2", defaultConfig);
                }
            }

            String promoConfig = VpnUtils.readAssetText(context, "configs/promoting_apps.json");
            if (!TextUtils.isEmpty(promoConfig)) {
                configs.put("promo_apps", promoConfig);
            }

            String ratingConfig = VpnUtils.readAssetText(context, "configs/rating_config.json");
            if (!TextUtils.isEmpty(ratingConfig)) {
                configs.put("rating_config", ratingConfig);
            }

            reportVersionInfo();
            // Tags the analytics user by the result of isRestrictedCountry.
            if (ActivityUtils.isRestrictedCountry(context)) {
                FirebaseAnalytics.getInstance(context).setUserProperty("country_tag", "blocked");
            } else {
                FirebaseAnalytics.getInstance(context).setUserProperty("country_tag", "normal");
            }

            // Remote config starts with all the defaults gathered above.
            RemoteConfigManager.init(context, configs);
            if (!UserSession.isVip()) {
                AdManager.initialize(context);

                IntentFilter intentFilter = new IntentFilter();
                // The receiver listens for the action string that OpenVpnHelper.readTimerTask
                // returns.
                intentFilter.addAction(OpenVpnHelper.readTimerTask(context));

                registerReceiver(new ReturnAdReceiver(), intentFilter);
            } else {
                // VIP users get no ads and no receiver.
                reportVersionInfo();
            }

            lastStatsTime = System.currentTimeMillis();

            // Cleared before the callbacks run, so a callback that registers another listener has
            // it run directly instead of added to the list being iterated.
            initializing.set(false);
            synchronized (sLock) {
                for (Iterator<Callback> iterator = pendingListeners.iterator(); iterator.hasNext(); ) {
                    Callback callback = iterator.next();
                    callback.onComplete();
                }
                // Each queued listener is told once; a later registration is then run directly.
                pendingListeners.clear();
            }

            // Servers load only after all listeners have been told.
            VpnConnectionManager.getInstance(context).loadServers();
        }
    }

    private class ReturnAdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored, even though only this action is registered.
            if (!TextUtils.equals(intent.getAction(), OpenVpnHelper.readTimerTask(context))) return;

            List<AdProvider> adProviders = AdManager2.getAdProviders("app_return");
            if (adProviders != null && !adProviders.isEmpty()) {
                // A new ad loads unless some provider other than HomeAppAd is loaded: with a
                // loaded HomeAppAd and one unloaded provider, the flag stays true.
                boolean loadNewReturnAd = true;
                for (AdProvider provider : adProviders) {
                    if (!provider.isLoaded() || provider instanceof HomeAppAd) {
                        continue;
                    }

                    loadNewReturnAd = false;
                    break;
                }

                if (loadNewReturnAd) {
                    try {
                        // Loads only the native advanced id for the "app_return" placement, with
                        // reload on and auto show off.
                        new AdManager2.AdLoaderBuilder(getApplicationContext())
                                .setPlacement("app_return")
                                .setIncludeIds(new String[]{"native_advanced_admob"})
                                .setAutoShow(false)
                                .setReload(true)
                                .build()
                                .showAd();
                    } catch (OutOfMemoryError e) {
                        // Running out of memory releases every loaded ad instead of crashing.
                        AdManager2.releaseAll();
                    }
                }
            }
        }
    }
}
