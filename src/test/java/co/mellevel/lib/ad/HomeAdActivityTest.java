/*
 * Robolectric test of the in-house full-screen ad. With the local backend up and ads initialised,
 * it requests app_return limited to full_home and polls until that ad is loaded. It then shows the
 * ad and follows the started intents, first to HomeAdActivity and then to the promoted app's store
 * page.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import co.mellevel.lib.ad.provider.AdProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import free.vpn.proxy.master.vpn.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeAdActivityTest {

    // The in-house full-screen ad of "app_return": its pictures come from the backend, it shows
    // on its own page, and a tap opens the promoted app's page.
    @Test
    public void inHouseAdShowsOnItsPageAndOpensItsTarget() throws Exception {
        // The backend is started before initAds because the ad's pictures are fetched from it
        // while loading.
        BackendServer.start();
        Activity activity = AdManager2Test.initAds();
        new AdManager2.AdLoaderBuilder(activity).setPlacement("app_return").setIncludeIds("full_home").build().showAd();

        AdProvider ad = null;
        // Polls up to 200 times at 50 ms and drains the main looper each time, since loading also
        // works off the main thread. assertNotNull fails after about 10 s.
        for (int i = 0; i < 200 && ad == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            ad = AdManager2.findLoadedAdById("app_return", "full_home");
        }
        assertNotNull(ad);

        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric show() only records the started intent, so the ad page is built by
        // hand from that intent.
        assertTrue(ad.show());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeAdActivity.class.getName(), page.getComponent().getClassName());
        HomeAdActivity adPage = Robolectric.buildActivity(HomeAdActivity.class, page).setup().get();
        assertFalse(adPage.isFinishing());

        // Layout 1 takes taps on its action button, layout 3 on its picture.
        View target = adPage.findViewById(R.id.textViewAction);
        // Only one of the two views is expected to exist in the inflated layout.
        if (target == null) {
            target = adPage.findViewById(R.id.adImageView);
        }
        target.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The store link must name a package under the promo prefix served by the backend.
        assertTrue(open.getDataString(), open.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.example.promo."));
    }
}
