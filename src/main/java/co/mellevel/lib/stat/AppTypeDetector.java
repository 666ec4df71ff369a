/*
 * Reads an integer "app_type" from the application's manifest metadata and stores the matching
 * AppType in a static field. init must run first; until then currentType stays NotFound.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppTypeDetector {
    private static AppType currentType = AppType.NotFound;

    public enum AppType {
        NotFound(0),
        Master(101),
        Pro(102),
        Snap(103),
        Turbo(104),
        Robot(105),
        Monster(107);
        
        private int code = -1;

        AppType(int code) {
            this.code = code;
        }

        // Unknown non-zero codes fall back to Master
        public static AppType fromCode(int code) {
            switch (code) {
                case 0:
                    return NotFound;
                case 101:
                    return Master;
                case 102:
                    return Pro;
                case 103:
                    return Snap;
                case 104:
                    return Turbo;
                case 105:
                    return Robot;
                case 107:
                    return Monster;
                default:
                    return Master;
            }
        }
    }

    public static void init(Context context) {
        detect(context.getApplicationContext());
    }

    private static void detect(Context context) {
        int code = readAppType(context);
        currentType = AppType.fromCode(code);
    }

    /**
     * Any failure returns -1, including metaData being null when the manifest has no metadata, and
     * fromCode maps -1 to Master. A metadata bundle without the key gives 0 from getInt, which
     * maps to NotFound.
     */
    private static int readAppType(Context ctx) {
        int type = -1;
        try {
            String pkgName = ctx.getPackageName();
            PackageManager packageManager = ctx.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            type = appInfo.metaData.getInt("app_type");
        } catch (Throwable e) {
            return -1;
        }
        return type;
    }
}
