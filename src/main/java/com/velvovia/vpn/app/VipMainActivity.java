package com.velvovia.vpn.app;

import android.os.Bundle;
import android.view.View;

import com.velvovia.vpn.ad.RedeemAgent;
import com.velvovia.vpn.billing.BillingAgent;
import com.velvovia.vpn.ui.NetworkUtils;

import free.vpn.proxy.master.vpn.R;

/**
 * The VIP page: the trial and the plans (each button's tag is its SKU) and, where offered, a
 * redeem code. The "from" extra (home, menu) is the page source of the purchase events.
 */
public class VipMainActivity extends BaseActivity {
    private RedeemAgent redeemAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_main);
        BillingAgent.getInstance(this);
        if (NetworkUtils.isRedeemAvailable(this)) {
            redeemAgent = new RedeemAgent(this);
            findViewById(R.id.vipRedeemTv).setVisibility(View.VISIBLE);
        }
    }

    public void purchase(View view) {
        BillingAgent billingAgent = BillingAgent.getInstance(this);
        billingAgent.setPageSource(getIntent().getStringExtra("from"));
        billingAgent.startPurchase((String) view.getTag(), "subs");
    }

    public void redeem(View view) {
        redeemAgent.showDialog();
    }
}
