/*
 * Keeps a process-wide table of ad placements, each with an ordered list of ad providers, and runs
 * loading, lookup, event reporting and release over it. initWithConfig fills the static adGroups
 * map from a named config and starts the Audience Network and Du networks on the UI thread. A
 * builder-made instance then calls showAd to start loads or reloads for one placement, either
 * serially or in parallel. findLoadedAd and its wrappers return the first loaded provider, and
 * eventTimes throttles the expected-show and no-ad stat events. releaseAll and release destroy
 * providers and empty adGroups and AdManager.adCache, but return at once while a config load is
 * running.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.fullscreen.FacebookFullAd;
import co.mellevel.lib.ad.fullscreen.HeyzapFullAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.DuNativeAdAdapter;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.NativeMpAd;
import co.mellevel.lib.ad.placement.PlacementConfig;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.duapps.ad.base.DuAdNetwork;
import com.facebook.ads.AudienceNetworkAds;
import com.heyzap.sdk.ads.HeyzapAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告管理工具
 */

public class AdManager2 {
    /**
     * Last report time in milliseconds, keyed by placement plus "_no_ad_show" or "_ad_show". Each
     * such event is sent at most once per 20 seconds, and the map is only touched while holding
     * its own lock.
     */
    private static final Map<String, Long> eventTimes = new HashMap<>();
    /**
     * Key last passed to initWithConfig; showAd reuses it when it has to load the config itself.
     */
    private static String configKey;
    /**
     * Placement name mapped to its config. initWithConfig replaces it as a whole, and it stays
     * null until the first load, which the lookup methods treat as having no placements.
     */
    private static volatile HashMap<String, PlacementConfig> adGroups;
    /**
     * Config JSON text that initWithConfig compares with the remote copy when compareData is set;
     * an empty value turns that shortcut off.
     */
    static String cachedConfigJson;
    /**
     * True only while initWithConfig is building adGroups; release and releaseAll return at once
     * while it is set.
     */
    private static volatile boolean loading = false;
    /**
     * Set once the Audience Network start has been posted, so later config loads don't post it
     * again.
     */
    private static volatile boolean audienceInitialized = false;

    /**
     * Per-request options copied from AdLoaderBuilder; they only affect showAd on this instance.
     */
    private Context context;
    private String placement;
    private boolean reload;

    private List<String> includeIds;
    private List<String> excludeIds;
    private boolean parallel;
    private boolean autoShow;
    private String adTag;
    private boolean refreshCache;

    private AdManager2(AdLoaderBuilder builder) {
        this.context = builder.context;
        this.placement = builder.placement;
        this.reload = builder.reload;
        this.includeIds = builder.includeIds;
        this.excludeIds = builder.excludeIds;
        this.parallel = builder.parallel;
        this.autoShow = builder.autoShow;
        this.adTag = builder.adTag;
        this.refreshCache = builder.refreshCache;
    }

