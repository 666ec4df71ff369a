package com.velvovia.vpn.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import free.vpn.proxy.master.vpn.R;

/**
 * Welcome card once VIP is granted: free hours from a reward or a code, or a purchase. It always
 * answers RESULT_OK, which the guides wait for before going on to MainActivity.
 */
public class VipWelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_welcome);
        TextView descTextView = (TextView) findViewById(R.id.welcomeDesc);
        if (getIntent().getBooleanExtra("free_vip", false)) {
            // Hours read as 0 when the "vip_hours" extra is missing.
            descTextView.setText(getString(R.string.vip_welcome_hours, getIntent().getIntExtra("vip_hours", 0)));
        } else {
            descTextView.setText(R.string.vip_welcome_subscribed);
        }
        // Set at creation, so even a back press returns RESULT_OK.
        setResult(RESULT_OK);
    }

    public void closePage(View view) {
        finish();
    }
}
