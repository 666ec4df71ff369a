/*
 * A VPN service that runs either an OpenVPN manager or an IPsec proxy, chosen by the protocol
 * extra of each start command. It mirrors tunnel state into a foreground notification and into
 * status broadcasts. The live instance sits in a static field, so static helpers such as
 * stopTunnel, applyEnabled and the socket-protection registry can reach the running service.
 * Tunnel callbacks reach onStatusChanged, which stores the state, redraws the notification and
 * broadcasts it. Traffic callbacks reach onUpdate, which refreshes the stats line and sends a
 * timer broadcast with back-off while connected.
 */
package co.mellevel.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.cache.OpenVpnHelper;
import co.mellevel.lib.cache.TrafficMonitor;
import co.mellevel.lib.cache.VpnPrefs;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.openvpn.OpenVpnConfig;
import co.mellevel.lib.openvpn.OpenVpnManager;
import co.mellevel.lib.openvpn.OpenVpnStatusListener;
import co.mellevel.lib.res.R;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.strongswan.CharonVpnServiceProxy;

import com.crashlytics.android.Crashlytics;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ACVpnService extends VpnService implements TrafficMonitor.TrafficListener, OpenVpnStatusListener {
    /**
     * Sockets to keep outside the tunnel, grouped by the owner object that registered them. These
     * maps are static and guarded by socketLock, so they outlive any single service instance.
     */
    private static final Map<Object, List<Socket>> protectedTcpSockets = new HashMap();
    private static final Map<Object, List<DatagramSocket>> protectedUdpSockets = new HashMap();
    private static final Object socketLock = new Object();

    /**
     * Set in onCreate and cleared in onDestroy; the static helpers check it for null because no
     * service may be running.
     */
    private static ACVpnService instance;

    /**
     * Becomes true only when a status 8 (connected) arrives, and is cleared by stopVpn or by any
     * other status.
     */
    private static volatile boolean connected = false;
    /**
     * Attached to every builder made by newVpnBuilder.
     */
    private static PendingIntent configureIntent;
    /**
     * While true, onUpdate rewrites the notification with traffic figures.
     */
    public volatile boolean showStats = false;
    /**
     * stopVpn passes the negation of this flag to the OpenVPN manager's stop call; it also decides
     * whether a status 0 keeps or removes the notification.
     */
    public volatile boolean reconnectEnabled = true;
    private volatile CharonVpnServiceProxy ipsecProxy;
    private volatile boolean enabled;
    private ConnectivityReceiver connectivityReceiver;
    private volatile OpenVpnManager openVpnManager;
    /**
     * Keeps non-connected notifications in the foreground during a reconnect attempt; it is
     * cleared once status 8 arrives.
     */
    private volatile boolean keepForeground = false;
    /**
     * Time of the connect or of the last timer broadcast; 0 turns the timer in onUpdate off.
     */
    private long lastRetryTime = 0L;
    /**
     * Exponent of the timer back-off in onUpdate, reset to 0 on each connect.
     */
    private int retryCount = 0;
    private Handler handler;
    /**
     * Last message, stored even while notifications are off so that applyEnabled can redraw it
     * later.
     */
    private String statusText;
    private String ticker;
    /**
     * Protocol of the latest start command; status callbacks that carry any other protocol are
     * ignored.
     */
    private String protocol = "ov";
    /**
     * Last status code received, reused when applyEnabled redraws the notification.
     */
    private int state = 0;
    /**
     * Counts NullPointerExceptions in a row while posting the notification; three of them turn
     * notifications off.
     */
    private AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * Drawable ids found by name in the host package, keyed by state and layout direction;
     * drawables that are not found have no key.
     */
    private Map<String, Integer> iconIds = new HashMap<>();

    private LocalBinder binder;

    private static synchronized void setInstance(ACVpnService service) {
        instance = service;
    }

    public static boolean isDebug() {
        return false;
    }

    /**
     * True only when a service exists and the last status seen was connected.
     */
    public static synchronized boolean isRunning() {
        return instance != null && connected;
    }

    /**
     * The argument both allows reconnect and keeps the notification in the foreground; any
     * exception thrown while stopping is swallowed.
     */
    public static synchronized void stopTunnel(boolean autoReconnect) {
        if (instance != null) {
            instance.reconnectEnabled = autoReconnect;
            instance.keepForeground = autoReconnect;
            try {
                if (instance.openVpnManager != null) {
                    instance.openVpnManager.setActive(false);
                }
                instance.stopVpn(false);
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Activity brought to the front when the notification is tapped.
     */
    private static Class mainActivityClass;

    public static void setMainActivityClass(Class cls) {
        mainActivityClass = cls;
    }

    public synchronized static void setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
    }

    /**
     * A null directory leaves the current profile path unchanged.
     */
    public synchronized static void setProfileDir(String dir) {
        if (dir != null) {
            OpenVpnConfig.profileDir = dir;
        }
    }

    public static ACVpnService getInstance() {
        return instance;
    }

    public synchronized static boolean isVpnConnected() {
        // Reports only the OpenVPN manager's connection; the IPsec side is not consulted.
        return instance != null && instance.openVpnManager != null && instance.openVpnManager.isConnected();
    }

    /**
     * Returns null if building the intent throws, and the notification is then posted with no tap
     * action.
     */
    private PendingIntent createContentIntent() {
        PendingIntent pi;
        try {
            Intent intent = new Intent(getBaseContext(), mainActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            pi = PendingIntent.getActivity(this, 0, intent, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } catch (Exception e) {
            pi = null;
        }
        return pi;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This read must happen before setInstance, because isEnabled falls back to the saved
        // preference only while no instance is set; afterwards it would return this field's
        // default of false.
        this.enabled = ACVpnService.isEnabled(this);
        TrafficMonitor.addListener(this);
        ACVpnService.setInstance(this);
        binder = new LocalBinder();
        handler = new Handler();
        connectivityReceiver = new ConnectivityReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver stays registered until onDestroy.
        registerReceiver(connectivityReceiver, filter);

        loadStatusIcons();
    }

    /**
     * Icons are looked up by name so the host app can supply them. getIdentifier returns 0 for a
     * missing name, and the checks for a value above 0 drop it.
     */
    private void loadStatusIcons() {
        int connectedId = getResources().getIdentifier("icon_vpn_status_connected", "drawable", getPackageName());
        if (connectedId > 0) {
            iconIds.put("connected", connectedId);
        }

        int connectedId_rtl = getResources().getIdentifier("icon_vpn_status_connected_rtl", "drawable", getPackageName());
        if (connectedId_rtl > 0) {
            iconIds.put("connected_rtl", connectedId_rtl);
        }

        int connectingId = getResources().getIdentifier("icon_vpn_status_connecting", "drawable", getPackageName());
        if (connectingId > 0) {
            iconIds.put("connecting", connectingId);
        }

        int connectingId_rtl = getResources().getIdentifier("icon_vpn_status_connecting_rtl", "drawable", getPackageName());
        if (connectingId_rtl > 0) {
            iconIds.put("connecting_rtl", connectingId_rtl);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(OpenVpnHelper.readBindService(this))) {
            return binder;
        } else {
            return super.onBind(intent);
        }
    }

    @Override
    public void onDestroy() {
        if (connectivityReceiver != null) {
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Throwable e) {
                // ignore
            }
            connectivityReceiver = null;
        }

        TrafficMonitor.removeListener(this);
        // Reconnect is turned off before stopVpn, so that stop call passes true as its second
        // argument. The instance is cleared only after the teardown.
        reconnectEnabled = false;
        if (ipsecProxy != null) {
            ipsecProxy.destroy();
        }
        stopVpn(false);
        ACVpnService.setInstance(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart of a sticky service; with no protocol or port
        // to use, the service stops itself.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A missing extra gives null, which does not equal "ipsec", so OpenVPN is selected.
        protocol = intent.getStringExtra("protocol");
        boolean startFromActivity = intent.getBooleanExtra("foreground_service", false);

        if (TextUtils.equals(protocol, "ipsec")) {
            try {
                // The proxy is created once and reused by later start commands.
                if (ipsecProxy == null) {
                    ipsecProxy = new CharonVpnServiceProxy(this);
                }
            } catch (Throwable e) {
                // If the IPsec backend cannot be created, the error is logged, banIpsec is called
                // on the connection manager, and status 0 (disconnected) is reported so listeners
                // see the attempt end.
                Crashlytics.logException(e);
                VpnConnectionManager.getInstance(this).banIpsec();
                onStatusChanged("ipsec", 0);
                return START_NOT_STICKY;
            }

            //最近一分钟内连接过, 立刻尝试重连
            if (isRecentlyConnected()) {
                reconnectEnabled = true;
                keepForeground = true;
                String server = intent.getStringExtra("server_address");
                // The server address is given to the proxy for its next connect. The notification
                // is forced only when the start came from an activity.
                ipsecProxy.setNextServer(server);
                String msg = getStateMessage(2);
                updateNotification(msg, msg, 2, startFromActivity);
                // A sticky return lets the system restart the service after it is killed; such
                // restarts bring a null intent, which the check above handles.
                return START_STICKY_COMPATIBILITY;
            }
        } else {
            Port port = (Port) intent.getSerializableExtra("connect_port");
            if (openVpnManager == null) {
                openVpnManager = new OpenVpnManager(this, handler);
            }
            // The manager is marked active on every OpenVPN start, which undoes the
            // setActive(false) made by stopTunnel.
            openVpnManager.setActive(true);
            //最近一分钟内连接过, 使用传入的节点尝试重连
            if (isRecentlyConnected() && openVpnManager.connect(port)) {
                reconnectEnabled = true;
                keepForeground = true;
                String msg = getStateMessage(2);
                updateNotification(msg, msg, 2, startFromActivity);
                return START_STICKY_COMPATIBILITY;
            }
        }

        // Posting with force calls startForeground even while notifications are off.
        // stopForeground then removes it at once, so a start that does not reconnect leaves no
        // notification behind.
        if (startFromActivity) {
            String msg = getStateMessage(2);
            updateNotification(msg, msg, 2, true);
            stopForeground(true);
        }
        return START_NOT_STICKY;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isRecentlyConnected() {
        long stampTime = VpnUtils.getLongPref(this, "connect_time_stamp");
        // A stamp 45 s old gives true and one 61 s old gives false; a stored 0 always gives false.
        return stampTime != 0 && System.currentTimeMillis() - stampTime <= 60 * 1000L;
    }

    @Override
    public boolean protect(int socket) {
        if (isDebug()) {
            Log.i("ACVpnService", "Protecting fd out of VPN:" + socket);
        }
        return super.protect(socket);
    }

    public static void setVpnEnabled(Context context, boolean enabled) {
        ACVpnService.applyEnabled(context, enabled, true);
    }

    /**
     * Turning notifications off removes the foreground notification at once. Turning them on
     * redraws the stored message with the stored status. A save value of false lets
     * updateNotification turn them off after repeated errors without changing the stored choice.
     */
    public static void applyEnabled(Context context, boolean enabled, boolean save) {
        if (instance != null) {
            instance.enabled = enabled;
            if (!enabled) {
                instance.stopForeground(true);
            } else if (!TextUtils.isEmpty(instance.statusText)) {
                instance.updateNotification(instance.statusText, instance.ticker, instance.state, false);
            }
        }

        if (save) {
            VpnPrefs.setNotificationStatus(context, enabled);
        }
    }

    /**
     * The running service's in-memory flag takes precedence over the saved preference, which
     * defaults to true.
     */
    public static boolean isEnabled(Context context) {
        if (instance != null) {
            return instance.enabled;
        } else {
            return VpnPrefs.getNotificationStatus(context, true);
        }
    }

    public void stopVpn(boolean byUser) {
        // connected is cleared before the lock is taken, so isRunning turns false at once. The
        // manager's stop and the clearing of the IPsec next server then run under the service
        // monitor.
        connected = false;

        synchronized (this) {
            if (openVpnManager != null) {
                openVpnManager.stop(byUser, !reconnectEnabled);
            }

            if (ipsecProxy != null) {
                ipsecProxy.setNextServer(null);
            }
        }
    }

    @Override
    public void onRevoke() {
        if (TextUtils.equals(protocol, "ipsec")) {
            StatAgent.recordEvent(this, "vpn_5_unactive_disconnect_ipsec");
        } else {
            StatAgent.recordEvent(this, "vpn_5_unactive_disconnect");
        }

        // Reconnect is turned off before the stop, which is passed byUser as true.
        reconnectEnabled = false;
        stopVpn(true);
    }

    @Override
    public void onStatusChanged(String proto, int status) {
        // Events from a protocol other than the one last started are dropped, so a backend that is
        // still running cannot overwrite the state.
        if (!TextUtils.equals(protocol, proto)) {
            return;
        }

        this.state = status;

        // Status 8 (connected) turns on the stats line, stamps the timer start and resets the
        // back-off; any other status turns both off.
        if (status == 8) {
            showStats = true;
            keepForeground = false;
            lastRetryTime = System.currentTimeMillis();
            retryCount = 0;
        } else {
            showStats = false;
            lastRetryTime = 0;
        }

        String msg = getStateMessage(status);
        updateNotification(msg, msg, status, false);

        connected = (status == 8);
        Intent intent = new Intent(OpenVpnHelper.readBroadcastStatus(this));
        intent.putExtra("status", status);
        intent.putExtra("protocol", proto);
        sendBroadcast(intent);

        // On disconnect, OpenVPN is stopped through stopVpn, while IPsec only has its next server
        // cleared.
        if (status == 0) {
            if (TextUtils.equals(proto, "ov")) {
                stopVpn(false);
            } else if (ipsecProxy != null) {
                ipsecProxy.setNextServer(null);
            }
        }
    }

    @Override
    public void onStatusError(String proto, int status, String error) {
        if (!TextUtils.equals(protocol, proto)) {
            return;
        }

        Intent intent = new Intent(OpenVpnHelper.readBroadcastStatus(this));
        intent.putExtra("status", status);
        intent.putExtra("error", error);
        intent.putExtra("protocol", proto);
        sendBroadcast(intent);
    }

    @Override
    public void onUpdate(long rxBytes, long txBytes, long rxSpeed, long txSpeed) {
        // For example, rxBytes 1536 shows as "1.5 KB". rxSpeed 2000 is halved to 1000 bytes, times
        // 8 gives 8000 bits, shown as "8.0 kbit". The line then begins "↓8.0 kbit/s 1.5 KB".
        if (showStats) {
            String line = String.format("↓%2$s/s %1$s - ↑%4$s/s %3$s",
                    formatBytes(rxBytes, false),
                    formatBytes(rxSpeed / 2, true),
                    formatBytes(txBytes, false),
                    formatBytes(txSpeed / 2, true));
            // A null ticker means the stats refresh sets no ticker, and status 8 keeps the
            // notification in the foreground.
            updateNotification(line, null, 8, false);
        }

        // The check runs on each traffic update. With retryCount 0 the first broadcast comes once
        // more than 30 s have passed since the connect, then 60 s, then 120 s, and so on, each
        // counted from the previous broadcast.
        if (connected && lastRetryTime != 0 && System.currentTimeMillis() - lastRetryTime > 30 * 1000 * Math.pow(2, retryCount)) {
            retryCount++;

            Intent intent = new Intent(OpenVpnHelper.readTimerTask(this));
            sendBroadcast(intent);
            lastRetryTime = System.currentTimeMillis();
        }
    }

    /**
     * Sizes use steps of 1024 with B suffixes; speeds are turned into bits and use steps of 1000.
     * Values below one step have no prefix, so 500 gives "500 B". Otherwise the log ratio picks
     * the prefix: 3,000,000 bytes gives exp 2 and "2.9 MB".
     */
    public static String formatBytes(long number, boolean isSpeed) {
        if (isSpeed) {
            number *= 8;
        }

        int unit = 1024;
        if (isSpeed) {
            unit = 1000;
        }
        if (number < unit) {
            return number + (isSpeed ? " bit" : " B");
        }

        int exp = (int) (Math.log(number) / Math.log(unit));
        String pre = "" + (isSpeed ? "kMGTPE" : "KMGTPE").charAt(exp - 1);
        if (isSpeed) {
            return String.format(Locale.getDefault(), "%.1f %sbit", number / Math.pow(unit, exp), pre);
        } else {
            return String.format(Locale.getDefault(), "%.1f %sB", number / Math.pow(unit, exp), pre);
        }
    }

    /**
     * The socket is stored under its owner and protected now if a service is running. A socket
     * already listed for that owner is neither added again nor protected again.
     */
    public static void addProtectedUdpSocket(Object owner, DatagramSocket sock) {
        synchronized (socketLock) {
            List<DatagramSocket> sockets = protectedUdpSockets.get(owner);
            if (sockets == null) {
                protectedUdpSockets.put(owner, new ArrayList());
                sockets = protectedUdpSockets.get(owner);
            }
            if (!sockets.contains(sock)) {
                sockets.add(sock);
                if (instance != null) {
                    instance.protect(sock);
                }
            }
        }
    }

    public static void addProtectedTcpSocket(Object owner, Socket sock) {
        synchronized (socketLock) {
            List<Socket> sockets = protectedTcpSockets.get(owner);
            if (sockets == null) {
                protectedTcpSockets.put(owner, new ArrayList());
                sockets = protectedTcpSockets.get(owner);
            }
            if (!sockets.contains(sock)) {
                sockets.add(sock);
                if (instance != null) {
                    instance.protect(sock);
                }
            }
        }
    }

    /**
     * Only the registry entries are dropped; the sockets themselves are not touched.
     */
    public static void releaseSockets(Object owner) {
        synchronized (socketLock) {
            protectedUdpSockets.remove(owner);
            protectedTcpSockets.remove(owner);
        }
    }

    /**
     * Sockets registered while no instance existed were not protected at that time; this call
     * protects them, and protects again every other registered socket.
     */
    public void protectAllSockets() {
        synchronized (socketLock) {
            for (List<DatagramSocket> sockets : protectedUdpSockets.values()) {
                for (DatagramSocket sock : sockets) {
                    protect(sock);
                }
            }
            for (List<Socket> sockets : protectedTcpSockets.values()) {
                for (Socket sock : sockets) {
                    protect(sock);
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return;
                }

                try {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (openVpnManager != null) {
                        openVpnManager.onNetworkChanged(info);
                    }
                } catch (SecurityException e) {
                    // ignore
                }
            }
        }
    }

    public void updateNotification(String msg, String ticker, int status, boolean force) {
        // The message and ticker are stored before any early return. Without force, nothing is
        // posted while notifications are off. A non-connected status removes the notification
        // unless keepForeground is set. With keepForeground set, status 0 leaves the current
        // notification in place if reconnect is on and removes it otherwise.
        statusText = msg;
        this.ticker = ticker;

        if (!enabled && !force) {
            return;
        }

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotifyMgr == null) {
            return;
        }

        if (!keepForeground && status != 8 && !force) {
            stopForeground(true);
            return;
        }

        if (status == 0 && !force) {
            if (reconnectEnabled) {
                return;
            }
            stopForeground(true);
            return;
        }


        // The channel is created on every update; creating it again with the same id only updates
        // its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.channel_connection_status_name);
            String description = getString(R.string.channel_connection_status_description);
            NotificationChannel channel = new NotificationChannel("VPN Service", name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            mNotifyMgr.createNotificationChannel(channel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "VPN Service");
        applyStatusIcon(mBuilder, status);
        mBuilder.setContentText(msg);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setOngoing(true);
        mBuilder.setColor(getResources().getColor(R.color.notification_bg_color));

        mBuilder.setContentIntent(createContentIntent());
        mBuilder.setWhen(0);
        mBuilder.setPriority(Notification.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyServiceCategory(mBuilder);
        }

        if (!TextUtils.isEmpty(ticker)) {
            mBuilder.setTicker(ticker);
        }

        // Both notify and startForeground use id 1000, so each update replaces the same
        // notification. A success resets the error count; other errors are only logged.
        try {
            Notification notification = mBuilder.build();
            mNotifyMgr.notify(1000, notification);
            startForeground(1000, notification);
            errorCount.set(0);
        } catch (Throwable e) {
            if (e instanceof NullPointerException) {
                int count = errorCount.incrementAndGet();
                if (count >= 3) {
                    applyEnabled(this, false, false);
                }
            } else {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * A non-connected state takes the connecting icon, or the connected one when it has none.
     */
    private void applyStatusIcon(NotificationCompat.Builder mBuilder, int status) {
        // Layouts that run right to left try the _rtl key before the plain one. The connected
        // state never falls back to a connecting icon, and if no key matches, no small icon is
        // set.
        boolean rtl = getResources().getBoolean(R.bool.is_right_to_left);
        if (status != 8) {
            mBuilder.setContentTitle(getString(R.string.state_connecting));
            if (!iconIds.isEmpty()) {
                if (rtl) {
                    if (iconIds.containsKey("connecting_rtl")) {
                        mBuilder.setSmallIcon(iconIds.get("connecting_rtl"));
                    } else if (iconIds.containsKey("connecting")) {
                        mBuilder.setSmallIcon(iconIds.get("connecting"));
                    } else if (iconIds.containsKey("connected_rtl")) {
                        mBuilder.setSmallIcon(iconIds.get("connected_rtl"));
                    } else if (iconIds.containsKey("connected")) {
                        mBuilder.setSmallIcon(iconIds.get("connected"));
                    }
                } else {
                    if (iconIds.containsKey("connecting")) {
                        mBuilder.setSmallIcon(iconIds.get("connecting"));
                    } else if (iconIds.containsKey("connected")) {
                        mBuilder.setSmallIcon(iconIds.get("connected"));
                    }
                }
            }
        } else {
            mBuilder.setContentTitle(getString(R.string.state_connected));
            if (!iconIds.isEmpty()) {
                if (rtl) {
                    if (iconIds.containsKey("connected_rtl")) {
                        mBuilder.setSmallIcon(iconIds.get("connected_rtl"));
                    } else if (iconIds.containsKey("connected")) {
                        mBuilder.setSmallIcon(iconIds.get("connected"));
                    }
                } else {
                    if (iconIds.containsKey("connected")) {
                        mBuilder.setSmallIcon(iconIds.get("connected"));
                    }
                }
            }
        }
    }

    /**
     * Codes 5 and 6 share one message. Any code not listed, such as 2, which onStartCommand uses
     * while it reconnects, gets the starting message.
     */
    private String getStateMessage(int state) {
        switch (state) {
            case 5:
            case 6:
                return getString(R.string.state_auth);
            case 7:
                return getString(R.string.state_get_config);
            case 4:
                return getString(R.string.state_connecting);
            case 8:
                return getString(R.string.state_connected);
            case 0:
                return getString(R.string.state_disconnected);
            case 10:
                return getString(R.string.state_wait);
            default:
                break;
        }
        return getString(R.string.state_starting);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyServiceCategory(NotificationCompat.Builder mBuilder) {
        mBuilder.setCategory("service");
        mBuilder.setLocalOnly(true);
    }

    /**
     * Gives backends a VpnService.Builder that already carries the app name as its session and the
     * intent stored by setConfigureIntent, which may still be null.
     */
    public Builder newVpnBuilder() {
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));
        builder.setConfigureIntent(configureIntent);
        return builder;
    }

    /**
     * Empty binder returned by onBind for the OpenVpnHelper action.
     */
    public class LocalBinder extends Binder {

    }

}