    /**
     * Starts loading ads for this placement. Providers are walked in config order, and include or
     * exclude ids filter them by provider name. Each remaining provider gets a load type from
     * reload and parallel. In serial mode the walk stops at the first provider it loads or
     * reloads, or finds already loaded or loading; in parallel mode every provider is visited.
     * Example without reload, with A loaded and B idle: serial stops at A and leaves B idle, while
     * parallel goes on and loads B.
     */
    public void showAd() {
        // Without a loaded config, an Activity context loads it now with the last key; any other
        // context gives up, because initWithConfig needs an Activity.
        if (adGroups == null) {
            if (!(context instanceof Activity)) {
                return;
            }
            init(context, configKey);
        }

        PlacementConfig group = adGroups.get(placement);
        if (group == null) {
            return;
        }

        if (!group.isEnabled()) {
            //暂时不显示广告
            return;
        }

        ArrayList<AdProvider> providers = group.getAds();

        for (AdProvider adapter : providers) {
            adapter.setPlacement(placement);
            boolean isContained = false;
            // A non-empty include list wins, since the exclude list is only checked when no
            // include ids are set; the builder never keeps both lists.
            if (includeIds != null && !includeIds.isEmpty()) {
                for (String includeId : includeIds) {
                    if (TextUtils.equals(adapter.getProviderName(), includeId)) {
                        isContained = true;
                        break;
                    }
                }
                if (!isContained) {
                    continue;
                }
            } else if (excludeIds != null && !excludeIds.isEmpty()) {
                for (String excludeId : excludeIds) {
                    if (TextUtils.equals(adapter.getProviderName(), excludeId)) {
                        isContained = true;
                        break;
                    }
                }
                if (isContained) {
                    continue;
                }
            }
            // AdProvider.loadNext reads this load type to decide whether to pass a load or a
            // reload on serially to the following provider.
            if (reload) {
                if (parallel) {
                    adapter.setLoadType(AdProvider.LoadType.PARALLEL_RELOAD);
                } else {
                    adapter.setLoadType(AdProvider.LoadType.SERIAL_RELOAD);
                }
            } else {
                if (parallel) {
                    adapter.setLoadType(AdProvider.LoadType.PARALLEL_LOAD);
                } else {
                    adapter.setLoadType(AdProvider.LoadType.SERIAL_LOAD);
                }
            }
            // In reload mode a provider whose loading is locked is skipped, and the first provider
            // that is not locked is always reloaded, even if it already holds an ad.
            if (reload) {
                if (!adapter.isLoadLocked()) {
                    adapter.setTag(adTag);
                    adapter.setShown(autoShow);
                    // A Heyzap provider needs the Heyzap SDK started with an Activity before it
                    // can load. When that is not possible the provider is skipped and the walk
                    // moves on, even in serial mode.
                    if (adapter instanceof HeyzapFullAd) {
                        if (!HeyzapAds.hasStarted()) {
                            if (!(context instanceof Activity)) {
                                continue;
                            }
                            ((HeyzapFullAd) adapter).start((Activity) context);
                        }
                    }
                    adapter.reload();
                    // Parallel mode goes on reloading later providers; serial mode stops after
                    // this one.
                    if (parallel) {
                        continue;
                    } else {
                        break;
                    }
                } else {
                    continue;
                }
            } else if (adapter.isLoadLocked()) {
                continue;
            }
            // An idle provider is loaded. One that is already loaded or still loading counts as
            // handled and ends the walk in serial mode.
            if (!adapter.isLoaded() && !adapter.isLoading()) {
                adapter.setTag(adTag);
                adapter.setShown(autoShow);
                // Same Heyzap start and skip as in the reload branch.
                if (adapter instanceof HeyzapFullAd) {
                    if (!HeyzapAds.hasStarted()) {
                        if (!(context instanceof Activity)) {
                            continue;
                        }
                        ((HeyzapFullAd) adapter).start((Activity) context);
                    }
                }
                adapter.load();
                if (parallel) {
                    continue;
                } else {
                    break;
                }
            } else {
                // A cached ad is swapped for a fresh one only when refreshCache and autoShow are
                // both on, the cached ad is not marked shown, and the provider allows reloads.
                if (refreshCache && autoShow && !adapter.isShown() && adapter.isReloadable()) {
                    adapter.setTag(adTag);
                    adapter.setShown(autoShow);
                    if (adapter instanceof HeyzapFullAd) {
                        if (!HeyzapAds.hasStarted()) {
                            if (!(context instanceof Activity)) {
                                continue;
                            }
                            ((HeyzapFullAd) adapter).start((Activity) context);
                        }
                    }
                    adapter.reload();
                }
                if (parallel) {
                    continue;
                } else {
                    break;
                }
            }
        }

        // Dropping both throttle entries lets the next lookup on this placement report its
        // expected-show and no-ad events at once, without waiting out the 20-second window.
        synchronized (eventTimes) {
            eventTimes.remove(placement + "_no_ad_show");
            eventTimes.remove(placement + "_ad_show");
        }
    }

    /**
     * Takes the same lock as initWithConfig, since a static synchronized method locks
     * AdManager2.class. Loads without comparing against the cached JSON.
     */
    public static synchronized void init(Context context, String key) {
        initWithConfig(context, key, false);
    }

