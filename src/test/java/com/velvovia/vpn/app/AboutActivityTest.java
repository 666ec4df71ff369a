/*
 * Robolectric test that the about page's app icon opens a debug dialog only on the sixth tap: five
 * taps leave no dialog and one more shows it.
 */
package com.velvovia.vpn.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import free.vpn.proxy.master.vpn.R;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheDebugMenuOnTheSixthIconTap() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.imageViewAppIcon).performClick();
        }
        // getLatestDialog stays null while no dialog has been shown in this test.
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.imageViewAppIcon).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
