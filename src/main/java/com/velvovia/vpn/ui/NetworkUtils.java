/*
 * Device and config checks: reading another app's version name, and deciding from the device
 * country whether the trial offer is masked and whether redeem is shown. The country lists come
 * from remote config, and the masked check falls back to a built-in list. Failures end in a
 * default value rather than an exception.
 */
package com.velvovia.vpn.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.stat.util.DeviceInfo;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {

    /**
     * An unknown package yields "1.0".
     */
    public static String getAppVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }

    /**
     * 判断是否为会被屏蔽的国家
     */
    public static boolean isMaskedCountry(Context context) {
        // The built-in list is used unless the remote config holds a readable mask_countries
        // string.
        String maskCountries = "ID,PK,PH,VN,MY,IR";
        JSONObject object = RemoteConfigManager.getJsonObject("vip_hide_tryfree.json");
        if (object != null && object.has("mask_countries")) {
            try {
                maskCountries = object.getString("mask_countries");
            } catch (JSONException e) {
                // keep the default list
            }
        }
        // Entries are compared exactly as split, case-sensitively and untrimmed.
        String[] maskCountriesItems = maskCountries.split(",");
        String netWorkCountry = DeviceInfo.getCountry(context);
        for (String country : maskCountriesItems) {
            if (country.equals(netWorkCountry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The show flag sets the list's polarity. With show true and countries [US], US gets true and
     * all others false; with show false, US gets false and all others true. A missing countries
     * array gives the negation of show, no config gives false, and any throwable is logged and
     * gives false.
     */
    public static boolean isRedeemAvailable(Context context) {
        try {
            JSONObject object = RemoteConfigManager.getRemoteJsonObject("redeem_config");
            if (object != null) {
                JSONArray country = object.optJSONArray("countries");
                boolean show = object.optBoolean("show", true);
                if (country != null) {
                    String deviceCountry = DeviceInfo.getCountry(context);
                    for (int i = 0; i < country.length(); i++) {
                        String countryCode = country.getString(i);
                        if (!TextUtils.isEmpty(countryCode)
                                && countryCode.equalsIgnoreCase(deviceCountry)) {
                            return show;
                        }
                    }
                }
                return !show;
            }
            return false;
        } catch (Throwable throwable) {
            Crashlytics.logException(throwable);
            return false;
        }
    }
}
