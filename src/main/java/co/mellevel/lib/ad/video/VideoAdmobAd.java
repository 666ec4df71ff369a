/*
 * Loads and shows a rewarded video through the app-wide Google Mobile Ads instance. load() marks
 * the ad as loading, attaches a new VideoListener and requests the ad. The listener clears the
 * flag, records statistics and forwards each event to the AdListener; a failed load calls
 * loadNext(). Whether an ad is ready is asked of the SDK each time and not kept here.
 */
package co.mellevel.lib.ad.video;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.ad.util.AdStatReporter;

/**
 * Admob rewarded video (config type "video_admob"). The SDK keeps one rewarded ad per app, so the
 * listener is set on each load; a failed load hands on to the next provider.
 */
public class VideoAdmobAd extends AdProvider {
    private String adUnitId;
    private RewardedVideoAd rewardedVideoAd;
    private boolean loading = false;

    public VideoAdmobAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        // The instance is fetched once here and used for every load and show of this provider.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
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
        // A second load() while a request is pending returns at once, so this object has at most
        // one request open.
        if (loading) {
            return;
        }
        loading = true;
        // Set before loadAd so the callbacks of this request reach this provider's listener.
        rewardedVideoAd.setRewardedVideoAdListener(new VideoListener());
        rewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().build());
        AdStatReporter.report(context, "sdk100_load_", getPlacement(), getProviderName());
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
        // Asks the SDK rather than the loading flag, which only says a request is still pending.
        return rewardedVideoAd.isLoaded();
    }

    /**
     * As in the other providers, this shows the ad when one is loaded and returns whether it was
     * shown.
     */
    @Override
    public boolean show() {
        // Returns false without calling the SDK's show when nothing is loaded.
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
            return true;
        }
        return false;
    }

    private class VideoListener implements RewardedVideoAdListener {
        @Override
        public void onRewardedVideoAdLoaded() {
            loading = false;
            reportLoaded(VideoAdmobAd.this);
            if (listener != null) {
                listener.onLoaded();
            }
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            // Cleared before loadNext so a later load() on this provider is not ignored by the
            // guard.
            loading = false;
            reportLoadFailCode(VideoAdmobAd.this, errorCode);
            if (listener != null) {
                listener.onLoadFailed();
            }
            loadNext();
        }

        @Override
        public void onRewardedVideoAdOpened() {
            reportShowDefault(VideoAdmobAd.this);
            if (listener != null) {
                listener.onShown();
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            reportClose(VideoAdmobAd.this);
            if (listener != null) {
                listener.onClosed();
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            // Leaving the app is the only event this provider counts as a click.
            reportClick(VideoAdmobAd.this);
            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onRewardedVideoStarted() {
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
        }

        @Override
        public void onRewardedVideoCompleted() {
        }
    }
}
