package com.velvovia.vpn.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.stat.StatAgentTest;

import com.velvovia.vpn.ad.RedeemAgentTest;

import free.vpn.proxy.master.vpn.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipGuideActivityTest {

    @Test
    public void theFirstPurchaseTapReachesPlayAndEndsUnpaidWithNoVip() throws Exception {
        RedeemAgentTest.signIn();
        // Only created, not started or resumed, so the tap below lands before the billing
        // connection can answer.
        ActivityController<VipGuideActivity> controller = Robolectric.buildActivity(VipGuideActivity.class).create();
        VipGuideActivity activity = controller.get();

        // Tapped before Play has answered the billing connection: the purchase waits for it, then
        // goes on to Play, whose unpaid answer (BILLING_UNAVAILABLE) the app reports as the
        // guide's failure.
        activity.findViewById(R.id.tvUpgrade).performClick();
        // Starting and resuming after the tap is what lets the waiting purchase go on.
        controller.start().resume();
        // 3 is BillingResponse.BILLING_UNAVAILABLE in the Play Billing library.
        AppDriver.runUntil(() -> StatAgentTest.analyticsLogs("vip_guide_fail").toString().contains("reason=3"), 30000);

        // Nothing goes to verify, no welcome card, the guide stays.
        assertFalse(UserSession.isVip());
        // received() gives an empty list for a path that was never called, so empty means no
        // verify request.
        assertTrue(BackendServer.received("/order/verify").isEmpty());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
