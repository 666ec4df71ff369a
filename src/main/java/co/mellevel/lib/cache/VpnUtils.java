/*
 * Static helpers built around one private preferences file and the app's files directory. The
 * signing-certificate hash from getSignatureHash is shared by two paths: it keys the HMAC in
 * request headers and is passed as the key for the encrypted server-list files. aesEncrypt and
 * aesDecrypt use a 16-byte IV followed by the ciphertext. Network helpers read the active network,
 * and activate() registers the device through ApiClient and parses the reply into a UserInfo.
 */
package co.mellevel.lib.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.api.ApiClient;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.util.DeviceInfo;
import co.mellevel.lib.stat.util.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Static helpers of the SDK: its preferences, the cached server lists, manifest meta-data, network
 * state, request headers, AES for the cache files and device activation.
 */
public class VpnUtils {
    /**
     * Every pref helper below reads and writes this one file, so two callers using the same key
     * overwrite each other.
     */
    private static final String PREFS_NAME = "vpn_share_preference";

    public static SharedPreferences getVpnPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringPrefOrDefault(Context context, String key, String def) {
        return getVpnPrefs(context).getString(key, def);
    }

    public static String getStringPref(Context context, String key) {
        return getVpnPrefs(context).getString(key, null);
    }

    /**
     * apply() updates memory at once and writes to disk in the background, so a read right after
     * sees the new value.
     */
    public static void putStringPref(Context context, String key, String value) {
        getVpnPrefs(context).edit().putString(key, value).apply();
    }

    public static long getLongPref(Context context, String key) {
        // Returns 0 when the key was never stored, so an unset value can't be told from a stored
        // 0.
        return getVpnPrefs(context).getLong(key, 0);
    }

    public static void putLongPref(Context context, String key, long value) {
        getVpnPrefs(context).edit().putLong(key, value).apply();
    }

    /**
     * The pinged OpenVPN list of the last selection; empty but never null, and mutable.
     */
    public static List<ServerNode> getServers(Context context) {
        return FileStore.readObjectEncrypted(context, cacheFilePath(context, "server_valid_cached.ser"), getSignatureHash(context), null);
    }

    public static List<ServerNode> getIpsecServers(Context context) {
        return FileStore.readObjectEncrypted(context, cacheFilePath(context, "server_valid_cached_ipsec.ser"), getSignatureHash(context), null);
    }

    /**
     * The OpenVPN and IPsec lists go to separate files in the files directory, both keyed with the
     * signature hash.
     */
    public static void saveServers(Context context, List<ServerNode> servers) {
        FileStore.writeObjectEncrypted(cacheFilePath(context, "server_valid_cached.ser"), servers, getSignatureHash(context));
    }

    public static void saveIpsecServers(Context context, List<ServerNode> servers) {
        FileStore.writeObjectEncrypted(cacheFilePath(context, "server_valid_cached_ipsec.ser"), servers, getSignatureHash(context));
    }

    /**
     * Groups are stored as a list of lists; each is keyed again by its first node.
     */
    public static Map<String, List<ServerNode>> getBackupServersByKey(Context context) {
        Map<String, List<ServerNode>> groups = new HashMap<>();
        List<ArrayList<ServerNode>> lists = FileStore.readObject(cacheFilePath(context, "server_backup.ser"));
        for (ArrayList<ServerNode> list : lists) {
            if (!list.isEmpty()) {
                // When two groups start with nodes of the same key, the later group replaces the
                // earlier one in the map.
                groups.put(serverKey(list.get(0)), list);
            }
        }
        return groups;
    }

    /**
     * Copies the groups first (they may be sub-lists); a concurrent change of UserSession.serverGroups
     * throws ConcurrentModificationException to the caller.
     */
    public static void saveBackupServers(Context context) {
        List<ArrayList<ServerNode>> lists = new ArrayList<>();
        for (List<ServerNode> group : UserSession.serverGroups.values()) {
            // Each group is copied into an ArrayList, the element type getBackupServersByKey reads
            // back.
            lists.add(new ArrayList<>(group));
        }
        FileStore.writeObject(cacheFilePath(context, "server_backup.ser"), lists);
    }

    /**
     * "country:area:plan", e.g. "US::free" or "US:netflix:vip"; equal keys mean isSameServer.
     */
    public static String serverKey(ServerNode node) {
        // A Netflix node's area is replaced by "netflix", so Netflix nodes of one country and plan
        // in different areas share a key, e.g. "GB:netflix:free".
        return node.countryCode + ":" + (node.isNetflix() ? "netflix" : node.area) + ":" + node.plan.value;
    }

    public static void saveServerAreas(Context context, List<ServerNode> servers) {
        Set<String> areas = new HashSet<>();
        for (ServerNode node : servers) {
            areas.add(serverKey(node));
        }
        // As a set, nodes sharing a key are stored once: 10 nodes spread over 3 keys save 3
        // entries.
        getVpnPrefs(context).edit().putStringSet("server_areas", areas).apply();
    }

    public static Set<String> getServerAreas(Context context) {
        // The set from the preferences must not be modified, so a copy is returned that callers
        // may change freely.
        return new HashSet<>(getVpnPrefs(context).getStringSet("server_areas", new HashSet<String>()));
    }

    public static String getCountryName(String code) {
        // A Locale with an empty language and the given region; "DE" gives the country name in the
        // default locale's language, e.g. "Germany" in English.
        return TextUtils.isEmpty(code) ? "" : new Locale("", code).getDisplayCountry();
    }

