/*
 * Runs one background pass that activates a user if needed, obtains a server list, narrows it per
 * protocol and per country, pings the chosen servers in batches and publishes the reachable ones,
 * sorted, to UserSession and to disk. The list comes from the API, then the cached file, then the
 * bundled asset, then remote config, each source tried only when the ones before it gave nothing.
 * Every stage sets the static current step, broadcasts it in an Intent and reports it as a stats
 * event. Static flags shared by all instances (running, rerunRequested, restartRequested,
 * lastStartTime) decide whether a new pass may start and whether a finished pass repeats itself.
 * The instance fields config and statsInfo are filled during the pass: parseServers sets config
 * before parseServerArray reads it, and statsInfo is sent once at the very end.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.cache.FileStore;
import co.mellevel.lib.cache.OpenVpnHelper;
import co.mellevel.lib.cache.ServerRegistry;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnPrefs;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.KeyedPort;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.api.ApiClient;
import co.mellevel.lib.stat.Conn;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatRoomDatabase;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.executor.BackgroundTaskDispatcher;
import co.mellevel.lib.stat.executor.ConnectMode;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.util.DeviceInfo;
import co.mellevel.lib.stat.util.Logger;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getPriority hands the ConnectMode ordinal to whatever orders Prioritized tasks, and run()
 * performs the whole pass on the calling thread.
 */
public class ServerSelector implements Prioritized, Runnable {
    /**
     * Holds the last step broadcast by any instance so getCurrentStep can report progress between
     * broadcasts; it stays STEP_INIT until the first pass broadcasts.
     */
    private static volatile ConnectStep currentStep = ConnectStep.STEP_INIT;

    /**
     * True from the start of run() until its final cleanup, including any passes repeated by
     * recursion, so requestRerun and setRestart only register during that span.
     */
    private static volatile boolean running;
    /**
     * Set by requestRerun; at the end of a pass it causes a repeat only when the published list
     * holds no preferred server.
     */
    private static volatile boolean rerunRequested;
    /**
     * Set by setRestart; at the end of a pass it causes a repeat whatever the published list
     * holds.
     */
    private static volatile boolean restartRequested;

    /**
     * Construction time of the newest instance, zeroed again when run() starts, which gives a
     * 10-second busy window between creating a selector and running it.
     */
    private static AtomicLong lastStartTime = new AtomicLong(0);

    private Context context;
    private JSONObject statsInfo;
    private JSONObject config;
    private long startTime;
    private ConnectMode priority;

    /**
     * Set when the list came from the bundled asset or remote config; such a pass skips saving
     * backup servers and does not fill UserSession.serverGroups.
     */
    private boolean fromFallback = false;

    public ServerSelector(Context context, ConnectMode priority) {
        // Keeps the application context, which outlives any Activity passed in, because this
        // object runs on a background thread after the caller may be gone.
        this.context = context.getApplicationContext();
        this.startTime = System.currentTimeMillis();
        this.priority = priority;
        // Stamping the shared start time here makes isBusy true at once, before run() has set
        // running.
        lastStartTime.set(startTime);
    }

    public static boolean isBusy() {
        // Example: a selector built at time t makes this true until t+10000 ms; once run() zeroes
        // lastStartTime the time difference is huge, so only running matters.
        return running || System.currentTimeMillis() - lastStartTime.get() < 10000;
    }

    public static ConnectStep getCurrentStep() {
        return currentStep;
    }

    /**
     * True only when both the ping time and the server-list time fall on today's date and a user
     * is logged in, i.e. the cached results are fresh enough to skip a pass.
     */
    private static boolean hasCachedToday(Context context) {
        boolean todayPing = DateUtils.isToday(VpnPrefs.getPingServerTime(context));
        boolean todayServer = DateUtils.isToday(VpnPrefs.getServerListTime(context));
        boolean hasLogin = UserSession.currentUser != null;
        return todayPing && todayServer && hasLogin;
    }

