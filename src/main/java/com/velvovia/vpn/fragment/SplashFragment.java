/*
 * Shows a splash screen that reveals itself, waits for a native ad for the "splash" placement,
 * shows that ad with a skip countdown, then fades out and hands control to MainActivity. A single
 * Handler drives the flow with three message codes: a once-per-second finish-state check, an ad
 * check that polls every 300 ms until a loaded ad can be rendered, and a post-finish step that
 * requests an interstitial and preloads a rewarded ad. loadSplashAd or onViewCreated schedules the
 * first checks 3.2 seconds out. Ad click callbacks, onResume and checkAdAndShow share the
 * adClicked, skipPending and canFinish flags, which decide whether coming back to this screen
 * closes it or shows a fresh ad.
 */
package com.velvovia.vpn.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HomeAppAd;
import co.mellevel.lib.ad.nativead.ImageLoadListener;
import co.mellevel.lib.ad.nativead.ImageReadyListener;
import co.mellevel.lib.ad.nativead.NativeAdBase2;
import co.mellevel.lib.ad.nativead.NativeMpAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.provider.AdCallback;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnPrefs;
import co.mellevel.lib.net.QueryRemainTask;
import co.mellevel.lib.net.ServerSelector;
import co.mellevel.lib.rate.RateHelper;

import com.crashlytics.android.Crashlytics;
import com.velvovia.vpn.ad.RewardedAdAgent;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.ui.ActivityUtils;
import com.velvovia.vpn.view.SpreadImageView;

import free.vpn.proxy.master.vpn.R;

import java.util.List;