    public static String cacheFilePath(Context context, String name) {
        return context.getFilesDir().getAbsolutePath() + "/" + name;
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no ConnectivityManager or no active network; the callers treat both
        // as offline.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // An active network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * "WIFI", else the mobile operator's name, else the network type name.
     */
    public static String getNetworkName(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null) return "none";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getNetworkOperatorName();
        // On mobile the operator name wins; when the telephony service gives none, the type name
        // such as "MOBILE" is used.
        return TextUtils.isEmpty(operator) ? info.getTypeName() : operator;
    }

    private static android.os.Bundle metaData(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // Null when the manifest declares no meta-data; the callers' catch blocks turn the
        // resulting exception into their default.
        return info.metaData;
    }

    public static int getMetaDataInt(Context context, String key) {
        try {
            // A missing key also gives 0, so 0 can't be told from an unset value.
            return metaData(context).getInt(key);
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String getMetaDataString(Context context, String key, String def) {
        try {
            String value = metaData(context).getString(key);
            // Also def when the key holds a non-string value, since Bundle.getString then returns
            // null.
            return value == null ? def : value;
        } catch (Throwable e) {
            return def;
        }
    }

    public static String getUserAgent(Context context) {
        // For example "pkg/1.2 (Android 9; model)", built from the version name, OS release and
        // device model.
        return context.getPackageName() + "/" + DeviceInfo.getVersionName(context)
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static String buildVpnSdkKey(Context context, String suffix) {
        // For example, suffix "token" on package "a.b" gives "a.b.token".
        return context.getPackageName() + "." + suffix;
    }

    public static Map<String, String> buildAuthHeaders(Context context, String reqId) {
        Map<String, String> headers = new HashMap<>();
        // When the HMAC fails the token is an empty string, and the header is still sent.
        headers.put("X-Auth-Token", computeAuthToken(context, reqId));
        headers.put("User-Agent", getUserAgent(context));
        return headers;
    }

    /**
     * HMAC-SHA256 of the nonce keyed with the signature hash, in hex.
     */
    public static String computeAuthToken(Context context, String nonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the hex text of the hash, not the raw digest bytes.
            mac.init(new SecretKeySpec(getSignatureHash(context).getBytes("UTF-8"), "HmacSHA256"));
            return toHex(mac.doFinal(nonce.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * SHA-256 of the first signing certificate, in hex; the package name stands in when the
     * package carries no signature.
     */
    @SuppressWarnings("deprecation")
    public static String getSignatureHash(Context context) {
        // Starts as the package name's bytes, so a package without signatures hashes its name
        // instead.
        byte[] data = context.getPackageName().getBytes();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                data = info.signatures[0].toByteArray();
            }
            // The 32 digest bytes become a 64-character hex string.
            return toHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            // On failure the raw package name is returned without hashing, which differs from the
            // hashed-name path above, so both the cache key and the auth token change with it.
            return context.getPackageName();
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a Byte prints its unsigned value, so -1 gives "ff" and 10 gives "0a".
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static Cipher cipher(int mode, String pwd, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Any password hashes to a 32-byte key, so this is AES-256 whatever the length of pwd.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(pwd.getBytes("UTF-8"));
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * AES-256-CBC with a key from SHA-256 of pwd; the random 16-byte IV goes first.
     */
    public static byte[] aesEncrypt(byte[] data, String pwd) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            // PKCS5 padding always adds 1 to 16 bytes: 20 input bytes give a 32-byte body and 48
            // bytes out, and exactly 16 input bytes also give 32 and 48.
            byte[] body = cipher(Cipher.ENCRYPT_MODE, pwd, iv).doFinal(data);
            byte[] out = new byte[16 + body.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(body, 0, out, 16, body.length);
            return out;
        } catch (Exception e) {
            // Null on any cipher failure, so callers must check before writing.
            return null;
        }
    }

    /**
     * key is the password given to aesEncrypt. prefKey, when set, names the pref that says the
     * file is encrypted; it is cleared when the data does not decrypt, so the next save may go plain.
     */
    public static byte[] aesDecrypt(Context context, byte[] data, String key, String prefKey) {
        try {
            byte[] iv = new byte[16];
            // Input shorter than 16 bytes throws here and ends in the null return.
            System.arraycopy(data, 0, iv, 0, 16);
            // Only the bytes after the IV are decrypted; a wrong key usually fails the padding
            // check and lands in the catch.
            return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            if (prefKey != null) {
                getVpnPrefs(context).edit().putBoolean(prefKey, false).apply();
            }
            return null;
        }
    }

    public static JSONObject getEncryptConfig(Context context) {
        return RemoteConfigManager.getRemoteJsonObject("server_cache_config");
    }

    private static byte[] readAsset(Context context, String path) throws Exception {
        InputStream stream = context.getAssets().open(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read() returns -1 at the end of the stream, which the > 0 test stops on.
            while ((read = stream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // Closed in finally so a failing read still releases the asset stream.
            stream.close();
        }
    }

    public static String readAssetDecrypted(Context context, String asset, String pwd) {
        try {
            // With prefKey null, a failed decryption of a bundled asset changes no preference.
            byte[] data = aesDecrypt(context, readAsset(context, asset), pwd, null);
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String readAssetText(Context context, String path) {
        try {
            return new String(readAsset(context, path), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Registers the device; null on failure or a reply without a user id. AuthorizeException
     * passes through to the selector.
     */
    public static UserInfo activate(Context context) {
        try {
            String response = ApiClient.postDeviceInfo(context);
            if (TextUtils.isEmpty(response)) {
                return null;
            }
            UserInfo user = JsonParser.fromJson(response, UserInfo.class);
            // A reply that parses but has userId 0 counts as a failure, like an empty reply.
            return user == null || user.userId == 0 ? null : user;
        } catch (AuthorizeException e) {
            throw e;
        } catch (Exception e) {
            return null;
        }
    }
}
