/*
 * One test that launches MainActivity with BackendServer started, ads initialised through
 * AdManager2Test.initAds and two promotion packages installed. It then advances the main looper in
 * 50 ms steps until the "splash" fragment has gone. After that it checks that no ad layout is
 * shown and no splash provider is still loading, advances the looper another 1500 ms, and reads
 * the analytics logs for the load of the connected interstitial.
 */
package com.velvovia.vpn.fragment;

import android.content.pm.PackageInfo;
import android.support.v4.app.FragmentManager;
import android.view.View;

import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.AdManager2Test;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.stat.StatAgentTest;

import com.velvovia.vpn.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import free.vpn.proxy.master.vpn.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashFragmentTest {

    // A launch with the ad config loaded asks for splash ads; no network fills and both in-house
    // promotions are for apps already installed, so the splash ends on its countdown with no ad.
    @Test
    public void splashWithoutFillEndsOnItsCountdown() throws Exception {
        BackendServer.start();
        // Each package is registered with only its name set.
        for (String pkg : new String[]{"com.example.promo.cleaner", "com.example.promo.browser"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        AdManager2Test.initAds();
        // Copies the splash providers before launch, so that the checks below iterate over these
        // objects even if the manager's list changes.
        List<AdProvider> splashAds = new ArrayList<>(AdManager2.getAdProviders("splash"));

        // visible() is added after setup so the activity's window is attached and shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View adLayout = activity.findViewById(R.id.layoutAd);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // t counts looper time: each round advances the main looper by 50 ms and also sleeps 10 ms
        // of real time. That allows at most 400 rounds, 20000 ms of looper time, and the loop
        // stops as soon as the splash fragment is gone.
        for (int t = 0; t < 20000 && fragments.findFragmentByTag("splash") != null; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }

        assertNull(fragments.findFragmentByTag("splash"));
        // Any visibility other than VISIBLE passes, so both GONE and INVISIBLE are accepted.
        assertNotEquals(View.VISIBLE, adLayout.getVisibility());
        assertFalse(splashAds.isEmpty());
        for (AdProvider ad : splashAds) {
            // ad.toString is the failure message, so a failure names the provider still loading.
            assertFalse(ad.toString(), ad.isLoading());
        }

        // A second after the first splash has gone, the connect interstitial is asked for.
        for (int t = 0; t < 1500; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        String loads = StatAgentTest.analyticsLogs("sdk100_load_vpn_connected_full").toString();
        // Both the full_admob and full_fairbird entries must appear in the logs of this one event;
        // the joined logs are the failure message.
        assertTrue(loads, loads.contains("full_admob") && loads.contains("full_fairbird"));
    }
}