    public static boolean canStart(Context context) {
        // A pass is worth starting only when none is running or pending and today's cached data is
        // incomplete.
        return !isBusy() && !hasCachedToday(context);
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        // Zeroing the start time hands the busy state over to the running flag for the rest of the
        // pass.
        lastStartTime.set(0);
        running = true;
        // Cleared only by an authorization failure, which skips STEP_FINISH and any repeat of the
        // pass.
        boolean finishPing = true;
        try {
            // Without a network nothing is fetched, yet STEP_FINISH is still broadcast below.
            if (VpnUtils.isNetworkAvailable(context)) {
                ServerRegistry.loadServerConfig();
                // With no user the activation runs inline; with a user, the remaining-quota query
                // is handed to the background dispatcher only when QueryRemainTask says it is due.
                if (UserSession.currentUser == null) {
                    activate();
                } else if (QueryRemainTask.shouldQueryRemain(context)) {
                    BackgroundTaskDispatcher.getInstance().execute(new QueryRemainTask(context, UserSession.currentUser));
                }
                List<ServerNode> nodeList = loadServers();
                // Emptied before selection because pickTopServers refills it with overflow groups
                // for this pass.
                UserSession.serverGroups.clear();
                if (nodeList != null && !nodeList.isEmpty()) {
                    // Both protocols are always selected before any pinging; the preferred
                    // protocol only decides which list is pinged first, and the multi-protocol
                    // flag records whether any IPsec candidates were selected.
                    if (TextUtils.equals(VpnConnectionManager.getInstance(context).getPreferredProtocol(), "ipsec")) {
                        broadcastStep(ConnectStep.STEP_FILTER_SERVER);
                        List<ServerNode> ipsecNodes = selectServers(nodeList, "ipsec");
                        List<ServerNode> ovNodes = selectServers(nodeList, "ov");
                        broadcastStep(ConnectStep.STEP_FILTER_SERVER_SUCCESS);
                        if (ipsecNodes.isEmpty()) {
                            VpnConnectionManager.getInstance(context).setMultiProtoEnabled(false);
                        } else {
                            VpnConnectionManager.getInstance(context).setMultiProtoEnabled(true);
                            pingIpsecServers(ipsecNodes);
                        }

                        // Backup servers are saved between the two ping stages, skipped when the
                        // list came from a fallback source.
                        if (!fromFallback)
                            flushWithRetry();

                        pingServers(ovNodes);
                    } else {
                        broadcastStep(ConnectStep.STEP_FILTER_SERVER);
                        List<ServerNode> ovNodes = selectServers(nodeList, "ov");
                        List<ServerNode> ipsecNodes = selectServers(nodeList, "ipsec");
                        broadcastStep(ConnectStep.STEP_FILTER_SERVER_SUCCESS);

                        if (!fromFallback)
                            flushWithRetry();

                        pingServers(ovNodes);
                        if (ipsecNodes.isEmpty()) {
                            VpnConnectionManager.getInstance(context).setMultiProtoEnabled(false);
                        } else {
                            VpnConnectionManager.getInstance(context).setMultiProtoEnabled(true);
                            pingIpsecServers(ipsecNodes);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // An authorization failure is broadcast as its own step and ends the pass without
            // STEP_FINISH; any other error, including an interrupt during flushWithRetry, is only
            // logged and the pass still finishes.
            if (e instanceof AuthorizeException) {
                broadcastStep(ConnectStep.STEP_FAIL_TO_AUTHORIZE);
                finishPing = false;
            } else {
                Crashlytics.logException(e);
            }
        }

        if (finishPing) {
            broadcastStep(ConnectStep.STEP_FINISH);
            // A restart request repeats unconditionally; a rerun request repeats only when no
            // preferred server came out of this pass.
            if (restartRequested || (rerunRequested && hasNoVipServer())) {
                // Flags are cleared before recursing, so the repeated pass needs a fresh request
                // to run yet again.
                rerunRequested = false;
                restartRequested = false;
                // The nested call ends with its own cleanup and reportStats, so returning here
                // keeps stats from being sent twice; startTime is not reset, so reportStep in the
                // repeated pass measures seconds from the original construction.
                run();
                return;
            }
        }

        // Clearing the flags here discards requests that arrived after the repeat check above.
        running = false;
        rerunRequested = false;
        restartRequested = false;
        reportStats();
    }

    /**
     * Makes up to six save attempts with 40 ms pauses between them: retry runs 1 to 5 with a sleep
     * each, and a failure at retry 6 is logged and given up.
     */
    private void flushWithRetry() throws InterruptedException {
        int retry = 0;
        // 尝试多次，避免因并发操作而保存失败。
        while (true) {
            retry++;
            try {
                VpnUtils.saveBackupServers(context);
                break;
            } catch (ConcurrentModificationException e) {
                if (retry <= 5) {
                    // An interrupt during this sleep propagates out of run()'s try block and is
                    // logged there.
                    Thread.sleep(40);
                } else {
                    Crashlytics.logException(e);
                    break;
                }
            }
        }
    }

    /**
     * Pings IPsec candidates over TCP in batches of 50; e.g. 120 nodes give batches 0–50, 50–100
     * and 100–120, with partial merges after the first two.
     */
    private void pingIpsecServers(List<ServerNode> ipsecNodes) {
        if (ipsecNodes == null || ipsecNodes.isEmpty()) {
            return;
        }

        broadcastStep(ConnectStep.STEP_PING_SERVER_IPSEC);
        reportStep(ConnectStep.STEP_PING_SERVER_IPSEC, "count", String.valueOf(ipsecNodes.size()));

        int step = 50;
        for (int i = 0; i < ipsecNodes.size(); i += step) {
            int end = i + step > ipsecNodes.size() ? ipsecNodes.size() : i + step;
            TcpPingTester tester = new TcpPingTester();
            tester.setNodes(ipsecNodes.subList(i, end));
            tester.start();
            // Partial results are merged into the IPsec list between batches; the final batch is
            // skipped because the complete sorted list is assigned after the loop.
            if (end < ipsecNodes.size()) {
                // A copy is merged so the published list never becomes a view backed by
                // ipsecNodes.
                mergeServers(new ArrayList<>(ipsecNodes.subList(i, end)));
            }
        }

        List<ServerNode> ipsecAvailable = new ArrayList<>();
        JSONArray failedServers = new JSONArray();
        JSONArray availableServers = new JSONArray();
        for (ServerNode node : ipsecNodes) {
            // A positive delay marks a reachable node; anything else is recorded by name as
            // failed.
            if (node.delay > 0) {
                ipsecAvailable.add(node);
                JSONObject serverInfo = new JSONObject();
                try {
                    serverInfo.put("host", node.name);
                    serverInfo.put("latency", node.delay);
                    availableServers.put(serverInfo);
                } catch (JSONException e) {
                }
            } else {
                failedServers.put(node.name);
            }
        }
        // Uses ServerNode's natural ordering, the same one used for the OpenVPN list.
        Collections.sort(ipsecAvailable);
        // The IPsec failed-server file is rewritten at most once per day, governed by its own
        // timestamp pref; extractFailedServers reads it on later passes.
        if (!DateUtils.isToday(VpnUtils.getLongPref(context, "server_failed_time_ipsec"))) {
            VpnUtils.putLongPref(context, "server_failed_time_ipsec", System.currentTimeMillis());
            String failedFile = VpnUtils.cacheFilePath(context, "server_failed_ipsec.json");
            try {
                FileStore.writeText(failedFile, failedServers.toString(), "UTF-8");
            } catch (Throwable e) {
            }
        }

        try {
            // The stats object is shared with pingAndFilter, which adds the OpenVPN results;
            // whichever runs first adds the device fields.
            if (statsInfo == null) {
                statsInfo = new JSONObject();
                statsInfo.put("country", DeviceInfo.getCountry(context));
                statsInfo.put("app_type", VpnUtils.getMetaDataInt(context, "app_type"));
                statsInfo.put("network", VpnUtils.getNetworkName(context));
            }
            statsInfo.put("valid_ipsec", availableServers);
            statsInfo.put("invalid_ipsec", failedServers);
        } catch (Exception e) {
            // Any JSON error drops all collected stats, so reportStats sends nothing for this
            // pass.
            statsInfo = null;
        }

        // The full sorted result replaces whatever the batch merges published.
        UserSession.ipsecServerList = ipsecAvailable;
        VpnUtils.saveIpsecServers(context, UserSession.ipsecServerList);
        if (ipsecAvailable.isEmpty()) {
            broadcastStep(ConnectStep.STEP_PING_SERVER_ERROR_IPSEC);
            reportStep(ConnectStep.STEP_PING_SERVER_ERROR_IPSEC, "count", "0");
        } else {
            broadcastStep(ConnectStep.STEP_PING_SERVER_SUCCESS_IPSEC);
            reportStep(ConnectStep.STEP_PING_SERVER_SUCCESS_IPSEC, "count", String.valueOf(ipsecAvailable.size()));
        }
        // The version code is stored whenever IPsec is preferred, while the ping time is stamped
        // only when at least one IPsec node answered, keeping hasCachedToday false after a fully
        // failed ping.
        if (TextUtils.equals(VpnConnectionManager.getInstance(context).getPreferredProtocol(), "ipsec")) {
            VpnPrefs.setValidServersVersion(context, DeviceInfo.getVersionCode(context));
            if (ipsecAvailable.size() > 0) {
                VpnPrefs.setPingServerTime(context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Replaces entries with the same name or appends new ones, then sorts and publishes a new
     * list; e.g. origin [A, B] with nodes [B', C] becomes [A, B', C] in sorted order. Nothing
     * happens when no IPsec list has been published yet.
     */
    private void mergeServers(List<ServerNode> nodes) {
        // Working on a copy leaves any list a reader already holds unchanged until the new one is
        // assigned.
        List<ServerNode> origin = new ArrayList<>(UserSession.ipsecServerList);
        if (origin.isEmpty()) {
            return;
        }
        for (ServerNode node : nodes) {
            boolean hasServer = false;
            for (int i = 0; i < origin.size(); i++) {
                ServerNode server = origin.get(i);
                if (TextUtils.equals(node.name, server.name)) {
                    origin.set(i, node);
                    hasServer = true;
                    break;
                }
            }
            if (!hasServer) {
                origin.add(node);
            }
        }

        Collections.sort(origin);
        UserSession.ipsecServerList = origin;
    }

    /**
     * True for a missing or empty list, or when no entry is marked preferred; run() uses it to
     * decide whether a rerun request repeats the pass.
     */
    private boolean hasNoVipServer() {
        List<ServerNode> serverList = UserSession.serverList;
        if (serverList == null || serverList.isEmpty()) {
            return true;
        }

        for (ServerNode node : serverList) {
            if (node.preferred) {
                return false;
            }
        }
        return true;
    }

    public static void requestRerun() {
        // Requests made while no pass runs are ignored rather than queued for the next one.
        if (running) {
            rerunRequested = true;
        }
    }

    public static void setRestart(boolean restart) {
        if (running) {
            // Passing false during a pass withdraws an earlier restart request.
            restartRequested = restart;
        }
    }

    private void broadcastStep(ConnectStep step) {
        // The step is recorded before sending so getCurrentStep matches the latest broadcast even
        // if no receiver is registered.
        currentStep = step;
        // The broadcast action comes from OpenVpnHelper.readActivate, and the step enum travels as
        // a serializable extra named "step".
        Intent intent = new Intent(OpenVpnHelper.readActivate(context));
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts and reports the start of activation, then either the success or the error step
     * depending on tryActivate.
     */
    private void activate() {
        broadcastStep(ConnectStep.STEP_ACTIVATE);
        reportStep(ConnectStep.STEP_ACTIVATE, null, null);

        ConnectStep result = ConnectStep.STEP_ACTIVATE_ERROR;
        if (tryActivate()) {
            result = ConnectStep.STEP_ACTIVATE_SUCCESS;
        }
        broadcastStep(result);
        reportStep(result, null, null);
    }


    /**
     * Tries the API (only when a user exists), the cached file, the bundled asset and remote
     * config in turn; each later source is reached only when the earlier ones returned null, and
     * empty lists are already turned into null by the loaders.
     */
    private List<ServerNode> loadServers() {
        broadcastStep(ConnectStep.STEP_GET_SERVER);
        reportStep(ConnectStep.STEP_GET_SERVER, null, null);

        List<ServerNode> result = null;
        //服务器信息由后台提供
        boolean fromApi = false;
        if (UserSession.currentUser != null) {
            List<ServerNode> nodeList = fetchServersFromApi(UserSession.currentUser);
            if (nodeList != null) {
                result = nodeList;
                // Only the API path goes through applyStatsFromDb, which also prunes database rows
                // for servers no longer listed.
                applyStatsFromDb(result);
                fromApi = true;
                broadcastStep(ConnectStep.STEP_GET_SERVER_FROM_API);
                reportStep(ConnectStep.STEP_GET_SERVER_FROM_API, "count", String.valueOf(nodeList.size()));
            }
        }

        if (result == null) {
            result = loadCachedServers();
            if (result != null) {
                broadcastStep(ConnectStep.STEP_GET_SERVER_FROM_CACHE);
                reportStep(ConnectStep.STEP_GET_SERVER_FROM_CACHE, "count", String.valueOf(result.size()));
            }
        }

        //从安装包自带文件获取服务器列表
        if (result == null) {
            fromFallback = true;
            result = loadApkServers();
            if (result != null) {
                broadcastStep(ConnectStep.STEP_GET_SERVER_FROM_APK);
                reportStep(ConnectStep.STEP_GET_SERVER_FROM_APK, "count", String.valueOf(result.size()));
            }
        }
        //从远程配置获取服务器列表
        if (result == null) {
            fromFallback = true;
            result = loadOnlineServers();
            if (result != null) {
                broadcastStep(ConnectStep.STEP_GET_SERVER_ONLINE);
                reportStep(ConnectStep.STEP_GET_SERVER_ONLINE, "count", String.valueOf(result.size()));
            }
        }
        if (result == null || result.isEmpty()) {
            broadcastStep(ConnectStep.STEP_GET_SERVER_FAILED);
            reportStep(ConnectStep.STEP_GET_SERVER_FAILED, "count", String.valueOf(0));
        } else {
            // For cached or fallback lists, score records are copied without deleting any database
            // rows, since those lists may be older than the database.
            if (!fromApi) {
                StatRoomDatabase db = StatRoomDatabase.getInstance(context);
                if (db != null) {
                    try {
                        List<Conn> list = db.getConnDao().getAll();
                        if (list != null && !list.isEmpty()) {
                            for (Conn conn : list) {
                                // Only the first node with a matching name receives the score.
                                for (ServerNode node : result) {
                                    if (TextUtils.equals(conn.serverIp, node.name)) {
                                        node.scoreRecord = conn.score;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Server areas are saved for any non-empty list, whichever source supplied it.
            VpnUtils.saveServerAreas(context, result);
            broadcastStep(ConnectStep.STEP_GET_SERVER_SUCCESS);
            reportStep(ConnectStep.STEP_GET_SERVER_SUCCESS, "count", String.valueOf(result.size()));
        }
        return result;
    }

    private boolean tryActivate() {
        // On success the user becomes the session user before anything else reads it.
        UserInfo user = VpnUtils.activate(context);
        if (user != null) {
            UserSession.currentUser = user;

            // With auto-select enabled, the remaining-quota query runs synchronously on this
            // thread rather than through the dispatcher; both branches save the user the same way.
            if (VpnConnectionManager.getInstance(context).isAutoSelectEnabled()) {
                UserSession.saveUser(context, user, false);
                QueryRemainTask task = new QueryRemainTask(context, user);
                task.run();
            } else {
                UserSession.saveUser(context, user, false);
            }

            return true;
        }

        return false;
    }

    /**
     * Posts the user id, country code and, when known, an operator code to the API, parses the
     * response, and persists the raw JSON as the offline cache when it yields at least one server.
     * An AuthorizeException is rethrown so run() can report it, and any other failure returns null
     * so loadServers moves on to the cache.
     */
    private List<ServerNode> fetchServersFromApi(UserInfo user) {
        try {
            final JSONObject request = new JSONObject();
            request.put("user_id", user.userId);
            // Seeded from the clock and used only for the request id below, which falls in 0 to
            // 9,999,999.
            Random random = new Random(System.currentTimeMillis());

            // 附加国家代码到请求中
            String country = DeviceInfo.getCountryCode(context);
            request.put("country", country);

            // 伊朗的 VIP 用户传递一个固定的非伊朗 IMSI
            if ("IR".equalsIgnoreCase(country) && UserSession.isVip()) {
                request.put("imsi", "43211");
            } else {
                // Sends the SIM operator value reported by TelephonyManager, omitted when the
                // device has no SIM value or no telephony service.
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    String simOperator = manager.getSimOperator();
                    if (!TextUtils.isEmpty(simOperator)) {
                        request.put("imsi", simOperator);
                    }
                }
            }
            final String reqId = String.valueOf(random.nextInt(10000000));
            Map<String, String> headers = VpnUtils.buildAuthHeaders(context, reqId);
            String response = ApiClient.postWithTimeout(context, headers, request.toString());
            if (TextUtils.isEmpty(response)) {
                return null;
            }

            JSONObject json = new JSONObject(response);
            List<ServerNode> nodeList = parseServers(json);
            if (nodeList == null || nodeList.size() == 0) {
                return null;
            }

            // 保存服务器列表在本地文件中
            String serverFile = VpnUtils.cacheFilePath(context, "server_offline.ser");
            SharedPreferences preferences = VpnUtils.getVpnPrefs(context);
            // Encryption is the default; the file stays plain only when it was saved plain before,
            // g(context) returns false and remote config does not set cached_server_mandatory.
            boolean shouldEncrypt = true;

            // 如果之前已经以明文方式保存，则不去改变。
            if (!preferences.getBoolean("cached_server_encryption", true)) {
                JSONObject encryptConfig = VpnUtils.getEncryptConfig(context);
                if (!io.fabric.sdk.android.services.b.i.g(context) && (encryptConfig == null || !encryptConfig.optBoolean("cached_server_mandatory", false))) {
                    shouldEncrypt = false;
                }
            }
            if (shouldEncrypt) {
                // The signature hash serves as the key here and in loadCachedServers and
                // loadApkServers.
                FileStore.writeTextEncrypted(serverFile, json.toString(), "UTF-8", VpnUtils.getSignatureHash(context));
            } else {
                FileStore.writeText(serverFile, json.toString(), "UTF-8");
            }

            // The cache version is compared with the app version in loadCachedServers, and the
            // server-list time feeds hasCachedToday.
            VpnPrefs.setCacheServerVersion(context, DeviceInfo.getVersionCode(context));
            VpnPrefs.setServerListTime(context, System.currentTimeMillis());

            // 保存服务器列表缓存文件的加解密状态
            VpnUtils.getVpnPrefs(context).edit().putBoolean("cached_server_encryption", shouldEncrypt).apply();
            return nodeList;
        } catch (AuthorizeException e) {
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 结合本地数据库，更新分数记录
     *
     * @param serverList 从线上拉取的列表。
     */
    private void applyStatsFromDb(List<ServerNode> serverList) {
        if (serverList == null || serverList.isEmpty()) {
            return;
        }
        StatRoomDatabase db = StatRoomDatabase.getInstance(context);
        if (db == null) {
            return;
        }

        List<Conn> dbList;
        try {
            dbList = db.getConnDao().getAll();
        } catch (Exception e) {
            return;
        }
        if (dbList == null || dbList.isEmpty()) {
            return;
        }

        List<Conn> needDelete = new ArrayList<>();
        for (Conn conn : dbList) {
            boolean exist = false;
            for (ServerNode node : serverList) {
                if (TextUtils.equals(conn.serverIp, node.name)) {
                    exist = true;
                    node.scoreRecord = conn.score;
                    break;
                }
            }
            if (!exist) {
                needDelete.add(conn);
            }
        }

        if (!needDelete.isEmpty()) {
            try {
                //noinspection ToArrayCallWithZeroLengthArrayArgument
                db.getConnDao().delete(needDelete.toArray(new Conn[0]));
            } catch (Exception e) {
            }
        }
    }

    /**
     * True only when remote config lists the device country, compared case-insensitively, under
     * "countries"; missing config or malformed JSON counts as false.
     */
    private boolean isMandatoryApkCountry() {
        JSONObject json = RemoteConfigManager.getRemoteJsonObject("mandatory_apk_servers_config");
        if (json != null) {
            try {
                String country = DeviceInfo.getCountry(context);
                JSONArray array = json.getJSONArray("countries");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        String item = array.getString(i);
                        if (!TextUtils.isEmpty(item) && item.equalsIgnoreCase(country)) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }

        return false;
    }

    /**
     * Reads the offline file written by fetchServersFromApi, choosing the encrypted or plain
     * reader from the stored flag; any failure or an empty list returns null so loadServers tries
     * the next source.
     */
    private List<ServerNode> loadCachedServers() {
        try {
            int cacheVer = VpnPrefs.getCacheServerVersion(context);
            int apkVer = DeviceInfo.getVersionCode(context);
            if (apkVer > cacheVer && isMandatoryApkCountry()) { // APP 更新后且所在国家要求强制使用自带的服务器列表，不从缓存文件获取。
                return null;
            }
            String serverFile = VpnUtils.cacheFilePath(context, "server_offline.ser");
            File file = new File(serverFile);
            if (!file.exists()) {
                return null;
            }
            String content;
            JSONObject encryptConfig = VpnUtils.getEncryptConfig(context);
            // The pref name is passed to the encrypted reader only when g(context) is false and
            // remote config exists without cached_server_mandatory; otherwise null is passed.
            String optionalEncryptPref = !io.fabric.sdk.android.services.b.i.g(context) && encryptConfig != null && !encryptConfig.optBoolean("cached_server_mandatory", false) ? "cached_server_encryption" : null;
            // 根据文件的加解密状态，使用相应的读取方式。
            if (VpnUtils.getVpnPrefs(context).getBoolean("cached_server_encryption", true)) {
                content = FileStore.readTextEncrypted(context, serverFile, "UTF-8", VpnUtils.getSignatureHash(context), optionalEncryptPref);
            } else {
                content = FileStore.readText(serverFile, "UTF-8");
            }
            if (TextUtils.isEmpty(content)) {
                return null;
            }

            List<ServerNode> list = parseServers(new JSONObject(content));
            return list == null || list.size() == 0 ? null : list;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Decrypts the server file bundled in the app assets with the signature hash; a missing asset,
     * bad content or empty list all yield null.
     */
    private List<ServerNode> loadApkServers() {
        try {
            String content = VpnUtils.readAssetDecrypted(context, "server_offline.ser", VpnUtils.getSignatureHash(context));
            if (content == null) {
                return null;
            }
            List<ServerNode> list = parseServers(new JSONObject(content));
            return list == null || list.size() == 0 ? null : list;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Parses the server list published under "online_servers" in remote config; parse errors are
     * swallowed and an empty result becomes null.
     */
    private List<ServerNode> loadOnlineServers() {
        JSONObject json = RemoteConfigManager.getRemoteJsonObject("online_servers");
        List<ServerNode> list = null;
        if (json != null) {
            try {
                list = parseServers(json);
            } catch (Exception e) {
            }
        }
        return list == null || list.size() == 0 ? null : list;
    }


    /**
     * Builds the candidate list for one protocol: the best non-preferred servers per country,
     * topped up with previously failed servers when fewer than 10 were picked, and for VIP users
     * the best preferred servers per country.
     */
    private List<ServerNode> selectServers(List<ServerNode> allServers, final String protocol) {
        // A copy is needed because extractFailedServers removes entries, and run() calls this
        // twice on the same input list.
        List<ServerNode> tmp = new ArrayList<>(allServers);
        List<ServerNode> failedNodes = extractFailedServers(tmp, protocol);

        // 获取国家下优选线路列表
        List<ServerNode> topServers = new ArrayList<>(pickTopServers(tmp, protocol, 3, false));
        // 如果可用服务器数量在 10 台以下，就使用失败数组的服务器
        if (topServers.size() < 10) {
            topServers.addAll(failedNodes);
            // The cap applies only on this top-up path; e.g. 6 picked plus 18 failed gives 24,
            // trimmed to the first 20.
            if (topServers.size() > 20) {
                topServers = topServers.subList(0, 20);
            }
        }
        // vip 优选排在最前面。
        if (UserSession.isVip()) {
            List<ServerNode> vipServers = pickTopServers(tmp, protocol, 3, true);
            // 将 VIP 特殊线路优选排在 VIP 服务器都前面。
            topServers.addAll(0, vipServers);
        }
        // Deduplication by name decides the final order, so the order built above does not survive
        // into the result.
        return dedupeByHost(topServers);
    }


    /**
     * Keeps one node per name, the last one seen, and returns them in HashMap iteration order.
     */
    private List<ServerNode> dedupeByHost(List<ServerNode> nodes) {
        Map<String, ServerNode> map = new HashMap<>();
        for (ServerNode node : nodes) {
            map.put(node.name, node);
        }
        return new ArrayList<>(map.values());
    }

    /**
     * 从备选服务器列表中提取之前失败服务器
     */
    private List<ServerNode> extractFailedServers(List<ServerNode> allServers, String protocol) {
        List<ServerNode> failedNodes = new ArrayList<>();

        try {
            String failedFile;
            if (TextUtils.equals(protocol, "ipsec")) {
                failedFile = VpnUtils.cacheFilePath(context, "server_failed_ipsec.json");
            } else {
                failedFile = VpnUtils.cacheFilePath(context, "server_failed.json");
            }
            File file = new File(failedFile);
            if (!file.exists()) {
                return failedNodes;
            }

            JSONArray array = new JSONArray(FileStore.readText(failedFile, "UTF-8"));
            Set<String> failedSet = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                failedSet.add(array.getString(i));
            }
            Iterator<ServerNode> iterator = allServers.iterator();
            while (iterator.hasNext()) {
                ServerNode node = iterator.next();
                if (failedSet.contains(node.name)) {
                    failedNodes.add(node);
                    iterator.remove();
                }
            }
        } catch (Throwable e) {
        }
        return failedNodes;
    }

    /**
     * 从每个国家中分别按负载值和连接得分优选服务器。
     *
     * @param nodes    待优选的服务器
     * @param protocol 服务协议
     * @param maxCount 最大选取数目
     * @param isVip    是否是vip服务器
     */
    private List<ServerNode> pickTopServers(List<ServerNode> nodes, final String protocol, int maxCount, boolean isVip) {
        List<ServerNode> topList = new ArrayList<>();
        Map<String, List<ServerNode>> groups = new HashMap<>();
        for (ServerNode node : nodes) {
            if (node.preferred == isVip && TextUtils.equals(node.protocol, protocol)) {
                String country = VpnUtils.serverKey(node);
                if (!groups.containsKey(country)) {
                    groups.put(country, new ArrayList<ServerNode>());
                }

                List<ServerNode> nodeList = groups.get(country);
                nodeList.add(node);
            }
        }
        // Higher load values sort first.
        Comparator<ServerNode> loadOrder = new Comparator<ServerNode>() {
            @Override
            public int compare(ServerNode lNode, ServerNode rNode) {
                if (lNode.load > rNode.load) {
                    return -1;
                } else if (lNode.load < rNode.load) {
                    return 1;
                }
                return 0;
            }
        };
        // IPsec groups are ranked by load alone, taking the first maxCount of each.
        if (TextUtils.equals(protocol, "ipsec")) {
            for (List<ServerNode> nodeList : groups.values()) {
                Collections.sort(nodeList, loadOrder);
                topList.addAll(nodeList.subList(0, Math.min(maxCount, nodeList.size())));
            }
        } else {
            // Higher score records sort first.
            Comparator<ServerNode> relOrder = new Comparator<ServerNode>() {
                @Override
                public int compare(ServerNode lNode, ServerNode rNode) {
                    if (lNode.scoreRecord > rNode.scoreRecord) {
                        return -1;
                    } else if (lNode.scoreRecord < rNode.scoreRecord) {
                        return 1;
                    }
                    return 0;
                }
            };
            for (List<ServerNode> nodeList : groups.values()) {
                List<ServerNode> hasRelNodes = new ArrayList<>();
                List<ServerNode> normalNodes = new ArrayList<>();
                for (ServerNode node : nodeList) {
                    // OpenVPN nodes without ports are skipped because they cannot be pinged or
                    // connected.
                    if (node.getPorts() == null || node.getPorts().isEmpty()) { //去除没有端口服务器
                        continue;
                    }
                    // A score record of 4 or more marks a server with a good connection history.
                    if (node.scoreRecord >= 4) {
                        hasRelNodes.add(node);
                    } else {
                        normalNodes.add(node);
                    }
                }
                int count = 0;
                // Example with maxCount 3 and four high-score nodes: the best-scored is taken, the
                // remaining three are sorted by load, two are taken, and the last one becomes a
                // backup group; count reaches 3, so no normal node is added.
                if (!hasRelNodes.isEmpty()) {
                    Collections.sort(hasRelNodes, relOrder);
                    topList.add(hasRelNodes.remove(0));
                    count++;
                    if (!hasRelNodes.isEmpty()) {
                        Collections.sort(hasRelNodes, loadOrder);
                        List<ServerNode> loadList = hasRelNodes.subList(0, Math.min(maxCount - 1, hasRelNodes.size()));
                        topList.addAll(loadList);
                        count += loadList.size();

                        // Overflow high-score nodes are kept in serverGroups under their group
                        // key, unless the list came from a fallback source.
                        if (!fromFallback && hasRelNodes.size() > loadList.size()) {
                            List<ServerNode> backups = hasRelNodes.subList(loadList.size(), hasRelNodes.size());
                            Collections.sort(backups, loadOrder);
                            UserSession.serverGroups.put(VpnUtils.serverKey(backups.get(0)), backups);
                        }
                    }
                }

                // Normal nodes fill the remaining slots; e.g. one high-score node leaves room for
                // two normal nodes, taken by load.
                if (count < maxCount && !normalNodes.isEmpty()) {
                    Collections.sort(normalNodes, loadOrder);
                    topList.addAll(normalNodes.subList(0, Math.min(maxCount - count, normalNodes.size())));
                }
            }
        }

        return topList;
    }

    /**
     * Broadcasts and reports the ping stage: a null result means there was nothing to ping, an
     * empty one means no server answered.
     */
    private void pingServers(List<ServerNode> selectedServers) {
        int count = selectedServers.size();
        broadcastStep(ConnectStep.STEP_PING_SERVER);
        reportStep(ConnectStep.STEP_PING_SERVER, "count", String.valueOf(count));

        List<ServerNode> result = pingAndFilter(selectedServers);
        if (result == null) {
            broadcastStep(ConnectStep.STEP_PING_SERVER_CANCEL);
            reportStep(ConnectStep.STEP_PING_SERVER_CANCEL, null, null);
        } else {
            ConnectStep step = ConnectStep.STEP_PING_SERVER_SUCCESS;
            if (result.size() <= 0) {
                step = ConnectStep.STEP_PING_SERVER_ERROR;
            }
            broadcastStep(step);
            reportStep(step, "count", String.valueOf(result.size()));
        }
    }

    /**
     * Pings OpenVPN candidates in batches, publishing partial results between batches, then keeps
     * the nodes that still have ports, records stats and the daily failed-server file, and
     * publishes the sorted list. Returns null only for a null or empty input.
     */
    private List<ServerNode> pingAndFilter(List<ServerNode> allServers) {
        if (allServers == null || allServers.size() == 0) {
            return null;
        }

        List<ServerNode> redundantNodes = new ArrayList<>();
        List<ServerNode> nodes = allServers;
        int step = 30;
        // For VIP users, every preferred node is pinged but only the first non-preferred node per
        // serverKey; the rest are set aside and later copy results from a matching pinged node.
        if (UserSession.isVip()) {
            nodes = new ArrayList<>();
            List<String> countries = new ArrayList<>();
            for (ServerNode node : allServers) {
                if (node.preferred) {
                    nodes.add(node);
                } else {
                    String country = VpnUtils.serverKey(node);
                    if (!countries.contains(country)) {
                        nodes.add(node);
                        countries.add(country);
                    } else {
                        redundantNodes.add(node);
                    }
                }
            }
            // Preferred nodes come first, then higher load values within each group.
            Collections.sort(nodes, new Comparator<ServerNode>() {
                @Override
                public int compare(ServerNode lNode, ServerNode rNode) {
                    if (lNode.preferred == rNode.preferred) {
                        if (lNode.load > rNode.load) {
                            return -1;
                        } else if (lNode.load < rNode.load) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else if (lNode.preferred) {
                        return -1;
                    }
                    return 1;
                }
            });
            // Example: 45 VIP candidates give batches of 25 (0–25, 25–45); 40 or fewer use batches
            // of 20, and non-VIP users use 30.
            step = nodes.size() > 40 ? 25 : 20;
        }

        for (int i = 0; i < nodes.size(); i += step) {
            int end = i + step > nodes.size() ? nodes.size() : i + step;

            Logger.debug("VPN", "Ping test from " + i + " to " + end);
            PingTester tester = new PingTester();
            tester.probeNodes(nodes.subList(i, end));
            tester.startPing();

            // The final batch is not merged because the complete sorted list is assigned after the
            // loop.
            if (end < nodes.size()) {
                if (i == 0) {
                    // Before the first merge of a pass, previously published delays are raised by
                    // 500 ms, and only once per pass.
                    addLatencyPenalty();
                }
                updateServers(new ArrayList<>(nodes.subList(i, end)));
            }
            Logger.debug("VPN", "Ping channels:" + tester.getActiveCount() + ", failed:" + tester.getFailCount());
        }

        if (!redundantNodes.isEmpty()) {
            for (ServerNode redundant : redundantNodes) {
                for (ServerNode node : nodes) {
                    // A redundant node takes over the ports and delay of the matching pinged node;
                    // without a match it keeps its own values.
                    if (redundant.isSameServer(node)) {
                        redundant.setPorts(node.getPorts());
                        redundant.delay = node.delay;
                        break;
                    }
                }
            }
            nodes.addAll(redundantNodes);
        }
        // 获取有效的服务器列表
        List<ServerNode> result = new ArrayList<>();
        JSONArray availableServers = new JSONArray();
        JSONArray failedServers = new JSONArray();
        int count = 0;
        for (ServerNode node : nodes) {
            // A node counts as valid when it still has ports after pinging; unlike the IPsec path,
            // its delay is not checked.
            if (node.getPorts() != null && node.getPorts().size() > 0) {
                result.add(node);
                if (node.preferred) {
                    count++;
                }

                JSONObject serverInfo = new JSONObject();
                try {
                    serverInfo.put("host", node.name);
                    serverInfo.put("latency", node.delay);
                    availableServers.put(serverInfo);
                } catch (JSONException e) {
                }
            } else {
                failedServers.put(node.name);
            }
        }
        Logger.debug("VPN", "Ping test finished, valid:" + availableServers.length() + "(vip:" + count + "), invalid:" + failedServers.length());

        try {
            if (statsInfo == null) {
                statsInfo = new JSONObject();
                statsInfo.put("country", DeviceInfo.getCountry(context));
                statsInfo.put("app_type", VpnUtils.getMetaDataInt(context, "app_type"));
                statsInfo.put("network", VpnUtils.getNetworkName(context));
            }
            statsInfo.put("valid", availableServers);
            statsInfo.put("invalid", failedServers);
        } catch (Exception e) {
            statsInfo = null;
        }
        // The OpenVPN failed-server file is rewritten at most once per day, governed by its own
        // timestamp pref separate from the IPsec one.
        if (!DateUtils.isToday(VpnUtils.getLongPref(context, "server_failed_time"))) {
            VpnUtils.putLongPref(context, "server_failed_time", System.currentTimeMillis());
            String failedFile = VpnUtils.cacheFilePath(context, "server_failed.json");
            try {
                FileStore.writeText(failedFile, failedServers.toString(), "UTF-8");
            } catch (Throwable e) {
            }
        }

        // 将列表保存在缓存文件中
        Collections.sort(result);
        UserSession.serverList = result;
        VpnUtils.saveServers(context, UserSession.serverList);
        // The version code is stored whenever OpenVPN is preferred, but the ping time only
        // when at least one server answered, so an empty result keeps canStart() returning true.
        if (TextUtils.equals(VpnConnectionManager.getInstance(context).getPreferredProtocol(), "ov")) {
            VpnPrefs.setValidServersVersion(context, DeviceInfo.getVersionCode(context));
            if (result.size() > 0) {
                VpnPrefs.setPingServerTime(context, System.currentTimeMillis());
            }
        }
        return result;
    }

    /**
     * Raises every positive delay in the currently published OpenVPN list by 500 ms; nodes with no
     * delay are left as they are.
     */
    private void addLatencyPenalty() {
        for (ServerNode node : UserSession.serverList) {
            if (node.delay > 0) {
                node.delay += 500;
            }
        }
    }

    /**
     * Same merge as mergeServers applied to the OpenVPN list: replace by name or append, sort,
     * then publish a new list; nothing happens when no list is published yet.
     */
    private void updateServers(List<ServerNode> nodes) {
        List<ServerNode> origin = new ArrayList<>(UserSession.serverList);
        if (origin.isEmpty()) {
            return;
        }

        for (ServerNode node : nodes) {
            boolean hasServer = false;
            for (int i = 0; i < origin.size(); i++) {
                ServerNode server = origin.get(i);
                if (TextUtils.equals(node.name, server.name)) {
                    origin.set(i, node);
                    hasServer = true;
                    break;
                }
            }
            if (!hasServer) {
                origin.add(node);
            }
        }

        Collections.sort(origin);
        UserSession.serverList = origin;
    }

    /**
     * Reads the optional config block first, because parseServerArray needs the stored config and
     * the IPsec credentials, then parses free, VIP and custom servers, and finally stores the
     * custom tab name.
     */
    private List<ServerNode> parseServers(JSONObject json) throws JSONException {
        if (json.has("config")) {
            config = json.getJSONObject("config");
            if (config.has("connect_priority")) {
                JSONArray array = config.getJSONArray("connect_priority");
                if (array != null && array.length() != 0) {
                    // Only the first priority value matters, and it switches protocol only when a
                    // forced switch is required: 4 selects IPsec, 3 selects OpenVPN, and other
                    // values change nothing.
                    int priority = array.getInt(0);
                    if (VpnConnectionManager.getInstance(context).isForceSwitchRequired()) {
                        if (priority == 4) {
                            VpnConnectionManager.getInstance(context).setPreferredProtocol("ipsec");
                        } else if (priority == 3) {
                            VpnConnectionManager.getInstance(context).setPreferredProtocol("ov");
                        }
                    }
                }
            }
            if (config.has("ipsec")) {
                JSONObject ipsec = config.getJSONObject("ipsec");
                // Missing credentials throw JSONException, which fails the whole parse and sends
                // loadServers to its next source.
                String eapUser = ipsec.getString("eap_user");
                String eapPasswd = ipsec.getString("eap_passwd");
                VpnUtils.putStringPref(context, "eap_user", eapUser);
                VpnUtils.putStringPref(context, "eap_passwd", eapPasswd);
            }
        }
        // "servers" is required; without it the parse fails, whereas "vip_servers" and "ext" are
        // optional.
        JSONArray servers = json.getJSONArray("servers");
        List<ServerNode> nodes = parseServerArray(servers, PlanType.FREE);
        if (json.has("vip_servers")) {
            servers = json.getJSONArray("vip_servers");
            nodes.addAll(parseServerArray(servers, PlanType.VIP));
        }

        String ext = null;
        // Only the first ext entry is read; a non-empty tag is kept only when its server array is
        // non-empty, otherwise the tab name stays null, and an empty tag is stored as it is.
        if (json.has("ext")) {
            JSONArray array = json.optJSONArray("ext");
            if (array != null && array.length() > 0) {
                JSONObject extObj = array.optJSONObject(0);
                if (extObj != null) {
                    String tag = extObj.optString("tag");
                    if (!TextUtils.isEmpty(tag)) {
                        if (extObj.has("servers")) {
                            JSONArray extServers = extObj.optJSONArray("servers");
                            if (extServers != null && extServers.length() > 0) {
                                nodes.addAll(parseServerArray(extServers, PlanType.CUSTOM));
                                ext = tag;
                            }
                        }
                    } else {
                        ext = tag;
                    }
                }
            }
        }
        // Written on every parse, so a list without a custom section clears any earlier tab name.
        VpnPrefs.setCustomServerTabName(context, ext);

        return nodes;
    }

    /**
     * Turns one JSON server array into nodes of the given plan; VIP and custom nodes are marked
     * preferred. Service type 3, the default, yields an OpenVPN node, 4 an IPsec node, and any
     * other type is dropped.
     */
    private ArrayList<ServerNode> parseServerArray(JSONArray servers, PlanType planType) throws JSONException {
        ArrayList<ServerNode> serverList = new ArrayList<>();
        if (servers.length() == 0) {
            return serverList;
        }
        // IPsec entries are dropped when IPsec is banned or either stored EAP credential is empty,
        // which is why parseServers saves the credentials first.
        boolean ipsecBanned = VpnConnectionManager.getInstance(context).isIpsecBanned() || TextUtils.isEmpty(VpnUtils.getStringPref(context, "eap_user"))
                || TextUtils.isEmpty(VpnUtils.getStringPref(context, "eap_passwd"));
        for (int i = 0; i < servers.length(); i++) {
            JSONObject item = servers.getJSONObject(i);
            ServerNode node = new ServerNode(item.getString("country"));
            node.name = item.getString("host_ip");
            node.load = item.optInt("server_load");
            node.preferred = planType != PlanType.FREE;
            node.plan = planType;
            node.area = item.optString("city");

            int type = item.optInt("service_type", 3);
            if (type == 3) {
                node.protocol = "ov";
                // Ports come from the entry's own config, else the openvpn section of the shared
                // config, else the shared config itself.
                if (item.has("config")) {
                    parsePorts(node, item.getJSONObject("config"));
                } else if (config.has("openvpn")) {
                    parsePorts(node, config.getJSONObject("openvpn"));
                } else {
                    parsePorts(node, config);
                }
                serverList.add(node);
            } else if (type == 4 && !ipsecBanned) {
                node.protocol = "ipsec";
                // IPsec nodes get a single TCP port 80 so they pass the has-ports checks used
                // elsewhere.
                node.addPort(new HostPort(node.name, "tcp", 80));
                serverList.add(node);
            }
        }
        return serverList;
    }


    /**
     * Collects plain ports from "ports" and keyed ports from "prior_ports", TCP before UDP in
     * each, and adds them all to the node in one call; a non-numeric entry becomes port 0 through
     * optInt.
     */
    private void parsePorts(ServerNode node, JSONObject config) {
        List<Port> ports = new ArrayList<>();
        if (config.has("ports")) {
            JSONObject portConfig = config.optJSONObject("ports");

            JSONArray tcp = portConfig.optJSONArray("tcp");
            if (tcp != null) {
                for (int j = 0; j < tcp.length(); j++) {
                    Port port = new HostPort(node.name, "tcp", tcp.optInt(j));
                    ports.add(port);
                }
            }
            JSONArray udp = portConfig.optJSONArray("udp");
            if (udp != null) {
                for (int j = 0; j < udp.length(); j++) {
                    Port port = new HostPort(node.name, "udp", udp.optInt(j));
                    ports.add(port);
                }
            }
        }
        if (config.has("prior_ports")) {
            JSONObject portConfig = config.optJSONObject("prior_ports");

            // Every keyed port of this node shares the same obscure-key value.
            String key = portConfig.optString("obscure-key");
            JSONArray tcp = portConfig.optJSONArray("tcp");
            if (tcp != null) {
                for (int j = 0; j < tcp.length(); j++) {
                    KeyedPort port = new KeyedPort(key, node.name, "tcp", tcp.optInt(j));
                    ports.add(port);
                }
            }
            JSONArray udp = portConfig.optJSONArray("udp");
            if (udp != null) {
                for (int j = 0; j < udp.length(); j++) {
                    KeyedPort port = new KeyedPort(key, node.name, "udp", udp.optInt(j));
                    ports.add(port);
                }
            }
        }
        node.addPorts(ports);
    }

    /**
     * Records a step event with Wi-Fi state, country and seconds since construction, plus one
     * optional extra pair when both its name and value are given.
     */
    private void reportStep(ConnectStep step, String paramName, String paramValue) {
        if (step == null) {
            return;
        }
        int sec = (int) ((System.currentTimeMillis() - startTime) / 1000L);
        // Steps more than 120 s after construction, or at a negative offset after a clock change,
        // are not recorded; e.g. a step 130 s in is dropped.
        if (sec < 0 || sec > 120) {
            return;
        }

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
        paramMap.put("country", DeviceInfo.getCountry(context));
        paramMap.put("sec_used", String.valueOf(sec));
        if (paramName != null && paramValue != null) {
            paramMap.put(paramName, paramValue);
        }
        StatAgent.recordEventWithMap(context, step.label, paramMap);
        Logger.debug("VPN", "Activate step:" + step.label + ", key:" + paramName + ", value:" + paramValue);
    }

    /**
     * Sends the ping stats collected by both ping stages on the background dispatcher, only when
     * stats were built and a user exists.
     */
    private void reportStats() {
        if (statsInfo != null && UserSession.currentUser != null) {
            BackgroundTaskDispatcher.getInstance().execute(new SendPingResultTask(context, statsInfo));
        }
    }
}
