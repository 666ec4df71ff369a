/*
 * Sends API requests to servers chosen through ServerRegistry, building a fresh Retrofit
 * ApiService for each attempt on HttpClientProvider's OkHttp client with a plain-string converter.
 * Most methods make at most two attempts. A success returns the body; a 408, a 5xx or an
 * IOException advances a ServerRegistry index and tries again; any other HTTP error is logged and
 * yields null. Some methods throw AuthorizeException on 401 or 403. The last two methods signal
 * failure by throwing IOException. The VPN-aware methods switch to the bypass URL list and its
 * index while the VPN is running.
 */
package co.mellevel.lib.net.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.cache.ServerRegistry;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.stat.util.DeviceInfo;
import co.mellevel.lib.stat.util.Logger;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

public class ApiClient {
    private static final String TAG = "ApiClient";
    /**
     * One static generator is shared by every call for the per-attempt nonces.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    /**
     * Collects the device and app fields that postDeviceInfo sends as one JSON object; the lint
     * suppression covers the ANDROID_ID read. The imsi key holds the SIM operator string and is
     * added only when a telephony service exists and reports a non-empty value, so on a device
     * without a SIM the key is absent rather than empty.
     */
    @SuppressLint("HardwareIds")
    private static JSONObject buildDeviceInfo(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String simOperator = telephonyManager.getSimOperator();
            if (!TextUtils.isEmpty(simOperator)) {
                json.put("imsi", simOperator);
            }
        }
        String appUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID is replaced by a random UUID that is not stored, so in that
        // case each call sends a different app_uuid.
        if (TextUtils.isEmpty(appUuid)) {
            appUuid = UUID.randomUUID().toString();
        }
        json.put("app_type", VpnUtils.getMetaDataInt(context, "app_type"));
        json.put("app_uuid", appUuid);
        json.put("os_name", "Android");
        json.put("os_ver", Build.VERSION.RELEASE);
        // Locale.toString gives language and region joined by an underscore, e.g. "en_US", or just
        // "en" when no region is set.
        json.put("os_lang", Locale.getDefault().toString());
        json.put("dev_manufacturer", Build.MANUFACTURER);
        json.put("dev_model", Build.MODEL);
        json.put("app_dist_channel", "google_play");
        json.put("app_package_name", context.getPackageName());
        json.put("app_ver_code", DeviceInfo.getVersionCode(context));
        json.put("app_ver_name", DeviceInfo.getVersionName(context));
        json.put("country", DeviceInfo.getCountry(context));
        return json;
    }

    // Two attempts; on timeout, 5xx or I/O failure the next server is tried.
    public static String postDeviceInfo(Context context) throws JSONException, AuthorizeException {
        // All later lookups use the application context, so the caller's Context (for example an
        // Activity) is not held during the network work.
        Context applicationContext = context.getApplicationContext();
        // The attempt counter is decremented at the bottom of each pass, so the body runs with i =
        // 2 and then i = 1: at most two attempts.
        int i = 2;
        // Built once before the loop; each retry only overwrites the nonce key, and the header map
        // is likewise reused with its two keys overwritten.
        JSONObject deviceInfo = buildDeviceInfo(applicationContext);
        Map<String, String> map = new HashMap<>();
        while (i > 0) {
            try {
                String nextServerUrl = ServerRegistry.getServerUrl();
                // A new service is built on every attempt because the base URL can change after
                // the previous attempt advanced the server index.
                ApiService service = new Retrofit.Builder().client(HttpClientProvider.getClient())
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl(nextServerUrl)
                        .build().create(ApiService.class);
                // Each attempt draws a fresh value from 0 to 9,999,999 as an unpadded decimal
                // string, e.g. 482 becomes "482". The same string goes into the body and into the
                // X-Auth-Token computation, so both always change together.
                String nonce = String.valueOf(NONCE_RANDOM.nextInt(10000000));
                deviceInfo.put("nonce", nonce);
                map.put("X-Auth-Token", VpnUtils.computeAuthToken(applicationContext, nonce));
                map.put("User-Agent", VpnUtils.getUserAgent(applicationContext));
                // execute() blocks until the response arrives, so this must run off Android's main
                // thread.
                Response<String> response = service.postDeviceInfo(map, deviceInfo.toString()).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
                int code = response.code();
                // 401 and 403 end the method at once with AuthorizeException, without trying
                // another server. Other codes split into retryable and final.
                if (code != 401 && code != 403) {
                    // Retryable means 408 or any code whose decimal text starts with 5. For
                    // example, 503 is retried, while 404 gives "404", which is neither, so it is
                    // logged and null is returned.
                    if (code != 408 && !String.valueOf(code).startsWith("5")) {
                        if (response.errorBody() != null) {
                            Logger.log(TAG, "connection error " + code + "/" + response.errorBody().string());
                            return null;
                        }
                        Logger.log(TAG, "connection error " + code + "/" + response.message());
                        return null;
                    } else if (response.errorBody() != null) {
                        Logger.log(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        Logger.log(TAG, "connection error " + code + "/" + response.message());
                    }
                    // Only retryable codes reach here; the next pass reads the URL after this
                    // advance.
                    ServerRegistry.nextServerIndex();
                } else {
                    Logger.log(TAG, "unauthorized " + code);
                    throw new AuthorizeException("unauthorized");
                }
            } catch (IOException e) {
                // Connection failures and timeouts land here, and so does an IOException raised
                // while reading an error body inside the try.
                ServerRegistry.nextServerIndex();
            }
            i--;
        }
        // Reached only when both attempts failed in a retryable way. The caller gets the same null
        // as for a final HTTP error.
        return null;
    }

    /**
     * Runs the queryRemain call with caller-supplied headers and body, using the same two-attempt
     * failover as postDeviceInfo. There is no auth check: 401 and 403 fall into the final branch
     * and return null.
     */
    public static String postWithHeaders(Map<String, String> map, String str) {
        int i = 2;
        while (i > 0) {
            try {
                String nextServerUrl = ServerRegistry.getServerUrl();
                Response<String> response = new Retrofit.Builder().client(HttpClientProvider.getClient())
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl(nextServerUrl)
                        .build()
                        .create(ApiService.class)
                        .queryRemain(map, str).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
                int code = response.code();
                // Example: 500 is 5-prefixed, so the method logs, advances the index and takes the
                // second attempt; 400 goes to the else branch and returns null.
                if (code == 408 || String.valueOf(code).startsWith("5")) {
                    if (response.errorBody() != null) {
                        Logger.log(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        Logger.log(TAG, "connection error " + code + "/" + response.message());
                    }
                    ServerRegistry.nextServerIndex();
                } else {
                    if (response.errorBody() != null) {
                        Logger.log(TAG, "connection error " + code + "/" + response.errorBody().string());
                        return null;
                    }
                    Logger.log(TAG, "connection error " + code + "/" + response.message());
                    return null;
                }
            } catch (IOException e) {
                ServerRegistry.nextServerIndex();
            }
            i--;
        }
        return null;
    }

    /**
     * Runs the fetchServers call on a copy of the shared client with a 20-second (20000 ms) read
     * timeout. OkHttp's newBuilder keeps the base client's connection pool and dispatcher, so only
     * the timeout differs.
     */
    public static String postWithTimeout(Context context, Map<String, String> map, String str) throws AuthorizeException {
        OkHttpClient okHttpClient = HttpClientProvider.getClient().newBuilder()
                .readTimeout(20000, TimeUnit.MILLISECONDS).build();
        VpnConnectionManager vpnConnectionManager = VpnConnectionManager.getInstance(context);
        int i = 2;
        while (i > 0) {
            // VPN state is read afresh on each pass. If it changes between attempts, the first try
            // and the retry can use different lists.
            boolean bypass = vpnConnectionManager.isVpnRunning();
            try {
                String nextServerUrl = bypass ? ServerRegistry.getBypassServerUrl() : ServerRegistry.getServerUrl();
                Response<String> response = new Retrofit.Builder().client(okHttpClient)
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl(nextServerUrl)
                        .build()
                        .create(ApiService.class)
                        .fetchServers(map, str)
                        .execute();

                if (response.isSuccessful()) {
                    return response.body();
                }
                int code = response.code();
                // Unlike postWithFallbackHost and sendWithFallbackHost, this method treats 401 and
                // 403 as an authorization failure and throws.
                if (code != 401 && code != 403) {
                    if (code == 408 || String.valueOf(code).startsWith("5")) {
                        if (response.errorBody() != null) {
                            Logger.log(TAG, "connection error " + code + "/" + response.errorBody().string());
                        } else {
                            Logger.log(TAG, "connection error " + code + "/" + response.message());
                        }
                        // The index that is advanced always belongs to the list the URL came from,
                        // chosen by this pass's bypass value.
                        if (bypass) {
                            ServerRegistry.nextBypassIndex();
                        } else {
                            ServerRegistry.nextServerIndex();
                        }
                    } else {
                        if (response.errorBody() != null) {
                            Logger.log(TAG, "connection error " + code + "/" + response.errorBody().string());
                            return null;
                        }
                        Logger.log(TAG, "connection error " + code + "/" + response.message());
                        return null;
                    }
                } else {
                    Logger.log(TAG, "unauthorized " + code);
                    throw new AuthorizeException("unauthorized");
                }
            } catch (IOException e) {
                // Advances the index of the list the URL came from, even if the VPN state changed
                // during the call.
                if (bypass) {
                    ServerRegistry.nextBypassIndex();
                } else {
                    ServerRegistry.nextServerIndex();
                }
            }
            i--;
        }

        return null;
    }

    /**
     * Runs the sendPingResult call with the same VPN-aware two-attempt failover and the shared
     * client's default timeouts. There is no auth branch, so 401 and 403 are final errors that
     * return null.
     */
    public static String postWithFallbackHost(Context context, Map<String, String> map, String str) {
        VpnConnectionManager vpnConnectionManager = VpnConnectionManager.getInstance(context);
        int i = 2;
        while (i > 0) {
            boolean bypass = vpnConnectionManager.isVpnRunning();
            try {
                String nextServerUrl = bypass ? ServerRegistry.getBypassServerUrl() : ServerRegistry.getServerUrl();
                Response<String> response = new Retrofit.Builder()
                        .client(HttpClientProvider.getClient())
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl(nextServerUrl)
                        .build()
                        .create(ApiService.class)
                        .sendPingResult(map, str)
                        .execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
                int code = response.code();
                // Example: 408 or 504 is retried on the next server of the current list; 403 or
                // 422 is logged and returns null on the first attempt.
                if (code == 408 || String.valueOf(code).startsWith("5")) {
                    if (response.errorBody() != null) {
                        Logger.log(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        Logger.log(TAG, "connection error " + code + "/" + response.message());
                    }
                    if (bypass) {
                        ServerRegistry.nextBypassIndex();
                    } else {
                        ServerRegistry.nextServerIndex();
                    }
                } else {
                    if (response.errorBody() != null) {
                        Logger.log(TAG, "connection error " + code + "/" + response.errorBody().string());
                        return null;
                    }
                    Logger.log(TAG, "connection error " + code + "/" + response.message());
                    return null;
                }
            } catch (IOException e) {
                if (bypass) {
                    ServerRegistry.nextBypassIndex();
                } else {
                    ServerRegistry.nextServerIndex();
                }
            }
            i--;
        }

        return null;
    }

    /**
     * Runs the sendConnectionLog call with the same VPN-aware failover as postWithFallbackHost;
     * the only difference is the endpoint.
     */
    public static String sendWithFallbackHost(Context context, Map<String, String> map, String str) {
        VpnConnectionManager vpnConnectionManager = VpnConnectionManager.getInstance(context);
        int i = 2;
        while (i > 0) {
            boolean bypass = vpnConnectionManager.isVpnRunning();
            try {
                String nextServerUrl = bypass ? ServerRegistry.getBypassServerUrl() : ServerRegistry.getServerUrl();
                Response<String> response = new Retrofit.Builder()
                        .client(HttpClientProvider.getClient())
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl(nextServerUrl)
                        .build()
                        .create(ApiService.class)
                        .sendConnectionLog(map, str)
                        .execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
                int code = response.code();
                if (code == 408 || String.valueOf(code).startsWith("5")) {
                    if (response.errorBody() != null) {
                        Logger.log(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        Logger.log(TAG, "connection error " + code + "/" + response.message());
                    }
                    if (bypass) {
                        ServerRegistry.nextBypassIndex();
                    } else {
                        ServerRegistry.nextServerIndex();
                    }
                } else {
                    if (response.errorBody() != null) {
                        Logger.log(TAG, "connection error " + code + "/" + response.errorBody().string());
                        return null;
                    }
                    Logger.log(TAG, "connection error " + code + "/" + response.message());
                    return null;
                }
            } catch (IOException e) {
                // With the VPN running, a connection failure here moves to the next bypass URL;
                // otherwise it moves to the next regular server URL.
                if (bypass) {
                    ServerRegistry.nextBypassIndex();
                } else {
                    ServerRegistry.nextServerIndex();
                }
            }
            i--;
        }

        return null;
    }

    // After two failed retryable attempts the last error is thrown.
    public static String postRetryOrThrow(Map<String, String> map, String str) throws IOException, AuthorizeException {
        // do-while with --i > 0: the body runs with i = 2, --i gives 1 and it runs again, then --i
        // gives 0 and the loop ends, so there are two attempts.
        int i = 2;
        // Every path that loops again assigns this, so it is set by the time the throw after the
        // loop runs.
        IOException lastException;
        do {
            try {
                Response<String> response = new Retrofit.Builder().client(HttpClientProvider.getClient())
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl(ServerRegistry.getServerUrl()).build().create(ApiService.class)
                        .rewardVip(map, str).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
                int code = response.code();
                if (code != 401 && code != 403) {
                    if (code == 408 || String.valueOf(code).startsWith("5")) {
                        if (response.errorBody() != null) {
                            Logger.log(TAG, "connection error " + code + "/" + response.errorBody().string());
                        } else {
                            Logger.log(TAG, "connection error " + code + "/" + response.message());
                        }
                        ServerRegistry.nextServerIndex();
                        // A retryable HTTP code becomes an IOException, so if the second attempt
                        // also fails, the caller receives e.g. "connection error 502".
                        lastException = new IOException("connection error " + code);
                    } else {
                        if (response.errorBody() != null) {
                            Logger.log(TAG, "connection error " + code + "/" + response.errorBody().string());
                            return null;
                        }
                        Logger.log(TAG, "connection error " + code + "/" + response.message());
                        return null;
                    }
                } else {
                    Logger.log(TAG, "unauthorized " + code);
                    throw new AuthorizeException("unauthorized");
                }
            } catch (IOException e) {
                // A network failure on the last attempt is rethrown as is, keeping its original
                // type and message.
                lastException = e;
                ServerRegistry.nextServerIndex();
            }
        } while (--i > 0);
        // Only reached after two retryable failures. Success returns earlier, and final HTTP
        // errors return null earlier.
        throw lastException;
    }

    /**
     * Makes a single redeemVip attempt with no retry. Success returns the body, 401 and 403 throw
     * AuthorizeException, and any other outcome is thrown as IOException instead of returning
     * null.
     */
    public static String postAndFail(Map<String, String> map, String str) throws IOException, AuthorizeException {
        IOException exception;
        try {
            Response<String> response = new Retrofit.Builder().client(HttpClientProvider.getClient())
                    .addConverterFactory(new StringConverterFactory())
                    .baseUrl(ServerRegistry.getServerUrl()).build()
                    .create(ApiService.class)
                    .redeemVip(map, str).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
            int code = response.code();
            if (code == 401 || code == 403) {
                Logger.log(TAG, "unauthorized " + code);
                throw new AuthorizeException("unauthorized");
            } else if (response.errorBody() != null) {
                String errorText = response.errorBody().string();
                Logger.log(TAG, "connection error " + code + "/" + errorText);
                // The server's error text becomes the exception message as is. Without an error
                // body, the message is "connection error" plus the code, e.g. "connection error
                // 409".
                exception = new IOException(errorText);
            } else {
                Logger.log(TAG, "connection error " + code + "/" + response.message());
                exception = new IOException("connection error " + code);
            }
        } catch (IOException e) {
            exception = e;
            // An HTTP error whose body reads normally leaves the server index unchanged. A network
            // failure, or a failure while reading the error body, advances the index before the
            // exception is rethrown.
            ServerRegistry.nextServerIndex();
        }
        throw exception;
    }
}
