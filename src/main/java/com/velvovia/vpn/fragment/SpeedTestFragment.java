/*
 * Runs a download speed test and shows live device traffic rates. While the fragment is started,
 * trafficRunnable reads the system-wide TrafficStats byte counters each second and feeds the
 * differences to the rate texts and the chart. The start/cancel button drives startSpeedTest and
 * stopSpeedTest. The SpeedTester reports through testCallback: range updates fill speedSamples and
 * the panel, and an onProgress call finishes the run with an averaged result and stat events.
 * Repeated errors or a five-tick timeout end the run through onTestError. Callbacks route UI work
 * through one Handler and share testState, speedReceived and the sample list, while two broadcast
 * receivers toggle the purchase area and recolour the chart.
 */
package com.velvovia.vpn.fragment;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.cache.OpenVpnHelper;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.net.ConnectStep;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.DeviceInfo;

import com.velvovia.vpn.billing.BillingAgent;
import com.velvovia.vpn.download.DownloadCallback;
import com.velvovia.vpn.download.SpeedStats;
import com.velvovia.vpn.download.SpeedTester;
import com.velvovia.vpn.ui.ActivityUtils;
import com.velvovia.vpn.ui.NetworkUtils;
import com.velvovia.vpn.view.ChartView;
import com.velvovia.vpn.view.PanelView;

