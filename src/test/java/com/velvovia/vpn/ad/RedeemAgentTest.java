/*
 * Robolectric tests of redeeming a code from the home drawer. signIn waits for app init and
 * activates a fresh backend user, and openHome starts MainActivity and drains the activities it
 * launches. redeem taps the drawer item, fills the dialog and presses its button, then waits for
 * RedeemVipTask to finish. The tests check the VIP state, the started screen and the dialog, once
 * for an accepted code and once for a refused one.
 */
package com.velvovia.vpn.ad;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import co.mellevel.lib.cache.ServerRegistry;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.RedeemVipTask;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.VipWelcomeActivity;

import free.vpn.proxy.master.vpn.R;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RedeemAgentTest {
    /**
     * Set by openHome before each test, together with the user that signIn activated.
     */
    private MainActivity activity;
    private UserInfo user;

    /** A new backend user, signed in once the app's own init (which loads the saved user) is done. */
    public static UserInfo signIn() throws InterruptedException {
        BackendServer.start();
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        // Waits up to 250 × 20 ms, about 5 s, for AppContext init, and goes on even if init is
        // still running.
        for (int i = 0; i < 250 && app.isInitializing(); i++) {
            Thread.sleep(20);
        }
        ServerRegistry.loadFromManifest(app);
        UserInfo user = VpnUtils.activate(app);
        // The user is set in memory and also saved, so code that reads either place sees the new
        // user.
        UserSession.currentUser = user;
        UserSession.saveUser(app, user, false);
        return user;
    }

    @Before
    public void openHome() throws InterruptedException {
        user = signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Six seconds of looper time let home's delayed start-up work run before the loop below
        // drains the activities it started.
        shadowOf(Looper.getMainLooper()).idleFor(6000, MILLISECONDS);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /** Taps the drawer's redeem item, enters the code in its dialog and waits for the backend's answer. */
    private Dialog redeem(String code) throws InterruptedException {
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigationView);
        // The redeem item must be visible for a free user, and performIdentifierAction runs it as
        // a tap would.
        assertTrue(navigation.getMenu().findItem(R.id.navRedeem).isVisible());
        navigation.getMenu().performIdentifierAction(R.id.navRedeem, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.redeemEditText)).setText(code);
        dialog.findViewById(R.id.redeemBtn).performClick();
        // The form slides out for 170 ms, then the task runs on a worker thread.
        shadowOf(Looper.getMainLooper()).idleFor(200, MILLISECONDS);
        // Polls RedeemVipTask for up to 5 s, and the idle after the loop runs the result posted
        // back to the main looper.
        for (int i = 0; i < 250 && RedeemVipTask.isRunning(); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void anAcceptedCodeMakesTheUserVipAndWelcomesWithItsHours() throws Exception {
        // The code is tied to this user's id and worth 24 hours on the backend, and the welcome
        // intent must carry that value as vip_hours.
        BackendServer.addCode("GIFT-" + user.userId, 24);
        Dialog dialog = redeem("GIFT-" + user.userId);

        assertTrue(UserSession.isVip());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VipWelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(24, next.getIntExtra("vip_hours", 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRefusedCodeShowsTheServersMessageInTheDialog() throws Exception {
        // The backend never received this code, so it refuses it. The dialog stays open with the
        // backend's message as the input error, and no screen opens.
        Dialog dialog = redeem("NO-SUCH-CODE");

        assertFalse(UserSession.isVip());
        assertTrue(dialog.isShowing());
        TextInputLayout input = (TextInputLayout) dialog.findViewById(R.id.redeemInputLayout);
        assertEquals("This code is not valid.", String.valueOf(input.getError()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
