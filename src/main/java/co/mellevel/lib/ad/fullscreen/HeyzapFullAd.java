/*
 * Drives Heyzap's interstitial through static calls on InterstitialAd, so this class holds no ad
 * object of its own. start() hands the app id and an activity to HeyzapAds. load() registers a
 * status listener through a static setter, then fetches, and that listener's callbacks update the
 * loading and showing fields and forward events. The no-argument show() always returns false;
 * displaying needs show(Activity). Availability comes from the SDK. This class has no retries and
 * no load locks.
 */
package co.mellevel.lib.ad.fullscreen;

import android.app.Activity;
import android.content.Context;

import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.ad.util.AdStatReporter;

import com.crashlytics.android.Crashlytics;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.InterstitialAd;

public class HeyzapFullAd extends AdProvider {

    private String appId;
    private String placement;
    /**
     * Whether a fetch is under way: set at fetch, cleared when the
     * fetch ends.
     */
    private volatile boolean loading = false;
    /**
     * Set in onShow and cleared in onHide; while it is true, load() does nothing and isLoaded() is
     * true.
     */
    private boolean showing = false;

    public HeyzapFullAd(Context context, String appId, String placement) {
        this.context = context;
        this.appId = appId;
        this.placement = placement;
    }

    public void start(Activity activity) {
        HeyzapAds.start(appId, activity);
    }

    @Override
    public String getPid() {
        return placement;
    }

    @Override
    public void load() {
        if (showing) {
            return;
        }

        try {
            // The listener is registered through a static method on the class rather than on an
            // instance. None of its callbacks uses the tag argument.
            InterstitialAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
                @Override
                public void onShow(String tag) {
                    reportShowDefault(HeyzapFullAd.this);
                    showing = true;
                    if (listener != null) {
                        listener.onShown();
                    }
                }

                @Override
                public void onClick(String tag) {
                    reportClick(HeyzapFullAd.this);
                    if (listener != null) {
                        listener.onClick();
                    }
                }

                @Override
                public void onHide(String tag) {
                    // Called once the ad has been dismissed.
                    showing = false;
                    {
                        // Close is reported and forwarded, then the listener is dropped.
                        reportClose(HeyzapFullAd.this);
                        if (listener != null) {
                            listener.onClosed();
                        }
                        listener = null;
                    }
                }

                @Override
                public void onFailedToShow(String tag) {
                    // Only the listener hears of a failed show, as a close. showing is not changed
                    // and no close stat is sent.
                    if (listener != null) {
                        listener.onClosed();
                    }
                    listener = null;
                }

                @Override
                public void onAvailable(String tag) {
                    // Called when an ad is fetched and ready to be shown.
                    loading = false;
                    reportLoaded(HeyzapFullAd.this);
                    if (listener != null) {
                        listener.onLoaded();
                    }
                }

                @Override
                public void onFailedToFetch(String tag) {
                    // Called when an ad fetch fails
                    loading = false;
                    try {
                        // The failure is reported with the tag string as its message.
                        reportLoadFailMessage(HeyzapFullAd.this, tag);
                        if (listener != null) {
                            listener.onLoadFailed();
                        }
                        loadNext();
                    } catch (OutOfMemoryError memoryError) {
                        AdManager2.releaseAll();
                    }
                }

                @Override
                public void onAudioStarted() {

                }

                @Override
                public void onAudioFinished() {

                }
            });
            // loading is set after the listener is registered and before the fetch.
            loading = true;
            listener = null;
            InterstitialAd.fetch();
            AdStatReporter.report(context, "sdk100_load_", getPlacement(), getProviderName());
        } catch (Exception e) {
            loading = false;
            // Exceptions go to Crashlytics and loading is reset.
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean show() {
        // Always false; displaying needs an activity, so callers use show(Activity).
        return false;
    }

    public boolean show(Activity activity) {
        if (isLoaded()) {
            InterstitialAd.display(activity);
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        if (showing) {
            return true;
        }

        // Availability is asked of the SDK, not tracked here.
        return InterstitialAd.isAvailable();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isReloadable() {
        return true;
    }

    @Override
    public void reload() {
        // Fetches only when no ad is available or showing.
        if (!isLoaded()) {
            load();
        }
    }

    @Override
    public String getProviderName() {
        return "full_fairbird";
    }
}
