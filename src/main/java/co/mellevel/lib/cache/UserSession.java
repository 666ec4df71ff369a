/*
 * Holds process-wide session state, namely the VIP flag, current user, current server and server
 * lists, and stores the user as JSON in a cache file. loadUser reads that file, sets the VIP flag
 * from it and, once a rewarded period has run out, clears the reward state and saves the user
 * again through saveUser. switchServer takes the next backup node for a failing one from
 * serverGroups, pings it, and broadcasts the old and new node for other code to act on.
 */
package co.mellevel.lib.cache;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.net.ConnectStep;
import co.mellevel.lib.net.PingTester;
import co.mellevel.lib.net.ServerSelector;
import co.mellevel.lib.stat.util.JsonParser;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserSession {
    private static final AtomicBoolean switching = new AtomicBoolean(false);
    /**
     * Read by ServerRegistry to pick vip or normal servers; set by saveUser and loadUser.
     */
    private static volatile boolean vip = false;
    public static ServerNode currentServer = null;
    public static volatile UserInfo currentUser = null;
    /**
     * Backup nodes keyed by VpnUtils.serverKey; switchServer takes them from the front.
     */
    public static final Map<String, List<ServerNode>> serverGroups = new HashMap<>();
    public static List<ServerNode> serverList = new ArrayList<>();
    public static List<ServerNode> ipsecServerList = new ArrayList<>();

    /**
     * Last node switched away from; a second switch for the same node name is skipped.
     */
    private static ServerNode previousServer = null;

    public static boolean isVip() {
        return vip;
    }

    /**
     * Checks only that the cached list file for the preferred protocol exists, not its content;
     * ipsec has its own file.
     */
    public static boolean hasCachedServers(Context context) {
        String filePath;
        VpnConnectionManager vpnManager = VpnConnectionManager.getInstance(context);
        String protocol = vpnManager.getPreferredProtocol();
        if (TextUtils.equals(protocol, "ipsec")) {
            filePath = VpnUtils.cacheFilePath(context, "server_valid_cached_ipsec.ser");
        } else {
            filePath = VpnUtils.cacheFilePath(context, "server_valid_cached.ser");
        }
        return new File(filePath).exists();
    }

    public static void switchServer(Context context, ServerNode oldNode) {
        if (oldNode == null)
            return;

        // A node with scoreRecord of 4 or more is not switched.
        if (oldNode.scoreRecord >= 4) {
            return;
        }

        // Runs only off the main thread, since the ping result is read as soon as startPing
        // returns.
        if (Looper.getMainLooper() == Looper.myLooper()
                || ServerSelector.isBusy()) {
            return;
        }

        if (previousServer != null && TextUtils.equals(previousServer.name, oldNode.name)) {
            return;
        }

        // only one switch may run at a time, until its ping and broadcast are done
        if (!switching.compareAndSet(false, true)) return;

        final String key = VpnUtils.serverKey(oldNode);
        List<ServerNode> list = UserSession.serverGroups.get(key);
        if (list != null && !list.isEmpty()) {
            // The candidate leaves the group before it is tested, so one that fails the ping is
            // not tried again; saveBackupServers is called after the removal.
            ServerNode newServer = list.remove(0);
            VpnUtils.saveBackupServers(context);

            PingTester tester = new PingTester();
            tester.probeNode(newServer);
            tester.startPing();

            // A delay of 0 or less counts as a failed ping, and a selector that became busy
            // meanwhile also cancels the switch.
            if (newServer.delay <= 0 || ServerSelector.isBusy()) {
                switching.set(false);
                return;
            }
            // Recorded only when a broadcast is actually sent.
            previousServer = oldNode;
            final Intent intent = new Intent(OpenVpnHelper.readReplaceValidServer(context));
            intent.putExtra("old_server", oldNode);
            intent.putExtra("new_server", newServer);
            context.sendBroadcast(intent);
        }
        // Also reached when the group is missing or empty, releasing the flag on that path too.
        switching.set(false);
    }

    public static void saveUser(Context context, UserInfo userInfo, boolean notify) {
        if (userInfo == null) {
            return;
        }

        String filePath = VpnUtils.cacheFilePath(context, "user.dat");
        try {
            // The VIP flag changes before the write, so it is updated even if writing fails.
            vip = userInfo.isVip();
            // A charset or I/O failure from writeText is caught below and only printed; notify
            // decides whether a STEP_REFRESH_USER_INFO broadcast follows.
            FileStore.writeText(filePath, new Gson().toJson(userInfo), "UTF-8");

            if (notify) {
                Intent intent = new Intent(OpenVpnHelper.readActivate(context));
                intent.putExtra("step", ConnectStep.STEP_REFRESH_USER_INFO);
                context.sendBroadcast(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static UserInfo loadUser(Context context) {
        String filePath = VpnUtils.cacheFilePath(context, "user.dat");
        if (!new File(filePath).exists()) {
            return null;
        }
        try {
            UserInfo userInfo = JsonParser.fromJson(FileStore.readText(filePath, "UTF-8"), UserInfo.class);
            // A parsed user with userId 0 counts as no user.
            if (userInfo == null || userInfo.userId == 0) {
                return null;
            }

            vip = userInfo.isVip();
            long rewardMillis = VpnPrefs.getRewardedTime(context);
            long rewardTimestamp = VpnPrefs.getRewardedTimestamp(context);
            if (vip) {
                // Example: a 3,600,000 ms reward started at T expires once now minus T exceeds
                // 3,600,000; vip is set false, the refresh timers and expire time are zeroed, and
                // saveUser runs without a broadcast, setting vip from userInfo.isVip() once more.
                if (rewardMillis > 0 && rewardTimestamp > 0 && System.currentTimeMillis() - rewardTimestamp > rewardMillis) {
                    vip = false;
                    VpnPrefs.setUpdateUserInfoTime(context, 0);
                    VpnPrefs.setPingServerTime(context, 0);
                    VipInfo vipInfo = userInfo.getVipInfo();
                    if (vipInfo != null) {
                        vipInfo.setExpireTime(0);
                    }
                    VpnPrefs.clearRewardState(context);
                    VpnPrefs.setShowRewardExpired(context, true);
                    UserSession.saveUser(context, userInfo, false);
                }
            } else if (rewardMillis > 0 && rewardTimestamp > 0) {
                VpnPrefs.clearRewardState(context);
                VpnPrefs.setShowRewardExpired(context, true);
            }
            return userInfo;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
