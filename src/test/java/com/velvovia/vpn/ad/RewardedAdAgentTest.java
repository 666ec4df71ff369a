/*
 * Robolectric test of a rewarded-ad reward, from grant to expiry. After sign-in and init,
 * onRewarded is called directly, and the test polls for the welcome screen and checks that two
 * hours were granted. It then restarts home to watch the countdown tick. Finally it moves the
 * stored reward start back two hours, so the next resume opens the expiry screen.
 */
package com.velvovia.vpn.ad;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnPrefs;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.RewardExpiredActivity;
import com.velvovia.vpn.app.VipWelcomeActivity;

import free.vpn.proxy.master.vpn.R;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdAgentTest {

    @Test
    public void aRewardAddsTheBackendsHoursWhichCountDownOnHomeUntilTheExpiryScreen() throws Exception {
        RedeemAgentTest.signIn();
        // The privacy notice was accepted by an earlier tap.
        ((AppContext) RuntimeEnvironment.getApplication()).startInit(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(6000, MILLISECONDS);
        while (shadowOf(activity).getNextStartedActivity() != null) ;

        // Called with null as the reward item, so the two hours checked below come from the
        // backend's answer.
        activity.getRewardedAdAgent().onRewarded(null);
        Intent next = null;
        // Up to 250 polls of 20 ms, draining the looper each time, because the grant is answered
        // on another thread before the welcome screen starts.
        for (int i = 0; i < 250 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(UserSession.isVip());
        assertEquals(VipWelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("vip_hours", 0));

        // Back from the welcome card, home counts the two hours down.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        TextView countDown = (TextView) activity.findViewById(R.id.rewardedVipCountDown);
        String first = countDown.getText().toString();
        assertEquals(View.VISIBLE, countDown.getVisibility());
        // The text reads 02:00:00 if no second has passed yet, or 01:59:ss once one has.
        assertTrue(first, first.startsWith("01:59:") || first.equals("02:00:00"));
        // Sleeps 1.1 s of real time and then advances the looper 1 s, so the next tick reads a
        // later clock and the text changes.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(1, SECONDS);
        assertNotEquals(first, countDown.getText().toString());

        // Two hours on (the reward's start moved back by them), home opens the expiry screen.
        VpnPrefs.setRewardedTimestamp(activity, VpnPrefs.getRewardedTimestamp(activity) - 2 * 3600000L);
        // On resume home checks the timestamp again, and with two hours gone the reward has run
        // out.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(1, SECONDS);
        assertEquals(RewardExpiredActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
