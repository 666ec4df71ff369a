/*
 * Asks the server to turn a watched ad into VIP time for the current user, then stores the new
 * expiry and reward length in the saved session and preferences. If the request fails with an I/O
 * error and the user is not VIP, it grants two hours locally instead and marks the reward as
 * pending. A static running flag and the time the last task was built let callers check isBusy
 * before scheduling another task. Results go to an optional, weakly held callback, and a network
 * probe runs at the end whenever time was granted.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnPrefs;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.net.api.ApiClient;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.ConnectMode;
import co.mellevel.lib.stat.executor.Prioritized;

@SuppressWarnings("unused")
public class AdRewardTask implements Prioritized, Runnable {

	/**
	 * Shared by all instances: set at the start of run and cleared after the callbacks.
	 */
	private static volatile boolean running;
	/**
	 * Set when a task is built, not when it runs, so a queued task counts as busy for 10 seconds
	 * before it starts.
	 */
	private static AtomicLong lastRunAt = new AtomicLong(0);
	private ConnectMode priority;
	/**
	 * Stays null when no listener is passed, so every callback use checks for null first.
	 */
	private WeakReference<RewardCallback> callback;
	private Context appContext;

	public AdRewardTask(Context context, ConnectMode priority, RewardCallback listener) {
		appContext = context.getApplicationContext();
		this.priority = priority;
		if (listener != null) {
			callback = new WeakReference<>(listener);
		}
		lastRunAt.set(System.currentTimeMillis());
	}

	public static boolean isBusy() {
		// For example, a task built at t=0 keeps this true until t=10000 ms; after that it is true
		// only while run is executing.
		return running || (System.currentTimeMillis() - lastRunAt.get() < 10000);
	}

	@Override
	public int getPriority() {
		return priority.ordinal();
	}

	@Override
	public void run() {
		running = true;
		// Stored before any network work, so it is set even when the request fails.
		VpnPrefs.setVerifyRewardTimestamp(appContext, System.currentTimeMillis());
		// True once time has been granted, whether by the server or locally; it decides whether
		// the probe runs.
		boolean flag = false;
		try {
			int randNum = new Random().nextInt(10000000);
			// For example, 4821 and user id 77 give "4821user_id77", which is used to build the
			// auth headers.
			String randomStr = randNum + "user_id" + UserSession.currentUser.userId;
			Map<String, String> headers = VpnUtils.buildAuthHeaders(appContext, randomStr);

			JSONObject body = new JSONObject();
			body.put("user_id", UserSession.currentUser.userId);
			body.put("type", 3);
			StatAgent.recordEvent(appContext, "ad_reward_start_to_transform");
			String resp = ApiClient.postRetryOrThrow(headers, body.toString());
			if (!TextUtils.isEmpty(resp)) {
				JSONObject obj = new JSONObject(resp);
				// Read before the expiry is updated, so onRewardAdded fires only for users who
				// were not VIP beforehand.
				boolean vipBefore = UserSession.isVip();
				UserSession.currentUser.getVipInfo().setExpireTime(obj.optLong("expire_at_ms"));
				UserSession.currentUser.getVipInfo().setRequestTime(obj.optLong("response_at_ms"));
				VpnPrefs.setUpdateUserInfoTime(appContext, System.currentTimeMillis());

				JSONObject reward = obj.optJSONObject("reward");
				long additionMs = reward.optLong("addition_ms");
				VpnPrefs.setRewardedTime(appContext, additionMs);
				VpnPrefs.setRewardedTimestamp(appContext, System.currentTimeMillis());
				// Clears any pending mark left by an earlier local grant.
				VpnPrefs.setPendingReward(appContext, false);
				UserSession.saveUser(appContext, UserSession.currentUser, true);
				StatAgent.recordEvent(appContext, "ad_reward_succeed_to_transform");
				flag = true;

				if (!vipBefore && callback != null && callback.get() != null) {
					callback.get().onRewardAdded(additionMs);
				}
			}
		} catch (AuthorizeException e) {
			if (callback != null && callback.get() != null) {
				callback.get().onAuthorizeFailed();
			}
		} catch (IOException e) {
			// VIP users get nothing on an I/O error, and flag stays false.
			if (!UserSession.isVip()) {
				flag = true;
				// The new expiry is the last request time plus 7200000 ms (two hours); for
				// example, a request time of 1000000 gives 8200000.
				UserSession.currentUser.getVipInfo().setExpireTime(UserSession.currentUser.getVipInfo().getRequestTime() + 7200000L);
				VpnPrefs.setRewardedTime(appContext, 7200000L);
				VpnPrefs.setRewardedTimestamp(appContext, System.currentTimeMillis());
				VpnPrefs.setUpdateUserInfoTime(appContext, System.currentTimeMillis());
				// Records that this time was granted locally rather than confirmed by the server.
				VpnPrefs.setPendingReward(appContext, true);

				UserSession.saveUser(appContext, UserSession.currentUser, true);
				StatAgent.recordEvent(appContext, "ad_reward_fail_to_transform");

				if (callback != null && callback.get() != null) {
					callback.get().onRewardFailed(7200000L);
				}
			}
		} catch (Exception e) {
			// Other errors, such as JSON parsing failures, are only logged and grant no time.
			Crashlytics.logException(e);
		}

		// Reached after every outcome the catches handle, so onFinished comes after any other
		// callback.
		if (callback != null && callback.get() != null) {
			callback.get().onFinished();
		}
		// Cleared before the probe, so isBusy can report false while the probe runs.
		running = false;

		if (flag) {
			VpnConnectionManager.getInstance(appContext).runNetworkProbe(true);
		}
	}

	public interface RewardCallback {
		void onAuthorizeFailed();

		void onRewardAdded(long durationMs);

		void onRewardFailed(long defaultDurationMs);

		void onFinished();
	}
}
