package com.velvovia.vpn.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.ad.AdManager2Test;
import co.mellevel.lib.cache.VpnUtils;

import com.velvovia.vpn.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import free.vpn.proxy.master.vpn.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisconnectAdDialogTest {

    // The confirm dialog as ConnectFragment opens it: no ad fills, so it shows its text with a
    // cancel button, and its confirm button still disconnects.
    @Test
    public void dialogWithoutAdShowsAndDisconnects() throws Exception {
        // The manager is a process singleton; a test before this one left it on its own app.
        Field instance = VpnConnectionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdManager2Test.initAds();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        VpnUtils.putLongPref(activity, "connect_time_stamp", System.currentTimeMillis());

        DisconnectAdDialog confirm = new DisconnectAdDialog();
        Bundle args = new Bundle();
        args.putString("scene", "vpn_disconnected");
        confirm.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(confirm, "disconnect_confirm").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = confirm.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_cancel), ((TextView) dialog.findViewById(R.id.ad_call_to_action)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.native_ad_pic_layout).getVisibility());

        dialog.findViewById(R.id.disconnect_ad_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("disconnect_confirm"));
        assertEquals(0, VpnUtils.getLongPref(activity, "connect_time_stamp"));
    }
}