public class SplashFragment extends Fragment implements View.OnClickListener {
    /**
     * Built on the thread that creates the fragment, so every message below runs there and may
     * touch views; the callback returns true for the three codes it handles.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Trace from countdown 4: the first tick only drops it to 3, which gives the ad
                // one extra second. If no ad has been rendered by the next tick, the splash
                // finishes. Otherwise ticks take it 3→2→1→0 and the fifth tick finishes, so a
                // shown ad stays about four seconds unless skipped.
                case ACTION_CHECK_FINISH_STATE:
                    List<AdProvider> adList = AdManager2.getAdProviders("splash");
                    // VIP users, or a placement with no configured providers, finish on the first
                    // tick without any wait.
                    if (UserSession.isVip() || adList == null || adList.isEmpty()) {
                        finishSplash();
                    } else if (countdown == 4) {
                        countdown--;
                        handler.sendEmptyMessageDelayed(ACTION_CHECK_FINISH_STATE, 1000);
                    } else if (currentAd == null) {
                        AdManager2.reportNoAd(mainActivity, "splash");
                        finishSplash();
                    } else {
                        circularProgressBar.setVisibility(View.VISIBLE);
                        cancelImageView.setVisibility(View.VISIBLE);

                        if (countdown > 0) {
                            countdown--;
                            // The progress check keeps later ticks from restarting the animation;
                            // it runs once, 0 to 100 over 3 seconds.
                            if (circularProgressBar.getProgress() == 0) {
                                ObjectAnimator animator = ObjectAnimator.ofInt(circularProgressBar, "progress", 0, 100);
                                animator.setDuration(3 * 1000);
                                animator.setInterpolator(new AccelerateInterpolator());
                                animator.start();
                            }
                            handler.sendEmptyMessageDelayed(ACTION_CHECK_FINISH_STATE, 1000);
                        } else {
                            finishSplash();
                        }
                    }
                    return true;
                // Stops polling once a NativeAdBase2 is rendered; any other result, or an
                // exception (logged to Crashlytics), falls through to another try.
                case ACTION_CHECK_TO_SHOW_AD:
                    try {
                        // 当AdNativeAd对象有效时，显示广告界面
                        AdProvider adProvider = AdManager2.getLoadedAd(mainActivity, "splash", false);
                        if (adProvider instanceof NativeAdBase2) {
                            showNativeAd((NativeAdBase2) adProvider);
                            return true;
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    // 当AdNativeAd对象无效时，当前Fragment界面可见的时候，重新触发判断动作
                    if (isVisible()) {
                        // Polling ends as soon as the fragment is hidden or detached.
                        handler.sendEmptyMessageDelayed(ACTION_CHECK_TO_SHOW_AD, 300);
                    }
                    return true;
                // Posted from finishSplash one second after the guide is shown.
                case ACTION_SHOW_FULL_AD_AND_REWARD:
                    showFullAdAndReward();
                    return true;
                default:
                    return false;
            }
        }
    });
    private MainActivity mainActivity;
    private ConstraintLayout rootLayout;
    private SpreadImageView spreadImageView;
    private ImageView cancelImageView;
    private ProgressBar circularProgressBar;
    private LinearLayout adLayout;
    private View adPicLayout;
    private ImageView adPicImageView;
    private ImageView adIconImageView;
    private TextView appNameText;
    private TextView appDescText;
    private TextView actionText;
    private ContentLoadingProgressBar forwardingProgressBar;
    private FrameLayout adChoiceLayout;
    private RatingBar ratingBar;
    private ImageView adBadgeImageView;
    /**
     * Starts at 4; the value 4 is treated as a grace tick in the finish-state check rather than as
     * a visible count.
     */
    private int countdown = 4;
    /**
     * The ad most recently passed to showNativeAd; image callbacks compare against it to drop
     * bitmaps from a replaced ad, and onDestroy clears its listeners.
     */
    private NativeAdBase2 currentAd;
    /**
     * Captured once in onViewCreated, before any child is removed, so adLayout and the vendor ad
     * views can be re-added with the layout's original params.
     */
    private ViewGroup.LayoutParams adLayoutParams;
    /**
     * True after a click on the shown ad and reset whenever another ad is shown, so only a click
     * on the current ad counts.
     */
    private boolean adClicked = false;
    private static final int ACTION_CHECK_TO_SHOW_AD = 1000;
    private static final int ACTION_CHECK_FINISH_STATE = 1001;
    private static final int ACTION_SHOW_FULL_AD_AND_REWARD = 1002;
    /**
     * Used to ignore finishSplash calls made within 500 ms of the last accepted one.
     */
    private long lastFinishTime = 0;
    /**
     * Set by ad clicks and by checkAdAndShow; when true, onResume either finishes or looks for a
     * new ad.
     */
    private boolean skipPending = false;
    private boolean canFinish = false;
    /**
     * Only the FacebookNativeAd click callback sets this; at 0 the three-second check in onResume
     * can never match.
     */
    private long lastAdClickTime = 0L;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the hosting activity is a MainActivity; any other host fails here with a
        // ClassCastException.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Requests splash ads for non-VIP users, then, if the view exists, restarts both timers and
     * the reveal. When no provider list is available yet, AdManager2 is initialized with one of
     * two configs but adList stays null in this call, so nothing is requested and only the
     * finish-state timer is scheduled.
     */
    public void loadSplashAd(Context context) {
        List<AdProvider> adList = null;

        // 预加载 Splash Ad
        if (!UserSession.isVip()) {
            adList = AdManager2.getAdProviders("splash");
            if (adList == null) {
                if (ActivityUtils.shouldUseTurboConfig1(context)) {
                    AdManager2.init(context, "turbo_config_1");
                } else {
                    AdManager2.init(context, "turbo_config_2");
                }
            }

            // An empty list means nothing to request and no ad polling.
            if (adList != null && !adList.isEmpty()) {
                // While the quota query or server selection is running or pending, only the in-house
                // "native_home" ad is loaded.
                if (!QueryRemainTask.isBusy() && !QueryRemainTask.shouldQueryRemain(context)
                        && !ServerSelector.isBusy() && !ServerSelector.canStart(context)) {
                    new AdManager2.AdLoaderBuilder(context)
                            .setPlacement("splash")
                            .setReload(false)
                            .build()
                            .showAd();
                } else {
                    new AdManager2.AdLoaderBuilder(context)
                            .setPlacement("splash")
                            .setReload(false)
                            .setIncludeIds("native_home")
                            .build()
                            .showAd();
                }
            }
        }

        // Before onViewCreated only the ad request happens; the timers and reveal are left to
        // onViewCreated.
        if (spreadImageView != null) {
            // Clearing first keeps repeated calls from stacking several countdowns; 4 * 1000 - 800
            // is 3200 ms.
            handler.removeMessages(ACTION_CHECK_FINISH_STATE);
            handler.sendEmptyMessageDelayed(ACTION_CHECK_FINISH_STATE, 4 * 1000 - 800);

            // 当有广告需要展示时
            if (adList != null && !adList.isEmpty()) {
                handler.removeMessages(ACTION_CHECK_TO_SHOW_AD);
                handler.sendEmptyMessageDelayed(ACTION_CHECK_TO_SHOW_AD, 4 * 1000 - 800);
            }

            spreadImageView.startReveal();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the root from an earlier view so ad views already added to it are kept.
        if (rootLayout != null) {
            return rootLayout;
        }
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout's root must be a ConstraintLayout for this cast to hold.
        rootLayout = (ConstraintLayout) view;
        spreadImageView = (SpreadImageView) rootLayout.findViewById(R.id.spreadImageView);
        cancelImageView = (ImageView) rootLayout.findViewById(R.id.cancelImageView);
        circularProgressBar = (ProgressBar) view.findViewById(R.id.circularProgressbar);
        cancelImageView.setOnClickListener(this);

        // Keeps the drawer shut while the splash is on screen; finishSplash unlocks it.
        mainActivity.lockDrawer();

        // 启动界面广告相关控件
        adLayout = (LinearLayout) rootLayout.findViewById(R.id.layoutAd);
        adPicLayout = rootLayout.findViewById(R.id.layoutAdPic);
        adPicImageView = (ImageView) rootLayout.findViewById(R.id.imageViewAdPic);
        adIconImageView = (ImageView) rootLayout.findViewById(R.id.imageViewAdIcon);
        appNameText = (TextView) rootLayout.findViewById(R.id.textViewAppName);
        appDescText = (TextView) rootLayout.findViewById(R.id.textViewAppDesc);
        actionText = (TextView) rootLayout.findViewById(R.id.textViewAction);
        forwardingProgressBar = (ContentLoadingProgressBar) rootLayout.findViewById(R.id.progressForwarding);
        adChoiceLayout = (FrameLayout) view.findViewById(R.id.adChoiceFrameLayout);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);


        circularProgressBar.setOnClickListener(this);

        adBadgeImageView = (ImageView) view.findViewById(R.id.adBadgeImgView);

        // Must run before removeAdViewsExcept can take adLayout out of the tree.
        adLayoutParams = adLayout.getLayoutParams();

        // While the app is still initializing, the timers and reveal are left to loadSplashAd.
        if (!((AppContext) mainActivity.getApplicationContext()).isInitializing()) {
            handler.sendEmptyMessageDelayed(ACTION_CHECK_FINISH_STATE, 4 * 1000 - 800);

            if (!UserSession.isVip()) {
                // Unlike loadSplashAd, this schedules ad polling for every non-VIP user without
                // checking the provider list.
                handler.sendEmptyMessageDelayed(ACTION_CHECK_TO_SHOW_AD, 4 * 1000 - 800);
            }

            spreadImageView.startReveal();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // 点击广告后短时间内返回，直接关闭Splash
        if (System.currentTimeMillis() - lastAdClickTime <= 3000) {
            AdStatReporter.reportReturn(mainActivity);
            finishSplash();
            return;
        }

        // 检查Ad对象是否有效
        if (skipPending) {
            if (adClicked) {
                if (AdManager2.findLoadedAd(mainActivity, "splash", false, false) == null) {
                    finishSplash();
                    return;
                }

                // Avoids queuing a second poll loop beside one that is already running.
                if (!handler.hasMessages(ACTION_CHECK_TO_SHOW_AD)) {
                    handler.sendEmptyMessage(ACTION_CHECK_TO_SHOW_AD);
                }

            } else {
                finishSplash();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Detaching the listeners keeps ad callbacks from reaching this fragment's views after it
        // is destroyed.
        if (currentAd != null) {
            currentAd.setIconListener(null);
            currentAd.setImageListener(null);
            currentAd.setListener(null);
        }
        // Queued countdown and ad-check messages would reach the destroyed fragment's views and ad.
        // ACTION_SHOW_FULL_AD_AND_REWARD stays: the first splash queues it as it is removed, and it
        // uses only the activity.
        handler.removeMessages(ACTION_CHECK_FINISH_STATE);
        handler.removeMessages(ACTION_CHECK_TO_SHOW_AD);

        // Ends this fragment's use of the "splash" placement in AdManager2.
        AdManager2.release("splash");
        super.onDestroy();
    }



    /**
     * For non-VIP users, requests a full-screen ad when RateHelper allows the "main" key, and
     * preloads a rewarded ad if the activity has an agent. It needs only mainActivity, which lets
     * it run after the splash view is gone.
     */
    private void showFullAdAndReward() {
        if (!UserSession.isVip()) {
            // 请求插页广告
            if (RateHelper.isAllowed(mainActivity, "main")) {
                new AdManager2.AdLoaderBuilder(mainActivity)
                        .setPlacement("vpn_connected_full")
                        .setIncludeIds("full_admob", "full_fairbird") // 仅适用于这两个渠道的广告
                        .build()
                        .showAd();
            }

            // 预加载 Rewarded video
            RewardedAdAgent rewardedAdAgent = mainActivity.getRewardedAdAgent();
            if (rewardedAdAgent != null) {
                rewardedAdAgent.loadAd();
            }
        }
    }

    /**
     * Removes every root child except the three splash controls and excludeViewId. Each removal
     * shifts the indexes, so the loop restarts through recursion and breaks; recursion depth
     * equals the number of views removed. Example: children spread, cancel, progress, layoutAd,
     * fbRootView with fbRootView excluded removes layoutAd, then the restarted pass finds nothing.
     * Passing -1 spares no ad view.
     */
    private void removeAdViewsExcept(@IdRes int excludeViewId) {
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            View childView = rootLayout.getChildAt(i);
            int id = childView.getId();
            if (id != R.id.cancelImageView
                    && id != R.id.circularProgressbar
                    && id != R.id.spreadImageView
                    && id != excludeViewId) {
                rootLayout.removeViewAt(i);
                removeAdViewsExcept(excludeViewId);
                break;
            }
        }
    }

    /**
     * Renders an ad in one of three ways: AdmobNativeAd and FacebookNativeAd attach their own
     * views to the root, while any other NativeAdBase2 is bound into adLayout. Each branch
     * installs a click callback that stops the countdown, hides the progress ring and sets the
     * flags onResume reads.
     */
    private void showNativeAd(NativeAdBase2 nativeAd) {
        if (UserSession.isVip()) {
            return;
        }

        // Unregistering the previous ad first stops clicks on the reused views from reaching it.
        if (currentAd != null) {
            currentAd.unregisterView();
        }

        // AdMob and Facebook ads bring their own views; adClicked is reset so that only a click on
        // the new ad counts.
        if (nativeAd instanceof AdmobNativeAd) {
            removeAdViewsExcept(R.id.admobRootView);
            ((AdmobNativeAd) nativeAd).attachAd(rootLayout, adLayoutParams);

            nativeAd.setListener(new AdCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    mainActivity.setAdClicked(true);
                    handler.removeMessages(ACTION_CHECK_FINISH_STATE);
                    circularProgressBar.setVisibility(View.INVISIBLE);
                    adClicked = true;
                    skipPending = true;
                    canFinish = true;

                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    // The callback is detached before reload, so the reloaded ad does not report
                    // into it.
                    nativeAd.setListener(null);
                    nativeAd.reload();
                }
            });

            currentAd = nativeAd;
            adClicked = false;
            return;
        }

        if (nativeAd instanceof FacebookNativeAd) {
            removeAdViewsExcept(R.id.fbRootView);
            ((FacebookNativeAd) nativeAd).renderInto(rootLayout, adLayoutParams);

            nativeAd.setListener(new AdCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    lastAdClickTime = System.currentTimeMillis();

                    mainActivity.setAdClicked(true);
                    handler.removeMessages(ACTION_CHECK_FINISH_STATE);
                    circularProgressBar.setVisibility(View.INVISIBLE);
                    adClicked = true;
                    skipPending = true;
                    canFinish = true;
                    nativeAd.setListener(null);
                    nativeAd.reload();
                }
            });

