/*
 * Robolectric tests that drive MainActivity the way a user would. AppDriver.launch gives the
 * activity, taps on connect_shake_layout start or stop the VPN, and each check compares the status
 * TextView with a string resource. The helpers build on one another: status reads the text,
 * awaitStatus waits on it, and launchAndConnect uses both, so most tests start from a connected
 * state. tearDown calls AppDriver.reset after every test.
 */
package com.velvovia.vpn.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.model.ServerNode;

import com.velvovia.vpn.fragment.DisconnectAdDialog;

import free.vpn.proxy.master.vpn.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        AppDriver.reset();
    }

    /**
     * Returns the text as it is displayed, so callers compare it with getString of a resource
     * rather than with the resource id.
     */
    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.connect_status_tv)).getText().toString();
    }

    /**
     * Resolves the expected text once, then gives AppDriver.runUntil a condition that rereads the
     * status each time it is evaluated, with 30000 as the limit.
     */
    private static void awaitStatus(final MainActivity activity, int statusId) throws Exception {
        final String expected = activity.getString(statusId);
        AppDriver.runUntil(() -> expected.equals(status(activity)), 30000);
    }

    /**
     * From the touch-to-connect state that the launch test checks, one tap on connect_shake_layout
     * starts a connection. The method returns after awaitStatus has seen the connected text.
     */
    private static MainActivity launchAndConnect() throws Exception {
        MainActivity activity = (MainActivity) AppDriver.launch();
        activity.findViewById(R.id.connect_shake_layout).performClick();
        awaitStatus(activity, R.string.check_status_connected);
        return activity;
    }

    @Test
    public void launch_endsOnTheHomeScreenAfterTheSplash() throws Exception {
        MainActivity activity = (MainActivity) AppDriver.launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainContent).getVisibility());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        // This idle text is the same one the disconnect test waits to see again.
        assertEquals(activity.getString(R.string.check_status_touch_to_connect), status(activity));
    }

    @Test
    public void tapOnConnect_endsConnected() throws Exception {
        MainActivity activity = launchAndConnect();

        // Checks the library's singleton manager as well as the activity's own connecting flag, so
        // the status text alone cannot pass the test.
        assertTrue(VpnConnectionManager.getInstance(activity).isVpnRunning());
        assertFalse(activity.isConnecting());
    }

    @Test
    public void serverPickedFromTheList_reconnectsToIt() throws Exception {
        MainActivity activity = launchAndConnect();
        VpnConnectionManager manager = VpnConnectionManager.getInstance(activity);
        // The current server name is recorded so that a different row can be picked, and the
        // reconnect can be shown to have switched servers.
        String before = manager.getCurrentServer().name;

        activity.findViewById(R.id.main_server_tv).performClick();
        // Robolectric records activities that are started but does not launch them. The test
        // therefore takes the pending request and builds ServersActivity itself from that
        // request's intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity servers = Robolectric.buildActivity(ServersActivity.class, request.intent).setup().get();
        ListView list = (ListView) servers.findViewById(R.id.serverListView);
        // The search starts at position 1 and moves past any row whose name equals the current
        // server, so position 0 is never chosen. For example, if row 1 holds the current server,
        // row 2 is clicked.
        int position = 1;
        while (((ServerNode) list.getAdapter().getItem(position)).name.equals(before)) position++;
        shadowOf(list).performItemClick(position);

        // ServersActivity must finish with RESULT_OK and put the chosen ServerNode under the
        // "vpn_server" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(servers).getResultCode());
        Intent result = shadowOf(servers).getResultIntent();
        final String chosen = ((ServerNode) result.getSerializableExtra("vpn_server")).name;
        assertNotEquals(before, chosen);
        // Delivers the result to MainActivity through onActivityResult for the original request;
        // this delivery is what starts the reconnect.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        // All three conditions must hold at the same moment: the VPN is running, the chosen server
        // is current, and the connected text is shown. A status left over from the first
        // connection therefore cannot satisfy it.
        AppDriver.runUntil(() -> manager.isVpnRunning() && chosen.equals(manager.getCurrentServer().name)
                && activity.getString(R.string.check_status_connected).equals(status(activity)), 30000);
    }

    @Test
    public void disconnectConfirmation_disconnects() throws Exception {
        MainActivity activity = launchAndConnect();

        // A second tap while connected asks for confirmation through a fragment tagged
        // "disconnect_confirm". The wait lets the fragment transaction commit before
        // findFragmentByTag looks it up.
        activity.findViewById(R.id.connect_shake_layout).performClick();
        AppDriver.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("disconnect_confirm") != null, 1000);
        DisconnectAdDialog confirm = (DisconnectAdDialog) activity.getSupportFragmentManager().findFragmentByTag("disconnect_confirm");
        // No ad fills: the dialog shows its text with a cancel button, and its confirm button still disconnects.
        Dialog dialog = confirm.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_cancel), ((TextView) dialog.findViewById(R.id.ad_call_to_action)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.native_ad_pic_layout).getVisibility());
        // disconnect_ad_tv is the dialog's confirm control.
        dialog.findViewById(R.id.disconnect_ad_tv).performClick();

        awaitStatus(activity, R.string.check_status_touch_to_connect);
        // The library state is checked separately after the text changes, with a limit of 5000, so
        // a status text alone does not pass.
        AppDriver.runUntil(() -> !VpnConnectionManager.getInstance(activity).isVpnRunning(), 5000);
    }

    // The system prompt turned down once brings the reauthorize dialog, whose Allow asks again.
    @Test
    public void refusedVpnPermission_canBeGrantedFromTheReauthorizeDialog() throws Exception {
        MainActivity activity = (MainActivity) AppDriver.launch();
        // A non-null prepare result makes VpnService.prepare return an intent, so the connect path
        // has to start the system consent prompt. It is set before the tap so that the first
        // attempt already sees it.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        activity.findViewById(R.id.connect_shake_layout).performClick();
        // Waits for anything started for a result, with a limit of 10000, before taking the
        // request.
        AppDriver.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10019, prompt.requestCode);

        // Delivers a cancel with no data. The retry text is expected at once, without a wait, and
        // the latest dialog is taken to be the reauthorize one.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.check_status_retry), status(activity));
        Dialog reauthorize = ShadowDialog.getLatestDialog();
        assertTrue(reauthorize.isShowing());

        // Clearing the prepare result makes prepare return null, as if consent had been given, so
        // the second request made by the Allow button goes straight on to connecting.
        ShadowVpnService.setPrepareResult(null);
        ((AlertDialog) reauthorize).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStatus(activity, R.string.check_status_connected);
    }
}
