/*
 * Base type for one ad source in a placement. Subclasses implement loading and showing, while the
 * base keeps the placement name, load type, shown flag and tag that AdManager2 sets before
 * loading. Report helpers send stat events keyed by placement and provider name. loadNext lets a
 * provider pass a serial load or reload on to the next provider in its placement's list.
 */
package co.mellevel.lib.ad.provider;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for a single ad source within a placement; getPlacement() gives its name, which
 * AdManager2 sets before each use.
 */
public abstract class AdProvider {
    /**
     * Chosen by AdManager2.showAd; only the two serial types make loadNext do anything.
     */
    public enum LoadType {
        SERIAL_LOAD,
        PARALLEL_LOAD,
        SERIAL_RELOAD,
        PARALLEL_RELOAD
    }

    private String placement;
    protected Context context;
    public AdListener listener;
    /**
     * Defaults to parallel, so loadNext does nothing until a serial type is set.
     */
    private LoadType loadType = LoadType.PARALLEL_LOAD;
    /**
     * Set from AdManager2's autoShow option; showAd reads it to decide whether a cached ad may be
     * refreshed.
     */
    private boolean shown = false;
    private String tag;

    public abstract String getProviderName();

    public abstract String getPid();

    public abstract boolean isLoading();

    public abstract boolean isLoaded();

    public abstract boolean show();

    public abstract void load();

    public abstract void reload();

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isShown() {
        return shown;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    protected String getTag() {
        return tag;
    }

    /**
     * Hooks a subclass can override. AdManager2.showAd and loadNext pass over a provider whose
     * isLoadLocked() is true, and showAd only refreshes a cached ad when isReloadable() is true.
     */
    public boolean isReloadable() {
        return true;
    }
    public boolean isLoadLocked() {
        return false;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    protected void reportClose(AdProvider adProvider) {
        AdStatReporter.report(context, "sdk100_close_", adProvider.placement, adProvider.getProviderName());
    }

    protected void reportClick(AdProvider adProvider) {
        AdStatReporter.report(context, "sdk100_click_", adProvider.placement, adProvider.getProviderName());
    }
    public void setLoadType(LoadType loadType) {
        this.loadType = loadType;
    }

    protected void reportLoaded(AdProvider adProvider) {
        AdStatReporter.report(context, "sdk100_loaded_", adProvider.placement, adProvider.getProviderName());
    }

    protected void reportLoadFailCode(AdProvider adProvider, int errorCode) {
        AdStatReporter.report(context, "sdk100_loadFail_", adProvider.placement, adProvider.getProviderName(), errorCode);
    }

    /**
     * A null or empty message sends the fail event with an empty map.
     */
    protected void reportLoadFailMessage(AdProvider adProvider, String errorMessge) {
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(errorMessge)) {
            map.put("ad_error", errorMessge);
        }
        AdStatReporter.report(context, "sdk100_loadFail_", adProvider.placement, adProvider.getProviderName(), map);
    }

    /**
     * Each show is counted twice: once in the overall sdk100_ad_show_all event and once per
     * placement and provider.
     */
    protected void reportShow(AdProvider adProvider, Map<String, String> map) {
        StatAgent.recordEvent(context, "sdk100_ad_show_all");
        AdStatReporter.report(context, "sdk100_show_", adProvider.placement, adProvider.getProviderName(), map);
    }

    protected void reportShowDefault(AdProvider adProvider) {
        reportShow(adProvider, null);
    }

    /**
     * Hands loading on to the provider after this one in its placement's list. Providers up to and
     * including the first whose name equals this provider's name are skipped. The next ones get
     * this load type, so they can carry the chain on themselves. Example with A, B and C, where
     * this is A, under SERIAL_LOAD: B loaded or loading stops the chain, an idle B gets load(),
     * and a locked B moves on to C.
     */
    protected void loadNext() {
        if (loadType != LoadType.SERIAL_LOAD && loadType != LoadType.SERIAL_RELOAD) {
            return;
        }

        // Null for an unknown placement and empty for a disabled one; either way nothing more
        // loads.
        List<AdProvider> adProviders = AdManager2.getAdProviders(getPlacement());
        if (adProviders == null) {
            return;
        }

        boolean passedSelf = false;
        for (AdProvider adProvider : adProviders) {
            if (!passedSelf) {
                if (TextUtils.equals(adProvider.getProviderName(), getProviderName())) {
                    passedSelf = true;
                }
                continue;
            }
            adProvider.setLoadType(loadType);

            if (loadType == LoadType.SERIAL_LOAD) {
                // Serial load stops at the first provider after this one that already has an ad or
                // is loading; providers whose loading is locked are passed over.
                if (adProvider.isLoaded() || adProvider.isLoading()) {
                    //只须要载入第一个没有缓存的广告就好
                    break;
                }
                if (!adProvider.isLoadLocked()) {
                    adProvider.load();
                    break;
                }
            }

            if (loadType == LoadType.SERIAL_RELOAD) {
                // Serial reload reloads the next provider not locked, even if it already has an
                // ad.
                if (!adProvider.isLoadLocked()) {
                    adProvider.reload();
                    break;
                }
            }
        }
    }

    /**
     * Joins placement, provider name and pid with " / ", putting "id=" before the pid.
     */
    @Override
    public String toString() {
        return getPlacement() + " / " + getProviderName() + " / id=" + getPid();
    }
}
