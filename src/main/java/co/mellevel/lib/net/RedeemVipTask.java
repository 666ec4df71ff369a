/*
 * Redeems a VIP code for the current user. It posts the code with auth headers, stores the
 * returned expiry and request times in the saved session, and reports back through a weakly held
 * callback. A static flag and timestamp shared by all instances let isRunning report a redeem as
 * busy from construction until run starts, for up to ten seconds, and while run is executing.
 * After a successful redeem it starts a network probe.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.net.api.ApiClient;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.ConnectMode;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class RedeemVipTask implements Prioritized, Runnable {
    private static volatile boolean running = false;
    /**
     * Set when a task is built and cleared to 0 when it starts running.
     */
    private static AtomicLong lastRun = new AtomicLong(0);
    private WeakReference<RedeemCallback> listener;
    private Context context;
    private String code;
    private ConnectMode mode = ConnectMode.IMMEDIATE;

    public RedeemVipTask(Context context, String code, RedeemCallback listener) {
        // Holds the application context rather than the caller's.
        this.context = context.getApplicationContext();
        // The callback may be collected before run ends, so every call site checks get() first.
        this.listener = new WeakReference<>(listener);
        this.code = code;
        lastRun.set(System.currentTimeMillis());
    }

    /**
     * A task built 4 s ago that has not yet run gives 4000 < 10000, so true; after 12 s it gives
     * false. Once run starts, lastRun is 0, so only the running flag counts.
     */
    public static boolean isRunning() {
        if (running) return true;
        long period = System.currentTimeMillis() - lastRun.get();
        return period < 10000;
    }

    @Override
    public int getPriority() {
        // mode is always IMMEDIATE here, so the priority is that constant's ordinal.
        return mode.ordinal();
    }

    @Override
    public void run() {
        lastRun.set(0);
        running = true;
        boolean redeemed = false;
        try {
            Map<String, String> header;
            // UserSession.currentUser must be set, since its userId is read here and again below.
            header = VpnUtils.buildAuthHeaders(context, new Random().nextInt(10000000) + "user_id" + UserSession.currentUser.userId);
            JSONObject body = new JSONObject();
            body.put("user_id", UserSession.currentUser.userId);
            body.put("code", code);

            StatAgent.recordEvent(context, "redeem_vip_start");
            // An empty reply leaves redeemed false and calls no callback.
            String result = ApiClient.postAndFail(header, body.toString());
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObject = new JSONObject(result);
                UserSession.currentUser.getVipInfo().setExpireTime(jsonObject.optLong("expire_at_ms"));
                UserSession.currentUser.getVipInfo().setRequestTime(jsonObject.optLong("response_at_ms"));
                JSONObject rewardObj = jsonObject.optJSONObject("reward");
                long additionMs = rewardObj.optLong("addition_ms");
                // The expiry and request times are saved only after the reward has been read.
                UserSession.saveUser(context, UserSession.currentUser, true);

                StatAgent.recordEvent(context, "redeem_vip_success");
                redeemed = true;
                if (listener != null && listener.get() != null) {
                    listener.get().onSuccess(additionMs);
                }
            }
        } catch (AuthorizeException e) {
            if (listener != null && listener.get() != null) {
                listener.get().onAuthorizeFailed();
            }
        } catch (IOException e) {
            // The exception message is treated as the server's error body; with an empty message
            // no callback is called.
            String result = e.getMessage();
            if (!TextUtils.isEmpty(result)) {
                if (listener != null && listener.get() != null) {
                    listener.get().onError(code, parseError(result));
                }
            }
        } catch (Exception e) {
            // Any other failure in the request or in reading the reply is logged and reported
            // through onFinished.
            Crashlytics.logException(e);
            if (listener != null && listener.get() != null) {
                listener.get().onFinished();
            }
        }
        running = false;

        // The probe starts only after running has been cleared, and only when the success path
        // finished.
        if (redeemed) {
            VpnConnectionManager.getInstance(context).runNetworkProbe(true);
        }
    }

    /**
     * Uses the server's message only for errcode 400 or 422; a missing, unparsable or empty
     * message falls back to the fixed text.
     */
    private String parseError(String reply) {
        String error = null;
        try {
            JSONObject json = new JSONObject(reply);
            int errcode = json.optInt("errcode", 0);
            if (errcode == 400 || errcode == 422) {
                error = json.optString("message");
            }
        } catch (Throwable e) {
            // ignore
        }
        if (TextUtils.isEmpty(error)) {
            error = "server error occurred";
        }
        return error;
    }

    public interface RedeemCallback {
        void onSuccess(long addition);

        void onError(String code, String message);

        void onAuthorizeFailed();

        void onFinished();
    }
}
