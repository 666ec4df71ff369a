/*
 * Hosts the speed test screen and, for non-VIP users, shows an ad for the "net_test_return"
 * placement on creation. On back, RESULT_OK is set only for a non-VIP user whose SpeedTestFragment
 * is still testing while a qualifying ad is held for that placement.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.fullscreen.HomeFullAd;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.ad.nativead.NativeAdBase2;
import co.mellevel.lib.cache.UserSession;

import com.velvovia.vpn.fragment.SpeedTestFragment;

import free.vpn.proxy.master.vpn.R;

public class SpeedtestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedtest);
        if (!UserSession.isVip()) {
            new AdManager2.AdLoaderBuilder(this)
                    .setPlacement("net_test_return")
                    .build()
                    .showAd();
        }
    }

    protected void setResultIfAdShown() {
        if (UserSession.isVip()) return;

        Fragment target = getSupportFragmentManager().findFragmentById(R.id.fragmentSpeedtest);
        if ((target instanceof SpeedTestFragment) && ((SpeedTestFragment) target).isTesting()) {
            AdProvider adProvider = AdManager2.getAd(this, "net_test_return");
            // A null provider means no ad is held. A native ad qualifies only when it is also a
            // HomeFullAd, and any other non-null provider qualifies.
            if (adProvider != null &&
                    ((!(adProvider instanceof NativeAdBase2)) || (adProvider instanceof HomeFullAd))) {
                setResult(RESULT_OK);
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResultIfAdShown();
        super.onBackPressed();
    }
}
