/*
 * Home-screen fragment that fills a promotion slot with a shuffled choice of other apps and drives
 * an action button with three states, where the state is stored in the button's view tags. Drawing
 * waits for application init. If init is still running, the fragment registers itself as the init
 * callback and redraws in onComplete. Otherwise it draws at once in onViewCreated. Every button's
 * icon and text share one click listener, which calls startInit(false) and then dispatches by view
 * id, reading the state that updatePromo and updateUncertainButton left behind.
 */
package com.velvovia.vpn.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.util.JsonParser;

import com.velvovia.vpn.ad.RewardedAdAgent;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.ServersActivity;
import com.velvovia.vpn.app.SpeedtestActivity;
import com.velvovia.vpn.app.VipMainActivity;
import com.velvovia.vpn.billing.BillingAgent;
import com.velvovia.vpn.callback.Callback;
import com.velvovia.vpn.model.MainPromoModel;
import com.velvovia.vpn.model.PromoItemModel;
import com.velvovia.vpn.ui.ActivityUtils;
import com.velvovia.vpn.ui.NetworkUtils;
import com.velvovia.vpn.ui.ToastUtils;

import free.vpn.proxy.master.vpn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MainFragment extends Fragment implements Callback {
    /**
     * Promo list from the last updatePromo, already filtered and shuffled; the click handler opens
     * element 0, which is the item on screen. It stays null until updatePromo gets past parsing,
     * and a click then uses a fixed fallback package.
     */
    private List<PromoItemModel> promoItems;
    /**
     * The host activity captured in onCreate; the click handler and updateUncertainButton cast it
     * to MainActivity, FragmentActivity or Activity, so the casts assume MainActivity is the host.
     */
    private Context context;
    private ImageView promoImage;
    private TextView promoText;
    /**
     * The action button's icon and text each carry an Integer tag: 0 opens the speed test, 1
     * starts the trial subscription, 2 shows a rewarded ad. The click handler reads the tag of
     * whichever view was tapped, so both views are always tagged together.
     */
    private ImageView uncertainIcon;
    private TextView uncertainText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        promoImage = ((ImageView) view.findViewById(R.id.main_promo_iv));
        promoText = ((TextView) view.findViewById(R.id.main_promo_tv));
        view.findViewById(R.id.main_vip_iv).setOnClickListener(onClickListener);
        view.findViewById(R.id.main_vip_tv).setOnClickListener(onClickListener);
        view.findViewById(R.id.main_server_iv).setOnClickListener(onClickListener);
        view.findViewById(R.id.main_server_tv).setOnClickListener(onClickListener);
        promoImage.setOnClickListener(onClickListener);
        promoText.setOnClickListener(onClickListener);

        uncertainIcon = (ImageView) view.findViewById(R.id.main_uncertain_iv);
        uncertainText = (TextView) view.findViewById(R.id.main_uncertain_tv);
        uncertainIcon.setOnClickListener(onClickListener);
        uncertainText.setOnClickListener(onClickListener);

        // Promo and button state read config that app init provides, so while init runs the
        // fragment waits for onComplete instead of drawing now.
        if (((AppContext) context.getApplicationContext()).isInitializing()) {
            ((AppContext) context.getApplicationContext()).registerInitListener(this);
        } else {
            updatePromo();
            updateUncertainButton();
        }
    }

    /**
     * Unregisters the init callback so onComplete is not delivered to a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        ((AppContext) context.getApplicationContext()).unregisterInitListener(this);
        super.onDestroy();
    }

    /**
     * Init callback; the two view updates are posted to the activity's UI thread because views may
     * only be changed there.
     */
    @Override
    public void onComplete() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePromo();
                updateUncertainButton();
            }
        });
    }

    private void updatePromo() {
        if (promoText == null || promoImage == null) return;

        // Remote config wins; the bundled asset is read only when the remote value is empty or
        // missing.
        String promoApps = RemoteConfigManager.getString("promo_apps");
        if (TextUtils.isEmpty(promoApps)) {
            promoApps = VpnUtils.readAssetText(context, "configs/promoting_apps.json");
        }
        MainPromoModel model = JsonParser.fromJson(promoApps, MainPromoModel.class);
        if (model == null) return;

        List<PromoItemModel> list = model.getAll();
        // Collects items whose app is already installed so they are not promoted again; items
        // without a package are never counted as installed.
        List<PromoItemModel> invalidList = new ArrayList<>();
        for (PromoItemModel item : list) {
            if (!TextUtils.isEmpty(item.getPkgName()) && AdStatReporter.isAppInstalled(getContext(), item.getPkgName())) {
                invalidList.add(item);
            }
        }
        // Installed items are dropped only if some remain. Example: of three items with one
        // installed, two are left; if all three are installed, none are removed, so there is still
        // something to show.
        if (invalidList.size() != list.size() && invalidList.size() > 0) {
            list.removeAll(invalidList);
        }
        // Seeding with the current time gives a different order on each call; element 0 after the
        // shuffle is both shown here and opened on click.
        Collections.shuffle(list, new Random(System.currentTimeMillis()));
        promoText.setText(list.get(0).getName());
        String pkgName = list.get(0).getPkgName();
        if (!TextUtils.isEmpty(pkgName)) {
            StatAgent.recordEventWithParams(context, "main_page_promotion", "show", pkgName);
        }
        ImageLoader.loadImage(context.getApplicationContext(), list.get(0).getIconUrl(), promoImage, R.drawable.ic_main_robot);
        // Stored only after the views are filled, for the promo click handler.
        promoItems = list;
    }

    /**
     * Picks the button mode. It is rewarded ad (2) when the user is not VIP, has a session and an
     * ad is loaded. It is free trial (1) when the user is not VIP, has a session, no ad is loaded
     * and the country is not masked. Otherwise it is speed test (0). Example: a non-VIP user in a
     * masked country gets 0 with no ad loaded but 2 once an ad loads.
     */
    public void updateUncertainButton() {
        // Stays false unless the host is MainActivity and its rewarded agent exists and reports a
        // loaded ad.
        boolean isLoaded = false;
        if (context instanceof MainActivity) {
            RewardedAdAgent agent = ((MainActivity) context).getRewardedAdAgent();
            if (agent != null) {
                isLoaded = agent.isAdLoaded();
            }
        }
        if (!UserSession.isVip() && UserSession.currentUser != null && !(NetworkUtils.isMaskedCountry(context) && !isLoaded)) {
            if (isLoaded) {
                if (uncertainIcon != null) {
                    // The flip animation and the guide-show event fire only on entering mode 2
                    // from another mode or from no tag; a repeat call while already in mode 2 just
                    // sets the video icon without animating.
                    if (uncertainIcon.getTag() == null || (uncertainIcon.getTag() instanceof Integer && (int) uncertainIcon.getTag() != 2)) {
                        StatAgent.recordEvent(context, "ad_reward_guide_show");
                        animateButtons();
                    } else {
                        uncertainIcon.setImageResource(R.drawable.ic_main_video);
                    }
                    // Set after the check above, so the next call sees mode 2 and skips the
                    // animation.
                    uncertainIcon.setTag(2);
                }
                if (uncertainText != null) {
                    // Only the tag changes here; in the shown code, the text's mode-2 label is set
                    // only by animateButtons.
                    uncertainText.setTag(2);
                }
            } else {
                if (uncertainIcon != null) {
                    uncertainIcon.setImageResource(R.drawable.ic_main_free_trial);
                    uncertainIcon.setTag(1);
                }
                if (uncertainText != null) {
                    uncertainText.setText(context.getString(R.string.start_free_trial));
                    uncertainText.setTag(1);
                }
            }
        } else {
            if (uncertainIcon != null) {
                uncertainIcon.setImageResource(R.drawable.ic_main_network);
                uncertainIcon.setTag(0);
            }
            if (uncertainText != null) {
                uncertainText.setText(context.getString(R.string.main_network));
                uncertainText.setTag(0);
            }
        }
    }

    /**
     * Flips icon and text in parallel. For each, scaleX shrinks from 1 to 0 over 250 ms, the
     * content switches to the rewarded-ad version when the shrink ends, then scaleX grows back
     * from 0 to 1 over another 250 ms. Each flip takes 500 ms, and the swap happens while the view
     * has zero width.
     */
    private void animateButtons() {
        ObjectAnimator scaleLeft = ObjectAnimator.ofFloat(uncertainIcon, "scaleX", 1f, 0.8f, 0.6f, 0.4f, 0.2f, 0f);
        scaleLeft.setDuration(250);
        scaleLeft.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                uncertainIcon.setImageResource(R.drawable.ic_main_video);
            }
        });

        ObjectAnimator scaleRight = ObjectAnimator.ofFloat(uncertainIcon, "scaleX", 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f);
        scaleRight.setDuration(250);

        AnimatorSet iconSet = new AnimatorSet();
        iconSet.playSequentially(scaleLeft, scaleRight);
        iconSet.start();

        ObjectAnimator animLeft = ObjectAnimator.ofFloat(uncertainText, "scaleX", 1f, 0.8f, 0.6f, 0.4f, 0.2f, 0f);
        animLeft.setDuration(250);
        animLeft.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                uncertainText.setText(context.getString(R.string.start_free_vip));
            }
        });

        ObjectAnimator animRight = ObjectAnimator.ofFloat(uncertainText, "scaleX", 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f);
        animRight.setDuration(250);

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(animLeft, animRight);
        set.start();
    }

    /**
     * A field initializer, so the listener exists before onViewCreated attaches it to the eight
     * views.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        // Every click first calls startInit(false) on the application and then dispatches on the
        // view id; a button's icon and text share one case.
        @Override
        public void onClick(View v) {
            ((AppContext) context.getApplicationContext()).startInit(false);
            Intent intent;
            switch (v.getId()) {
                case R.id.main_server_iv:
                case R.id.main_server_tv:
                    // Changing server is blocked while connecting, and a toast is shown instead.
                    if (((MainActivity) context).isConnecting()) {
                        ToastUtils.showToast(getContext(), getString(R.string.connecting_click));
                        break;
                    }
                    // Sets the activity's skip-ad-on-stop flag before leaving for the server list,
                    // which is started for result with request code 102.
                    ActivityUtils.logEvent(context, "vip_server_home_click");
                    ((MainActivity) context).setSkipAdOnStop(true);
                    intent = new Intent(context, ServersActivity.class);
                    ((Activity) context).startActivityForResult(intent, 102);
                    break;
                case R.id.main_promo_iv:
                case R.id.main_promo_tv:
                    // Fallback used only when updatePromo never stored a list. With a null URL and
                    // no landing page, openPromo launches this package if it is installed and
                    // otherwise opens its market page.
                    String pkg = "free.vpn.unblock.proxy.freenetvpn";
                    String appUrl = null;
                    boolean hasLanding = false;
                    if (promoItems != null) {
                        pkg = promoItems.get(0).getPkgName();
                        appUrl = promoItems.get(0).getAppUrl();
                        hasLanding = promoItems.get(0).hasLandingPage();
                    }
                    ActivityUtils.openPromo(context, pkg, appUrl, hasLanding);
                    if (!TextUtils.isEmpty(pkg)) {
                        StatAgent.recordEventWithParams(context, "main_page_promotion", "click", pkg);
                    }
                    break;
                case R.id.main_vip_iv:
                case R.id.main_vip_tv:
                    ((MainActivity) context).setSkipAdOnStop(true);
                    startActivity(new Intent(context, VipMainActivity.class).putExtra("from", "home"));
                    ActivityUtils.logEvent(context, "vip_home_click");
                    break;
                case R.id.main_uncertain_iv:
                case R.id.main_uncertain_tv:
                    ((MainActivity) context).setSkipAdOnStop(true);
                    // An untagged view does nothing beyond the skip flag set just above.
                    if (v.getTag() == null || !(v.getTag() instanceof Integer)) {
                        break;
                    }
                    // Mode 0 opens the speed test with request code 105.
                    if ((int) v.getTag() == 0) {
                        ((MainActivity) context).startActivityForResult(new Intent(context, SpeedtestActivity.class), 105);
                    } else if ((int) v.getTag() == 1) {
                        // Mode 1: the page source is set before the monthly trial subscription
                        // purchase is started.
                        BillingAgent.getInstance((FragmentActivity) context).setPageSource("home_try");
                        BillingAgent.getInstance((FragmentActivity) context).startPurchase("vpn_sub_1month_trial", "subs");
                        ActivityUtils.logEvent(context, "vip_home_try_click");
                    } else if ((int) v.getTag() == 2) {
                        // Mode 2: the click is recorded even when no agent exists, but the ad is
                        // shown only if one does.
                        StatAgent.recordEvent(context, "ad_reward_guide_click");
                        RewardedAdAgent agent = ((MainActivity) context).getRewardedAdAgent();
                        if (agent != null) {
                            agent.showAd();
                            ((MainActivity) context).setSkipAdOnStop(true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
