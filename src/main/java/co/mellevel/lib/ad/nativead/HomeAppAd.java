/*
 * Serves app promotions configured in the remote "home_ad_config" JSON as native ads. load() runs
 * on the main thread and hands pickAndLoadAd() to a single-thread executor. That task skips
 * installed apps, entries already shown their daily limit and the last content id, then draws one
 * entry weighted by its ratio. applyAdConfig() copies the entry's fields, and the main-thread
 * handler then caches its icon and image under the cache's pic directory. registerView() wires
 * clicks and records a show with per-day counters in "ad.prefs". A click launches the installed
 * app, opens the tracking URL or market page, or views the click URL.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.fullscreen.HomeFullAd;
import co.mellevel.lib.ad.provider.AdCallback;
import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAppAd extends NativeAdBase2 {
    private String placementId;
    private String packageName;
    private String iconName;
    private String clickUrl;
    private String imageName;
    private View clickView;
    /**
     * Per-entry show limit taken from "show_times". pickAndLoadAd() overwrites it for each entry
     * it scans, and resetState() restores the default of 2.
     */
    private int showTimes = 2;

    /**
     * Written on the executor thread and read from the main thread.
     */
    private volatile boolean loading = false;
    private volatile boolean loaded = false;
    private boolean paused = false;
    /**
     * Created on demand by pickAndLoadAd() and shut down by cleanupTask. It is replaced whenever
     * it is null or shut down.
     */
    private ExecutorService executor;

    /**
     * Content id of the current pick. resetState() leaves it in place, so the next pick skips the
     * same entry.
     */
    private String contentId;
    /**
     * The entry's layout_type, or -1 when the entry has none. It is sent with show and click
     * events only for HomeFullAd instances.
     */
    public int layoutType;

    /**
     * Main-thread handler for the cache work and the delayed cleanup. It is created in the
     * constructor only on the main thread, and otherwise lazily by load().
     */
    private Handler handler;
    //跟踪上报方式，默认直接跟踪上报
    private boolean useTrackUrl = true;

    public HomeAppAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
        // A Handler built here binds to the constructing thread's looper, so it is only made on
        // the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handler = new Handler();
        }
        // Starts from a clean state, which also clears any listener.
        resetState();
    }

    @Override
    public void registerView(View clickView) {
        this.clickView = clickView;
        // clickView gets the click listener directly. setTouchListeners() skips clickView itself
        // and wires only its descendants.
        this.clickView.setOnClickListener(clickListener);
        setTouchListeners(this.clickView);

        // Each registration counts as a show, so registering the same ad twice records two shows.
        recordShow();
    }

    private void recordShow() {
        reportShowDefault(this);

        // Clicks send the same placement, content_id and stat parameters.
        final Map<String, String> params = new HashMap<>();
        params.put("placement", getPlacement());
        params.put("content_id", contentId);
        params.put("stat", getPlacement() + "/" + contentId);
        if (this instanceof HomeFullAd && layoutType != -1) {
            params.put("layout_type", String.valueOf(layoutType));
        }
        // A stored home_app_type replaces "1011" in the event name; for example, type "7" gives
        // "sdk7_home_app_show".
        String type = AdStatReporter.getString(context, "home_app_type");
        String showEventName = "sdk1011_home_app_show";
        if (!TextUtils.isEmpty(type)) {
            showEventName = showEventName.replace("1011", type);
        }
        StatAgent.recordEventWithMap(context, showEventName, params);

        // Counts are kept per content id, with one shared window start. The window timestamp moves
        // only when the previous one is over a day old, so it marks the start of the current day
        // window.
        if (!TextUtils.isEmpty(contentId)) {
            SharedPreferences feedAdPref = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
            long lastTime = feedAdPref.getLong("pref_home_ad_show_time", 0);
            int showTime = feedAdPref.getInt(contentId, 0) + 1;
            if (System.currentTimeMillis() - lastTime > DateUtils.DAY_IN_MILLIS) {
                feedAdPref.edit().putLong("pref_home_ad_show_time", System.currentTimeMillis())
                        .putInt(contentId, showTime).apply();
            } else {
                feedAdPref.edit().putInt(contentId, showTime).apply();
            }
        }
    }

    @Override
    public void registerView(View clickView, List<View> nonClickViews) {
        this.clickView = clickView;
        // Views in this list and their descendants get the click listener attached on touch-down,
        // so they respond to taps. clickView itself gets no listener in this overload.
        for (View v : nonClickViews) {
            setTouchListeners(v);
        }

        recordShow();
    }

    @Override
    public void unregisterView() {
        // Clears listeners only from clickView and its descendants.
        if (clickView != null) {
            clickView.setOnClickListener(null);
            clearTouchListeners(clickView);
            clickView = null;
        }
    }

    @Override
    public void reload() {
        // While paused the current state is kept, and isLoaded() also reports true.
        if (paused) return;

        // resetState() sets loaded to false, which load() requires before it picks again.
        resetState();
        load();
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isReloadable() {
        return false;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public String getPid() {
        return placementId;
    }

    @Override
    public void load() {
        // Calls from other threads are dropped without effect, because the handler created below
        // has to belong to the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }

        if (handler == null) {
            handler = new Handler();
        }

        if (paused) {
            return;
        }


        // A loaded ad is kept. Only reload() clears loaded and allows a new pick.
        if (!loaded) {
            loading = true;

            pickAndLoadAd();

            // Reported when the request starts; the pick itself finishes later on the executor.
            AdStatReporter.report(context, "sdk100_load_", getPlacement(), getProviderName());
        }
    }

    private void pickAndLoadAd() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // cancel the pending executor shutdown before loading again
                handler.removeCallbacks(cleanupTask);

                SharedPreferences feedAdPref = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
                long lastTime = feedAdPref.getLong("pref_home_ad_show_time", 0);
                // Once the window started by recordShow() is more than a day old, every show
                // counter in "ad.prefs" is dropped.
                if (System.currentTimeMillis() - lastTime > DateUtils.DAY_IN_MILLIS) {
                    feedAdPref.edit().clear().apply();
                }

                JSONObject configValue = RemoteConfigManager.getRemoteJsonObject("home_ad_config");
                if (configValue != null) {
                    try {
                        // Cached images are pruned before picking, so files for installed or
                        // removed entries do not pile up.
                        cleanCache(configValue);

                        String placement = getPlacement();
                        JSONArray apps = null;
                        // A list under this placement takes priority; otherwise the shared "home_ad"
                        // list is used.
                        if (!TextUtils.isEmpty(placement) && configValue.has(placement)) {
                            apps = configValue.getJSONArray(placement);
                        }
                        if (apps == null) {
                            // getJSONArray throws when "home_ad" is absent. The catch below then
                            // ends the load with nothing picked.
                            apps = configValue.getJSONArray("home_ad");
                        }

                        JSONArray notInstalledAppList = new JSONArray();
                        for (int i = 0; i < apps.length(); i++) {
                            JSONObject app = apps.getJSONObject(i);

                            String installedAppPkg = app.optString("app_pkg_name");
                            // An entry without a package name is always a candidate. Otherwise its
                            // app must not be installed.
                            if (TextUtils.isEmpty(installedAppPkg) || !AdStatReporter.isAppInstalled(context, installedAppPkg)) {
                                String appContentId = app.optString("content_id");

                                showTimes = app.optInt("show_times", 2);
                                // An entry without a content_id has no counter and is never
                                // capped. For example, show_times 2 with a stored count of 2
                                // excludes the entry.
                                if (TextUtils.isEmpty(appContentId) || feedAdPref.getInt(appContentId, 0) < showTimes) {
                                    notInstalledAppList.put(app);
                                }
                            }
                        }

                        // Nothing eligible: loading ends with the cleanup scheduled and no listener
                        // called.
                        if (notInstalledAppList.length() == 0) {
                            loading = false;
                            handler.postDelayed(cleanupTask, 10 * 1000);
                            return;
                        }

                        // Remove the last loaded ad to ensure we load a different one
                        JSONArray list = new JSONArray();
                        int total = 0;
                        for (int i = 0; i < notInstalledAppList.length(); i++) {
                            JSONObject app = notInstalledAppList.getJSONObject(i);
                            // If the previous entry is the only eligible one, the list stays
                            // empty, total stays 0 and nothing is loaded.
                            if (!TextUtils.equals(contentId, app.optString("content_id"))) {
                                // A missing ratio weighs 100, e.g. ratios 100 and 300 give total
                                // 400 and the first entry covers draws 0..99.
                                total += app.optInt("ratio", 100);
                                list.put(app);
                            }
                        }

                        int random = 0;
                        Random r = new Random(System.currentTimeMillis());
                        // nextInt needs a positive bound. A total of 0 (an empty list or all
                        // ratios 0) draws 0, which the loop below cannot match.
                        if (total <= 0) {
                            random = 0;
                        } else {
                            random = r.nextInt(total);
                        }
                        int cumulativeRatio = 0;
                        // Example: with ratios 100 and 300 and a draw of 250, the first cumulative
                        // value of 100 fails and the second, 400, passes, so the second entry is
                        // chosen.
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject app = list.getJSONObject(i);
                            cumulativeRatio += app.optInt("ratio", 100);
                            // The comparison uses <, so a draw equal to a boundary goes to the
                            // next entry, and an entry of ratio 0 is never picked.
                            if (random < cumulativeRatio) {
                                // Fields are set on the executor thread. Caching is posted to the
                                // handler so it runs on the main thread.
                                applyAdConfig(app);
                                loaded = true;

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cacheIcon();
                                        cacheImage();
                                    }
                                });
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // ignore the exception.
                    }
                }

                // Reached after a pick, a draw that matched nothing, or a swallowed exception. The
                // empty-list case above returns early after the same two steps.
                loading = false;
                handler.postDelayed(cleanupTask, 10 * 1000);
            }
        };

        // A shut-down executor cannot accept tasks, so a new one is made in that case.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(task);
    }

    /**
     * Posted ten seconds after each pick. Each new task removes it when the task starts, so the
     * executor stays alive while loads keep arriving within that window.
     */
    private Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
                // Setting it to null makes the next pickAndLoadAd() create a new executor.
                executor = null;
            }
        }
    };

    private void applyAdConfig(JSONObject app) {
        // optString yields "" for a missing key, and TextUtils.isEmpty treats that the same as
        // absent throughout this class.
        packageName = app.optString("app_pkg_name");
        iconName = app.optString("icon_name");
        imageName = app.optString("image_name");
        title = app.optString("ad_name");
        shortDesc = app.optString("ad_desc");
        iconUrl = app.optString("icon_url");
        imageUrl = app.optString("image_url");
        callToAction = app.optString("action");
        clickUrl = app.optString("ad_click");
        contentId = app.optString("content_id");
        layoutType = app.optInt("layout_type", -1);
        useTrackUrl = app.optBoolean("use_track_url", true);
    }

    /**
     * contentId, placementId, paused, the executor and the handler are left untouched, so the last
     * pick is still known for exclusion.
     */
    private void resetState() {
        packageName = null;
        iconName = null;
        imageName = null;
        shortDesc = null;
        iconBitmap = null;
        imageBitmap = null;
        iconUrl = null;
        imageUrl = null;
        callToAction = null;
        clickUrl = null;
        loading = false;
        loaded = false;
        title = null;
        iconListener = null;
        imageListener = null;
        imageLoaded = false;
        iconLoaded = false;
        layoutType = -1;
        // A listener set by the caller is dropped here too, on every reload() and on a download
        // failure.
        listener = null;
        showTimes = 2;
        useTrackUrl = true;
    }

    @Override
    public boolean isLoaded() {
        // While paused this returns true without checking any asset.
        if (paused) return true;
        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)) {
            return false;
        }

        // HomeFullAd instances skip the aspect check.
        if (!(this instanceof HomeFullAd)) {
            // Without an icon, the big image must have a width / height ratio of at least 0.85
            if (TextUtils.isEmpty(iconUrl) && imageLoaded && imageBitmap != null) {
                // Example: a 600x800 image gives 0.75 and is rejected, while 800x600 gives 1.33
                // and passes.
                float ratio = imageBitmap.getWidth() / ((float) imageBitmap.getHeight());
                if (ratio < 0.85f) {
                    return false;
                }
            }
        }

        if (!loaded) {
            return false;
        }

        // Every URL the entry names must have its asset loaded, so an entry with both an image and
        // an icon needs both.
        if (!TextUtils.isEmpty(imageUrl)) {
            if (!imageLoaded) {
                return false;
            }
        }

        if (!TextUtils.isEmpty(iconUrl)) {
            if (!iconLoaded) {
                return false;
            }
        }
        return loaded;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    public boolean isAppInstalled() {
        return !TextUtils.isEmpty(packageName) && AdStatReporter.isAppInstalled(context, packageName);
    }

    private void cacheIcon() {
        // Both a file name and a URL are needed, because the name forms the cache path.
        if (TextUtils.isEmpty(iconName) || TextUtils.isEmpty(iconUrl)) {
            return;
        }

        // 图片下载到缓存中
        String dir = context.getCacheDir().getPath() + "/pic/";
        String path = dir + iconName;
        final File file = new File(path);
        // A cached file is decoded right away on the calling thread.
        if (file.exists()) {
            iconLoaded = true;
            iconBitmap = BitmapFactory.decodeFile(path);
        } else {
            new File(dir).mkdirs();

            // loadIcon() receives the target path. setDownloadCallback() then installs a listener
            // whose onAdFailed resets the pick.
            loadIcon(path);
            setDownloadCallback();
        }
    }

    /**
     * Resets the ad state when a download fails.
     */
    private synchronized void setDownloadCallback() {
        // A default listener is installed only when none is set, so a listener the caller set is
        // kept. The resetState() in onAdFailed clears this listener as well.
        if (listener == null) {
            listener = new AdCallback() {
                @Override
                public void onAdFailed() {
                    super.onAdFailed();

                    resetState();
                }
            };
        }
    }

    private void cacheImage() {
        if (TextUtils.isEmpty(imageName) || TextUtils.isEmpty(imageUrl)) {
            return;
        }

        String dir = context.getCacheDir().getPath() + "/pic/";
        String path = dir + imageName;
        File file = new File(path);
        if (file.exists()) {
            try {
                imageBitmap = BitmapFactory.decodeFile(path);
                imageLoaded = true;
            } catch (OutOfMemoryError e) {
                imageLoaded = false;
                StatAgent.recordEventWithParamString(context, "load_big_image_file_exception", imageName);
            }
        } else {
            new File(dir).mkdirs();

            loadImage(path);
            setDownloadCallback();
        }
    }

    private void cleanCache(JSONObject configValue) {
        // Entries are gathered from every array-valued key of the config, not just the current
        // placement, so files used by other placements are kept.
        JSONArray configArray = new JSONArray();
        Iterator<String> keys = configValue.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray array = configValue.optJSONArray(key);
            if (array == null) {
                continue;
            }
            for (int i = 0; i < array.length(); i++) {
                try {
                    configArray.put(array.get(i));
                } catch (JSONException exception) {
                    // ignore the exception.
                }
            }
        }

        String dir = context.getCacheDir().getPath() + "/pic/";
        File file = new File(dir);
        File[] files = file.listFiles();

        List<String> nameList = new ArrayList<>();
        // With no files there is nothing to prune. With files but no listed names, every file is
        // deleted.
        if (files != null && files.length > 0) {
            for (int i = 0; i < configArray.length(); i++) {
                try {
                    JSONObject app = configArray.getJSONObject(i);
                    String installedAppPkg = app.optString("app_pkg_name");
                    // Assets of installed apps are left off the keep list, so their files are
                    // deleted.
                    if (!TextUtils.isEmpty(installedAppPkg) && AdStatReporter.isAppInstalled(context, installedAppPkg)) {
                        continue;
                    }
                    String configIconName = app.optString("icon_name");
                    String configImageName = app.optString("image_name");
                    if (!TextUtils.isEmpty(configIconName) && nameList.indexOf(configIconName) == -1) {
                        nameList.add(configIconName);
                    }
                    if (!TextUtils.isEmpty(configImageName) && nameList.indexOf(configImageName) == -1) {
                        nameList.add(configImageName);
                    }
                } catch (Exception exception) {
                    // ignore the exception.
                }
            }

            for (File f : files) {
                String name = f.getName();
                boolean isNeedRemove = true;
                for (String s : nameList) {
                    // Matching is by substring: a file is kept if its name contains any listed
                    // name, so "icon.png.tmp" survives when "icon.png" is listed.
                    if (name.contains(s)) {
                        isNeedRemove = false;
                        break;
                    }
                }
                if (isNeedRemove) {
                    f.delete();
                }
            }
        }
    }

    @Override
    public String getProviderName() {
        return "native_home";
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // An entry with neither a package nor a URL ignores taps and records no click.
            if (TextUtils.isEmpty(packageName) && TextUtils.isEmpty(clickUrl)) {
                return;
            }

            if (!TextUtils.isEmpty(packageName) && AdStatReporter.isAppInstalled(context, packageName)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    // NEW_TASK lets the launch start even when the view's context is not an
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                }
            } else if (!TextUtils.isEmpty(packageName)) {
                // Stores the click time under the package name and the content id under
                // "<package>_id" in the reporter's preferences.
                AdStatReporter.getPrefs(context).edit().putLong(packageName, System.currentTimeMillis())
                        .putString(packageName + "_id", contentId)
                        .apply();
                // use_track_url chooses between opening the click URL and opening the market page
                // for the package.
                if (useTrackUrl) {
                    AdStatReporter.openUrl(context, clickUrl);
                } else {
                    AdStatReporter.openMarket(context, packageName);
                }
            } else {
                // Without a package name, the click URL is opened with a plain VIEW intent.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(clickUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }

            // Stats are reported after the navigation attempt, using the same parameters as the
            // show event.
            reportClick(HomeAppAd.this);

            final Map<String, String> params = new HashMap<>();
            params.put("placement", getPlacement());
            params.put("content_id", contentId);
            params.put("stat", getPlacement() + "/" + contentId);
            if (HomeAppAd.this instanceof HomeFullAd && layoutType != -1) {
                params.put("layout_type", String.valueOf(layoutType));
            }
            String type = AdStatReporter.getString(context, "home_app_type");
            String clickEventName = "sdk1011_home_app_click";
            if (!TextUtils.isEmpty(type)) {
                clickEventName = clickEventName.replace("1011", type);
            }
            StatAgent.recordEventWithMap(context, clickEventName, params);

            if (listener != null) {
                listener.onAdClicked();
            }


        }
    };

    private void setTouchListeners(View view) {
        // Walks the tree depth first. Each view other than clickView gets a touch listener that
        // sets clickListener on touch-down and returns false, so the touch goes on to normal click
        // handling.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                setTouchListeners(child);
            }
        }

        if (view != clickView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setOnClickListener(clickListener);
                    }
                    return false;
                }
            });
        }
    }

    private void clearTouchListeners(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                clearTouchListeners(child);
            }
        }

        if (view != clickView) {
            // Every view except clickView gets a touch listener that does nothing and loses its
            // click listener, which undoes setTouchListeners().
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            view.setOnClickListener(null);
        }
    }
}
