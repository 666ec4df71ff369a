/*
 * Adapts a DuNativeAd to NativeAdBase2. load() creates the SDK object on first use and requests an
 * ad. On success, adListener copies title, description, call to action, URLs and rating into the
 * public base fields and starts icon and image downloads; on failure it notifies the listener and
 * calls loadNext(). registerView() attaches the caller's view for clicks, and reload() always
 * replaces the SDK object before loading. jsonData is only stored and returned.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.stat.StatAgent;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;

import java.util.List;

import org.json.JSONArray;

public class DuNativeAdAdapter extends NativeAdBase2 {
    private int placementId;
    private DuNativeAd duAd;
    /**
     * volatile so that a write from an SDK callback is seen by a thread that reads isLoading().
     */
    private volatile boolean loading = false;
    private JSONArray jsonData;

    /**
     * One listener instance is attached to every DuNativeAd that initAd() creates.
     */
    private DuAdListener adListener = new DuAdListener() {
        @Override
        public void onError(DuNativeAd duNativeAd, AdError error) {
            // Reports the failure code and clears loading before notifying the listener, then
            // calls the inherited loadNext().
            reportLoadFailCode(DuNativeAdAdapter.this, error.getErrorCode());
            loading = false;
            if (listener != null) {
                listener.onAdFailed();
            }

            loadNext();
        }

        @Override
        public void onAdLoaded(DuNativeAd duNativeAd) {
            reportLoaded(DuNativeAdAdapter.this);
            loading = false;
            // Stale bitmaps are cleared before bindAdFields() starts downloads for the new ad.
            iconBitmap = null;
            imageBitmap = null;
            bindAdFields();
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onClick(DuNativeAd duNativeAd) {
            reportClick(DuNativeAdAdapter.this);
            if (listener != null) {
                listener.onAdClicked();
            }
        }
    };

    public DuNativeAdAdapter(Context context, int placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /**
     * Tears down any existing SDK object (unregisters views, detaches the listener, destroys it)
     * and clears base image state before creating a fresh one. An exception is recorded as a stat
     * event only when it has a message.
     */
    private void initAd() {
        try {
            if (duAd != null) {
                duAd.unregisterView();
                duAd.setMobulaAdListener(null);
                duAd.destory();
            }
            iconBitmap = null;
            imageBitmap = null;
            iconListener = null;
            imageListener = null;
            duAd = new DuNativeAd(context, placementId, 1);
            duAd.setMobulaAdListener(adListener);
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.recordEventWithParamString(context, "sdk100_du_native_ad_init_exception", e.getMessage());
            }
        }
    }

    public void setJsonData(JSONArray jsonData) {
        this.jsonData = jsonData;
    }

    public JSONArray getJsonData() {
        return jsonData;
    }

    @Override
    public String getPid() {
        return String.valueOf(placementId);
    }

    @Override
    public void load() {
        // Created on first use only. If creation threw, duAd stays null; no request is made and no
        // listener callback follows.
        if (duAd == null) {
            initAd();
        }
        if (duAd != null) {
            try {
                duAd.load();
                loading = true;
                AdStatReporter.report(context, "sdk100_load_", getPlacement(), getProviderName());
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatAgent.recordEventWithParamString(context, "sdk100_du_native_ad_load_exception", e.getMessage());
                }
                loading = false;
                if (listener != null) {
                    listener.onAdFailed();
                }
                loadNext();
            }
        }
    }

    @Override
    public boolean isLoaded() {
        // Loaded state comes from the SDK object, not from the downloaded bitmaps.
        return duAd != null && duAd.isAdLoaded();
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void registerView(View view) {
        // Every registration reports a show before handing the view to the SDK.
        if (duAd != null) {
            reportShowDefault(this);
            duAd.registerViewForInteraction(view);
        }
    }

    @Override
    public void registerView(View view, List<View> excludeViews) {
        if (duAd != null) {
            reportShowDefault(this);
            duAd.registerViewForInteraction(view, excludeViews);
        }
    }

    @Override
    public void unregisterView() {
        if (duAd != null) {
            duAd.unregisterView();
        }
    }

    @Override
    public void reload() {
        // Always recreates the SDK object, so the earlier ad and its views are released first.
        initAd();
        load();
    }

    /**
     * Copies the ad's fields into the base class. loadIcon() and loadImage() skip empty URLs.
     */
    private void bindAdFields() {
        title = duAd.getTitle();
        shortDesc = duAd.getShortDesc();
        callToAction = duAd.getCallToAction();
        iconUrl = duAd.getIconUrl();
        imageUrl = duAd.getImageUrl();
        rating = duAd.getRatings();
        loadIcon();
        loadImage();
    }

    /**
     * Destroys the SDK object but keeps the reference; reload() is the path that creates a new
     * one.
     */
    public void destroyAd() {
        if (duAd != null) {
            duAd.destory();
        }
    }

    @Override
    public String getProviderName() {
        return "native_du";
    }
}
