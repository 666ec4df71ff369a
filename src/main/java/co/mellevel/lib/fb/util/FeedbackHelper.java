/*
 * Reads feedback settings from remote config, with a string-resource fallback, and collects device
 * facts into a JSON object that ACFeedbackActivity flattens into its event parameters.
 */
package co.mellevel.lib.fb.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.util.DeviceInfo;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Settings and device facts for feedback.
 */
public class FeedbackHelper {

    /**
     * The remote value of key, else the string resource of the same name ("" when there is none).
     */
    public static String getConfig(Context context, String key) {
        String value = RemoteConfigManager.getRemoteString(key);
        if (TextUtils.isEmpty(value)) {
            // Looked up by name at runtime; 0 means the host app's package has no string called
            // key.
            int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
            value = resId == 0 ? "" : context.getString(resId);
        }
        return value;
    }

    public static JSONObject getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        // If one put fails, the remaining keys are skipped but those already added are kept; the
        // object is returned either way.
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            info.put("country", DeviceInfo.getCountry(context));
            info.put("app_version", DeviceInfo.getVersionName(context));
            // Empty when the device has no telephony service.
            info.put("operator_name", telephony == null ? "" : telephony.getNetworkOperatorName());
            info.put("network_type", VpnUtils.getNetworkName(context));
            info.put("sys_version", Build.VERSION.RELEASE);
            info.put("dev_model", Build.MODEL);
            info.put("sys_language", Locale.getDefault().getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }
}
