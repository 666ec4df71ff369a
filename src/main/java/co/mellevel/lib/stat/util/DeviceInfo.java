package co.mellevel.lib.stat.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Country and app version of this device. Countries are upper-case two-letter codes.
 */
public class DeviceInfo {

    /**
     * The country of the mobile network, else of the SIM, else of the device locale.
     */
    public static String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getNetworkCountryIso();
        return TextUtils.isEmpty(country) ? getCountryCode(context) : country.toUpperCase(Locale.US);
    }

    /**
     * The country of the SIM, else of the device locale.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        return TextUtils.isEmpty(country) ? getDeviceCountry(context) : country.toUpperCase(Locale.US);
    }

    /**
     * The country of the device locale; may be empty.
     */
    public static String getDeviceCountry(Context context) {
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