import free.vpn.proxy.master.vpn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeedTestFragment extends Fragment {
    private Context context;
    private View rootView;
    private TextView downloadSpeedText;
    private TextView uploadSpeedText;
    private ChartView speedChart;
    private PanelView speedPanel;
    private TextView progressDesc;
    private TextView avgSpeedText;
    private ImageView avgSpeedIcon;
    private ProgressBar progressBar;
    private TextView startButton;
    private ImageView speedResultIcon;
    private ImageView vpnStatusIcon;
    private TextView speedResultText;
    private ObjectAnimator progressAnimator;
    private SpeedTester speedTester;
    /**
     * Total byte counters at the previous tick. A value of 0 means unset, and onStart then reads
     * fresh totals.
     */
    private long rxBaseline;
    private long txBaseline;
    /**
     * Ticks counted by timeoutRunnable since the test started or since progress was last seen.
     * startSpeedTest and stopSpeedTest reset it.
     */
    private int elapsedSeconds = 0;
    /**
     * -1 when idle and 1 while a test runs. When the view is rebuilt during a test, initViews
     * reads it to restore the running look.
     */
    private int testState = -1;
    private UserInfoReceiver userInfoReceiver;
    /**
     * Becomes true when a test is started, and is reported in the purchase-click event.
     */
    private boolean testing;

    public boolean isTesting() {
        return testing;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the hosting activity. Both receivers are registered on it, and the click
        // handler casts it to FragmentActivity for billing.
        context = getActivity();
        ActivityUtils.logEvent(context, "vip_net_try_show");
        userInfoReceiver = new UserInfoReceiver();
        IntentFilter userFilter = new IntentFilter(OpenVpnHelper.readActivate(context));
        // Registered for the fragment's whole life and unregistered in onDestroy, so it can fire
        // before a view exists. That is why the receiver checks rootView.
        context.registerReceiver(userInfoReceiver, userFilter);
    }

    /**
     * Created with the fragment, so it posts to the looper of the thread that built it. Every
     * callback below routes its UI work through it.
     */
    private Handler handler = new Handler();

    // Updates the live download/upload rates once per second.
    private Runnable trafficRunnable = new Runnable() {
        @Override
        public void run() {
            // Difference from the previous tick's totals, which reads as bytes per second with a
            // one-second period. For example, totals of 1,000,000 then 1,250,000 give 250,000. The
            // counters cover the whole device.
            long rx = TrafficStats.getTotalRxBytes() - rxBaseline;
            long tx = TrafficStats.getTotalTxBytes() - txBaseline;
            downloadSpeedText.setText(ActivityUtils.formatSize(rx, "/s"));
            uploadSpeedText.setText(ActivityUtils.formatSize(tx, "/s"));
            // The chart gets whole kilobytes: 250,000 / 1024 truncates to 244.
            speedChart.setDownloadSpeed(rx / 1024);
            speedChart.setUploadSpeed(tx / 1024);
            // The baselines move to the current totals, so each tick reports one interval rather
            // than a running sum.
            rxBaseline = TrafficStats.getTotalRxBytes();
            txBaseline = TrafficStats.getTotalTxBytes();
            // Reschedules itself. The removeCallbacks in onStop is what ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated against the container without attaching, since the fragment manager attaches
        // the view itself.
        rootView = inflater.inflate(R.layout.fragment_speedtest, container, false);
        initViews();
        // The status receiver follows the view's life, because it writes into speedChart: it is
        // registered here and unregistered in onDestroyView.
        if (vpnStatusReceiver != null)
            context.registerReceiver(vpnStatusReceiver, new IntentFilter(OpenVpnHelper.readBroadcastStatus(context)));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // VPN state is read at every start, so the icon and offline overlay reflect changes made
        // while the fragment was stopped.
        vpnStatusIcon.setImageResource(VpnConnectionManager.getInstance(context).isVpnRunning() ? R.drawable.ic_vpn_on : R.drawable.ic_vpn_off);
        rootView.findViewById(R.id.view_offline).setVisibility(VpnConnectionManager.getInstance(context).isVpnRunning() ? View.INVISIBLE : View.VISIBLE);
        speedPanel.setIsTesting(true);
        // Kept across a stop and restart, so a test still running is the one that cancel stops.
        if (speedTester == null) {
            speedTester = new SpeedTester(context);
        }

        // Baselines are set only when still 0; onStop clears them, so after a restart the first
        // tick measures one second again.
        if (rxBaseline == 0) {
            rxBaseline = TrafficStats.getTotalRxBytes();
        }
        if (txBaseline == 0) {
            txBaseline = TrafficStats.getTotalTxBytes();
        }

        // The first tick runs right away, not after a second.
        handler.post(trafficRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the loop and zeroing the baselines makes the next onStart take fresh counter
        // readings, instead of measuring across the whole stopped period.
        handler.removeCallbacks(trafficRunnable);
        rxBaseline = 0;
        txBaseline = 0;
    }

    @Override
    public void onDestroy() {
        // The guard and the nulling mean the receiver is unregistered at most once.
        if (userInfoReceiver != null) {
            context.unregisterReceiver(userInfoReceiver);
            userInfoReceiver = null;
        }

        super.onDestroy();
    }

    private void startSpeedTest() {
        // With no network the test never starts and no state below changes. The dialog offers the
        // Wi-Fi or wireless settings instead.
        if (!VpnUtils.isNetworkAvailable(context)) {
            showNetworkErrorDialog();
            return;
        }

        // Counters are reset before the timeout watcher's first tick, one second from now. This
        // stops a previous run's errors or ticks from ending this one early.
        elapsedSeconds = 0;
        errorCount = 0;
        handler.postDelayed(timeoutRunnable, 1000);

        // Clearing the samples before starting the tester keeps earlier results out of this run's
        // average.
        speedSamples.clear();
        progressDesc.setText(R.string.speed_test_running);
        speedTester.start(testCallback);

        avgSpeedText.setVisibility(View.INVISIBLE);
        speedResultIcon.setVisibility(View.INVISIBLE);
        speedResultText.setVisibility(View.INVISIBLE);
        avgSpeedIcon.setVisibility(View.INVISIBLE);
        progressDesc.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // The animator targets 100 over ten seconds. resetProgress cancels it later.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setDuration(10000);
        testState = 1;
        testing = true;
        // The Cancel text and testState are what the click handler and initViews read to tell a
        // running test from an idle one.
        startButton.setText(getResources().getString(android.R.string.cancel));
        startButton.setBackgroundResource(R.drawable.button_disable);
        StatAgent.recordEventWithParams(context, "stat_5_0_0_speedtest_start", "vpn_connected", VpnConnectionManager.getInstance(context).isVpnRunning() ? "yes" : "no");
    }

    /**
     * Shared by the cancel tap and by onTestError on timeout or repeated errors. It restores the
     * idle UI, cancels and releases the tester, and clears speedReceived so the next run's timeout
     * starts from scratch.
     */
    private void stopSpeedTest() {
        elapsedSeconds = 0;
        handler.removeCallbacks(timeoutRunnable);

        startButton.setText(context.getResources().getString(R.string.text_quick_test));
        startButton.setBackgroundResource(R.drawable.default_native_ad_btn);
        progressDesc.setText(R.string.speed_test);
        avgSpeedText.setVisibility(View.INVISIBLE);
        speedResultIcon.setVisibility(View.INVISIBLE);
        speedResultText.setVisibility(View.INVISIBLE);
        speedPanel.setSpeed(0);
        resetProgress();

        // The tester object is kept after release, and the next startSpeedTest calls start on the
        // same instance.
        speedTester.cancel();
        speedTester.release();
        testState = -1;
        speedReceived = false;
    }

    /**
     * Hides and zeroes the bar and cancels the animator. progressAnimator is assigned only in
     * startSpeedTest, so this expects a test to have been started earlier.
     */
    private void resetProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        progressAnimator.cancel();
        progressBar.clearAnimation();
    }

    private void initViews() {
        downloadSpeedText = (TextView) rootView.findViewById(R.id.tv_download_speed);
        uploadSpeedText = (TextView) rootView.findViewById(R.id.tv_upload_speed);
        speedChart = (ChartView) rootView.findViewById(R.id.view_speed_chart);
        speedPanel = (PanelView) rootView.findViewById(R.id.view_speed_panel);
        progressDesc = (TextView) rootView.findViewById(R.id.tv_test_progress_desc);
        avgSpeedText = (TextView) rootView.findViewById(R.id.tv_avg_speed);
        avgSpeedIcon = (ImageView) rootView.findViewById(R.id.iv_avg_speed);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_test);
        startButton = (TextView) rootView.findViewById(R.id.tv_start_speed_test);
        speedResultIcon = (ImageView) rootView.findViewById(R.id.iv_speed_result_desc);
        vpnStatusIcon = (ImageView) rootView.findViewById(R.id.iv_vpn_status);
        startButton.setOnClickListener(clickListener);

        speedResultText = (TextView) rootView.findViewById(R.id.tv_speed_result_desc);
        rootView.findViewById(R.id.ivNetworkSpeedup).setOnClickListener(clickListener);
        rootView.findViewById(R.id.tvNetworkSpeedup).setOnClickListener(clickListener);
        // When the view is rebuilt while testState is 1, the running look is restored from fields
        // that outlived the old view.
        if (testState == 1) {
            progressDesc.setText(R.string.speed_test_running);
            startButton.setText(getResources().getString(android.R.string.cancel));
            startButton.setBackgroundResource(R.drawable.button_disable);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressDesc.setText(R.string.speed_test);
            startButton.setText(getResources().getString(R.string.text_quick_test));
            startButton.setBackgroundResource(R.drawable.default_native_ad_btn);
            progressBar.setVisibility(View.INVISIBLE);
        }

        // The purchase area is hidden for VIP users or masked countries. UserInfoReceiver checks
        // the same condition again when user info refreshes.
        if (UserSession.isVip() || NetworkUtils.isMaskedCountry(context)) {
            rootView.findViewById(R.id.netSpeedupLayout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (vpnStatusReceiver != null) {
            context.unregisterReceiver(vpnStatusReceiver);
        }
    }

    /**
     * Called on the handler. It stops and resets the test, shows a toast, and logs the reason,
     * which is "timeout" or "error" in this fragment's calls.
     */
    private void onTestError(String reason) {
        stopSpeedTest();
        Toast.makeText(context, R.string.text_network_error, Toast.LENGTH_SHORT).show();

        Map<String, String> params = new HashMap<>();
        params.put("vpn_connected", VpnConnectionManager.getInstance(context).isVpnRunning() ? "yes" : "no");
        params.put("reason", reason);
        StatAgent.recordEventWithMap(context, "stat_5_0_0_speedtest_error", params);
    }

    private class UserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STEP_REFRESH_USER_INFO is handled, and only once a view has been created.
            ConnectStep step = (ConnectStep) intent.getSerializableExtra("step");
            if (step == ConnectStep.STEP_REFRESH_USER_INFO
                    && rootView != null) {
                // Unlike initViews, this branch can show the area again when the condition no
                // longer holds.
                if (UserSession.isVip() || NetworkUtils.isMaskedCountry(context)) {
                    rootView.findViewById(R.id.netSpeedupLayout).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.netSpeedupLayout).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_start_speed_test:
                    // The action is picked from the button's current text, compared
                    // case-insensitively with the two resource strings; any other text does
                    // nothing. For example, after startSpeedTest the text is the Cancel string, so
                    // the next tap stops the test.
                    if (getResources().getString(R.string.text_quick_test)
                            .equalsIgnoreCase(((TextView) v).getText().toString())) {
                        startSpeedTest();
                    } else if (getResources().getString(android.R.string.cancel)
                            .equalsIgnoreCase(((TextView) v).getText().toString())) {
                        testState = -1;
                        stopSpeedTest();
                        StatAgent.recordEventWithParams(context, "stat_5_0_0_speedtest_cancel", "vpn_connected", VpnConnectionManager.getInstance(context).isVpnRunning() ? "yes" : "no");
                    }
                    break;
                case R.id.ivNetworkSpeedup:
                case R.id.tvNetworkSpeedup:
                    // The page source is set before the purchase starts. The event then logs
                    // whether a test has been started.
                    BillingAgent.getInstance((FragmentActivity) context).setPageSource("net_try");
                    BillingAgent.getInstance((FragmentActivity) context).startPurchase("vpn_sub_1month_trial", "subs");

                    Map<String, String> eventParam = new HashMap<>();
                    eventParam.put("tested", String.valueOf(SpeedTestFragment.this.isTesting()));
                    ActivityUtils.recordEvent(context, "vip_net_try_click", eventParam);
                    break;
            }
        }
    };

    private int errorCount;
    /**
     * Written in onRangeProgress before its handler post, and copied inside onProgress's posted
     * runnable. The synchronized wrapper guards each add and the copy.
     */
    private List<Float> speedSamples = Collections.synchronizedList(new ArrayList<Float>());
    /**
     * Set by the first range update with nonzero progress, and watched by timeoutRunnable.
     */
    private boolean speedReceived = false;

    private DownloadCallback testCallback = new DownloadCallback() {
        @Override
        public void onStart() {
            // The download begins only after the tester reports its own start.
            speedTester.startDownload();
        }

        // Treated as the end of the run: it resets the UI to idle, releases the tester and reports
        // results. The icon and level text come from this call's speed, while the average text and
        // stats come from the filtered average of the copied samples.
        @Override
        public void onProgress(final float speed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    speedPanel.setSpeed(0);

                    // The average is taken over a copy, so adds arriving meanwhile cannot change
                    // the list during the calculation.
                    List<Float> list = new ArrayList<>(speedSamples);

                    avgSpeedText.setText(ActivityUtils.formatSize((long) SpeedStats.averageFiltered(list), "/s"));
                    avgSpeedText.setVisibility(View.VISIBLE);
                    speedResultIcon.setImageResource(getSpeedIcon(speed));
                    speedResultIcon.setVisibility(View.VISIBLE);
                    speedResultText.setText(getSpeedLevel(speed));
                    speedResultText.setVisibility(View.VISIBLE);
                    avgSpeedIcon.setVisibility(View.VISIBLE);
                    startButton.setBackgroundResource(R.drawable.default_native_ad_btn);
                    progressDesc.setVisibility(View.INVISIBLE);
                    resetProgress();
                    startButton.setText(context.getResources().getString(R.string.text_quick_test));
                    speedTester.release();
                    testState = -1;
                    speedReceived = false;

                    // For example, an average of 600,000 bytes/s gives the label ">500K/s", since
                    // it is above 512,000 but not above 1,048,576. It gives 585 after the division
                    // below.
                    int avg = (int) SpeedStats.averageFiltered(list);
                    String speedLabel = getSpeedLabel(avg);

                    Map<String, String> params = new HashMap<>();
                    params.put("vpn_connected", VpnConnectionManager.getInstance(context).isVpnRunning() ? "yes" : "no");
                    // The label's key depends on VPN state, so connected and unconnected results
                    // are logged under separate keys.
                    params.put(VpnConnectionManager.getInstance(context).isVpnRunning() ? "connected_speed" : "unconnected_speed", speedLabel);
                    StatAgent.recordEventWithMap(context, "stat_5_0_0_speedtest_finish", params);

                    int kbps = avg / 1024;
                    params.clear();
                    params.put("country", DeviceInfo.getCountry(context));
                    if (VpnConnectionManager.getInstance(context).isVpnRunning()) {
                        StatAgent.recordValueEvent(context, "stat_5_0_0_speedtest_kbs_with_vpn", params, kbps);
                    } else {
                        StatAgent.recordValueEvent(context, "stat_5_0_0_speedtest_kbs_no_vpn", params, kbps);
                    }
                }
            });
        }

        @Override
        public void onRangeProgress(final float progress, final float speed) {
            speedSamples.add(speed);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    speedPanel.setSpeed(speed / 1024);
                    progressBar.setProgress((int) (100 * progress));
                    // Zero progress does not count as data, so the timeout watcher keeps counting
                    // until real progress arrives.
                    if (progress != 0) {
                        speedReceived = true;
                    }
                }
            });
        }

        @Override
        public void onError(String error) {
            // The first five errors are tolerated. The sixth and any after it post onTestError to
            // the handler.
            errorCount++;
            if (errorCount >= 6) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTestError("error");
                    }
                });
            }
        }
    };

    private BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the status action is handled. Status 0 sets the chart colour flag to false and
            // 8 sets it to true; other values leave it unchanged.
            if (OpenVpnHelper.readBroadcastStatus(context).equals(intent.getAction())) {
                int status = intent.getIntExtra("status", 0);
                if (status == 0) {
                    speedChart.setSpeedColor(false);
                }

                if (status == 8) {
                    speedChart.setSpeedColor(true);
                }
            }
        }
    };

    private void showNetworkErrorDialog() {
        // The positive button opens Wi-Fi settings and the negative button opens wireless
        // settings. Either way the dialog then closes.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        startActivity(ActivityUtils.wifiSettingsIntent());
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        startActivity(ActivityUtils.wirelessSettingsIntent());
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.text_network_error));
        builder.setPositiveButton(R.string.open_wifi_button_txt, dialogClickListener);
        builder.setNegativeButton(R.string.open_gprs_button_txt, dialogClickListener);
        builder.show();
    }

    // Aborts the test when no progress has been reported within five seconds.
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // With no progress, the ticks at 1 to 4 seconds reschedule, and the fifth tick ends
            // the run with "timeout". Once speedReceived is true, the next tick stops watching
            // instead.
            elapsedSeconds++;

            if (!speedReceived && elapsedSeconds >= 5) {
                onTestError("timeout");
            } else {
                if (speedReceived) {
                    elapsedSeconds = 0;
                    handler.removeCallbacks(timeoutRunnable);
                } else {
                    handler.postDelayed(timeoutRunnable, 1000);
                }
            }
        }
    };

    /**
     * Uses the same boundaries as getSpeedIcon, written as multiples of 51,200, so the word and
     * the icon always agree. For example, 400,000 bytes/s gives "Fast" with the car icon.
     */
    private String getSpeedLevel(float speed) {
        if (speed > 51200 * 10) {
            return "Turbo";
        } else if (speed > 51200 * 6) {
            return "Fast";
        } else if (speed > 51200 * 2) {
            return "Normal";
        } else {
            return "Slow";
        }
    }

    /**
     * The boundaries are 512,000, 307,200 and 102,400 bytes/s. The checks are strict, so a value
     * exactly on a boundary falls to the lower icon.
     */
    private int getSpeedIcon(float speed) {
        if (speed > 500 * 1024) {
            return R.drawable.ic_flight_green_24dp;
        } else if (speed > 300 * 1024) {
            return R.drawable.ic_directions_car_green_24dp;
        } else if (speed > 100 * 1024) {
            return R.drawable.ic_directions_bike_green_24dp;
        } else {
            return R.drawable.ic_directions_walk_green_24dp;
        }
    }

    /**
     * Buckets a bytes-per-second value into the logged label, checked from largest to smallest
     * with strict comparisons. A value of 0 or below gives "=0K/s", and exactly 1,048,576 gives
     * ">500K/s".
     */
    private String getSpeedLabel(float speed) {
        if (speed > 1024 * 1024 * 5) {
            return ">5M/s";
        } else if (speed > 1024 * 1024 * 2) {
            return ">2M/s";
        } else if (speed > 1024 * 1024) {
            return ">1M/s";
        } else if (speed > 500 * 1024) {
            return ">500K/s";
        } else if (speed > 300 * 1024) {
            return ">300K/s";
        } else if (speed > 100 * 1024) {
            return ">100K/s";
        } else if (speed > 50 * 1024) {
            return ">50K/s";
        } else if (speed > 30 * 1024) {
            return ">30K/s";
        } else if (speed > 10 * 1024) {
            return ">10K/s";
        } else if (speed > 0) {
            return ">0K/s";
        } else {
            return "=0K/s";
        }
    }
}
