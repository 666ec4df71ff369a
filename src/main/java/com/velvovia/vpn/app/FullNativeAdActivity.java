/*
 * Shows one loaded native ad full screen for the placement named in the placement_name extra.
 * onStart binds the first loaded Facebook, Admob or NativeMp provider of that placement through
 * bindNativeAd. Admob and Facebook ads are drawn by their own SDK views inside rootView, while the
 * remaining types fill this activity's own image, text and action views. A click sets adImpressed
 * and adDismissed, so the next onResume binds a loaded provider again or finishes; reaching
 * onResume with no ad bound also finishes. onStop reloads an unclicked ad while the VPN runs, and
 * onDestroy detaches the ad.
 */
package com.velvovia.vpn.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.ImageLoadListener;
import co.mellevel.lib.ad.nativead.ImageReadyListener;
import co.mellevel.lib.ad.nativead.NativeAdBase2;
import co.mellevel.lib.ad.nativead.NativeMpAd;
import co.mellevel.lib.ad.provider.AdCallback;
import co.mellevel.lib.ad.provider.AdProvider;

import com.crashlytics.android.Crashlytics;

import com.velvovia.vpn.ad.AdTimestamp;

import free.vpn.proxy.master.vpn.R;

import java.util.List;

public class FullNativeAdActivity extends BaseActivity {
    private ImageView adPicView;
    private ImageView adIconView;
    private TextView appNameView;
    private TextView appDescView;
    private TextView actionView;
    private FrameLayout adChoiceContainer;
    private ContentLoadingProgressBar loadingBar;
    private Space actionSpace;
    private Space adSpace;
    private ConstraintLayout rootView;

    /**
     * The ad currently on screen; bindNativeAd unregisters it before binding another, and the
     * image callbacks compare against it.
     */
    private NativeAdBase2 currentAd;
    private Context context;
    /**
     * adImpressed and adDismissed are cleared on each bind and set together when the bound ad is
     * clicked; onResume and onStop read them.
     */
    private boolean adImpressed = false;
    private boolean adDismissed = false;

    /**
     * Read once in onCreate; when it is missing or empty, onStart binds nothing and onResume then
     * finishes the page.
     */
    private String placementName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen mode is switched on before the layout is set and switched off again in
        // onDestroy.
        setFullscreenMode(true);
        context = this;
        setContentView(R.layout.activity_full_native_ad);
        bindViews();

