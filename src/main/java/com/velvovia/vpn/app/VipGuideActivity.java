/*
 * Shows the first VIP guide screen: on creation it marks the guide as shown, calls
 * setAppEnabled(false) on the application and offers trial and monthly buttons plus a close
 * action. purchaseProduct picks the product id from the clicked view. With a current user it
 * starts the purchase through BillingAgent with request code 109; without one it shows a progress
 * dialog and starts a ServerSelector task, and UserInfoReceiver retries after the user-info
 * refresh. Closing or pressing back calls goToNextPage, which opens VipFeaturesActivity when the
 * device country is listed and no purchase was started, and MainActivity otherwise. The country
 * list comes from the remote "second_guide_config", or from a built-in list when that config is
 * absent.
 */
package com.velvovia.vpn.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.cache.OpenVpnHelper;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.net.ConnectStep;
import co.mellevel.lib.net.ServerSelector;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.executor.BackgroundTaskDispatcher;
import co.mellevel.lib.stat.executor.ConnectMode;
import co.mellevel.lib.stat.util.DeviceInfo;

import com.crashlytics.android.Crashlytics;
import com.velvovia.vpn.billing.BillingAgent;
import com.velvovia.vpn.ui.ActivityUtils;
import com.velvovia.vpn.ui.AppPreferences;

