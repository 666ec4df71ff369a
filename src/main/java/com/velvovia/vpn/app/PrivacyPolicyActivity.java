package com.velvovia.vpn.app;

import android.os.Bundle;

import free.vpn.proxy.master.vpn.R;

/**
 * Shows the privacy policy text.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires onCreate to call super, so it runs first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
