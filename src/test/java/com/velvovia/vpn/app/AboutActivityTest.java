package com.velvovia.vpn.app;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import free.vpn.proxy.master.vpn.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionNameAndTheDebugMenuOnTheSixthIconTap() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("V " + versionName, ((TextView) activity.findViewById(R.id.textViewCurrentVersion)).getText().toString());

        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.imageViewAppIcon).performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.imageViewAppIcon).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
