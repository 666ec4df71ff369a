/*
 * Shows a three-page pager of VIP features with a trial button and freeTV, which is revealed on
 * the last page and leads on to MainActivity. Starting the trial needs a current user. When
 * UserSession.currentUser is null, onCreate registers a receiver; tryVipFree then shows a progress
 * dialog and starts a ServerSelector task, and on the user-info refresh step the receiver
 * dismisses the dialog and retries if the user is still not VIP. With a user, the purchase goes
 * through BillingAgent with request code 110. A RESULT_OK for that code, or a VIP session seen by
 * the receiver, opens MainActivity and finishes. The policy text shows only while the application
 * is not yet initialized, and the freeTV click or a trial click hides it.
 */
package com.velvovia.vpn.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.cache.OpenVpnHelper;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.net.ConnectStep;
import co.mellevel.lib.net.ServerSelector;
import co.mellevel.lib.stat.executor.BackgroundTaskDispatcher;
import co.mellevel.lib.stat.executor.ConnectMode;

import com.crashlytics.android.Crashlytics;
import com.lwj.widget.viewpagerindicator.ViewPagerIndicator;
import com.velvovia.vpn.billing.BillingAgent;
import com.velvovia.vpn.ui.ActivityUtils;

import free.vpn.proxy.master.vpn.R;

