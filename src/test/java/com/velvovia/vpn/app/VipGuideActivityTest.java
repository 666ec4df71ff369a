package com.velvovia.vpn.app;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import co.mellevel.lib.cache.UserSession;

import com.velvovia.vpn.ad.RedeemAgentTest;

import free.vpn.proxy.master.vpn.R;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipGuideActivityTest {

    @Test
    public void aPurchaseFromTheGuideEndsUnpaidWithNoVip() throws Exception {
        RedeemAgentTest.signIn();
        VipGuideActivity activity = Robolectric.buildActivity(VipGuideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.tvUpgrade).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1000, MILLISECONDS);

        // Play answers unpaid: nothing goes to verify, no welcome card, the guide stays.
        assertFalse(UserSession.isVip());
        assertTrue(BackendServer.received("/order/verify").isEmpty());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
