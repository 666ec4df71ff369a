package com.velvovia.vpn.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import backend.BackendServer;
import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.net.QueryRemainTask;
import co.mellevel.lib.net.ServerSelector;
import co.mellevel.lib.cache.UserSession;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app under Robolectric: starts the launcher activity as the
 * manifest declares it, runs the main looper while the backend and engine threads work, and
 * starts or stops the VPN service when the app asks.
 */
class AppDriver {
    /**
     * The one VPN service controller shared by launch, reset and handleServices. It is null while
     * no service runs.
     */
    private static ServiceController<ACVpnService> vpnService;

    /**
     * The launcher activity, after the splash has gone and the server list is loaded. The VPN
     * permission counts as granted, as for a returning user.
     */
    static Activity launch() throws Exception {
        BackendServer.start();
        // Providers are started before the launcher activity, as the system does for a new
        // process.
        startProviders();
        ShadowVpnService.setPrepareResult(null);
        // Frames follow the looper clock, so an animation takes its own time instead of the
        // clock jumping to its end (a 20 s connect timeout would otherwise fire at once).
        ShadowChoreographer.setPaused(true);
        // Forgets any service controller an earlier test left.
        vpnService = null;
        final Application app = RuntimeEnvironment.getApplication();
        // The launcher is found through the package manager, so the test follows whatever the
        // manifest declares.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup().visible();
        final Activity activity = controller.get();
        // Allows up to 30 s of looper time for the splash to go and the server list to be cached.
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((BaseActivity) activity).getSupportFragmentManager().findFragmentByTag("splash") == null
                        && UserSession.hasCachedServers(app);
            }
        }, 30000);
        return activity;
    }

    /** Starts the content providers that the manifest declares, as the system does for the app's process. */
    static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // create(provider) hands the provider its manifest entry, as the system does.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /**
     * Clears the process-wide VPN state a test leaves, as a new process would start: no manager,
     * no service, no server probe or remaining-time query counted as recent.
     */
    static void reset() throws Exception {
        // A running service is destroyed first, so its threads stop before the state is cleared.
        if (vpnService != null) {
            vpnService.destroy();
            vpnService = null;
        }
        // The next getInstance builds a new manager.
        staticField(VpnConnectionManager.class, "instance").set(null, null);
        AdManager2.releaseAll();
        // Waits up to 150 rounds of 100 ms, about 15 s, for a running server probe or
        // remaining-time query, so it cannot write into the next test's state.
        for (int i = 0; i < 150 && (staticField(ServerSelector.class, "running").getBoolean(null)
                || staticField(QueryRemainTask.class, "running").getBoolean(null)); i++) {
            Thread.sleep(100);
        }
        ((AtomicLong) staticField(ServerSelector.class, "lastStartTime").get(null)).set(0);
        ((AtomicLong) staticField(QueryRemainTask.class, "lastRunAt").get(null)).set(0);
    }

    private static Field staticField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the looper in 50 ms steps, each with 25 ms of real time for the other threads. */
    static void runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The timeout counts looper time. 30000 ms means 600 steps, about 15 s of real sleep plus
        // the condition checks.
        for (long t = 0; !condition.call() && t < timeoutMs; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            handleServices();
            Thread.sleep(25);
        }
        // Runs whatever is due at the final clock before the last check.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.call());
    }

    private static void handleServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Other services (the Facebook SDK asks Play services for the advertising id) are left alone.
        ComponentName vpn = new ComponentName(app, ACVpnService.class);
        Intent intent;
        // Only services the app started since the last round are returned, each one once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are read and then dropped.
            if (!vpn.equals(intent.getComponent())) continue;
            // The first start creates the service, and later starts reuse it, as the system does
            // for a running service.
            if (vpnService == null) {
                vpnService = Robolectric.buildService(ACVpnService.class, intent).create();
            }
            // Delivered with flags 0 and start id 1.
            vpnService.withIntent(intent).startCommand(0, 1);
        }
        // A stop request destroys the service and clears the controller, so the next start creates
        // a new one.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (vpnService != null && vpn.equals(intent.getComponent())) {
                vpnService.destroy();
                vpnService = null;
            }
        }
    }
}