    /**
     * Loads the placement config under the class lock and prepares its providers. The config name
     * is the key when non-empty, otherwise the key stored under "key_ad_config", otherwise
     * "ad_config"; for example, key "" with a stored "ads_v2" loads "ads_v2". A null context
     * returns without loading. A non-Activity context throws, because the SDK starts are posted
     * with runOnUiThread.
     */
    public static void initWithConfig(Context context, String key, boolean compareData) {
        synchronized (AdManager2.class) {
            if (context == null) {
                return;
            }
            if (!(context instanceof Activity)) {
                throw new IllegalStateException("context must be an instance of Activity");
            }
            final Context appContext = context.getApplicationContext();

            String fileName = "ad_config";
            if (!TextUtils.isEmpty(key)) {
                fileName = key;
            } else {
                String storedKey = AdStatReporter.getString(context, "key_ad_config");
                if (!TextUtils.isEmpty(storedKey)) {
                    fileName = storedKey;
                }
            }

            // With compareData, an existing non-empty config is kept when the remote "<name>.json"
            // text equals cachedConfigJson; the reload and the SDK setup below are then skipped.
            if (compareData && adGroups != null && !adGroups.isEmpty() && !TextUtils.isEmpty(cachedConfigJson)) {
                JSONObject data = RemoteConfigManager.getJsonObject(fileName + ".json");
                if (data != null && TextUtils.equals(cachedConfigJson, data.toString())) {
                    return;
                }
            }
            // loading blocks release calls until the new providers have been set up.
            loading = true;
            adGroups = AdManager.getInstance(appContext).loadConfig(appContext, fileName);
            configKey = key;

            // Collects one {pid, fbids} entry per Du native provider for a single DuAdNetwork.init
            // call.
            JSONArray data = new JSONArray();

            for (PlacementConfig adGroup : adGroups.values()) {
                ArrayList<AdProvider> providers = adGroup.getAds();
                for (AdProvider adapter : providers) {
                    // Tags each provider with its placement here, so stat reports from it carry
                    // the right name.
                    adapter.setPlacement(adGroup.getName());
                    if (adapter instanceof DuNativeAdAdapter) {
                        try {
                            JSONObject info = new JSONObject();
                            info.put("pid", adapter.getPid());
                            info.put("fbids", ((DuNativeAdAdapter) adapter).getJsonData());
                            data.put(info);
                        } catch (Exception e) {
                            // A provider whose entry can't be built is left out of the Du init and
                            // only counted as a stat event.
                            StatAgent.recordEvent(appContext, "sdk100_du_json_exception");
                        }
                    } else if ((adapter instanceof FacebookNativeAd || adapter instanceof FacebookFullAd) && !audienceInitialized) {
                        // The flag is set before posting, so the Audience Network start is queued
                        // only once even when several Facebook providers appear.
                        audienceInitialized = true;
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                AudienceNetworkAds.initialize(appContext);
                            }
                        });
                    }
                }
            }

            loading = false;
            // Runs after loading is cleared and still under the class lock; the Du start itself
            // runs later on the UI thread.
            initDuAdNetwork(context, data);
        }
    }

    /**
     * Wraps the collected entries as {"native": [...]} and posts DuAdNetwork.init on the UI
     * thread; with no Du providers nothing is started. The context must be an Activity, which
     * initWithConfig has already checked.
     */
    private static void initDuAdNetwork(Context context, JSONArray data) {
        if (data.length() <= 0) {
            return;
        }
        final JSONObject networkInit = new JSONObject();
        try {
            networkInit.put("native", data);
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    DuAdNetwork.init(context.getApplicationContext(), networkInit.toString());
                }
            });

        } catch (JSONException e) {
            StatAgent.recordEvent(context, "sdk100_du_json_exception");
        }
    }

    /**
     * Same as findLoadedAd with the expected-show event on; report controls the no-ad event.
     */
    public static AdProvider getLoadedAd(Context context, String placement, boolean report) {
        return findLoadedAd(context, placement, true, report);
    }

    /**
     * Returns the first provider in config order whose isLoaded() is true, or null for an unknown
     * placement or when none is loaded. logExpected first sends the throttled expected-show event.
     * report sends per-provider no-ad events when the search finds nothing.
     */
    public static AdProvider findLoadedAd(Context context, String placement, boolean logExpected, boolean report) {
        if (adGroups == null || !adGroups.containsKey(placement)) {
            return null;
        }

        if (logExpected) {
            logAdShowExpected(context, placement);
        }

        PlacementConfig group = adGroups.get(placement);
        ArrayList<AdProvider> providers = group.getAds();
        for (AdProvider provider : providers) {
            provider.setPlacement(placement);

            if (provider.isLoaded()) {
                return provider;
            }
        }
        if (report) {
            logNoAdShow(context, placement, providers);
        }
        return null;
    }

    /**
     * Shortest form: logs the expected show and reports a miss.
     */
    public static AdProvider getAd(Context context, String placement) {
        return getLoadedAd(context, placement, true);
    }

    // 找不到广告导致无广告展示,过段时间上报
    private static void logNoAdShow(Context context, String placement, ArrayList<AdProvider> providers) {
        synchronized (eventTimes) {
            Long lastTimeObj = eventTimes.get(placement + "_no_ad_show");
            if (lastTimeObj == null || System.currentTimeMillis() - lastTimeObj > 20 * 1000) {
                for (AdProvider provider : providers) {
                    provider.setPlacement(placement);
                    if (provider.isLoading()) {
                        AdStatReporter.report(context, "sdk100_no_ad_show_", placement, provider.getProviderName(), "loading");
                    } else {
                        AdStatReporter.report(context, "sdk100_no_ad_show_", placement, provider.getProviderName(), "error");
                    }
                }
                eventTimes.put(placement + "_no_ad_show", System.currentTimeMillis());
            }
        }
    }

    // 找不到已广告,手动上报
    public static void reportNoAd(Context context, String placement) {
        // Reports a miss for a known placement without searching; the same 20-second throttle
        // applies.
        if (adGroups == null || !adGroups.containsKey(placement)) {
            return;
        }
        PlacementConfig group = adGroups.get(placement);
        ArrayList<AdProvider> providers = group.getAds();
        logNoAdShow(context, placement, providers);
    }

    // 期望展示广告,过段时间上报
    private static void logAdShowExpected(Context context, String postFix) {
        // postFix is the placement name, and both the key and the event name carry it; for
        // example, placement "home" records "sdk100_show_expected_home".
        synchronized (eventTimes) {
            Long lastTimeObj = eventTimes.get(postFix + "_ad_show");
            if (lastTimeObj == null || System.currentTimeMillis() - lastTimeObj > 20 * 1000) {
                StatAgent.recordEvent(context, "sdk100_show_expected_" + postFix);
                eventTimes.put(postFix + "_ad_show", System.currentTimeMillis());
            }
        }
    }

    /**
     * Matches pid against each provider's getProviderName() and returns the first match that is
     * also loaded. No events are logged.
     */
    public static AdProvider findLoadedAdById(String placement, String pid) {
        if (adGroups == null || !adGroups.containsKey(placement)) {
            return null;
        }

        PlacementConfig group = adGroups.get(placement);
        ArrayList<AdProvider> providers = group.getAds();
        for (AdProvider provider : providers) {
            provider.setPlacement(placement);
            if (TextUtils.equals(pid, provider.getProviderName()) && provider.isLoaded()) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown placement and a new empty list for a disabled one, so a disabled
     * placement stops AdProvider.loadNext. Otherwise it returns the group's getAds() list with
     * every placement set.
     */
    public static List<AdProvider> getAdProviders(String placement) {
        if (adGroups == null || !adGroups.containsKey(placement)) {
            return null;
        }

        PlacementConfig group = adGroups.get(placement);
        if (!group.isEnabled()) {
            return new ArrayList<>();
        }

        ArrayList<AdProvider> providers = group.getAds();
        for (AdProvider provider : providers) {
            provider.setPlacement(placement);
        }
        return providers;
    }

    /**
     * Destroys every adapter in AdManager.adCache, then empties the cache and adGroups. adGroups
     * stays non-null, so showAd won't reload the config on its own afterwards, and lookups find
     * nothing until initWithConfig runs again.
     */
    public static void releaseAll() {
        if (loading) {
            return;
        }
        if (AdManager.adCache != null && !AdManager.adCache.isEmpty()) {
            for (Map.Entry<String, AdProvider> entry : AdManager.adCache.entrySet()) {
                destroyAdapter(entry.getValue());
            }
            AdManager.adCache.clear();
        }

        if (adGroups != null && !adGroups.isEmpty()) {
            adGroups.clear();
        }
    }

    public static void release(String placement) {
        if (loading) {
            return;
        }
        // Only the named placement's providers are destroyed and removed from the cache by pid;
        // other placements keep theirs.
        if (AdManager.adCache != null && adGroups != null && adGroups.containsKey(placement)) {
            PlacementConfig group = adGroups.get(placement);
            ArrayList<AdProvider> providers = group.getAds();
            for (AdProvider adapter : providers) {
                destroyAdapter(adapter);
                AdManager.adCache.remove(adapter.getPid());
            }
            adGroups.remove(placement);
        }
    }

    /**
     * Only the five listed types have their ads destroyed; providers of any other type, such as
     * HeyzapFullAd, are left untouched.
     */
    static void destroyAdapter(AdProvider adapter) {
        if (adapter instanceof AdmobNativeAd) {
            ((AdmobNativeAd) adapter).destroyAd(true);
        } else if (adapter instanceof FacebookFullAd) {
            ((FacebookFullAd) adapter).destroy();
        } else if (adapter instanceof DuNativeAdAdapter) {
            ((DuNativeAdAdapter) adapter).destroyAd();
        } else if (adapter instanceof NativeMpAd) {
            ((NativeMpAd) adapter).destroyAd();
        } else if (adapter instanceof FacebookNativeAd) {
            ((FacebookNativeAd) adapter).destroyAd(true);
        }
    }

    /**
     * Passes the consent only to Heyzap, as the string "true" or "false".
     */
    public static void setGdprConsent(Context context, boolean consent) {
        final Map<String, String> map = new HashMap<>();
        map.put("gdpr_consent_string", String.valueOf(consent));
        HeyzapAds.setGdprConsentData(map, context);
    }

    /**
     * Collects the options for one showAd call. The defaults are parallel load, no reload, no auto
     * show, no cache refresh and no id filter.
     */
    public static class AdLoaderBuilder {
        private Context context;
        private String placement;
        private boolean reload = false;
        private List<String> includeIds;
        private List<String> excludeIds;
        private boolean parallel = true;
        private boolean autoShow = false;
        private String adTag;
        private boolean refreshCache = false;

        public AdLoaderBuilder(Context context) {
            this.context = context;
        }

        public AdLoaderBuilder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public AdLoaderBuilder setReload(boolean reload) {
            this.reload = reload;
            return this;
        }

        /**
         * Include and exclude filters replace each other: the last call with at least one id wins,
         * and a call with no ids changes nothing.
         */
        public AdLoaderBuilder setIncludeIds(String... ids) {
            if (ids.length > 0) {
                this.excludeIds = null;
                this.includeIds = new ArrayList<>();
                Collections.addAll(this.includeIds, ids);
            }
            return this;
        }

        public AdLoaderBuilder setExcludeIds(String... ids) {
            if (ids.length > 0) {
                this.includeIds = null;
                this.excludeIds = new ArrayList<>();
                Collections.addAll(this.excludeIds, ids);
            }
            return this;
        }

        public AdLoaderBuilder setParallel(boolean parallel) {
            this.parallel = parallel;
            return this;
        }

        public AdLoaderBuilder setAutoShow(boolean autoShow) {
            this.autoShow = autoShow;
            return this;
        }

        /**
         * Only has an effect together with setAutoShow(true), in showAd's branch for already
         * cached ads.
         */
        public AdLoaderBuilder setRefreshCache(boolean refresh) {
            this.refreshCache = refresh;
            return this;
        }

        public AdManager2 build() {
            return new AdManager2(this);
        }
    }
}
