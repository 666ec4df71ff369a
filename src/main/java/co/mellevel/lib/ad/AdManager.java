/*
 * Turns a remotely fetched JSON ad configuration into a map from placement name to a
 * PlacementConfig, each holding an ordered list of AdProvider objects. initialize runs its body
 * once per process: it records the first-launch time in SharedPreferences and sets Firebase user
 * properties. loadConfig later reads that time to class the user as fresh (under 96 hours) or old,
 * picks one ad id per config entry, applies the random ratio pick, and creates or reuses providers
 * through the static adCache keyed by ad id. isBanned and isMopubDisabled can drop some provider
 * types depending on the device and a stored status.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import co.mellevel.lib.ad.placement.PlacementConfig;
import co.mellevel.lib.ad.fullscreen.AdmobFullAd;
import co.mellevel.lib.ad.fullscreen.FacebookFullAd;
import co.mellevel.lib.ad.fullscreen.HeyzapFullAd;
import co.mellevel.lib.ad.fullscreen.HomeFullAd;
import co.mellevel.lib.ad.provider.AdProvider;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.DuNativeAdAdapter;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HomeAppAd;
import co.mellevel.lib.ad.nativead.NativeMpAd;
import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.ad.video.VideoAdmobAd;
import co.mellevel.lib.stat.util.DeviceInfo;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {
    /**
     * Set by each loadConfig call from the remote config; getPlacementNames reads it, so it must
     * only be called after loadConfig has assigned it.
     */
    private static JSONObject config;
    private static AdManager instance;
    /**
     * Shared by every loadConfig call and every placement, so an ad id listed in two placements
     * maps to one provider object. setPlacement is then called on it by each placement, and the
     * last placement processed wins.
     */
    static HashMap<String, AdProvider> adCache = new HashMap<>();

    /**
     * Lazily runs initialize with the default prefs file and key if no instance exists yet.
     */
    static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            initialize(context);
        }
        return instance;
    }

    /**
     * Bucket from 0 to 99, drawn once per process and reused by every mix_ratio and
     * placement_ratio check. A given user therefore lands in the same bucket for every entry until
     * the process restarts.
     */
    private static int randomValue = new Random(System.currentTimeMillis()).nextInt(100);
    public static String userType = "newUser";

    private static String prefsName = "app.prefs";
    private static String firstLaunchKey = "first_launch_time";

    public static void initialize(Context context) {
        initialize(context, null, null);
    }

    /**
     * Only the first call does anything. A custom prefs file or key passed on a later call is
     * ignored, because instance is already set.
     */
    public static synchronized void initialize(Context context, String prefsCacheFile, String key) {
        if (instance == null) {
            instance = new AdManager();
            if (!TextUtils.isEmpty(prefsCacheFile)) {
                prefsName = prefsCacheFile;
            }
            if (!TextUtils.isEmpty(key)) {
                firstLaunchKey = key;
            }
            // Uses the application context so that no Activity context is kept.
            context = context.getApplicationContext();
            long firstLaunchTime = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .getLong(firstLaunchKey, 0L);
            // A stored value of 0 means no launch has been recorded yet, so the current time is
            // saved as the first launch.
            if (firstLaunchTime == 0L) {
                firstLaunchTime = System.currentTimeMillis();
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                        .edit().putLong(firstLaunchKey, firstLaunchTime).apply();
            }
            // 96 * 3600 * 1000 = 345,600,000 ms, which fits in an int. A user is fresh for the
            // first four days after the recorded first launch.
            boolean isFreshUser = (System.currentTimeMillis() - firstLaunchTime) < 96 * 3600 * 1000;
            if (isFreshUser) {
                FirebaseAnalytics.getInstance(context).setUserProperty("ad_user", "fresh");
            } else {
                FirebaseAnalytics.getInstance(context).setUserProperty("ad_user", "old");
            }
            FirebaseAnalytics.getInstance(context).setUserProperty("version_code", String.valueOf(DeviceInfo.getVersionCode(context)));
            FirebaseAnalytics.getInstance(context).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        }
    }

    private ArrayList<String> getPlacementNames() {
        return keysOf(config.optJSONObject("ad_placement"));
    }

    /**
     * Rebuilds the placement map on every call while reusing cached providers. If initialize never
     * stored a first-launch time, firstLaunchTime stays 0, the elapsed time is huge, and the user
     * counts as oldUser.
     */
    HashMap<String, PlacementConfig> loadConfig(Context context, String jsonId) {
        long firstLaunchTime = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getLong(firstLaunchKey, 0L);
        boolean isFreshUser = (System.currentTimeMillis() - firstLaunchTime) < 96 * 3600 * 1000;
        userType = isFreshUser ? "newUser" : "oldUser";

        HashMap<String, PlacementConfig> placementsCfg = new HashMap<>();
        // The config is looked up as jsonId plus ".json"; for example, jsonId "ads" reads
        // "ads.json".
        config = RemoteConfigManager.getJsonObject(jsonId + ".json");
        if (config == null) {
            StatAgent.recordEvent(context, "sdk101_remote_config_json_empty");
            return placementsCfg;
        }
        // Keeps the string form of the config in AdManager2 before the structure is validated.
        AdManager2.cachedConfigJson = config.toString();
        JSONObject adPlacementAll = config.optJSONObject("ad_placement");
        JSONObject configAll = config.optJSONObject("id_config");
        // Both sections are required. Without either one the result is an empty map, not a map of
        // disabled placements.
        if (adPlacementAll == null || configAll == null) {
            return placementsCfg;
        }
        ArrayList<String> placementNames = getPlacementNames();
        for (String placementId : placementNames) {
            JSONObject adPlacement = adPlacementAll.optJSONObject(placementId);
            if (adPlacement == null) {
                continue;
            }
            ArrayList<AdProvider> ads = new ArrayList<>();
            PlacementConfig pc = new PlacementConfig();
            pc.setName(placementId);
            // A placement missing the enable key counts as enabled.
            pc.setEnabled(adPlacement.optBoolean("enable", true));
            try {
                JSONArray adIdNames = adPlacement.optJSONArray("config");
                boolean autoReload = adPlacement.optBoolean("auto_reload", false);
                // A placement with no config ids is still added, with an empty ad list.
                if (adIdNames == null || adIdNames.length() == 0) {
                    pc.setAds(ads);
                    placementsCfg.put(placementId, pc);
                    continue;
                }
                //循环加载所有广告
                int perAdRatio = 0;
                for (int i = 0; i < adIdNames.length(); i++) {
                    // Each name in the placement's config array is resolved against id_config.
                    // Names with no matching entry are skipped, not treated as errors.
                    JSONObject idConfig = configAll.optJSONObject(adIdNames.getString(i));
                    if (idConfig == null) {
                        continue;
                    }
                    String type = idConfig.optString("type");
                    String adId = idConfig.optString("id");
                    String freshId = idConfig.optString("fresh_id");
                    String mixId = idConfig.optString("mix_id");
                    String freshMixId = idConfig.optString("mix_fresh_id");
                    int mixRatio = idConfig.optInt("mix_ratio", 0);
                    //如果配置了混合 ID 并且满足混合条件，使用混合 ID
                    if (randomValue < mixRatio && !TextUtils.isEmpty(mixId)) {
                        adId = mixId;
                        freshId = !TextUtils.isEmpty(freshMixId) ? freshMixId : mixId;
                    }
                    // The fresh id override is applied after the mix choice, so it can replace a
                    // mix id too.
                    if (isFreshUser && !TextUtils.isEmpty(freshId)) {
                        adId = freshId;
                    }
                    int ratio = idConfig.optInt("placement_ratio", 100);
                    // Entries whose placement_ratio is not 100 form a cumulative pick, and at most
                    // one of them is kept. For example, ratios 30 and 70 with bucket 50: 30 <= 50,
                    // so the first is skipped and evicted from the cache; 100 > 50, so the second
                    // is chosen. perAdRatio then becomes -1 and later ratio entries are skipped.
                    // Entries with a ratio of 100 are always kept.
                    if (ratio != 100) {
                        if (perAdRatio == -1) {
                            continue;
                        } else {
                            perAdRatio += ratio;
                            if (randomValue >= perAdRatio) {
                                AdProvider removed = adCache.remove(adId);
                                if (removed != null) {
                                    AdManager2.destroyAdapter(removed);
                                }
                                continue;
                            }
                            perAdRatio = -1;
                        }
                    }
                    AdProvider ad = null;
                    // Type strings not listed here leave ad null, and the entry is silently
                    // dropped from the list.
                    switch (type) {
                        case "full_admob":
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new AdmobFullAd(context, adId, autoReload);
                                adCache.put(adId, ad);
                            }
                            break;
                        case "full_fb":
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new FacebookFullAd(context, adId, autoReload);
                                adCache.put(adId, ad);
                            }
                            break;
                        case "full_home":
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new HomeFullAd(context, adId);
                                adCache.put(adId, ad);
                            }
                            break;
                        case "native_mp":
                            ad = getCachedAd(adId);
                            // When isMopubDisabled is true, no new native_mp provider is created,
                            // but one already in adCache is still used.
                            if (ad == null && !isMopubDisabled(context)) {
                                ad = new NativeMpAd(context, adId);
                                adCache.put(adId, ad);
                            }
                            break;
                        case "full_fairbird":
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                // Both app_id and the ad id must be non-empty. Otherwise nothing
                                // is created or cached and the entry is dropped.
                                String appId = idConfig.optString("app_id");
                                if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(adId)) {
                                    ad = new HeyzapFullAd(context, appId, adId);
                                    adCache.put(adId, ad);
                                }
                            }
                            break;
                        case "native_du":
                            // When isBanned returns true, the entry is dropped even if a provider
                            // for this id is already cached.
                            if (!isBanned("du_ad_ban_config")) {
                                ad = getCachedAd(adId);
                                if (ad == null) {
                                    // Integer.valueOf throws on a non-numeric id. The catch below
                                    // then ends the loop for this placement, and only the ads
                                    // added so far are kept.
                                    ad = new DuNativeAdAdapter(context, Integer.valueOf(adId));
                                    ((DuNativeAdAdapter) ad).setJsonData(idConfig.optJSONArray("fbids"));
                                    adCache.put(adId, ad);
                                }
                            }
                            break;
                        case "native_home":
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new HomeAppAd(context, adId);
                                adCache.put(adId, ad);
                            }
                            break;
                        case "native_advanced_admob":
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new AdmobNativeAd(context, adId);
                                adCache.put(adId, ad);
                            }
                            break;
                        case "native_fb":
                            //先检查该场景下是否有不同的 id，有就使用新的 id
                            String newAdId = AdStatReporter.getPlacementOverride(placementId, isFreshUser);
                            adId = TextUtils.isEmpty(newAdId) ? adId : newAdId;
                            ad = getCachedAd(adId);
                            if (ad == null && AdStatReporter.isFacebookEnabled(context)) {
                                // Retry on error defaults to true when need_retry_for_error is
                                // absent.
                                boolean needRetry = idConfig.optBoolean("need_retry_for_error", true);
                                ad = new FacebookNativeAd(context, adId, needRetry);
                                adCache.put(adId, ad);
                            }
                            break;
                        case "video_admob":
                            ad = getCachedAd(adId);
                            if (ad == null) {
                                ad = new VideoAdmobAd(context, adId);
                                adCache.put(adId, ad);
                            }
                            break;
                    }
                    if (ad != null) {
                        ad.setPlacement(placementId);
                        ads.add(ad);
                    }
                }
            } catch (Exception ignore) {
                StatAgent.recordEvent(context, "sdk100_ad_config_json_exception");
            }
            pc.setAds(ads);
            placementsCfg.put(placementId, pc);
        }

        return placementsCfg;
    }

    /**
     * Returns true for any status other than 0. Status 1 also sends a device-info event and moves
     * the status to 2, so that event is sent at most once.
     */
    private static boolean isMopubDisabled(Context context) {
        SharedPreferences prefs = AdStatReporter.getPrefs(context);
        //mopub_native_ad_status 标识，0，初始值，显示；1，首次异常，上报；2，已上报，不显示
        int status = prefs.getInt("mopub_native_ad_status", 0);
        if (status == 0) {
            return false;
        } else if (status == 1) {
            Map<String, String> params = new HashMap<>();
            params.put("brand", Build.BRAND);
            params.put("sdk_version", String.valueOf(Build.VERSION.SDK_INT));
            params.put("model", Build.MODEL);
            StatAgent.recordEventWithMap(context, "mopub_ads_not_responding", params);
            AdStatReporter.getPrefs(context).edit().putInt("mopub_native_ad_status", 2).apply();
            return true;
        } else {
            return true;
        }
    }

    private AdProvider getCachedAd(String adId) {
        return adCache.get(adId);
    }

    //获取 JSON 对象下所有键
    private ArrayList<String> keysOf(JSONObject json) {
        // A null object gives an empty list, so a missing ad_placement section produces no
        // placements.
        ArrayList<String> keys = new ArrayList<>();
        if (json == null) {
            return keys;
        }
        Iterator<String> level = json.keys();
        while (level.hasNext()) {
            keys.add(level.next());
        }

        return keys;
    }

    /**
     * The check runs in two stages. On devices below API 21 (Lollipop), the du_ad_ban_config key
     * is checked against a fixed brand list, compared ignoring case. After that, for any key, the
     * remote JSON under banConfigKey bans the device only if SDK_INT is listed in ban_sdk_versions
     * and the brand matches ban_brands or the model contains a ban_models entry.
     */
    public static boolean isBanned(String banConfigKey) {
        if (TextUtils.isEmpty(banConfigKey)) {
            return false;
        }
        int currentSdk = Build.VERSION.SDK_INT;
        String currentBrand = Build.BRAND;
        if (currentSdk < Build.VERSION_CODES.LOLLIPOP) {
            if (TextUtils.equals(banConfigKey, "du_ad_ban_config")) {
                String[] duBanList = {"Xiaomi",
                        "HTC",
                        "Lenovo",
                        "alps",
                        "JYL",
                        "Huawei",
                        "Sony",
                        "Oppo",
                        "asus",
                        "Acer"};
                for (String brand : duBanList) {
                    if (brand.equalsIgnoreCase(currentBrand)) {
                        return true;
                    }
                }
            }
        }
        JSONObject banConfig = RemoteConfigManager.getJsonObject(banConfigKey);
        if (banConfig != null) {
            try {
                // getJSONArray throws when ban_sdk_versions is missing. The catch below then makes
                // the result false, so brand and model lists have no effect without it.
                JSONArray banSdkVersions = banConfig.getJSONArray("ban_sdk_versions");
                boolean sdkBan = false;
                if (banSdkVersions != null) {
                    for (int i = 0; i < banSdkVersions.length(); i++) {
                        if (currentSdk == banSdkVersions.getInt(i)) {
                            sdkBan = true;
                            break;
                        }
                    }
                }
                if (sdkBan) {
                    JSONArray banBrands = banConfig.optJSONArray("ban_brands");
                    if (banBrands != null) {
                        for (int i = 0; i < banBrands.length(); i++) {
                            String banBrand = banBrands.getString(i);
                            if (!TextUtils.isEmpty(banBrand) && banBrand.equalsIgnoreCase(currentBrand)) {
                                return true;
                            }
                        }
                    }

                    // Models match by lowercase substring. For example, the entry "sm-g" bans a
                    // device whose model is "SM-G930F".
                    String currentModel = Build.MODEL;
                    if (!TextUtils.isEmpty(currentModel)) {
                        currentModel = currentModel.toLowerCase(Locale.US);
                        JSONArray banModels = banConfig.optJSONArray("ban_models");
                        if (banModels != null) {
                            for (int i = 0; i < banModels.length(); i++) {
                                String banModel = banModels.getString(i);
                                if (!TextUtils.isEmpty(banModel)) {
                                    banModel = banModel.toLowerCase(Locale.US);
                                    if (currentModel.contains(banModel)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException ignore) {
            }
        }

        return false;
    }
}
