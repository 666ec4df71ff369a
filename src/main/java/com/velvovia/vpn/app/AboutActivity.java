/*
 * Shows the app's version name and wires three views: the version text opens this package in the
 * market, the privacy text opens PrivacyPolicyActivity, and taps on the app icon are counted until
 * the debug menu opens. onStart resets the tap count, so every visit starts again from zero.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.stat.util.DeviceInfo;

import com.velvovia.vpn.debug.DebugMenu;

import free.vpn.proxy.master.vpn.R;

public class AboutActivity extends BaseActivity {

    /**
     * Icon taps since the last onStart.
     */
    private int clickCount = 0;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.textViewVersion:
                    AdStatReporter.openMarket(AboutActivity.this, getPackageName());
                    break;

                case R.id.textViewPrivacyPolicy:
                    openPrivacyPolicy();
                    break;

                case R.id.imageViewAppIcon:
                    clickCount++;
                    // The sixth tap makes the count 6, which is over 5, and opens the menu; each
                    // further tap opens it again until the next onStart.
                    if (clickCount > 5) {
                        DebugMenu.show(AboutActivity.this);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on each start so taps from an earlier visit do not count toward the menu.
        clickCount = 0;
    }

    private void initViews() {
        // Prefixes "V " to the name from DeviceInfo, e.g. "V 2.1".
        String curVersionName = "V " + DeviceInfo.getVersionName(this);
        ((TextView) findViewById(R.id.textViewCurrentVersion)).setText(curVersionName);

        findViewById(R.id.textViewVersion).setOnClickListener(clickListener);
        findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(clickListener);
        findViewById(R.id.imageViewAppIcon).setOnClickListener(clickListener);
    }

    private void openPrivacyPolicy() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }
}
