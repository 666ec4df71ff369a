package com.velvovia.vpn.app;

import android.os.Bundle;
import android.view.View;

import co.mellevel.lib.cache.VpnPrefs;

import com.velvovia.vpn.billing.BillingAgent;

import free.vpn.proxy.master.vpn.R;

/**
 * Shown once the rewarded VIP time has run out; offers the VIP trial (page source "vip_expired").
 */
public class RewardExpiredActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_expired);
        // Shown once per expiry.
        VpnPrefs.setShowRewardExpired(this, false);
    }

    /**
     * Public with one View parameter, the signature an XML onClick handler needs.
     */
    public void upgrade(View view) {
        BillingAgent billingAgent = BillingAgent.getInstance(this);
        // Set before startPurchase so the purchase events carry this page.
        billingAgent.setPageSource("vip_expired");
        // The one-month trial SKU is bought as a subscription.
        billingAgent.startPurchase("vpn_sub_1month_trial", "subs");
    }

    public void closePage(View view) {
        finish();
    }
}
