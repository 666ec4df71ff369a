package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import co.mellevel.lib.ad.util.AdStatReporter;

import java.util.List;

/**
 * MoPub native ad (config type "native_mp"). No MoPub SDK is part of this build, so it never
 * fills: each load posts its failure to the main looper and hands on to the next provider.
 */
public class NativeMpAd extends NativeAdBase2 {
    private String adUnitId;
    /**
     * Set by load() and cleared by failTask or destroyAd on the main looper.
     */
    private volatile boolean loading = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted, never run inline from load(), so load() returns before onAdFailed and loadNext fire.
     */
    private Runnable failTask = new Runnable() {
        @Override
        public void run() {
            loading = false;
            reportLoadFailMessage(NativeMpAd.this, "no fill");
            if (listener != null) {
                listener.onAdFailed();
            }
            loadNext();
        }
    };

    public NativeMpAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    public String getPid() {
        return adUnitId;
    }

    @Override
    public String getProviderName() {
        return "native_mp";
    }

    @Override
    public void load() {
        // A second load() before failTask runs is dropped, so each round reports one failure.
        if (loading) {
            return;
        }
        loading = true;
        AdStatReporter.report(context, "sdk100_load_", getPlacement(), getProviderName());
        handler.post(failTask);
    }

    @Override
    public void reload() {
        load();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isLoaded() {
        // Always false, so show() never has an ad to show.
        return false;
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public void registerView(View view) {
    }

    @Override
    public void registerView(View view, List<View> list) {
    }

    @Override
    public void unregisterView() {
    }

    /**
     * Puts the ad's AdChoices icon into the container; there is none without a loaded ad.
     */
    public void attachAdChoices(FrameLayout container) {
    }

    public void destroyAd() {
        // Drops a pending failure, so no onAdFailed or loadNext follows destroyAd.
        handler.removeCallbacks(failTask);
        loading = false;
    }
}
