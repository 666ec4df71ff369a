/*
 * Shows a dialog before the VPN is disconnected or the app exits, with a native ad placed between
 * a title and a confirm button. onCreate reads the host MainActivity and the "scene" argument.
 * onViewCreated binds the views and sets texts by scene. onResume fetches an ad for that scene and
 * passes it to showAd, which does one of three things: inflates an AdMob or Facebook layout into
 * the container, fills the built-in picture and info views for other native ads, or hides those
 * views for VIP users and when no usable ad exists. onPause and onDestroy release the ad's view
 * registration and listeners; onPause also reloads the ad unless it was clicked.
 */
package com.velvovia.vpn.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.fullscreen.HomeFullAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.DuNativeAdAdapter;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.ImageLoadListener;
import co.mellevel.lib.ad.nativead.ImageReadyListener;
import co.mellevel.lib.ad.nativead.NativeAdBase2;
import co.mellevel.lib.ad.nativead.NativeMpAd;
import co.mellevel.lib.ad.provider.AdCallback;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.cache.UserSession;

import com.crashlytics.android.Crashlytics;
import com.velvovia.vpn.ad.AdTimestamp;
import com.velvovia.vpn.app.MainActivity;

import free.vpn.proxy.master.vpn.R;

import java.util.ArrayList;
import java.util.List;