public class VipFeaturesActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Progress dialog kept so the receiver can dismiss it; the receiver retries the trial only
     * while this dialog is showing.
     */
    private AlertDialog dialog;
    /**
     * Non-null only while registered, and set to null at each unregister, so tryVipFree and
     * onDestroy never unregister it twice.
     */
    private UserInfoReceiver receiver;
    private TextView freeTextView;
    /**
     * Obtained in onCreate when a user already exists, otherwise lazily by the receiver or by
     * tryVipFree.
     */
    private BillingAgent billingAgent;
    private TextView policyTextView;

    /**
     * 为true时，在用户信息刷新后，若仍不是Vip，则重新开通试用
     */
    private boolean pendingVipFree = false;
    /**
     * Creation time in milliseconds, used by onBackPressed to ignore back presses during the first
     * second.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreenMode(true);
        setContentView(R.layout.activity_vip_features);
        initViews();
        ActivityUtils.logEvent(this, "vip_second_guide_show");
        // Without a current user the purchase cannot start yet, so the receiver listens on the
        // action from OpenVpnHelper.readActivate for the user-info refresh.
        if (UserSession.currentUser == null) {
            receiver = new UserInfoReceiver();
            registerReceiver(receiver, new IntentFilter(OpenVpnHelper.readActivate(this)));
        } else {
            billingAgent = BillingAgent.getInstance(this);
        }

        // The policy text is shown only before the application has been initialized; starting
        // initialization from a button hides it again.
        if (!((AppContext) getApplication()).isInitialized()) {
            showPolicyText();
        }
        startTime = System.currentTimeMillis();
    }

    private void initViews() {
        ViewPager featureViewPager = (ViewPager) findViewById(R.id.featureViewPager);
        FeaturePagerAdapter featurePagerAdapter = new FeaturePagerAdapter();
        featureViewPager.setAdapter(featurePagerAdapter);
        ViewPagerIndicator mIndicator = (ViewPagerIndicator) findViewById(R.id.indicator);
        // The indicator is bound to the pager here, after the adapter has been set.
        mIndicator.a(featureViewPager);
        freeTextView = (TextView) findViewById(R.id.freeTV);
        policyTextView = (TextView) findViewById(R.id.policy_tv);
        featureViewPager.addOnPageChangeListener(this);

        // A screen at least 1.8 times as tall as it is wide gets a taller background for the trial
        // button. For example, 1080x2160 gives 2.0 and switches, while 1080x1920 gives about 1.78
        // and keeps the default.
        float width = (float) getResources().getDisplayMetrics().widthPixels;
        float height = (float) getResources().getDisplayMetrics().heightPixels;
        float rate = height / width;
        if (rate >= 1.8f) {
            View view = findViewById(R.id.vip_trial_tv);
            view.setBackgroundResource(R.drawable.vip_item_gold_bg_tall);
        }
    }

    private void showPolicyText() {
        String text = getString(R.string.privacy_policy_general_vip_guide);
        SpannableString content = new SpannableString(text);
        // The underline and click span run from the first "Privacy" to one character before the
        // end, leaving the last character plain, while the gray covers the whole text. The string
        // must contain "Privacy", because indexOf would return -1 and setSpan rejects a negative
        // start.
        int pos = text.indexOf("Privacy");
        content.setSpan(new UnderlineSpan(), pos, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new PrivacyPolicySpan(), pos, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_vip_guide_gray)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        policyTextView.setText(content);
        policyTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Index 2 is the last of the three pages. freeTV is revealed when that page is reached and
        // stays visible after swiping back.
        if (position == 2) {
            freeTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Back can cancel the dialog but an outside touch cannot; a cancelled dialog is no longer
     * showing, so the receiver then skips the retry. A failure to show is logged to Crashlytics
     * instead of being thrown.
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
            // Every broadcast other than the user-info refresh step is ignored.
            ConnectStep step = (ConnectStep) intent.getSerializableExtra("step");
            if (step != ConnectStep.STEP_REFRESH_USER_INFO) return;
            if (billingAgent == null) {
                billingAgent = BillingAgent.getInstance(VipFeaturesActivity.this);
            }
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                    dialog = null;
                    if (pendingVipFree && !UserSession.isVip()) {
                        tryVipFree(null);
                    }
                    pendingVipFree = false;
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            // A VIP user leaves for MainActivity on any refresh broadcast, whether or not a trial
            // was pending.
            if (UserSession.isVip()) {
                Intent it = new Intent(VipFeaturesActivity.this, MainActivity.class);
                startActivity(it);
                VipFeaturesActivity.this.finish();
            }
        }
    }

    /**
     * Only the freeTV path starts app initialization and hides the policy text. The clicked view
     * is made unclickable first, so further taps on it are not handled while MainActivity starts.
     */
    public void closePage(View view) {
        if (view.getId() == R.id.freeTV) {
            ((AppContext) getApplication()).startInit(false);
            policyTextView.setVisibility(View.GONE);
        }
        view.setClickable(false);
        Intent it = new Intent(this, MainActivity.class);
        startActivity(it);
        finish();
    }

    /**
     * A null view marks the receiver's retry, which skips the initialization step that the
     * original click already ran.
     */
    public void tryVipFree(View view) {
        if (view != null) {
            ((AppContext) getApplication()).startInit(false);
            policyTextView.setVisibility(View.GONE);
        }
        //用户信息尚未获取时，启动后台任务，收到用户信息刷新的广播后再次开通试用
        if (UserSession.currentUser == null) {
            pendingVipFree = true;
            showBillingDialog();
            // A ServerSelector task is queued only when none is busy, so repeated taps show the
            // dialog again without adding tasks.
            if (!ServerSelector.isBusy()) {
                BackgroundTaskDispatcher.getInstance().execute(new ServerSelector(this, ConnectMode.IMMEDIATE));
            }
        } else {
            if (billingAgent == null) {
                billingAgent = BillingAgent.getInstance(this);
            }
            // Request code 110 is the one onActivityResult checks to move on after a successful
            // purchase.
            billingAgent.setRequestCode(110);
            billingAgent.setPageSource("second_guide");
            billingAgent.startPurchase("vpn_sub_1month_trial", "subs");
            ActivityUtils.logEvent(this, "vip_second_guide_click");
            // Once the purchase is under way, refresh broadcasts are no longer needed here, so the
            // receiver is dropped.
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
        // Back presses within the first second after creation are ignored; later ones open
        // MainActivity and then finish this screen.
        long current = System.currentTimeMillis();
        if (current - startTime < 1000L) {
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 110 moves on; other codes and cancelled
        // results leave the screen open.
        if (requestCode == 110 && resultCode == RESULT_OK) {
            try {
                Intent intent = new Intent(VipFeaturesActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    private class PrivacyPolicySpan extends ClickableSpan {
        @Override
        public void onClick(@NonNull View widget) {
            //跳转到隐私政策
            startActivity(new Intent(VipFeaturesActivity.this, PrivacyPolicyActivity.class));
        }
    }

    /**
     * Builds each of the three pages on demand. Positions 0 and 1 get their own image and text,
     * and any other position gets the third set.
     */
    private class FeaturePagerAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page is inflated without a parent and then added to the container itself; the
            // returned view is also the page key the pager compares in isViewFromObject.
            View view = getLayoutInflater().inflate(R.layout.layout_vip_feature_item, null);
            ImageView featureImgView = (ImageView) view.findViewById(R.id.imgFeature);
            TextView featureTextView = (TextView) view.findViewById(R.id.tvFeature);
            if (position == 0) {
                featureImgView.setImageResource(R.drawable.vip_feature1);
                featureTextView.setText(R.string.vip_text_feature1);
            } else if (position == 1) {
                featureImgView.setImageResource(R.drawable.vip_feature2);
                featureTextView.setText(R.string.vip_text_feature2);
            } else {
                featureImgView.setImageResource(R.drawable.vip_feature3);
                featureTextView.setText(R.string.vip_text_feature3);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The page is removed only when it is still a child of the container, so a page
            // already detached is left alone.
            if (object instanceof View) {
                View view = (View) object;
                int childIndex = container.indexOfChild(view);
                if (childIndex != -1) {
                    container.removeView(view);
                }
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
