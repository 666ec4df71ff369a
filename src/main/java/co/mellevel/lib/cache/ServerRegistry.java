/*
 * Keeps a process-wide list of server URLs, each marked normal or vip, and hands them out one at a
 * time for ordinary requests and, separately, for bypass requests. URLs come from manifest
 * meta-data and from a remote JSON config; addServer drops duplicate URLs, and role assignment
 * shuffles the list and marks up to two normal and two vip entries as bypass candidates.
 * getIpServers turns those candidates into IPv4 addresses and decides which entries
 * getBypassServerUrl may return. Every public method synchronizes on the class, because the shared
 * static list and both cursors are read and changed together.
 */
package co.mellevel.lib.cache;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import co.mellevel.lib.stat.config.RemoteConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerRegistry {
    /**
     * Seeded from the clock; used both for shuffling and for the random starting cursor.
     */
    private static Random random = new Random(System.currentTimeMillis());
    private static List<ServerEntry> servers = new ArrayList<>();
    /**
     * Cursor for getServerUrl, kept within [0, size) by wraparound and modulo.
     */
    private static int currentIndex = 0;
    /**
     * Cursor for getBypassServerUrl, reset to 0 whenever roles are reassigned.
     */
    private static int bypassIndex = 0;

    public synchronized static void loadFromManifest(Context context) {
        // Up to four normal URLs and one vip URL come from meta-data keys; missing or empty values
        // are skipped.
        String url = VpnUtils.getMetaDataString(context, "vpn_sdk_api1", null);
        if (!TextUtils.isEmpty(url)) {
            addServer(url, false);
        }
        url = VpnUtils.getMetaDataString(context, "vpn_sdk_api2", null);
        if (!TextUtils.isEmpty(url)) {
            addServer(url, false);
        }
        url = VpnUtils.getMetaDataString(context, "vpn_sdk_api3", null);
        if (!TextUtils.isEmpty(url)) {
            addServer(url, false);
        }
        url = VpnUtils.getMetaDataString(context, "vpn_sdk_api4", null);
        if (!TextUtils.isEmpty(url)) {
            addServer(url, false);
        }

        url = VpnUtils.getMetaDataString(context, "vpn_sdk_vip", null);
        if (!TextUtils.isEmpty(url)) {
            addServer(url, true);
        }

        // Roles are reassigned here even when nothing new was added, unlike loadServerConfig.
        assignServerRoles();
    }

    public synchronized static String getServerUrl() {
        // Returned only while no server is registered.
        String baseUrl = "https://sdk.vpnservice.example/";

        int size = servers.size();
        if (size == 0) {
            return baseUrl;
        }

        ServerEntry entry;
        int index;
        // Visits size entries starting at currentIndex, wrapping by subtracting size. Example:
        // size 4, currentIndex 2 visits 2, 3, 0, 1.
        for (index = currentIndex; index < currentIndex + size; index++) {
            if (index >= servers.size()) {
                entry = servers.get(index - size);
            } else {
                entry = servers.get(index);
            }

            // Takes the first entry whose vip flag matches the user's VIP state and parks the
            // cursor on it, so repeated calls return the same URL until nextServerIndex advances.
            if (entry.vip == UserSession.isVip()) {
                currentIndex = index % size;
                return entry.url;
            }
        }

        // No entry matched, for example a VIP user with only normal servers: the first entry is
        // returned and the cursor stays put.
        entry = servers.get(0);
        return entry.url;
    }

    public synchronized static String getBypassServerUrl() {
        String baseUrl = "https://sdk.vpnservice.example/";

        int size = servers.size();
        if (size == 0) {
            return baseUrl;
        }

        ServerEntry entry;
        int index;
        for (index = bypassIndex; index < bypassIndex + size; index++) {
            if (index >= servers.size()) {
                entry = servers.get(index - size);
            } else {
                entry = servers.get(index);
            }

            // Only entries flagged by the last getIpServers call qualify; before any such call
            // none do, and the method falls through to getServerUrl.
            if (entry.bypassVpn) {
                bypassIndex = index % size;
                return entry.url;
            }
        }

        return getServerUrl();
    }

    /**
     * Rebuilds the bypass flags: all entries are cleared, then at most two candidates whose URL
     * holds an IPv4 address get bypassVpn again, vip candidates for a VIP user and normal ones
     * otherwise.
     */
    public synchronized static List<String> getIpServers() {
        List<ServerEntry> vipList = new ArrayList<>();
        List<ServerEntry> normalList = new ArrayList<>();
        for (ServerEntry entry : servers) {
            if (entry.pendingBypassVpn) {
                if (entry.vip) {
                    vipList.add(entry);
                } else {
                    normalList.add(entry);
                }
            }
            // Cleared on every entry, candidate or not, so flags from an earlier call don't
            // linger.
            entry.bypassVpn = false;
        }

        List<String> ipList = new ArrayList<>();

        // Matches a dotted IPv4 address with each part 0 to 255 anywhere in the URL; URLs with
        // only a hostname yield nothing and are never flagged.
        String regexIp = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
        Pattern pattern = Pattern.compile(regexIp);
        Matcher matcher;
        if (UserSession.isVip() && !vipList.isEmpty()) {
            for (ServerEntry entry : vipList) {
                matcher = pattern.matcher(entry.url);
                if (matcher.find()) {
                    ipList.add(matcher.group());
                    entry.bypassVpn = true;
                }

                if (ipList.size() == 2) {
                    break;
                }
            }
            // If no vip candidate held an address, a VIP user falls through to the normal
            // candidates.
            if (!ipList.isEmpty()) {
                return ipList;
            }
        }

        for (ServerEntry entry : normalList) {
            matcher = pattern.matcher(entry.url);
            if (matcher.find()) {
                ipList.add(matcher.group());
                entry.bypassVpn = true;
            }

            if (ipList.size() == 2) {
                break;
            }
        }
        return ipList;
    }

    /**
     * Duplicates are found by ServerEntry.equals, which compares only the URL, so a URL already
     * present keeps its first vip flag.
     */
    private static boolean addServer(String url, boolean isVip) {
        ServerEntry entry = new ServerEntry(url, isVip);
        if (!servers.contains(entry)) {
            servers.add(entry);
            return true;
        }
        return false;
    }

    /**
     * Wraps to 0 at the end of the list. Example: size 3 gives 0, 1, 2, 0.
     */
    public synchronized static void nextServerIndex() {
        currentIndex++;
        if (currentIndex < servers.size()) {
            return;
        }
        currentIndex = 0;
    }

    public synchronized static void nextBypassIndex() {
        bypassIndex++;
        if (bypassIndex < servers.size()) {
            return;
        }
        bypassIndex = 0;
    }

    /**
     * Reads the server and vip arrays of the remote proxy_server_config object; a parse error is
     * logged to Crashlytics, and entries added before it stay registered without a role
     * reassignment.
     */
    public synchronized static void loadServerConfig() {
        try {
            JSONObject object = RemoteConfigManager.getRemoteJsonObject("proxy_server_config");
            if (object == null)
                return;

            String server;
            boolean hasNew = false;
            JSONArray array = object.optJSONArray("server");
            for (int i = 0; array != null && i < array.length(); i++) {
                server = array.getString(i);
                if (!TextUtils.isEmpty(server)) {
                    if (addServer(server, false)) {
                        hasNew = true;
                    }
                }
            }

            array = object.optJSONArray("vip");
            for (int i = 0; array != null && i < array.length(); i++) {
                server = array.getString(i);
                if (!TextUtils.isEmpty(server)) {
                    if (addServer(server, true)) {
                        hasNew = true;
                    }
                }
            }
            if (hasNew) {
                assignServerRoles();
            }
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
    }

    private static void assignServerRoles() {
        if (servers.isEmpty()) {
            return;
        }

        // Shuffling first makes the two-per-kind choice random; the new order also changes which
        // entry each cursor points at.
        Collections.shuffle(servers, random);
        int numNormal = 2;
        int numVip = 2;
        for (ServerEntry entry : servers) {
            if (entry.vip) {
                if (numVip > 0) {
                    entry.pendingBypassVpn = true;
                    numVip--;
                } else {
                    entry.pendingBypassVpn = false;
                }
            } else {
                if (numNormal > 0) {
                    entry.pendingBypassVpn = true;
                    numNormal--;
                } else {
                    entry.pendingBypassVpn = false;
                }
            }
        }

        // A random start spreads clients over the servers, while the bypass cursor restarts at 0.
        currentIndex = random.nextInt(servers.size());
        bypassIndex = 0;
    }

    /**
     * pendingBypassVpn marks a candidate chosen by assignServerRoles; bypassVpn is set only after
     * getIpServers found an IPv4 address in its URL.
     */
    private static class ServerEntry {
        boolean bypassVpn;
        boolean pendingBypassVpn;
        boolean vip;
        String url;

        ServerEntry(String url, boolean vip) {
            bypassVpn = false;
            pendingBypassVpn = false;

            this.url = url;
            this.vip = vip;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality by URL alone is what the contains check in addServer relies on.
            if (obj instanceof ServerEntry) {
                return TextUtils.equals(url, ((ServerEntry) obj).url);
            }
            return super.equals(obj);
        }

        @Override
        public String toString() {
            return "{proxy: " + url
                    + " bypassVpn: " + bypassVpn + "  vip: " + vip
                    + "  pendingBypassVpn: " + pendingBypassVpn + "}";
        }
    }
}