        placementName = getIntent().getStringExtra("placement_name");
    }

    private void bindViews() {
        rootView = (ConstraintLayout) findViewById(R.id.rootView);
        adPicView = (ImageView) findViewById(R.id.imageViewAdPic);
        adIconView = (ImageView) findViewById(R.id.imageViewAdIcon);
        appNameView = (TextView) findViewById(R.id.textViewAppName);
        appDescView = (TextView) findViewById(R.id.textViewAppDesc);
        actionView = (TextView) findViewById(R.id.textViewAction);
        loadingBar = (ContentLoadingProgressBar) findViewById(R.id.progressForwardingAd);
        adChoiceContainer = (FrameLayout) findViewById(R.id.adChoiceFrameLayout);
        actionSpace = (Space) findViewById(R.id.actionSpace);
        adSpace = (Space) findViewById(R.id.adSpaceView);
    }

    /**
     * Closes the page; an exception from finish is logged to Crashlytics instead of propagating.
     */
    public void closePage(View view) {
        try {
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs before onResume, so an ad bound here keeps onResume from finishing the page
        // on the first show.
        if (TextUtils.isEmpty(placementName)) {
            return;
        }

        List<AdProvider> adProviders = AdManager2.getAdProviders(placementName);
        if (adProviders != null) {
            for (AdProvider provider : adProviders) {
                // Only a loaded provider of the three native types is bound; if binding it throws,
                // the error is logged and the loop tries the next provider, and iteration stops at
                // the first successful bind.
                if (provider.isLoaded() && (provider instanceof FacebookNativeAd || provider instanceof AdmobNativeAd || provider instanceof NativeMpAd)) {
                    try {
                        bindNativeAd((NativeAdBase2) provider);
                        return;
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a click, when the user comes back here, the first loaded native provider of the
        // placement is bound, which may be a different ad from the one clicked; if none is loaded,
        // the page finishes.
        if (adDismissed) {
            if (adImpressed) {
                List<AdProvider> adProviders = AdManager2.getAdProviders(placementName);
                if (adProviders != null) {
                    for (AdProvider provider : adProviders) {
                        if (provider.isLoaded() && (provider instanceof AdmobNativeAd || provider instanceof FacebookNativeAd || provider instanceof NativeMpAd)) {
                            try {
                                bindNativeAd((NativeAdBase2) provider);
                                return;
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    }
                }
            }

            try {
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else if (currentAd == null) {
            try {
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Restores the layout for ads drawn in this activity's own views: root views left by Admob or
     * Facebook binds are removed, the own views are shown again, and the loading bar is hidden.
     */
    private void resetAdViews() {
        View adRootView = findViewById(R.id.admobRootView);
        if (adRootView != null) {
            rootView.removeView(adRootView);
        }
        adRootView = findViewById(R.id.fbRootView);
        if (adRootView != null) {
            rootView.removeView(adRootView);
        }
        adPicView.setVisibility(View.VISIBLE);
        adIconView.setVisibility(View.VISIBLE);
        appNameView.setVisibility(View.VISIBLE);
        appDescView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        adChoiceContainer.setVisibility(View.VISIBLE);
        actionSpace.setVisibility(View.VISIBLE);
        actionView.setVisibility(View.VISIBLE);
    }

    /**
     * Prepares for an SDK-drawn ad: the other SDK's root view is removed, and all own views are
     * hidden so that only the SDK layout shows.
     */
    private void hideAdViews(NativeAdBase2 adProvider) {
        if (adProvider instanceof AdmobNativeAd) {
            View adRootView = findViewById(R.id.fbRootView);
            if (adRootView != null) {
                rootView.removeView(adRootView);
            }
        } else if (adProvider instanceof FacebookNativeAd) {
            View adRootView = findViewById(R.id.admobRootView);
            if (adRootView != null) {
                rootView.removeView(adRootView);
            }
        }
        adPicView.setVisibility(View.INVISIBLE);
        adIconView.setVisibility(View.INVISIBLE);
        appNameView.setVisibility(View.INVISIBLE);
        appDescView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        adChoiceContainer.setVisibility(View.INVISIBLE);
        actionSpace.setVisibility(View.INVISIBLE);
        actionView.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds one ad and makes it currentAd. Admob and Facebook ads are rendered into rootView with
     * the layout params of adSpace and return early; any other type goes through resetAdViews and
     * is filled into the own views. The previous ad, if any, is unregistered first so it no longer
     * owns the views.
     */
    private void bindNativeAd(final NativeAdBase2 ad) {
        if (currentAd != null) {
            currentAd.unregisterView();
        }

        if (ad instanceof AdmobNativeAd) {
            hideAdViews(ad);
            ViewGroup.LayoutParams layoutParam = adSpace.getLayoutParams();
            ((AdmobNativeAd) ad).attachAd(rootView, R.layout.content_full_native_ad, layoutParam);
            ad.setListener(new AdCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    // For Admob, the click only sets the flags; the reload waits until
                    // onAdLeftApplication, which removes the listener first so later callbacks
                    // from the reloading ad are ignored.
                    adImpressed = true;
                    adDismissed = true;
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();

                    ad.setListener(null);
                    ad.reload();
                }
            });

            currentAd = ad;
            adImpressed = false;
            adDismissed = false;
            return;
        } else if (ad instanceof FacebookNativeAd) {
            hideAdViews(ad);
            ViewGroup.LayoutParams layoutParam = adSpace.getLayoutParams();
            ((FacebookNativeAd) ad).renderInto(rootView, R.layout.content_full_fb_native_ad, layoutParam);
            ad.setListener(new AdCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    // For Facebook, the flags are set and the ad is reloaded on the click itself,
                    // with its listener removed first.
                    adImpressed = true;
                    adDismissed = true;

                    ad.setListener(null);
                    ad.reload();
                }
            });

            currentAd = ad;
            adImpressed = false;
            adDismissed = false;
            return;
        }

        resetAdViews();

        appNameView.setText(ad.title);
        // An empty short description hides the description view instead of showing blank text.
        if (!TextUtils.isEmpty(ad.shortDesc)) {
            appDescView.setText(ad.shortDesc);
        } else {
            appDescView.setVisibility(View.INVISIBLE);
        }
        actionView.setText(ad.callToAction);

        // Icon: a usable bitmap is shown directly; with no URL, a fixed icon is used; otherwise a
        // loading icon is shown until the listener delivers the bitmap.
        if (ad.iconBitmap != null && !ad.iconBitmap.isRecycled()) {
            adIconView.setImageBitmap(ad.iconBitmap);
        } else if (TextUtils.isEmpty(ad.iconUrl)) {
            adIconView.setImageResource(R.drawable.ad_load_icon);
        } else {
            adIconView.setImageResource(R.drawable.native_ad_load_icon);
            ad.setIconListener(new ImageLoadListener() {
                @Override
                public void onImageLoaded(NativeAdBase2 adProvider, Bitmap bitmap) {
                    // The callback may arrive after another ad was bound, so the bitmap is applied
                    // only if this ad is still currentAd.
                    if (currentAd != null && currentAd == adProvider) {
                        adIconView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        // The main image follows the same three cases as the icon, with its own placeholders.
        if (ad.imageBitmap != null && !ad.imageBitmap.isRecycled()) {
            adPicView.setImageBitmap(ad.imageBitmap);
        } else if (TextUtils.isEmpty(ad.imageUrl)) {
            adPicView.setImageResource(R.drawable.native_ad_default_image);
        } else {
            adPicView.setImageResource(R.drawable.native_ad_load_image);
            ad.setImageListener(new ImageReadyListener() {
                @Override
                public void onImageLoaded(NativeAdBase2 adProvider, Bitmap bitmap) {
                    if (currentAd != null && currentAd == adProvider) {
                        adPicView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        // Registering actionView lets the ad handle taps on the action button; NativeMp ads also
        // get their ad choices icon in adChoiceContainer.
        ad.registerView(actionView);
        if (ad instanceof NativeMpAd) {
            ((NativeMpAd) ad).attachAdChoices(adChoiceContainer);
        }

        // The flags are cleared before the listener is attached, so only a click on the new ad
        // sets them again.
        adImpressed = false;
        adDismissed = false;
        ad.setListener(new AdCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();

                // On a click, the ad is released from the action view, the action is replaced by
                // the loading bar, and the ad reloads with its listener removed; onResume then
                // decides what to show.
                adImpressed = true;
                adDismissed = true;
                ad.unregisterView();
                actionView.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                ad.setListener(null);
                ad.reload();
            }
        });

        currentAd = ad;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An ad left without a click is reloaded when the page stops while the VPN is running; a
        // clicked ad is reloaded by its own listener instead.
        if (VpnConnectionManager.getInstance(context).isVpnRunning() && !adImpressed) {
            if (currentAd != null) {
                currentAd.reload();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are cleared first so that image or click callbacks can no longer reach this
        // activity's views; then the ad is unregistered, and the SDK views of Admob or Facebook
        // ads are cleared.
        if (currentAd != null) {
            currentAd.setIconListener(null);
            currentAd.setImageListener(null);
            currentAd.setListener(null);
            currentAd.unregisterView();
            if (currentAd instanceof AdmobNativeAd) {
                ((AdmobNativeAd) currentAd).clearAdView();
            } else if (currentAd instanceof FacebookNativeAd) {
                ((FacebookNativeAd) currentAd).clearLayout();
            }
        }
        // Records the ad time on every destroy, including when no ad was bound.
        AdTimestamp.recordTime();
        setFullscreenMode(false);
        super.onDestroy();
    }
}
