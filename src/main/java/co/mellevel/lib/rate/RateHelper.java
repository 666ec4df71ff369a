package co.mellevel.lib.rate;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.rate.animation.PrefHelper;
import co.mellevel.lib.rate.config.RateConfig;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.google.gson.Gson;

/**
 * Decides when the rating card shows: until the user has been sent to the store, and at most once
 * a day. The scene names the caller's place and goes into the dialog's events.
 */
public class RateHelper {
    private static final long SHOW_INTERVAL_MILLIS = 24 * 3600 * 1000L;

    public static boolean isRated(Context context, String scene) {
        return PrefHelper.getLong(context, "rate_redirect_millis") > 0;
    }

    public static boolean isAllowed(Context context, String scene) {
        return !isRated(context, scene);
    }

    /**
     * last_show_millis is written by RateDialog each time the card is shown.
     */
    public static boolean shouldShowRate(Context context, String scene) {
        return isAllowed(context, scene)
                && System.currentTimeMillis() - PrefHelper.getLong(context, "last_show_millis") >= SHOW_INTERVAL_MILLIS;
    }

    /**
     * Returns null when no card is due; otherwise a dialog set up from "rating_config".
     */
    @Nullable
    public static RateDialog getRateDialog(Activity activity, String scene) {
        if (!shouldShowRate(activity, scene)) {
            return null;
        }
        PrefHelper.putInt(activity, "rate_try_show_times", PrefHelper.getInt(activity, "rate_try_show_times") + 1);
        RateDialog dialog = new RateDialog();
        dialog.setScene(scene);
        dialog.applyConfig(loadConfig(activity));
        return dialog;
    }

    /**
     * The remote value first, then the bundled default; null when neither parses.
     */
    private static RateConfig loadConfig(Context context) {
        String json = RemoteConfigManager.getRemoteString("rating_config");
        if (TextUtils.isEmpty(json)) {
            json = VpnUtils.readAssetText(context, "configs/rating_config.json");
        }
        try {
            return new Gson().fromJson(json, RateConfig.class);
        } catch (Exception e) {
            return null;
        }
    }
}
