/*
 * Reports one VPN connection attempt to the server. The constructor picks the host, port and
 * protocol from the chosen server's port entry and works out a connection time; run then posts
 * these along with user and device details. Nothing is sent when there is no current user or any
 * of those fields was left unset. Errors are swallowed, and a success event is recorded only when
 * the response parses as JSON.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.mellevel.lib.cache.ServerRegistry;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.api.ApiClient;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.ConnectMode;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.util.DeviceInfo;

public class ConnectionLogTask implements Prioritized, Runnable {

	private Context appContext;
	private long connectTime;
	private ConnectMode priority;
	private String host;
	private String protocol;
	/**
	 * -1 means no port was resolved, and reportLog then sends nothing.
	 */
	private int port = -1;

	public ConnectionLogTask(Context context, long time, ServerNode server, int portIndex, boolean countdown) {
		priority = ConnectMode.NORMAL;
		appContext = context.getApplicationContext();
		if (countdown) {
			// Here time is a start timestamp; for example, a time 1500 ms in the past gives 1500.
			// A result outside 0–60000 returns early with host unset, so no report is sent.
			connectTime = System.currentTimeMillis() - time;
			if (connectTime < 0 || connectTime > 60 * 1000) {
				return;
			}
		} else {
			// Here time is a deadline, so the value is the milliseconds left, and negative if the
			// deadline has passed.
			connectTime = time - System.currentTimeMillis();
		}

		// IPsec servers report the server name as host with a fixed "IKEv2" protocol; other
		// servers use the host and protocol of the port entry itself.
		if (server != null && TextUtils.equals(server.protocol, "ipsec")) {
			// An index out of range leaves every field unset, so the report is skipped.
			if (server.getPorts() != null && portIndex >= 0 && portIndex < server.getPorts().size()) {
				host = server.name;
				port = server.getPorts().get(portIndex).port;
				protocol = "IKEv2";
			}
		} else {
			if (server != null && server.getPorts() != null && portIndex >= 0 && portIndex < server.getPorts().size()) {
				host = server.getPorts().get(portIndex).host;
				port = server.getPorts().get(portIndex).port;
				protocol = server.getPorts().get(portIndex).proto;
			}
		}
	}

	@Override
	public void run() {
		reportLog();
	}

	@Override
	public int getPriority() {
		return priority.ordinal();
	}

	private String getInstallerChannel() {
		PackageManager packageManager = appContext.getPackageManager();
		String installer = packageManager.getInstallerPackageName(appContext.getPackageName());
		String key = TextUtils.isEmpty(installer) ? "unknown" : installer;
		key += "#" + appContext.getPackageName();
		// Encodes "installer#package" as Base64 on one line; with no recorded installer, for
		// example "unknown#com.example.app".
		return Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
	}

	private void reportLog() {
		if (UserSession.currentUser == null) return;
		if (TextUtils.isEmpty(host) || port == -1 || TextUtils.isEmpty(protocol)) return;

		ServerRegistry.loadServerConfig();
		try {
			JSONObject params = buildReportBody(UserSession.currentUser);
			StatAgent.recordEvent(appContext, "report_connection_log_start");
			Map<String, String> headers = new HashMap<>();
			headers.put("User-Agent", VpnUtils.getUserAgent(appContext));
			String resp = ApiClient.sendWithFallbackHost(appContext, headers, params.toString());
			// An empty reply or one that is not JSON sends nothing further, with no error.
			if (isJsonResponse(resp)) {
				StatAgent.recordEvent(appContext, "report_connection_log_success");
			}
		} catch (Throwable e) {
			// reporting failures are ignored
		}
	}

	/**
	 * True only for a non-empty string that parses as a JSON object or array; for example, "[]"
	 * gives true and "ok" gives false.
	 */
	private boolean isJsonResponse(String resp) {
		boolean rs = true;
		if (!TextUtils.isEmpty(resp)) {
			try {
				new JSONObject(resp);
			} catch (JSONException e) {
				try {
					new JSONArray(resp);
				} catch (JSONException ex) {
					rs = false;
				}
			}
		} else {
			rs = false;
		}
		return rs;
	}

	private JSONObject buildReportBody(UserInfo userInfo) {
		// If any put fails, an empty object is sent instead of a partial one.
		JSONObject params = null;

		try {
			params = new JSONObject();
			params.put("token", userInfo.userToken);
			params.put("user_id", userInfo.userId);
			params.put("is_vip", userInfo.isVip());
			params.put("user_country", DeviceInfo.getCountry(appContext));
			params.put("host", host);
			params.put("protocol", protocol);
			params.put("port", port);
			params.put("isWifi", VpnUtils.isWifiConnected(appContext));
			params.put("version_name", DeviceInfo.getVersionName(appContext));
			// A fixed value; the installer field below carries the actual install source.
			params.put("channel_name", "google_play");
			params.put("system_language", Locale.getDefault().toString());
			params.put("conn_time", connectTime);
			params.put("installer", getInstallerChannel());
		} catch (JSONException e) {
			params = new JSONObject();
		}
		return params;
	}
}