            currentAd = nativeAd;
            adClicked = false;
            return;
        }

        // The AdChoices container is kept when one NativeMpAd replaces another and cleared for any
        // other switch.
        if ((currentAd instanceof NativeMpAd) && (nativeAd instanceof NativeMpAd)) {
            // do nothing
        } else if (adChoiceLayout.getChildCount() > 0) {
            adChoiceLayout.removeAllViews();
        }

        // adLayout is absent after a vendor ad took its place; every other ad view is removed and
        // adLayout goes back with the saved params.
        if (rootLayout.indexOfChild(adLayout) == -1) {
            removeAdViewsExcept(-1);
            rootLayout.addView(adLayout, adLayoutParams);
        }

        // The badge drawable follows a resource boolean, so layout direction is chosen by
        // resources.
        if (mainActivity.getResources().getBoolean(R.bool.ad_is_right_to_left)) {
            adBadgeImageView.setImageResource(R.drawable.ic_ad_badge_rtl);
        } else {
            adBadgeImageView.setImageResource(R.drawable.ic_ad_badge);
        }


        // The tag marks that the 200 ms fade-in has already run, so later ads swap content without
        // fading again.
        if (adLayout.getTag() == null) {
            adLayout.setTag(0);
            ObjectAnimator animator = ObjectAnimator.ofFloat(adLayout, View.ALPHA, 0, 1);
            animator.setDuration(200);
            animator.start();
        }
        adLayout.setVisibility(View.VISIBLE);
        adPicLayout.setVisibility(View.VISIBLE);
        forwardingProgressBar.setVisibility(View.GONE);
        actionText.setVisibility(View.VISIBLE);


        appNameText.setText(nativeAd.title);

        // Shows either the description or the rating; INVISIBLE keeps the hidden one's space in
        // the layout.
        if (!TextUtils.isEmpty(nativeAd.shortDesc)) {
            appDescText.setText(nativeAd.shortDesc);
            appDescText.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setRating(nativeAd.rating);
            ratingBar.setVisibility(View.VISIBLE);
            appDescText.setVisibility(View.INVISIBLE);
        }

        if (nativeAd instanceof HomeAppAd) {
            // An installed home app gets "View" instead of the ad's call to action.
            if (((HomeAppAd) nativeAd).isAppInstalled()) {
                actionText.setText("View");
            } else {
                actionText.setText(nativeAd.callToAction);
            }
        } else {
            actionText.setText(nativeAd.callToAction);
        }

        // A ready bitmap is used unless recycled; with no URL a fixed fallback icon shows;
        // otherwise a placeholder shows until the listener delivers, and only if this ad is still
        // current.
        if (nativeAd.iconBitmap != null && !nativeAd.iconBitmap.isRecycled()) {
            adIconImageView.setImageBitmap(nativeAd.iconBitmap);
        } else if (TextUtils.isEmpty(nativeAd.iconUrl)) {
            adIconImageView.setImageResource(R.drawable.ad_load_icon);
        } else {
            adIconImageView.setImageResource(R.drawable.native_ad_load_icon);
            nativeAd.setIconListener(new ImageLoadListener() {
                @Override
                public void onImageLoaded(NativeAdBase2 ad, Bitmap bitmap) {
                    if (currentAd != null && currentAd == ad) {
                        adIconImageView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        if (nativeAd.imageBitmap != null && !nativeAd.imageBitmap.isRecycled()) {
            adPicImageView.setImageBitmap(nativeAd.imageBitmap);
        } else if (TextUtils.isEmpty(nativeAd.imageUrl)) {
            adPicImageView.setImageResource(R.drawable.native_ad_default_image);
        } else {
            adPicImageView.setImageResource(R.drawable.native_ad_load_image);
            nativeAd.setImageListener(new ImageReadyListener() {
                @Override
                public void onImageLoaded(NativeAdBase2 ad, Bitmap bitmap) {
                    if (currentAd != null && currentAd == ad) {
                        adPicImageView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        // adClicked is reset before the listener is set so an earlier click does not carry over to
        // this ad.
        nativeAd.registerView(adLayout);
        if (nativeAd instanceof NativeMpAd) {
            ((NativeMpAd) nativeAd).attachAdChoices(adChoiceLayout);
        }
        adClicked = false;
        // Unlike the vendor branches, this click also swaps the action text for a progress bar and
        // unregisters the views.
        nativeAd.setListener(new AdCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                mainActivity.setAdClicked(true);

                adClicked = true;
                nativeAd.unregisterView();
                actionText.setVisibility(View.GONE);
                forwardingProgressBar.setVisibility(View.VISIBLE);
                nativeAd.setListener(null);
                nativeAd.reload();
                handler.removeMessages(ACTION_CHECK_FINISH_STATE);
                circularProgressBar.setVisibility(View.INVISIBLE);
                skipPending = true;
                canFinish = true;
            }
        });

        currentAd = nativeAd;
    }

    /**
     * After a click, if another splash ad is loaded, clears skipPending and starts polling so it
     * replaces the old one; if not, leaves skipPending set and clears adClicked so the next
     * onResume finishes. Without a current ad it does nothing.
     */
    public void checkAdAndShow() {
        if (currentAd == null) {
            return;
        }
        if (adClicked) {
            AdProvider nativeAdBase = AdManager2.findLoadedAd(mainActivity, "splash", false, false);

            if (nativeAdBase != null) {
                skipPending = false;
                if (!handler.hasMessages(ACTION_CHECK_TO_SHOW_AD)) {
                    handler.sendEmptyMessage(ACTION_CHECK_TO_SHOW_AD);
                }

            } else {
                skipPending = true;
                adClicked = false;
            }
        }
    }

    public void finishSplash() {
        // Ad polling is stopped even when the call is ignored below.
        handler.removeMessages(ACTION_CHECK_TO_SHOW_AD);

        // Nothing to fade before the view exists, and calls within 500 ms of an accepted one are
        // dropped.
        if (rootLayout == null || (System.currentTimeMillis() - lastFinishTime) <= 500) {
            return;
        }

        lastFinishTime = System.currentTimeMillis();

        mainActivity.invalidateOptionsMenu();
        rootLayout.animate().alpha(0).setDuration(230);

        ObjectAnimator animator = ObjectAnimator.ofFloat(rootLayout, View.ALPHA, 1, 0);
        animator.setDuration(230);
        // The listener on this 230 ms fade performs the handoff to the main screen once the fade
        // ends.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (mainActivity != null) {
                    mainActivity.showToolbar();
                    mainActivity.unlockDrawer();
                    mainActivity.showMainContent();

                    // When the guide is shown, the full-ad step is deferred one second through the
                    // handler and postInit is skipped; otherwise postInit is scheduled and the
                    // full-ad step runs at once.
                    if (!UserSession.isVip() && VpnPrefs.shouldShowGuide(mainActivity)) {
                        mainActivity.showGuide();
                        handler.sendEmptyMessageDelayed(ACTION_SHOW_FULL_AD_AND_REWARD, 1000);
                        return;
                    } else {
                        mainActivity.postInit(500L);
                    }
                }
                showFullAdAndReward();
            }
        });

        animator.start();
    }

    /**
     * Finishes only when an ad click has set canFinish.
     */
    public void finishIfCanFinish() {
        if (canFinish) {
            finishSplash();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancelImageView || id == R.id.circularProgressbar) {
            // The pending tick is removed so the countdown cannot call finishSplash again.
            handler.removeMessages(ACTION_CHECK_FINISH_STATE);
            finishSplash();

            // A tap on the progress ring with no ad rendered is reported as no ad for the
            // placement.
            if (id == R.id.circularProgressbar && currentAd == null) {
                AdManager2.reportNoAd(mainActivity, "splash");
            }
        }
    }

}