public class DisconnectAdDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Cast from getActivity() in onCreate; refreshConnect, setAdClicked and finish are called on
     * it, so the dialog must be hosted by a MainActivity.
     */
    private MainActivity activity;
    private ContentLoadingProgressBar progressBar;
    private TextView headlineView;
    private TextView bodyView;
    private TextView ctaView;
    private ImageView adIcon;
    private ImageView adImage;
    /**
     * Ad currently rendered. Each showAd branch assigns it, except the early fallback return.
     * onPause, onDestroy and the NativeMpAd check in showAd read it.
     */
    private NativeAdBase2 nativeAd;
    private FrameLayout adChoiceContainer;
    private ImageView adBadgeView;
    /**
     * Placement key. "vpn_disconnected" and "app_exit" choose the texts; the confirm button
     * disconnects only for "vpn_disconnected" and finishes the activity for every other value.
     */
    private String scene = "unknown";
    private LinearLayout adContainer;
    private View infoLayout;
    private View picLayout;
    /**
     * Set by the ad click callbacks; while true, onPause leaves the ad registered and does not
     * reload it.
     */
    private boolean adClicked;
    private LinearLayout actionLayout;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the dialog window becomes the container of the root view.
        return inflater.inflate(R.layout.fragment_disconnect_ad_layout, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adContainer = view.findViewById(R.id.native_ad_container);
        picLayout = view.findViewById(R.id.native_ad_pic_layout);
        infoLayout = view.findViewById(R.id.native_ad_info_layout);
        adImage = view.findViewById(R.id.ad_image);
        adIcon = view.findViewById(R.id.ad_icon);
        headlineView = view.findViewById(R.id.ad_headline);
        bodyView = view.findViewById(R.id.ad_body);
        ctaView = view.findViewById(R.id.ad_call_to_action);
        progressBar = view.findViewById(R.id.progressForwarding);
        adChoiceContainer = view.findViewById(R.id.adChoiceFrameLayout);
        adBadgeView = view.findViewById(R.id.adBadgeImgView);
        actionLayout = view.findViewById(R.id.disconnect_ad_action_layout);

        TextView disconnectTv = view.findViewById(R.id.disconnect_ad_tv);
        disconnectTv.setOnClickListener(this);

        TextView titleTxt = view.findViewById(R.id.titleTextView);
        // activity is assigned in onCreate, which runs before onViewCreated, so it is available
        // here.
        ctaView.setText(activity.getString(R.string.dialog_cancel));
        ctaView.setOnClickListener(this);

        if (TextUtils.equals(scene, "vpn_disconnected")) {
            titleTxt.setText(activity.getString(R.string.discinnect_warning_dialog_message));
            disconnectTv.setText(activity.getString(R.string.disconnect_confirm));
        } else if (TextUtils.equals(scene, "app_exit")) {
            titleTxt.setText(activity.getString(VpnConnectionManager.getInstance(activity).isVpnRunning()
                    ? R.string.exit_connected : R.string.exit_disconnected));
            disconnectTv.setText(activity.getString(R.string.exit_confirm));
        }

        // VIP users see only the title and buttons; showAd hides these views again on its fallback
        // path.
        if (UserSession.isVip()) {
            infoLayout.setVisibility(View.GONE);
            picLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        activity = (MainActivity) getActivity();

        Bundle argument = getArguments();
        if (argument != null) {
            // A missing "scene" key yields null here, replacing "unknown"; TextUtils.equals treats
            // null as matching neither known scene.
            scene = argument.getString("scene");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips ad handling when no view was bound by onViewCreated.
        if (null == adContainer) {
            return;
        }
        if (!UserSession.isVip()) {
            // With no cached ad, a loader is started for the placement, but showAd still runs with
            // null and shows the fallback layout. A provider that is not a NativeAdBase2 is
            // treated the same way.
            AdProvider ad = AdManager2.getAd(activity, scene);
            if (null == ad) {
                new AdManager2.AdLoaderBuilder(activity).setPlacement(scene).build().showAd();
            } else if (!(ad instanceof NativeAdBase2)) {
                ad = null;
            }
            // If rendering throws, the exception is logged and the dialog carries out the confirm
            // action itself: disconnect, refresh and dismiss for "vpn_disconnected", otherwise
            // finish the activity.
            try {
                showAd((NativeAdBase2) ad);
            } catch (Exception e) {
                Crashlytics.logException(e);
                if (TextUtils.equals(scene, "vpn_disconnected")) {
                    VpnConnectionManager.getInstance(activity).disconnect();
                    activity.refreshConnect();
                    dismissAllowingStateLoss();
                } else {
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.disconnect_ad_tv:
                try {
                    // Dismissal is wrapped so that an exception there is only logged and the
                    // confirm action below still runs.
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                if (TextUtils.equals(scene, "vpn_disconnected")) {
                    VpnConnectionManager.getInstance(activity).disconnect();
                    activity.refreshConnect();
                } else {
                    activity.finish();
                }
                break;
            case R.id.ad_call_to_action:
                try {
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A dialog left without a click drops the ad's view registration and loads a fresh ad,
        // which the next onResume renders through showAd.
        if (null != nativeAd && !adClicked) {
            nativeAd.unregisterView();
            nativeAd.reload();
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are cleared first, so pending image or click callbacks no longer reach this
        // dialog's views; only AdMob and Facebook ads get an explicit destroyAd call.
        if (null != nativeAd) {
            nativeAd.setIconListener(null);
            nativeAd.setImageListener(null);
            nativeAd.setListener(null);
            if (nativeAd instanceof AdmobNativeAd) {
                ((AdmobNativeAd) nativeAd).destroyAd(true);
            } else if (nativeAd instanceof FacebookNativeAd) {
                ((FacebookNativeAd) nativeAd).destroyAd(true);
            }
        }
        super.onDestroy();
    }

    /**
     * 恢复默认布局
     */
    private void restoreDefaultLayout() {
        // Only the first child with the admobRootView id is removed; the loop stops there because
        // removal shifts the child indices.
        int childCount = adContainer.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = adContainer.getChildAt(index);
            if (child.getId() == R.id.admobRootView) {
                adContainer.removeView(child);
                break;
            }
        }

        // Missing layouts are appended in the order picture, info, action, below any children that
        // remain, such as the title.
        if (adContainer.indexOfChild(picLayout) == -1) {
            adContainer.addView(picLayout);
        }
        if (adContainer.indexOfChild(infoLayout) == -1) {
            adContainer.addView(infoLayout);
        }
        if (adContainer.indexOfChild(actionLayout) == -1) {
            adContainer.addView(actionLayout);
        }
    }

    /**
     * 删除指定布局ID之外的其他view
     *
     * @param viewId 指定将要保留的view的ID
     */
    private void removeViewsExcept(@IdRes int viewId) {
        // Removes the first child that is neither the title nor viewId, then recurses to rescan
        // from index 0, since the removal shifts indices. Example: [title, pic, info, action] with
        // viewId admobRootView takes three removals and a fourth call that finds nothing to
        // remove.
        int childCount = adContainer.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = adContainer.getChildAt(index);
            int id = child.getId();
            if (id != R.id.titleTextView && id != viewId) {
                adContainer.removeView(child);
                removeViewsExcept(viewId);
                break;
            }
        }
    }

    private void showAd(final NativeAdBase2 ad) {
        // Cleared for every ad shown, so a click on an earlier ad does not stop onPause from
        // reloading this one.
        adClicked = false;

        // Fallback: default layout with both ad areas hidden and the call-to-action restored as a
        // plain cancel button that dismisses.
        if (UserSession.isVip() || null == ad || ad instanceof HomeFullAd) {
            restoreDefaultLayout();
            picLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);

            ctaView.setOnClickListener(this);
            ctaView.setText(activity.getString(R.string.dialog_cancel));
            ctaView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }
        boolean isAdmobAd = ad instanceof AdmobNativeAd;
        boolean isFbAd = ad instanceof FacebookNativeAd;
        // Any ad that is neither AdMob nor Facebook reuses the built-in picture and info views, so
        // these are restored and shown.
        if (!isAdmobAd && !isFbAd) {
            restoreDefaultLayout();
            infoLayout.setVisibility(View.VISIBLE);
            picLayout.setVisibility(View.VISIBLE);
        }
        if (isAdmobAd) {
            // Clears everything except the title and an earlier AdMob root before attachAd
            // inflates dialog_admob_layout into the container.
            removeViewsExcept(R.id.admobRootView);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((AdmobNativeAd) ad).attachAd(adContainer, R.layout.dialog_admob_layout, layoutParams);
            // For AdMob the ad is reloaded when it reports closing; a click only records the time
            // and informs the activity.
            ad.setListener(new AdCallback() {

                @Override
                public void onClosed() {
                    super.onClosed();
                    ad.setListener(null);
                    ad.reload();
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    adClicked = true;
                    AdTimestamp.recordTime();
                    activity.setAdClicked(true);

                }
            });
            // Looks up a confirm button inside the inflated ad layout, since the original action
            // layout was removed; it receives the same handler and scene text. The null check
            // covers a layout without one.
            TextView disconnectTv = adContainer.findViewById(R.id.disconnect_ad_tv);
            if (disconnectTv != null) {
                disconnectTv.setOnClickListener(this);
                if (TextUtils.equals(scene, "vpn_disconnected")) {
                    disconnectTv.setText(activity.getString(R.string.disconnect_confirm));
                } else if (TextUtils.equals(scene, "app_exit")) {
                    disconnectTv.setText(activity.getString(R.string.exit_confirm));
                }
            }
            nativeAd = ad;
        } else if (ad instanceof FacebookNativeAd) {
            // Same sequence as the AdMob branch with the Facebook layout, except that here the ad
            // is detached and reloaded on click.
            removeViewsExcept(R.id.fbRootView);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((FacebookNativeAd) ad).renderInto(adContainer, R.layout.dialog_fb_ad_layout, layoutParams);
            ad.setListener(new AdCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    adClicked = true;
                    AdTimestamp.recordTime();
                    activity.setAdClicked(true);
                    ad.setListener(null);
                    ad.reload();
                }
            });
            TextView disconnectTv = adContainer.findViewById(R.id.disconnect_ad_tv);
            if (disconnectTv != null) {
                disconnectTv.setOnClickListener(this);
                if (TextUtils.equals(scene, "vpn_disconnected")) {
                    disconnectTv.setText(activity.getString(R.string.disconnect_confirm));
                } else if (TextUtils.equals(scene, "app_exit")) {
                    disconnectTv.setText(activity.getString(R.string.exit_confirm));
                }
            }
            nativeAd = ad;
        } else {
            // The ad choices container is cleared unless both the previous and the new ad are
            // NativeMpAd; in that case attachAdChoices below receives the same container
            // again.
            if (!(nativeAd instanceof NativeMpAd) || !(ad instanceof NativeMpAd)) {
                if (adChoiceContainer.getChildCount() > 0) {
                    adChoiceContainer.removeAllViews();
                }
            }

            // The progress bar is hidden until a click on this ad makes it visible again.
            progressBar.setVisibility(View.INVISIBLE);
            ctaView.setVisibility(View.VISIBLE);

            headlineView.setText(ad.title);
            bodyView.setText(ad.shortDesc);
            ctaView.setText(ad.callToAction);

            // Icon source in order: the cached bitmap, a fixed icon when there is no URL,
            // otherwise a loading placeholder replaced once the download finishes. The ad ==
            // adBase check ignores images delivered for a different ad.
            if (ad.iconBitmap != null) {
                adIcon.setImageBitmap(ad.iconBitmap);
            } else if (TextUtils.isEmpty(ad.iconUrl)) {
                adIcon.setImageResource(R.drawable.ad_load_icon);
            } else {
                adIcon.setImageResource(R.drawable.native_ad_load_icon);
                ad.setIconListener(new ImageLoadListener() {
                    @Override
                    public void onImageLoaded(NativeAdBase2 adBase, Bitmap icon) {
                        if (ad == adBase) {
                            adIcon.setImageBitmap(icon);
                        }
                    }
                });
            }

            // Main image follows the same three-step choice as the icon, with its own
            // placeholders.
            if (ad.imageBitmap != null) {
                adImage.setImageBitmap(ad.imageBitmap);
            } else if (TextUtils.isEmpty(ad.imageUrl)) {
                adImage.setImageResource(R.drawable.native_ad_default_image);
            } else {
                adImage.setImageResource(R.drawable.native_ad_load_image);
                ad.setImageListener(new ImageReadyListener() {
                    @Override
                    public void onImageLoaded(NativeAdBase2 adBase, Bitmap image) {
                        if (ad == adBase) {
                            adImage.setImageBitmap(image);
                        }
                    }
                });
            }

            // A boolean resource picks the badge drawable for right-to-left layouts.
            if (activity.getResources().getBoolean(R.bool.ad_is_right_to_left)) {
                adBadgeView.setImageResource(R.drawable.ic_ad_badge_rtl);
            } else {
                adBadgeView.setImageResource(R.drawable.ic_ad_badge);
            }

            // Works through the nativeAd field, which is set to this ad at the end of the branch,
            // so a click detaches, unregisters and reloads the ad that is currently shown.
            ad.setListener(new AdCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    nativeAd.setListener(null);
                    activity.setAdClicked(true);
                    nativeAd.unregisterView();
                    nativeAd.reload();
                    adClicked = true;
                    progressBar.setVisibility(View.VISIBLE);
                    AdTimestamp.recordTime();
                }
            });

            try {
                // DuNativeAdAdapter ads make the picture, info and call-to-action views clickable;
                // all other ads register only the call-to-action.
                if (ad instanceof DuNativeAdAdapter) {
                    List<View> registerViews = new ArrayList<>();
                    registerViews.add(picLayout);
                    registerViews.add(infoLayout);
                    registerViews.add(ctaView);
                    ad.registerView(adContainer, registerViews);
                } else {
                    ad.registerView(ctaView);
                }
                // NativeMpAd renders its ad-choices marker into the container cleared or kept
                // above.
                if (ad instanceof NativeMpAd) {
                    ((NativeMpAd) ad).attachAdChoices(adChoiceContainer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            nativeAd = ad;
        }
    }
}
