// Stand-in for the OpenVPN engine's native helper (JNI); the native library is not built here.
package co.mellevel.lib.openvpn;

import android.os.Build;

public class NativeUtils {

    public static String getNativeAPI() {
        return Build.SUPPORTED_ABIS[0];
    }
}
