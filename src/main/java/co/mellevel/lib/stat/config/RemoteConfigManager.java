/*
 * Reads configuration values from Firebase Remote Config. When a remote value is empty, it falls
 * back to JSON text bundled as an app asset. init must run first: it stores the application
 * context that asset reads need, then sets defaults and starts a fetch that is activated on
 * success. Asset values are kept in the static jsonCache under the key without its .json part, so
 * later lookups can skip the asset read.
 */
package co.mellevel.lib.stat.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.mellevel.lib.stat.util.Logger;

public class RemoteConfigManager {

    /**
     * Holds the application context, not the caller's, so this static field does not keep an
     * activity alive. It stays null until init runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * getJsonObjectWithFallback stores JSONObject values here and getStringWithFallback stores
     * strings. getCachedJsonObject returns null for a string entry, so in that case the asset is
     * read again.
     */
    private static JSONObject jsonCache = new JSONObject();

    public static void init(Context context, Map<String, Object> defaultParams) {
        appContext = context.getApplicationContext();

        FirebaseApp.initializeApp(appContext);
        fetchConfig(defaultParams);
    }

    public static void fetchConfig(Map<String, Object> defaultParams) {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().build());
        // Until a fetched value is activated, getString returns these defaults.
        mFirebaseRemoteConfig.setDefaults(defaultParams);
        // cache expiration in seconds
        long cacheExpiration = 7200;
        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // A failed fetch leaves the active values, defaults included, unchanged.
                    FirebaseRemoteConfig.getInstance().activateFetched();
                }
            }
        });
    }

    public static String getRemoteString(String key) {
        // Lets callers pass a file name: 'ads.json' and 'ads' read the same remote parameter.
        return FirebaseRemoteConfig.getInstance().getString(stripJsonSuffix(key));
    }

    public static JSONObject getRemoteJsonObject(String key) {
        try {
            String data = FirebaseRemoteConfig.getInstance().getString(stripJsonSuffix(key));
            // An empty string means the key has no value. Text that is not valid JSON is caught
            // and also yields null.
            if (!TextUtils.isEmpty(data)) {
                return new JSONObject(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject getJsonObject(@NonNull String key) {
        return getJsonObjectWithFallback(key, true);
    }

    public static JSONObject getJsonObjectWithFallback(String key, boolean forceDefaultFallback) {
        // This check also keeps a null key away from stripJsonSuffix, which would throw on it.
        if (TextUtils.isEmpty(key)) return null;

        JSONObject result = null;
        String data = getRemoteString(key);
        if (!TextUtils.isEmpty(data)) {
            try {
                result = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A remote value that is not valid JSON is treated like a missing one, so the fallback
        // still runs.
        if (result != null) return result;

        if (forceDefaultFallback) {
            try {
                JSONObject object = getCachedJsonObject(stripJsonSuffix(key));
                if (object != null) return object;

                // The key is passed as given, and readAssetText adds .json only when it is absent.
                data = readAssetText(key);
                if (!TextUtils.isEmpty(data)) {
                    object = new JSONObject(data);
                    jsonCache.put(stripJsonSuffix(key), object);
                    return object;
                }
            } catch (Exception e) {
                // A malformed asset ends up here and the method returns null.
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    public static String getString(@NonNull String key) {
        return getStringWithFallback(key, true);
    }

    public static String getStringWithFallback(String key, boolean forceDefaultFallback) {
        // There is no empty-key check, so a null key throws in stripJsonSuffix.
        String data = getRemoteString(key);
        if (!TextUtils.isEmpty(data)) {
            return data;
        }
        if (forceDefaultFallback) {
            try {
                // optString returns a cached JSONObject as its JSON text.
                data = getCachedString(stripJsonSuffix(key));
                if (!TextUtils.isEmpty(data)) {
                    return data;
                }

                data = readAssetText(key);
                if (!TextUtils.isEmpty(data)) {
                    try {
                        // Bracketed text is parsed and cached in compact form, for example '[1,
                        // 2]' becomes '[1,2]'. Other text is cached as read.
                        if (data.startsWith("[") && data.endsWith("]")) {
                            JSONArray array = new JSONArray(data);
                            jsonCache.put(stripJsonSuffix(key), array.toString());
                        } else if (data.startsWith("{") && data.endsWith("}")) {
                            JSONObject object = new JSONObject(data);
                            jsonCache.put(stripJsonSuffix(key), object.toString());
                        } else {
                            jsonCache.put(stripJsonSuffix(key), data);
                        }
                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                    }
                }
                // Returns the raw asset text, not the compact cached form, or null when the asset
                // is missing.
                return data;
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    public static boolean isMissing(String key) {
        // A valid asset that has not been read yet still counts as missing.
        return TextUtils.isEmpty(getRemoteString(key)) && !jsonCache.has(stripJsonSuffix(key));
    }

    private static String stripJsonSuffix(String url) {
        // Cuts at the first .json anywhere in the string, so 'a.json.bak' becomes 'a'.
        int index = url.indexOf(".json");
        if (index != -1) {
            return url.substring(0, index);
        }
        return url;
    }

    private static String addJsonSuffix(String fileName) {
        // Checks for .json anywhere in the name, so 'a.json.bak' gets no extra suffix.
        if (!fileName.contains(".json")) {
            return fileName + ".json";
        }
        return fileName;
    }

    private static String readAssetText(String key) {
        try {
            AssetManager asset = appContext.getAssets();
            // Any failure, including a null appContext before init, is logged and yields null.
            InputStream data = asset.open(addJsonSuffix(key));
            return readStream(data);
        } catch (Throwable e) {
            Logger.log("stat_FirebaseConfigManager", "getJsonFromAssets:" + e.getMessage());
            return null;
        }
    }

    private static JSONObject getCachedJsonObject(String key) {
        if (jsonCache.has(key)) {
            return jsonCache.optJSONObject(key);
        }
        return null;
    }

    private static String getCachedString(String key) {
        if (jsonCache.has(key)) {
            return jsonCache.optString(key);
        }
        return null;
    }

    private static String readStream(InputStream is) throws IOException {
        InputStreamReader isr = new InputStreamReader(is, "UTF-8");
        StringBuilder sb = new StringBuilder();
        try {
            char[] mInputBuffer = new char[8192];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = isr.read(mInputBuffer, 0, mInputBuffer.length)) > 0) {
                sb.append(mInputBuffer, 0, len);
            }
        } catch (EOFException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the asset stream, even when a read throws.
            isr.close();
        }
        return sb.toString();
    }
}
