package com.velvovia.vpn.app;

import android.os.Bundle;
import android.view.View;

import com.velvovia.vpn.billing.BillingAgent;

import free.vpn.proxy.master.vpn.R;

/**
 * The VIP page: the trial and the plans, each button's tag being its SKU. The "from" extra
 * (home, menu) is the page source of the purchase events.
 */
public class VipMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_main);
        // Gets the shared instance now, so it exists before the first purchase tap.
        BillingAgent.getInstance(this);
    }

    public void purchase(View view) {
        BillingAgent billingAgent = BillingAgent.getInstance(this);
        // This is null when the page was opened without a "from" extra.
        billingAgent.setPageSource(getIntent().getStringExtra("from"));
        billingAgent.startPurchase((String) view.getTag(), "subs");
    }
}
