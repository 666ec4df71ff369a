/*
 * Three tests of the speed test screen hosted by SpeedtestActivity. The first computes live rates
 * from ShadowTrafficStats byte counters after one second of main-looper time. The second makes two
 * real test runs against BackendServer, polling by sleeping 50 ms and idling the main looper. The
 * third shows the offline dialog when there is no active network and follows its positive button
 * to the Wi-Fi settings.
 */
package com.velvovia.vpn.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;


import backend.BackendServer;
import com.velvovia.vpn.app.SpeedtestActivity;
import free.vpn.proxy.master.vpn.R;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestFragmentTest {

    @Test
    public void showsTheLiveRatesOnceASecond() {
        // The baseline counters are set before the activity starts, so its first reading is
        // 1000000 for each direction.
        ShadowTrafficStats.setTotalRxBytes(1000000);
        ShadowTrafficStats.setTotalTxBytes(1000000);
        SpeedtestActivity activity = Robolectric.buildActivity(SpeedtestActivity.class).setup().get();

        // After one second, received bytes grew by 512000 and sent bytes by 20480. 512000 / 1024 =
        // 500 and 20480 / 1024 = 20, so the expected texts are 500KB/s and 20KB/s, which takes a
        // KB as 1024 bytes.
        ShadowTrafficStats.setTotalRxBytes(1000000 + 512000);
        ShadowTrafficStats.setTotalTxBytes(1000000 + 20480);
        // Advances the main looper clock by exactly 1000 ms, so the once-a-second update is due.
        shadowOf(Looper.getMainLooper()).idleFor(1000, MILLISECONDS);

        assertEquals("500KB/s", ((TextView) activity.findViewById(R.id.tv_download_speed)).getText().toString());
        assertEquals("20KB/s", ((TextView) activity.findViewById(R.id.tv_upload_speed)).getText().toString());
    }

    @Test
    public void aTestRunShowsTheAverageSpeedAndItsLevel() throws Exception {
        BackendServer.start();
        SpeedtestActivity activity = Robolectric.buildActivity(SpeedtestActivity.class).setup().get();
        TextView level = (TextView) activity.findViewById(R.id.tv_speed_result_desc);

        // The second run in the same visit uses the tester the first one released.
        for (int run = 0; run < 2; run++) {
            activity.findViewById(R.id.tv_start_speed_test).performClick();
            // The level text is hidden right after the tap, so the loop below waits for this run's
            // result and not an earlier one.
            assertEquals(View.INVISIBLE, level.getVisibility());
            // At most 300 rounds of a 50 ms real sleep followed by a main-looper idle, about 15 s
            // in total; the loop stops as soon as the level is visible.
            for (int i = 0; i < 300 && level.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // 3 x 1 MiB from this machine take well under the 10 s limit: above 500 KB/s.
            assertEquals("Turbo", level.getText().toString());
            String average = ((TextView) activity.findViewById(R.id.tv_avg_speed)).getText().toString();
            // The average must start with a non-zero digit and end in K, M, G or T followed by
            // B/s, such as 3.2MB/s; the text itself is passed as the failure message.
            assertTrue(average, average.matches("[1-9][0-9.]*[KMGT]B/s"));
            // The button text returns to text_quick_test after each run, which the next round of
            // the loop needs before it can tap again.
            assertEquals(activity.getString(R.string.text_quick_test),
                    ((TextView) activity.findViewById(R.id.tv_start_speed_test)).getText().toString());
        }
    }

    @Test
    public void withoutNetworkTheOfflineDialogShows() {
        SpeedtestActivity activity = Robolectric.buildActivity(SpeedtestActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how ConnectivityManager reports that there is no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        activity.findViewById(R.id.tv_start_speed_test).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
