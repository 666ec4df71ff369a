/*
 * Robolectric test of how AdManager2 reloads a placement after a request fails. initAds waits for
 * app init, builds a bare activity, clears AdManager2 and loads one of two placement configs, and
 * HomeAdActivityTest reuses it as its ad setup. The test requests an interstitial from two
 * networks and drains the looper so that both come back empty. It then checks that a second
 * request puts each network back into loading.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.os.Looper;

import co.mellevel.lib.ad.provider.AdProvider;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.ui.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdManager2Test {

    /**
     * Loads the placement config of this install the way SplashFragment does, once AppContext has
     * put the bundled defaults into the remote config.
     */
    public static Activity initAds() throws InterruptedException {
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        // Runs up to 200 rounds of 50 ms, about 10 s, and drains the main looper each round so
        // that init work posted to it can finish. A timeout is not a failure here, and the test
        // just goes on.
        for (int i = 0; i < 200 && app.isInitializing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AdManager2 is used through static calls, so its state outlives a test and is cleared
        // before init.
        AdManager2.releaseAll();
        AdManager2.init(activity, ActivityUtils.shouldUseTurboConfig1(app) ? "turbo_config_1" : "turbo_config_2");
        return activity;
    }

    // The interstitial requested after connecting: every network fails, and the next request
    // loads them all again instead of stopping at one still marked as loading.
    @Test
    public void connectedFullAdWithoutFillLoadsAgain() throws Exception {
        Activity activity = initAds();
        AdManager2.AdLoaderBuilder loader = new AdManager2.AdLoaderBuilder(activity)
                .setPlacement("vpn_connected_full")
                .setIncludeIds("full_admob", "full_fairbird");

        loader.build().showAd();
        // Draining the looper lets the load callbacks run, and with no fill the placement has no
        // ad ready.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AdManager2.getAd(activity, "vpn_connected_full"));

        int networks = 0;
        for (AdProvider provider : AdManager2.getAdProviders("vpn_connected_full")) {
            // full_home is not among this loader's included ids, so only the two network providers
            // are checked and counted.
            if (!provider.getProviderName().equals("full_home")) {
                assertFalse(provider.toString(), provider.isLoading());
                networks++;
            }
        }
        assertEquals(2, networks);

        // The looper is not idled here, so the check runs while the new requests are still marked
        // as loading.
        loader.build().showAd();
        for (AdProvider provider : AdManager2.getAdProviders("vpn_connected_full")) {
            if (!provider.getProviderName().equals("full_home")) {
                assertTrue(provider.toString(), provider.isLoading());
            }
        }
    }
}
