/*
 * Manages one process-wide VPN client: it loads server lists into the shared UserSession, picks a
 * server by preferred protocol and plan filter, starts ACVpnService with a chosen port, and reacts
 * to status broadcasts by retrying other ports or servers, recording statistics and notifying
 * registered listeners. A connect enters through startConnect or through a probe's completion
 * broadcast into connectServer, then startVpnService; a drop comes back through VpnStatusReceiver
 * into tryAlternateServer and a delayed ReconnectTask, which calls startVpnService again. The
 * volatile flags connecting, connectMarked, disconnecting, reconnecting and pendingConnect are
 * shared by callers, the handler and both receivers, and gate every retry. pendingConnect defers a
 * connect until loading ends or a probe reports servers. Most listener callbacks run as Runnables
 * posted to the handler.
 */
package co.mellevel.lib;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import co.mellevel.lib.cache.OpenVpnHelper;
import co.mellevel.lib.cache.ServerRegistry;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnPrefs;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.net.ConnectStep;
import co.mellevel.lib.net.ConnectionLogTask;
import co.mellevel.lib.net.ServerSelector;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.executor.BackgroundTaskDispatcher;
import co.mellevel.lib.stat.executor.ConnectMode;
import co.mellevel.lib.stat.executor.MainTaskDispatcher;
import co.mellevel.lib.stat.util.DeviceInfo;

public class VpnConnectionManager {
    /**
     * The singleton keeps only the application context taken in the constructor, not the context
     * passed by the caller.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile VpnConnectionManager instance;
    /**
     * A single static lock shared by addListener, removeListener and the notifiers that walk the
     * listener list inside synchronized blocks.
     */
    private static final Object listenerLock = new Object();
    private Context appContext;
    /**
     * True when the session was VIP at the last load or refresh; VpnActionReceiver compares it
     * with UserSession.isVip() to detect a plan change, and the success statistics for status 8
     * are skipped while it is true.
     */
    private boolean unified;
    private String sessionTag;
    /**
     * Created with the constructing thread's Looper; every notifier, timeout check and reconnect
     * is posted here.
     */
    private Handler handler;
    private boolean autoSelect;
    /**
     * When true, pickNextServer walks forward through the sorted list; when false it looks for
     * nodes that isSameServer matches with the excluded node.
     */
    private boolean rotateServers;
    private List<VpnEventListener> listeners;
    /**
     * Index into currentServer.getPorts() of the port being tried; reset to 0 whenever the server
     * changes and advanced by tryAlternateServer.
     */
    private int serverPortIndex;
    private VpnStatusReceiver statusReceiver;
    /**
     * Filter applied by isServerAllowed; loadServers sets it from the VIP state and pickNextServer
     * may drop it to FREE.
     */
    private PlanType serverType;
    private ServerNode currentServer;
    /**
     * Set each time a start intent is sent; isConnectTimedOut measures from it, and 0 means no
     * start yet, which never times out.
     */
    private long lastConnectTime;
    private long connectTimeoutMs;
    /**
     * True from construction until loadServers has read the lists; startConnect defers the connect
     * while it is set.
     */
    private volatile boolean loading;
    private volatile boolean connecting;
    /**
     * Set by markConnecting; a drop while it is set skips the port retry, moves to another server
     * and is recorded as a reconnect.
     */
    private volatile boolean connectMarked;
    private volatile boolean disconnecting;
    /**
     * Set by resetServers(true) so the next drop's statistics are skipped; the status-0 branch
     * clears it after one drop.
     */
    private volatile boolean suppressDropStats;
    private volatile boolean reconnecting;
    /**
     * A connect was requested but could not start yet; connectServer consumes it, and
     * ConnectErrorNotifier clears it.
     */
    private volatile boolean pendingConnect;
    /**
     * Holds "ov" or "ipsec" only, because setPreferredProtocol ignores other values; it chooses
     * which server list every picker reads.
     */
    private volatile String preferredProtocol;
    private volatile boolean openVpnBanned;
    private boolean ipsecBanned;
    private boolean multiProtoEnabled;
    private boolean firstOpen;
    private boolean authFailed;

    private VpnConnectionManager(Context context) {
        connectTimeoutMs = 20000;
        pendingConnect = false;
        connecting = false;
        autoSelect = true;
        loading = true;
        rotateServers = true;
        connectMarked = false;
        reconnecting = false;
        serverType = PlanType.FREE;
        suppressDropStats = false;
        firstOpen = false;
        authFailed = false;
        appContext = context.getApplicationContext();
        handler = new Handler();
        listeners = new ArrayList<>();
        SharedPreferences pref = VpnUtils.getVpnPrefs(appContext);
        multiProtoEnabled = pref.getBoolean("multi_proto_enabled", true);
        preferredProtocol = VpnUtils.getStringPrefOrDefault(appContext, "preferred_protocol", "ov");
        openVpnBanned = VpnUtils.getVpnPrefs(appContext).getBoolean("ban_openvpn1", false);
        ipsecBanned = VpnUtils.getVpnPrefs(appContext).getBoolean("ban_ipsec", false);
        // Sets connectTimeoutMs to 20000 ms again through the public setter.
        setConnectTimeout(20);
        IntentFilter filter = new IntentFilter();
        // Action names come from OpenVpnHelper at run time; VpnActionReceiver compares against the
        // same calls, so both sides must read them with a context that yields the same strings.
        filter.addAction(OpenVpnHelper.readActivate(appContext));
        filter.addAction(OpenVpnHelper.readReplaceValidServer(appContext));
        registerLocalReceiver(new VpnActionReceiver(), filter);
    }

