/*
 * Posts a caller-built ping result to the server at low priority, adding the current user's id and
 * logging both the request and the response.
 */
package co.mellevel.lib.net;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.net.api.ApiClient;
import co.mellevel.lib.stat.executor.ConnectMode;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.util.Logger;

class SendPingResultTask implements Prioritized, Runnable {
	private static final String TAG = "SendPingResultTask";

	private Context appContext;
	private JSONObject payload;
	private ConnectMode priority = ConnectMode.LOW;

	SendPingResultTask(Context context, JSONObject params) {
		appContext = context.getApplicationContext();
		payload = params;
	}

	@Override
	public int getPriority() {
		return priority.ordinal();
	}

	@Override
	public void run() {
		try {
			// Adds the id to the caller's own JSONObject in place before sending it.
			payload.put("user_id", UserSession.currentUser.userId);
			Logger.info(TAG, "Send ping result:" + payload);
			Map<String, String> headers = new HashMap<>();
			headers.put("User-Agent", VpnUtils.getUserAgent(appContext));
			String resp = ApiClient.postWithFallbackHost(appContext, headers, payload.toString());
			Logger.info(TAG, "Send ping result resp:" + resp);
		} catch (Throwable e) {
			Logger.info(TAG, "sendPingResult Exception:" + e.getMessage());
		}
	}
}
