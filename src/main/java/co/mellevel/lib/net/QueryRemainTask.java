/*
 * Fetches a user's current VIP details. On a non-empty response it stores them on that user, makes
 * that user the session user and saves it. A static running flag and the time the last task was
 * built gate scheduling: isBusy covers 20 seconds after a task is built, and shouldQueryRemain
 * checks whether enough time has passed since the last update.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.cache.ServerRegistry;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnPrefs;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.net.api.ApiClient;
import co.mellevel.lib.stat.executor.ConnectMode;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.util.JsonParser;
import co.mellevel.lib.stat.util.Logger;

@SuppressWarnings("unused")
public class QueryRemainTask implements Prioritized, Runnable {
	private static final String TAG = "QueryRemainTask";

	private static volatile boolean running;
	private static AtomicLong lastRunAt = new AtomicLong(0);
	private ConnectMode priority;
	private Context appContext;
	private UserInfo user;

	public QueryRemainTask(Context context, UserInfo user) {
		appContext = context.getApplicationContext();
		this.user = user;
		priority = ConnectMode.NORMAL;
		// Counts as busy for 20 seconds even before run starts.
		lastRunAt.set(System.currentTimeMillis());
	}

	public static boolean isBusy() {
		return running || (System.currentTimeMillis() - lastRunAt.get() < 20000);
	}

	@Override
	public void run() {
		// Reset once run starts, so isBusy then depends only on the running flag.
		lastRunAt.set(0);
		running = true;
		ServerRegistry.loadServerConfig();
		// The session user is replaced only when the query succeeded.
		if (queryRemain(appContext, user)) {
			UserSession.currentUser = user;
			UserSession.saveUser(appContext, user, true);
		}
		running = false;
	}

	@Override
	public int getPriority() {
		return priority.ordinal();
	}

	private boolean queryRemain(Context context, UserInfo userInfo) {
		if (userInfo == null) return false;
		try {
			JSONObject user = new JSONObject();
			user.put("token", userInfo.userToken);
			user.put("user_id", userInfo.userId);
			user.put("app_type", VpnUtils.getMetaDataInt(context, "app_type"));

			Map<String, String> headers = new HashMap<>();
			headers.put("User-Agent", VpnUtils.getUserAgent(appContext));

			String resp = ApiClient.postWithHeaders(headers, user.toString());
			if (!TextUtils.isEmpty(resp)) {
				VipInfo vipInfo = JsonParser.fromJson(resp, VipInfo.class);
				// A response that cannot be parsed gives an empty VipInfo instead of keeping the
				// old one, and still counts as success.
				userInfo.setVipInfo(vipInfo != null ? vipInfo : new VipInfo());
				VpnPrefs.setUpdateUserInfoTime(context, System.currentTimeMillis());
				return true;
			}
		} catch (Throwable e) {
			// On any error it returns false, leaving the session unchanged.
			Logger.error(TAG, "query remain exception", e);
		}
		return false;
	}

	public static boolean shouldQueryRemain(Context context) {
		if (running) return false;
		if (!VpnConnectionManager.getInstance(context).isAutoSelectEnabled()) return false;

		long lastUpdateTime = VpnPrefs.getUpdateUserInfoTime(context);
		long lastRewardTime = VpnPrefs.getRewardedTime(context);
		if (lastRewardTime > 0) {
			// After a reward, the wait is twice the reward length; for example, a 7200000 ms
			// reward means a refresh after four hours.
			return (System.currentTimeMillis() - lastUpdateTime) > (lastRewardTime * 2);
		}
		// With no reward recorded, it refreshes every two hours.
		return (System.currentTimeMillis() - lastUpdateTime) > 2 * DateUtils.HOUR_IN_MILLIS;
	}
}