    /**
     * From API 33 a runtime receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
     * limits delivery to broadcasts sent by this app.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * On the main thread the method re-submits itself to MainTaskDispatcher and returns, so the
     * body below runs only for a call made on another thread.
     */
    public void loadServers() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            MainTaskDispatcher.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    loadServers();
                }
            });
            return;
        }

        loading = true;
        // A stored server-list time of 0 marks the first launch; reportConnectEvent sends it as
        // first_open.
        firstOpen = VpnPrefs.getServerListTime(appContext) == 0;
        ServerRegistry.loadFromManifest(appContext);
        // Runs before the lists are read, so a forced switch to IPsec is already in place for the
        // pending connect started at the end.
        applyAsusWorkaround();

        unified = UserSession.isVip();
        serverType = unified ? PlanType.UNIFIED : PlanType.FREE;
        UserSession.serverList = VpnUtils.getServers(appContext);
        // FREE nodes flagged preferred are promoted to VIP before sorting, so VIP filtering in
        // isServerAllowed accepts them.
        for (ServerNode node : UserSession.serverList) {
            if (node.plan == PlanType.FREE && node.preferred)
                node.plan = PlanType.VIP;
        }
        // The order comes from ServerNode's compareTo; pickNextServer's forward walk and its
        // first-allowed choice both depend on it.
        Collections.sort(UserSession.serverList);

        UserSession.ipsecServerList = VpnUtils.getIpsecServers(appContext);
        if (!UserSession.ipsecServerList.isEmpty()) {
            Collections.sort(UserSession.ipsecServerList);
        }

        loading = false;
        UserSession.serverGroups.clear();
        // Groups are replaced, not merged, so keys missing from the stored backups disappear.
        UserSession.serverGroups.putAll(VpnUtils.getBackupServersByKey(appContext));

        ServerRegistry.loadServerConfig();
        // A connect that startConnect deferred while loading starts now; passing false turns a
        // refused service start into disconnect() instead of an exception here.
        if (pendingConnect) connectServer(false);
        checkNetworkStatus();
    }

    // ASUS devices on Android 5.x are switched to IPsec by default
    private void applyAsusWorkaround() {
        String brand = Build.BRAND;
        int deviceVersion = Build.VERSION.SDK_INT;
        // Requires that IPsec is not banned, that isForceSwitchRequired is true, API 21 or 22, and
        // the given brand; it then saves "ipsec" and clears apply_default_protocol, so later
        // isForceSwitchRequired calls fall back to the remote config.
        if (!ipsecBanned && isForceSwitchRequired() && (deviceVersion == Build.VERSION_CODES.LOLLIPOP || deviceVersion == Build.VERSION_CODES.LOLLIPOP_MR1)
                && !TextUtils.isEmpty(brand) && brand.equalsIgnoreCase("asus")) {
            setPreferredProtocol("ipsec");
            disableDefaultProtocol();
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Double-checked locking on the volatile field; only the first caller's context is used, and
     * later contexts are ignored.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (VpnConnectionManager.class) {
                if (instance == null)
                    instance = new VpnConnectionManager(context);
            }
        }
    }

    public static VpnConnectionManager getInstance(Context context) {
        initialize(context);
        return instance;
    }

    public ServerNode getCurrentServer() {
        return currentServer;
    }

    public boolean isAutoSelectEnabled() {
        return autoSelect;
    }

    /**
     * Null is ignored; adding the same listener twice stores it twice, and every notifier then
     * calls it twice.
     */
    public void addListener(VpnEventListener listener) {
        if (listener != null) {
            synchronized (listenerLock) {
                listeners.add(listener);
            }
        }
    }

    public boolean isIpsecBanned() {
        return ipsecBanned;
    }

    /**
     * ArrayList.remove drops only the first equal entry and reports whether one was found.
     */
    public boolean removeListener(VpnEventListener listener) {
        if (listener == null)
            return false;

        synchronized (listenerLock) {
            return listeners.remove(listener);
        }
    }

    /**
     * On API 26 and later nothing is marked unless ACVpnService.isEnabled is true; otherwise the
     * flag and a fresh connect_time_stamp are set.
     */
    public void markConnecting() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ACVpnService.isEnabled(appContext))
            return;
        connectMarked = true;
        VpnUtils.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
    }

    private void checkNetworkStatus() {
        runNetworkProbe(false);
    }

    /**
     * With a cache valid for this app version and no user request, listeners are told the connect
     * is preparing and a HIGH-mode ServerSelector runs only if canStart allows; otherwise an
     * IMMEDIATE-mode selector runs unless one is already busy.
     */
    public void runNetworkProbe(boolean userRequested) {
        if (hasCurrentServerCache() && !userRequested) {
            handler.post(new ConnectPreparingNotifier());
            if (ServerSelector.canStart(appContext))
                BackgroundTaskDispatcher.getInstance().execute(new ServerSelector(appContext, ConnectMode.HIGH));
        } else {
            if (!ServerSelector.isBusy())
                BackgroundTaskDispatcher.getInstance().execute(new ServerSelector(appContext, ConnectMode.IMMEDIATE));
        }
    }

    /**
     * The cache counts only when its stored version equals the current version code, so an app
     * update forces a fresh probe.
     */
    private boolean hasCurrentServerCache() {
        int storedVersion = VpnPrefs.getValidServersVersion(appContext);
        return UserSession.hasCachedServers(appContext) && storedVersion == DeviceInfo.getVersionCode(appContext);
    }

    /**
     * Resets every attempt flag, stamps the start time and registers the status receiver once on
     * the first connect, keeping it afterwards.
     */
    public void startConnect(ServerNode node) {
        VpnUtils.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
        connecting = true;
        connectMarked = false;
        reconnecting = false;
        disconnecting = false;
        // Only a hint: selectServer may replace it with the session's copy or another node.
        currentServer = node;
        if (statusReceiver == null) {
            statusReceiver = new VpnStatusReceiver();
            registerLocalReceiver(statusReceiver, new IntentFilter(OpenVpnHelper.readBroadcastStatus(appContext)));
        }
        // While loading, loadServers starts the pending connect itself; without a cache, a probe
        // is started here and its completion broadcast starts it.
        if (loading || !UserSession.hasCachedServers(appContext)) {
            pendingConnect = true;
            if (!loading) checkNetworkStatus();
        } else {
            // The foreground path passes true, so an IllegalStateException from starting the
            // service reaches the caller.
            connectServer(true);
        }
    }

    /**
     * Zeroing connect_time_stamp and setting disconnecting makes tryAlternateServer and
     * ReconnectTask refuse to retry the drop that follows.
     */
    public void disconnect() {
        VpnUtils.putLongPref(appContext, "connect_time_stamp", 0);
        disconnecting = true;
        connecting = false;
        connectMarked = false;
        reconnecting = false;
        ACVpnService.stopTunnel(false);
        // Removing first keeps a single service-stop check pending, due 10000 ms after the latest
        // disconnect.
        handler.removeCallbacks(stopServiceCheck);
        handler.postDelayed(stopServiceCheck, 10000);
    }

    public boolean isVpnRunning() {
        return ACVpnService.isRunning();
    }

    /**
     * Converts seconds to milliseconds; for example, 20 gives 20000.
     */
    public void setConnectTimeout(int seconds) {
        connectTimeoutMs = seconds * 1000;
    }

    public void setProfileDir(String dir) {
        ACVpnService.setProfileDir(dir);
    }

    public void setPendingIntent(PendingIntent intent) {
        ACVpnService.setConfigureIntent(intent);
    }

    public boolean isRotateServers() {
        return rotateServers;
    }

    public void setRotateServers(boolean rotate) {
        rotateServers = rotate;
    }

    public void setSessionTag(String tag) {
        sessionTag = tag;
    }

    public void setServerType(PlanType planType) {
        serverType = planType;
    }

    public PlanType getServerType() {
        return serverType;
    }

    public String getSessionTag() {
        return sessionTag;
    }

    /**
     * Clears pendingConnect first, so a branch below that cannot proceed must set it again to keep
     * the request alive.
     */
    private void connectServer(boolean fromForeground) {
        pendingConnect = false;
        if (disconnecting || ACVpnService.isVpnConnected())
            return;

        // A null result re-arms pendingConnect and forces a probe; the probe's completion
        // broadcast calls connectServer again.
        currentServer = selectServer();
        if (currentServer == null) {
            pendingConnect = true;
            runNetworkProbe(true);
            return;
        }
        try {
            // A non-null intent means VPN permission is not granted yet; VpnPrepareNotifier hands
            // it to the listeners instead of starting the service.
            Intent intent = VpnService.prepare(appContext);
            if (intent != null) {
                handler.post(new VpnPrepareNotifier());
                return;
            }
        } catch (Throwable t) {
            // Any failure while asking for VPN permission ends the attempt with error code 4.
            handler.post(new ConnectErrorNotifier(4));
            return;
        }
        // Every new connect starts at the first port of the chosen server.
        serverPortIndex = 0;
        try {
            if (startVpnService(false))
                handler.post(new ConnectingNotifier());
        } catch (IllegalStateException e) {
            // Foreground calls rethrow so the caller sees the refused start; deferred connects
            // from loading or broadcasts disconnect instead.
            if (fromForeground)
                throw e;
            else
                disconnect();
        }
    }

    /**
     * Tries, in order: the session's node when it has the same name as currentServer; null for an
     * empty list; the list's first node when currentServer uses another protocol; the node in the
     * list with currentServer's name; otherwise pickNextServer. For example, with currentServer on
     * "ov" and preference "ipsec", the first IPsec node is returned without the plan filter.
     */
    private ServerNode selectServer() {
        if (currentServer != null && UserSession.currentServer != null
                && TextUtils.equals(UserSession.currentServer.name, currentServer.name)) {
            return UserSession.currentServer;
        } else {
            // The list follows the preferred protocol, so the same call returns nodes of different
            // protocols after a protocol switch.
            List<ServerNode> servers = TextUtils.equals(preferredProtocol, "ipsec")
                    ? UserSession.ipsecServerList : UserSession.serverList;
            if (servers == null || servers.isEmpty()) {
                return null;
            } else if (currentServer != null) {
                if (!TextUtils.equals(preferredProtocol, currentServer.protocol)) {
                    return servers.get(0);
                }
                for (ServerNode candidate : servers) {
                    if (TextUtils.equals(candidate.name, currentServer.name))
                        return candidate;
                }
            }
            return pickNextServer(currentServer);
        }
    }

    /**
     * Gives a next server only when currentServer differs by name from the session's current
     * server; a match, an empty list or no current server gives null, which makes
     * tryAlternateServer stop retrying.
     */
    private ServerNode pickFallbackServer() {
        List<ServerNode> servers = TextUtils.equals(preferredProtocol, "ipsec")
                ? UserSession.ipsecServerList : UserSession.serverList;
        if (servers != null && !servers.isEmpty() && currentServer != null
                && (UserSession.currentServer == null
                || !TextUtils.equals(UserSession.currentServer.name, currentServer.name))) {
            return pickNextServer(currentServer);
        }
        return null;
    }

    /**
     * Walks the preferred protocol's list. With rotation or no excluded node, it continues after
     * the excluded node using isServerAllowed; for example, with [A, B, C] all allowed and B
     * excluded it returns C. Without rotation it returns the isSameServer match after the node
     * named like the excluded one, else the first match.
     */
    public ServerNode pickNextServer(ServerNode excluded) {
        List<ServerNode> servers = TextUtils.equals(preferredProtocol, "ipsec")
                ? UserSession.ipsecServerList : UserSession.serverList;
        if (servers == null || servers.size() <= 0) {
            return null;
        } else if (rotateServers || excluded == null) {
            // A FREE excluded node under a non-FREE filter is not located; the search starts from
            // the list head instead.
            if (excluded != null && (excluded.plan != PlanType.FREE || serverType == PlanType.FREE)) {
                int idx = servers.indexOf(excluded);
                if (idx != -1) {
                    // When the excluded node is last, the search wraps to the first allowed node
                    // and forces a probe; for [A, B, C] with C excluded it returns A, or null when
                    // none is allowed.
                    if (idx + 1 >= servers.size()) {
                        ServerNode chosen = null;
                        for (ServerNode candidate : servers) {
                            if (isServerAllowed(candidate)) {
                                chosen = candidate;
                                break;
                            }
                        }
                        runNetworkProbe(true);
                        return chosen;
                    } else {
                        // There is no wrap here: if no node after idx is allowed, the method falls
                        // through to return null.
                        for (int i = idx + 1; i < servers.size(); ++i) {
                            ServerNode candidate = servers.get(i);
                            if (isServerAllowed(candidate))
                                return candidate;
                        }
                    }
                } else {
                    for (ServerNode candidate : servers) {
                        if (isServerAllowed(candidate))
                            return candidate;
                    }
                }
            } else {
                for (ServerNode candidate : servers) {
                    if (isServerAllowed(candidate)) {
                        return candidate;
                    }
                }
                // With no allowed node, a non-VIP user gets null, while a VIP user gets the first
                // node unfiltered and, unless a probe is busy, the filter drops to FREE for later
                // picks.
                if (!UserSession.isVip()) {
                    return null;
                } else {
                    if (!ServerSelector.isBusy())
                        setServerType(PlanType.FREE);
                    return servers.get(0);
                }
            }
        } else {
            // Without rotation, prefer the next matching server after the excluded one
            boolean foundExcluded = false;
            // foundExcluded is tested before it is set, so the node returned is a match that comes
            // after the one named like the excluded node.
            for (ServerNode candidate : servers) {
                if (!candidate.isSameServer(excluded))
                    continue;
                if (foundExcluded)
                    return candidate;
                if (TextUtils.equals(candidate.name, excluded.name))
                    foundExcluded = true;
            }
            // No later match was found, so the first match is used, which may be the excluded node
            // itself.
            for (ServerNode candidate : servers) {
                if (candidate.isSameServer(excluded))
                    return candidate;
            }
        }
        return null;
    }

    /**
     * A null filter is reset to FREE and logged. FREE accepts non-preferred nodes; VIP and CUSTOM
     * need node.plan equal to the filter; UNIFIED needs a preferred node; VIP, CUSTOM and UNIFIED
     * also reject nodes whose isNetflix() is true; any other type accepts nothing.
     */
    private boolean isServerAllowed(ServerNode node) {
        if (serverType == null) {
            serverType = PlanType.FREE;
            Crashlytics.logException(new NullPointerException("Null Auto Select Server Type"));
        }
        switch (serverType) {
            case FREE:
                return !node.preferred;
            case VIP:
            case CUSTOM:
                return !node.isNetflix() && node.plan == serverType;
            case UNIFIED:
                return !node.isNetflix() && node.preferred;
            default:
                return false;
        }
    }

    /**
     * Returns true when a start intent was sent or the connect was deferred to a probe, and false
     * only after an unexpected error that has already been reported with code 3.
     */
    private boolean startVpnService(boolean forceForeground) {
        // Cancels the previous attempt's timeout so only one timeout check is pending.
        handler.removeCallbacks(connectTimeoutCheck);
        try {
            String oldName = currentServer.name;
            int retries = 0;
            boolean changedServer = false;
            // Move on to another server when all ports of the current one were tried, at most 5 times
            while (serverPortIndex >= currentServer.getPorts().size() && retries < 5) {
                retries++;
                serverPortIndex = 0;
                // A null pick defers the connect to a probe and still returns true to the caller.
                currentServer = pickNextServer(currentServer);
                if (currentServer == null) {
                    pendingConnect = true;
                    runNetworkProbe(true);
                    return true;
                }
                changedServer = true;
                if (TextUtils.equals(oldName, currentServer.name))
                    break;
            }

            // After a server change, the saved user-info time is reset and cached ping results and
            // the server list are cleared.
            if (changedServer) {
                VpnPrefs.resetUpdateUserInfoTime(appContext);
                VpnPrefs.clearPingAndServerList(appContext);
            }
            // Cancels a pending stop check from an earlier disconnect so it cannot stop the
            // service just started.
            handler.removeCallbacks(stopServiceCheck);
            // IPsec passes only the server name; OpenVPN instead passes the Port object at
            // serverPortIndex.
            if (TextUtils.equals(currentServer.protocol, "ipsec")) {
                Intent intent = new Intent(appContext, ACVpnService.class);
                intent.putExtra("protocol", "ipsec");
                intent.putExtra("server_address", currentServer.name);
                // From API 26 a foreground start is used only when forceForeground is true and
                // ACVpnService.isEnabled; otherwise a plain startService, which the platform may
                // refuse with IllegalStateException when the app is in the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && forceForeground && ACVpnService.isEnabled(appContext)) {
                    intent.putExtra("foreground_service", true);
                    appContext.startForegroundService(intent);
                } else {
                    appContext.startService(intent);
                }
                lastConnectTime = System.currentTimeMillis();
                handler.postDelayed(connectTimeoutCheck, connectTimeoutMs);
            } else {
                // Can throw IndexOutOfBoundsException when the retry loop ended on a node without
                // ports; the handler below defers to a probe.
                Port port = currentServer.getPorts().get(serverPortIndex);
                Intent intent = new Intent(appContext, ACVpnService.class);
                intent.putExtra("protocol", "ov");
                intent.putExtra("connect_port", port);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && forceForeground && ACVpnService.isEnabled(appContext)) {
                    intent.putExtra("foreground_service", true);
                    appContext.startForegroundService(intent);
                } else {
                    appContext.startService(intent);
                }
                lastConnectTime = System.currentTimeMillis();
                handler.postDelayed(connectTimeoutCheck, connectTimeoutMs);
            }
            return true;
        } catch (Throwable t) {
            if (t instanceof IndexOutOfBoundsException) {
                pendingConnect = true;
                runNetworkProbe(true);
                return true;
            } else if (t instanceof IllegalStateException) {
                throw t;
            } else {
                // Other errors are logged and reported as code 3 after 1000 ms, and the false
                // result keeps connectServer from posting ConnectingNotifier.
                Crashlytics.logException(t);
                handler.postDelayed(new ConnectErrorNotifier(3), 1000);
                return false;
            }
        }
    }

    /**
     * True only when the tunnel is not running, a start was sent and more than connectTimeoutMs
     * passed since it; with 20000 ms, a start 20001 ms ago with no running tunnel counts as timed
     * out.
     */
    private boolean isConnectTimedOut() {
        return !isVpnRunning() && lastConnectTime > 0
                && System.currentTimeMillis() - lastConnectTime > connectTimeoutMs;
    }

    public boolean isAuthFailed() {
        return authFailed;
    }

    /**
     * Called for a status-0 broadcast; true means a ReconnectTask was scheduled. It gives up with
     * no server, while disconnecting, outside an attempt, or when VPN permission is missing or the
     * check throws.
     */
    private boolean tryAlternateServer() {
        if (currentServer == null || disconnecting || (!connecting && !connectMarked))
            return false;

        try {
            Intent intent = VpnService.prepare(appContext);
            if (intent != null)
                return false;
        } catch (Throwable t) {
            return false;
        }

        // Waits 1000 ms before a retry, or 2000 ms when IPsec is preferred.
        long delay = 1000;
        if (TextUtils.equals(preferredProtocol, "ipsec"))
            delay = 2000;

        // An unmarked OpenVPN attempt first tries the next port of the same server; for example,
        // with 3 ports and index 0 it tries port 1 after 1000 ms if a listener's onRetryPort
        // accepts it. The first accepting listener wins.
        if (!connectMarked && !TextUtils.equals(preferredProtocol, "ipsec")) {
            if (++serverPortIndex < currentServer.getPorts().size()) {
                Port port = currentServer.getPorts().get(serverPortIndex);
                for (VpnEventListener listener : listeners) {
                    if (listener.onRetryPort(port.port, port.proto)) {
                        handler.postDelayed(new ReconnectTask(), delay);
                        return true;
                    }
                }
            }
            // No port left or none accepted: the search restarts at port 0 on the fallback server,
            // which may be null.
            serverPortIndex = 0;
            currentServer = pickFallbackServer();
        } else {
            // A marked connection or an IPsec attempt moves straight to the next server.
            serverPortIndex = 0;
            currentServer = pickNextServer(currentServer);
        }

        if (currentServer == null)
            return false;

        // With listeners, a retry needs one of them to accept the new server; with none, only a
        // marked connection retries.
        if (!listeners.isEmpty()) {
            for (VpnEventListener listener : listeners) {
                if (listener.onRetryServer(currentServer)) {
                    handler.postDelayed(new ReconnectTask(), delay);
                    return true;
                }
            }
        } else if (connectMarked) {
            handler.postDelayed(new ReconnectTask(), delay);
            return true;
        }

        return false;
    }

    /**
     * Strips preferred nodes from both lists, re-sorts and saves them, then returns to the FREE
     * filter with rotation on. The filter is set before pickFallbackServer, so any replacement
     * current server passes the FREE check.
     */
    public void resetServers(boolean resetVip) {
        unified = false;
        List<ServerNode> regular = UserSession.serverList;
        List<ServerNode> freeOnly = new ArrayList<>();
        for (ServerNode node : regular) {
            if (!node.preferred)
                freeOnly.add(node);
        }
        UserSession.serverList = freeOnly;
        Collections.sort(UserSession.serverList);
        VpnUtils.saveServers(appContext, UserSession.serverList);

        List<ServerNode> ipsecServers = UserSession.ipsecServerList;
        List<ServerNode> ipsecFree = new ArrayList<>();
        for (ServerNode node : ipsecServers) {
            if (!node.preferred)
                ipsecFree.add(node);
        }
        UserSession.ipsecServerList = ipsecFree;
        Collections.sort(UserSession.ipsecServerList);
        VpnUtils.saveIpsecServers(appContext, UserSession.ipsecServerList);

        serverType = PlanType.FREE;
        rotateServers = true;
        serverPortIndex = 0;
        if (currentServer != null)
            currentServer = pickFallbackServer();

        // The VIP reset zeroes the expiry, clears the reward state and saves the user;
        // suppressDropStats keeps the drop this may cause out of the statistics.
        if (resetVip && UserSession.currentUser != null) {
            suppressDropStats = true;
            VipInfo vip = UserSession.currentUser.getVipInfo();
            if (vip != null)
                vip.setExpireTime(0);
            VpnPrefs.clearRewardState(appContext);
            UserSession.saveUser(appContext, UserSession.currentUser, true);
        }
    }

    /**
     * Values other than "ipsec" and "ov" are ignored without an error; accepted values are saved
     * before the in-memory field changes.
     */
    public void setPreferredProtocol(String protocol) {
        if (TextUtils.equals(protocol, "ipsec") || TextUtils.equals(protocol, "ov")) {
            VpnUtils.getVpnPrefs(appContext).edit().putString("preferred_protocol", protocol).apply();
            preferredProtocol = protocol;
        }
    }

    /**
     * Saves the ban, moves to OpenVPN and turns off default-protocol switching; afterwards
     * isMultiProtoActive returns false.
     */
    public void banIpsec() {
        ipsecBanned = true;
        setPreferredProtocol("ov");
        disableDefaultProtocol();
        VpnUtils.getVpnPrefs(appContext).edit().putBoolean("ban_ipsec", true).apply();
    }

    public void banOpenVpn() {
        openVpnBanned = true;
        setPreferredProtocol("ipsec");
        disableDefaultProtocol();
        VpnUtils.getVpnPrefs(appContext).edit().putBoolean("ban_openvpn1", true).apply();
    }

    /**
     * Turning multi-protocol off forces OpenVPN as the preferred protocol.
     */
    public void setMultiProtoEnabled(boolean enabled) {
        VpnUtils.getVpnPrefs(appContext).edit().putBoolean("multi_proto_enabled", enabled).apply();
        multiProtoEnabled = enabled;
        if (!multiProtoEnabled)
            setPreferredProtocol("ov");
    }

    public void disableDefaultProtocol() {
        VpnUtils.getVpnPrefs(appContext).edit().putBoolean("apply_default_protocol", false).apply();
    }

    /**
     * True while apply_default_protocol is unset or true; once it is cleared, the remote
     * protocol_config's force_to_switch decides, and a missing config or key gives false.
     */
    public boolean isForceSwitchRequired() {
        boolean applyDefault = VpnUtils.getVpnPrefs(appContext).getBoolean("apply_default_protocol", true);
        if (applyDefault)
            return true;
        JSONObject config = RemoteConfigManager.getRemoteJsonObject("protocol_config");
        if (config != null)
            applyDefault = config.optBoolean("force_to_switch", false);
        return applyDefault;
    }

    public boolean isMultiProtoActive() {
        return multiProtoEnabled && !openVpnBanned && !ipsecBanned;
    }

    public String getPreferredProtocol() {
        return preferredProtocol;
    }

    private void requestServerListIfEmpty() {
        if (ServerSelector.isBusy())
            return;

        // A server fetch runs only when no probe is busy and there is no user or no server list.
        if (UserSession.currentUser == null || UserSession.serverList.isEmpty()) {
            BackgroundTaskDispatcher.getInstance().execute(new ServerSelector(appContext, ConnectMode.HIGH));
        }
    }

    /**
     * Adds first_open, the tunnel state, the Wi-Fi state and the device country to each event.
     */
    public void reportConnectEvent(String eventName) {
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("first_open", String.valueOf(firstOpen));
        eventMap.put("vpn_connected", ACVpnService.isRunning() ? "yes" : "no");
        eventMap.put("is_wifi", VpnUtils.isWifiConnected(appContext) ? "yes" : "no");
        eventMap.put("country", DeviceInfo.getCountry(appContext));
        StatAgent.recordEventWithMap(appContext, eventName, eventMap);
    }

    /**
     * Posted after startVpnService returns true and iterates under listenerLock, so it cannot
     * overlap with addListener or removeListener.
     */
    private class ConnectingNotifier implements Runnable {
        @Override
        public void run() {
            synchronized (listenerLock) {
                for (VpnEventListener listener : listeners) {
                    listener.onServerSelected(currentServer);
                }
            }
        }
    }

    /**
     * Handles probe progress steps and server replacement; pending connects resumed here use
     * connectServer(false), so a refused service start becomes a disconnect.
     */
    private class VpnActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, OpenVpnHelper.readActivate(context))) {
                ConnectStep step = (ConnectStep) intent.getSerializableExtra("step");
                // On a plan change the filter flips between UNIFIED and FREE; losing VIP also
                // strips preferred nodes through resetServers.
                if (step == ConnectStep.STEP_REFRESH_USER_INFO) {
                    boolean newUnified = UserSession.isVip();
                    if (unified != newUnified) {
                        if (unified) {
                            setServerType(PlanType.FREE);
                        } else {
                            setServerType(PlanType.UNIFIED);
                        }
                        unified = newUnified;
                        if (!unified)
                            resetServers(false);
                    }
                } else if (step == ConnectStep.STEP_PING_SERVER_SUCCESS_IPSEC) {
                    // Acts only when IPsec is preferred and IPsec nodes exist: it starts a pending
                    // connect with a fresh time stamp, or otherwise tells listeners the connect is
                    // preparing.
                    boolean available = TextUtils.equals(preferredProtocol, "ipsec")
                            && UserSession.ipsecServerList != null && !UserSession.ipsecServerList.isEmpty();
                    if (available) {
                        if (pendingConnect) {
                            VpnUtils.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
                            connectServer(false);
                        } else {
                            handler.post(new ConnectPreparingNotifier());
                        }
                    }
                } else if (step == ConnectStep.STEP_PING_SERVER_SUCCESS) {
                    boolean available = TextUtils.equals(preferredProtocol, "ov")
                            && UserSession.serverList != null && !UserSession.serverList.isEmpty();
                    if (available) {
                        if (pendingConnect) {
                            VpnUtils.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
                            connectServer(false);
                        } else {
                            handler.post(new ConnectPreparingNotifier());
                        }
                    }
                } else if (step == ConnectStep.STEP_FINISH) {
                    // Fall back to the other protocol when the preferred one has no servers
                    if (TextUtils.equals(preferredProtocol, "ipsec")) {
                        // For example, preferring IPsec with no IPsec nodes, OpenVPN nodes
                        // present, OpenVPN not banned and switching allowed saves "ov" and
                        // continues; otherwise listeners get error 2. A non-empty preferred list
                        // does nothing here.
                        if (UserSession.ipsecServerList == null || UserSession.ipsecServerList.isEmpty()) {
                            if (isForceSwitchRequired() && UserSession.serverList != null
                                    && !UserSession.serverList.isEmpty() && !openVpnBanned) {
                                setPreferredProtocol("ov");
                                if (pendingConnect) {
                                    VpnUtils.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
                                    connectServer(false);
                                } else {
                                    handler.post(new ConnectPreparingNotifier());
                                }
                            } else {
                                handler.post(new ConnectErrorNotifier(2));
                            }
                        }
                    } else if (UserSession.serverList == null || UserSession.serverList.isEmpty()) {
                        if (isForceSwitchRequired() && UserSession.ipsecServerList != null
                                && !UserSession.ipsecServerList.isEmpty() && !ipsecBanned) {
                            setPreferredProtocol("ipsec");
                            if (pendingConnect) {
                                VpnUtils.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
                                connectServer(false);
                            } else {
                                handler.post(new ConnectPreparingNotifier());
                            }
                        } else {
                            handler.post(new ConnectErrorNotifier(2));
                        }
                    }
                    // Each finish step clears the auth failure flag that an authorization-failure
                    // step sets.
                    authFailed = false;
                } else if (step == ConnectStep.STEP_FAIL_TO_AUTHORIZE) {
                    authFailed = true;
                    handler.post(new ConnectErrorNotifier(7));
                    VpnPrefs.clearPingAndServerList(appContext);
                }
            } else if (TextUtils.equals(action, OpenVpnHelper.readReplaceValidServer(context))) {
                // Ignored while a probe is busy or when either node is missing; only the first
                // node named like the old one is handled.
                ServerNode oldNode = (ServerNode) intent.getSerializableExtra("old_server");
                ServerNode newNode = (ServerNode) intent.getSerializableExtra("new_server");
                if (oldNode != null && newNode != null && !ServerSelector.isBusy()) {
                    boolean replaced = false;
                    for (int i = 0; i < UserSession.serverList.size(); ++i) {
                        ServerNode existing = UserSession.serverList.get(i);
                        if (TextUtils.equals(existing.name, oldNode.name)) {
                            // A new node that compares as no worse is inserted right after the old
                            // one without re-sorting; otherwise it is appended and the whole list
                            // is sorted.
                            if (newNode.compareByScore(existing) <= 0) {
                                UserSession.serverList.add(i + 1, newNode);
                            } else {
                                UserSession.serverList.add(newNode);
                                Collections.sort(UserSession.serverList);
                            }
                            // The replaced node stays in the list with its delay set to 10000.
                            existing.delay = 10000;
                            replaced = true;
                            break;
                        }
                    }
                    // Saving runs on MainTaskDispatcher rather than in the receiver callback.
                    if (replaced)
                        MainTaskDispatcher.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                VpnUtils.saveServers(appContext, UserSession.serverList);
                            }
                        });
                }
            }
        }
    }

    /**
     * Checks permission again when it runs and passes the intent to every listener's onBroadcast,
     * so a listener can start the permission request.
     */
    private class VpnPrepareNotifier implements Runnable {
        @Override
        public void run() {
            Intent intent = ACVpnService.prepare(appContext);
            if (intent != null) {
                for (VpnEventListener listener : listeners) {
                    listener.onBroadcast(intent);
                }
            }
        }
    }

    /**
     * Clearing pendingConnect stops a later probe broadcast from starting a connect the user was
     * already told had failed.
     */
    private class ConnectErrorNotifier implements Runnable {
        private int errorCode;

        ConnectErrorNotifier(int code) {
            errorCode = code;
        }

        @Override
        public void run() {
            // The code goes to listeners with its text from ErrorMessages, then a
            // protocol-specific error event is recorded.
            pendingConnect = false;
            synchronized (listenerLock) {
                for (VpnEventListener listener : listeners) {
                    listener.onStatus(errorCode, ErrorMessages.getMessage(errorCode));
                }
            }
            if (TextUtils.equals(preferredProtocol, "ipsec")) {
                reportConnectEvent("vpn_4_connect_error_ipsec");
            } else {
                reportConnectEvent("vpn_4_connect_error");
            }
        }
    }

    /**
     * Posted when a drop cannot be retried, giving listeners the server that was in use.
     */
    private class ServerUpdateNotifier implements Runnable {
        @Override
        public void run() {
            for (VpnEventListener listener : listeners) {
                listener.onServerFailed(currentServer);
            }
        }
    }

    /**
     * Records the prepare event with the country after the listeners are notified.
     */
    private class ConnectPreparingNotifier implements Runnable {
        @Override
        public void run() {
            for (VpnEventListener listener : listeners) {
                listener.onConnectPreparing();
            }
            StatAgent.recordEventWithParams(appContext, "vpn_4_connect_prepare", "country",
                    DeviceInfo.getCountry(appContext));
        }
    }

    /**
     * lastStatus and statusStartTime persist across broadcasts: lastStatus suppresses repeated
     * reports, and statusStartTime is the base for every duration sent.
     */
    private class VpnStatusReceiver extends BroadcastReceiver {
        private int lastStatus = 0;
        private long statusStartTime = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", 0);
            // An error text is sent with the whole seconds since statusStartTime; for example, 7 s
            // gives "7" and 35 s gives ">20".
            if (status == 11) {
                String error = intent.getStringExtra("error");
                if (!TextUtils.isEmpty(error)) {
                    Map<String, String> eventInfo = new HashMap<>();
                    eventInfo.put("error", error);
                    long timeDiff = (System.currentTimeMillis() - statusStartTime) / 1000;
                    if (timeDiff > 20) {
                        eventInfo.put("time_used", ">20");
                    } else {
                        eventInfo.put("time_used", String.valueOf(timeDiff));
                    }
                    StatAgent.recordEventWithMap(appContext, "vpn_ipsec_error_info", eventInfo);
                }
            } else if (status == 2) {
                lastStatus = 2;
                statusStartTime = System.currentTimeMillis();
            } else if (status == 8) {
                // Only the first status 8 in a row logs and reports; repeats only cancel the
                // timeout and clear the attempt flags.
                if (lastStatus != 8) {
                    lastStatus = 8;
                    requestServerListIfEmpty();
                    handler.post(new ConnectReadyPoller());
                    BackgroundTaskDispatcher.getInstance().execute(new ConnectionLogTask(context,
                            statusStartTime, currentServer, serverPortIndex, true));
                    if (currentServer != null && !unified) {
                        Map<String, String> details = new HashMap<>();
                        // Rounds milliseconds to seconds; for example, 2600 ms gives 3.
                        details.put("conn_time", "" + Math.round((System.currentTimeMillis() - statusStartTime) / 1000f));
                        details.put("host", currentServer.name);
                        details.put("isWifi", "" + VpnUtils.isWifiConnected(context));
                        details.put("type", "success");
                        if (TextUtils.equals(preferredProtocol, "ipsec")) {
                            StatAgent.recordEventWithMap(context, "vpn_5_connection_info_ipsec", details);
                        } else {
                            StatAgent.recordEventWithMap(context, "vpn_5_connection_info", details);
                        }
                    }
                }
                // The timeout check is cancelled on every status 8 so connectTimeoutCheck cannot
                // stop this tunnel.
                handler.removeCallbacks(connectTimeoutCheck);
                connecting = false;
                if (reconnecting) {
                    reconnecting = false;
                    StatAgent.recordEvent(appContext, "vpn_5_reconnect_success");
                }
            } else if (status == 0) {
                // Any status 0 ends a reconnect attempt without a success event.
                if (reconnecting)
                    reconnecting = false;
                // Drop statistics are skipped without a server, after a previous status 8, or when
                // suppressDropStats is set.
                if (currentServer != null && lastStatus != 8 && !suppressDropStats) {
                    JSONObject config = RemoteConfigManager.getRemoteJsonObject("connect_vpn_param");
                    // The threshold comes from the remote connect_vpn_param timeout, 9000 ms when
                    // absent.
                    long connectedDelay = 9000;
                    if (config != null)
                        connectedDelay = config.optLong("timeout", 9000);
                    // When disconnecting or on IPsec, a drop is logged only after more than the
                    // threshold since statusStartTime; an OpenVPN drop while not disconnecting is
                    // always logged as "error".
                    if (disconnecting || TextUtils.equals(preferredProtocol, "ipsec")) {
                        if (System.currentTimeMillis() - statusStartTime > connectedDelay) {
                            BackgroundTaskDispatcher.getInstance().execute(new ConnectionLogTask(context,
                                    statusStartTime, currentServer, serverPortIndex, false));
                            Map<String, String> info = new HashMap<>();
                            info.put("conn_time", "" + Math.round((System.currentTimeMillis() - statusStartTime) / 1000f));
                            info.put("host", currentServer.name);
                            info.put("isWifi", "" + VpnUtils.isWifiConnected(context));
                            info.put("type", "shut_down");
                            if (TextUtils.equals(preferredProtocol, "ipsec")) {
                                StatAgent.recordEventWithMap(context, "vpn_5_connection_info_ipsec", info);
                            } else {
                                StatAgent.recordEventWithMap(context, "vpn_5_connection_info", info);
                            }
                            statusStartTime = System.currentTimeMillis();
                        }
                    } else {
                        BackgroundTaskDispatcher.getInstance().execute(new ConnectionLogTask(context,
                                statusStartTime, currentServer, serverPortIndex, false));
                        Map<String, String> info = new HashMap<>();
                        info.put("conn_time", "" + Math.round((System.currentTimeMillis() - statusStartTime) / 1000f));
                        info.put("host", currentServer.name);
                        info.put("isWifi", "" + VpnUtils.isWifiConnected(context));
                        info.put("type", "error");
                        StatAgent.recordEventWithMap(context, "vpn_5_connection_info", info);
                        statusStartTime = System.currentTimeMillis();
                    }
                }
                suppressDropStats = false;
                // When a retry is scheduled the status is reset quietly; otherwise only the first
                // status 0 after another status notifies listeners and schedules the stop check.
                if (tryAlternateServer()) {
                    lastStatus = 0;
                } else if (lastStatus != 0) {
                    lastStatus = 0;
                    handler.post(new ServerUpdateNotifier());
                    handler.removeCallbacks(stopServiceCheck);
                    handler.postDelayed(stopServiceCheck, 10000);
                }
            } else if (status == 9) {
                // Each listener's onStop runs directly in the receiver, and statusStartTime
                // restarts.
                lastStatus = 9;
                statusStartTime = System.currentTimeMillis();
                for (VpnEventListener listener : listeners) {
                    listener.onStop();
                }
            }
        }
    }

    /**
     * Posted connectTimeoutMs after each start; it does nothing once the tunnel runs, and
     * otherwise stops it when disconnecting or timed out, passing true only for a timeout.
     */
    private Runnable connectTimeoutCheck = new Runnable() {
        @Override
        public void run() {
            if (ACVpnService.isRunning())
                return;
            // Neither disconnecting nor timed out: no new check is posted here, so the next start
            // schedules the next one.
            if (disconnecting || isConnectTimedOut()) {
                ACVpnService.stopTunnel(!disconnecting);
                handler.removeCallbacks(stopServiceCheck);
                handler.postDelayed(stopServiceCheck, 10000);
            }
        }
    };

    /**
     * Posted 10000 ms after a stop request.
     */
    private Runnable stopServiceCheck = new Runnable() {
        @Override
        public void run() {
            // No service instance means there is nothing to stop.
            if (ACVpnService.getInstance() == null)
                return;
            if (!ACVpnService.isRunning() && !ACVpnService.isVpnConnected()) {
                appContext.stopService(new Intent(appContext, ACVpnService.class));
            }
        }
    };

    /**
     * Posted by ConnectReadyPoller once no listener asks for more delay; records a
     * protocol-specific success event.
     */
    private class ConnectSuccessNotifier implements Runnable {
        @Override
        public void run() {
            for (VpnEventListener listener : listeners) {
                listener.onServerChanged(currentServer);
            }
            if (TextUtils.equals(preferredProtocol, "ipsec")) {
                reportConnectEvent("vpn_4_connect_succ_ipsec");
            } else {
                reportConnectEvent("vpn_4_connect_succ");
            }
        }
    }

    // Waits until no listener asks for more delay before reporting success
    private class ConnectReadyPoller implements Runnable {
        @Override
        public void run() {
            // Takes the largest latency any listener returns; for example, 0 and 1500 re-post this
            // poller after 1500 ms, and only a round where all return 0 or less reports success.
            long longestDelay = 0;
            for (VpnEventListener listener : listeners) {
                long delay = listener.getLatency(currentServer);
                if (delay > longestDelay)
                    longestDelay = delay;
            }
            if (longestDelay == 0) {
                handler.post(new ConnectSuccessNotifier());
            } else {
                handler.postDelayed(this, longestDelay);
            }
        }
    }

    /**
     * Checks again the guard used by tryAlternateServer, because disconnect or a success may have
     * happened during the delay.
     */
    private class ReconnectTask implements Runnable {
        @Override
        public void run() {
            if (currentServer == null || disconnecting || (!connecting && !connectMarked))
                return;
            // A marked connection turns into a reconnect: the mark is cleared, reconnecting is set
            // for the success event and the start may use a foreground service; port and server
            // retries start with false.
            boolean markedBefore = connectMarked;
            if (connectMarked) {
                connectMarked = false;
                reconnecting = true;
                StatAgent.recordEvent(appContext, "vpn_5_reconnect_start");
            }
            // A retry runs in the background, where a refused service start ends the attempt, as
            // for a connect that is not from the foreground.
            try {
                startVpnService(markedBefore);
            } catch (IllegalStateException e) {
                disconnect();
            }
        }
    }
}