import free.vpn.proxy.master.vpn.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipGuideActivity extends BaseActivity {

    private AlertDialog dialog;
    private UserInfoReceiver receiver;
    private BillingAgent billingAgent;
    private TextView policyTextView;

    /**
     * 为true时，在用户信息刷新后，若仍不是Vip，则重新发起购买
     */
    private boolean pendingPurchase = false;
    /**
     * Product passed to startPurchase. It defaults to the trial and is overwritten by the last
     * recognized button, so the receiver's retry with a null view reuses the earlier choice.
     */
    private String productId = "vpn_sub_1month_trial";
    /**
     * Set by any purchase attempt, including one still waiting for user info, and it keeps
     * goToNextPage from offering the second guide afterwards.
     */
    private boolean purchaseStarted = false;
    /**
     * Creation time in milliseconds; onBackPressed ignores presses within one second of it.
     */
    private long startTime;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreenMode(true);
        setContentView(R.layout.layout_vip_guide);
        policyTextView = (TextView) findViewById(R.id.policy_tv);
        AppPreferences.setVipGuideShown(this, true);
        ((AppContext) getApplication()).setAppEnabled(false);
        ActivityUtils.logEvent(this, "vip_guide_show");
        // Without a current user, purchases wait for the user-info refresh, heard on the action
        // from OpenVpnHelper.readActivate.
        if (UserSession.currentUser == null) {
            receiver = new UserInfoReceiver();
            registerReceiver(receiver, new IntentFilter(OpenVpnHelper.readActivate(this)));
        } else {
            billingAgent = BillingAgent.getInstance(this);
        }

        if (!((AppContext) getApplication()).isInitialized()) {
            showPolicyText();
        }

        startTime = System.currentTimeMillis();
    }

    private void showPolicyText() {
        String text = getString(R.string.privacy_policy_general_vip_guide);
        SpannableString content = new SpannableString(text);
        // The span range runs from the first "Privacy" to one before the end, so the string must
        // contain that word; indexOf would otherwise give -1, which setSpan rejects.
        int pos = text.indexOf("Privacy");
        content.setSpan(new UnderlineSpan(), pos, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new PrivacyPolicySpan(), pos, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_vip_guide_gray)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        policyTextView.setText(content);
        policyTextView.setVisibility(View.VISIBLE);
    }

    private class PrivacyPolicySpan extends ClickableSpan {
        @Override
        public void onClick(@NonNull View widget) {
            //跳转到隐私政策
            startActivity(new Intent(VipGuideActivity.this, PrivacyPolicyActivity.class));
        }
    }

    /**
     * Back can cancel the dialog but an outside touch cannot. Once cancelled it is no longer
     * showing, so the receiver skips the pending purchase.
     */
    private void showBillingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true)
                .setView(R.layout.layout_billing_process);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private class UserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectStep step = (ConnectStep) intent.getSerializableExtra("step");
            if (step != ConnectStep.STEP_REFRESH_USER_INFO) return;
            if (billingAgent == null) {
                billingAgent = BillingAgent.getInstance(VipGuideActivity.this);
            }
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                    dialog = null;
                    // The retry runs only if the progress dialog was still up and the refreshed
                    // user is not VIP.
                    if (pendingPurchase && !UserSession.isVip()) {
                        purchaseProduct(null);
                    }
                    pendingPurchase = false;
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            // A VIP user leaves for MainActivity on any refresh broadcast.
            if (UserSession.isVip()) {
                Intent it = new Intent(VipGuideActivity.this, MainActivity.class);
                startActivity(it);
                VipGuideActivity.this.finish();
            }
        }
    }

    /**
     * The next screen is started before this one finishes; unlike the features screen, closing
     * here does not start app initialization.
     */
    public void closePage(View view) {
        view.setClickable(false);
        goToNextPage();
        finish();
    }

    private void goToNextPage() {
        // Countries match case-insensitively, so a device code "ru" matches the built-in "RU". If
        // the remote config exists but has no "countries" array, nothing matches and MainActivity
        // opens; empty entries in the array are skipped.
        String countryCode = DeviceInfo.getCountryCode(this);
        boolean showSecondPage = false;
        JSONObject obj = RemoteConfigManager.getRemoteJsonObject("second_guide_config");
        if (obj == null) {
            String[] arr = new String[]{"AE", "RU", "QA", "TW"};
            for (String country : arr) {
                if (country.equalsIgnoreCase(countryCode)) {
                    showSecondPage = true;
                    break;
                }
            }
        } else {
            JSONArray jsonArray = obj.optJSONArray("countries");
            if (jsonArray != null) {
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    String item = jsonArray.optString(i);
                    if (!TextUtils.isEmpty(item) && item.equalsIgnoreCase(countryCode)) {
                        showSecondPage = true;
                        break;
                    }
                }
            }
        }
        // A started purchase, even an unfinished one, sends the user to MainActivity instead of
        // the second guide.
        if (showSecondPage && !purchaseStarted) {
            startActivity(new Intent(this, VipFeaturesActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    public void purchaseProduct(View view) {
        if(view != null) {
            ((AppContext) getApplication()).startInit(false);
            policyTextView.setVisibility(View.GONE);
        }
        purchaseStarted = true;
        if (view != null) {
            int id = view.getId();
            // tvUpgrade selects the monthly product, and the trial and limited-offer buttons
            // select the trial. Any other id keeps the current productId.
            if (id == R.id.tvUpgrade) {
                productId = "vpn_sub_month1";
            } else if (id == R.id.vip_trial_tv || id == R.id.tvLimitedOffer) {
                productId = "vpn_sub_1month_trial";
            }
        }

        //用户信息尚未获取时，启动后台任务，收到用户信息刷新的广播后再次发起购买
        if (UserSession.currentUser == null) {
            // The purchase is deferred, not lost: the flag and dialog let the receiver call back
            // into this method with a null view.
            pendingPurchase = true;
            showBillingDialog();
            if (!ServerSelector.isBusy()) {
                BackgroundTaskDispatcher.getInstance().execute(new ServerSelector(this, ConnectMode.IMMEDIATE));
            }
        } else {
            if (billingAgent == null) {
                billingAgent = BillingAgent.getInstance(this);
            }
            // Request code 109 matches the check in onActivityResult.
            billingAgent.setRequestCode(109);
            billingAgent.setPageSource("guide");
            billingAgent.startPurchase(productId, "subs");
            ActivityUtils.logEvent(this, "vip_guide_click");
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        setFullscreenMode(false);
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back within the first second is ignored; afterwards the next screen is chosen as for
        // closePage, and then the activity finishes.
        long current = System.currentTimeMillis();
        if (current - startTime < 1000L) {
            return;
        }

        goToNextPage();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 109 opens MainActivity; any other result keeps
        // the guide open.
        if (requestCode == 109 && resultCode == RESULT_OK) {
            try {
                Intent intent = new Intent(VipGuideActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }


}
