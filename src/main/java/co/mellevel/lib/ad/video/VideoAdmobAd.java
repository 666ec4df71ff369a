package co.mellevel.lib.ad.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.ad.util.AdStatReporter;

/**
 * Admob rewarded video (config type "video_admob"). The app's rewarded flow is RewardedAdAgent;
 * this provider has no video SDK of its own, so each load posts its failure to the main looper
 * and hands on to the next provider.
 */
public class VideoAdmobAd extends AdProvider {
    private String adUnitId;
    private volatile boolean loading = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable failTask = new Runnable() {
        @Override
        public void run() {
            loading = false;
            reportLoadFailMessage(VideoAdmobAd.this, "no fill");
            if (listener != null) {
                listener.onLoadFailed();
            }
            loadNext();
        }
    };

    public VideoAdmobAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    public String getPid() {
        return adUnitId;
    }

    @Override
    public String getProviderName() {
        return "video_admob";
    }

    @Override
    public void load() {
        if (loading) {
            return;
        }
        loading = true;
        AdStatReporter.report(context, "sdk100_load_", getAdId(), getProviderName());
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
        return false;
    }

    @Override
    public boolean isOutdated() {
        return false;
    }
}
