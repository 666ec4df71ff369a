/*
 * Finds or installs an executable binary for the device's CPU ABI in the app cache directory, then
 * builds the command line that runs it with a config file in the same directory. buildCommandLine
 * calls findBinaryPath, which tries each candidate ABI in turn, reusing an executable cached copy
 * or copying one out of the app assets through extractBinary. The remaining public methods only
 * build action strings through VpnUtils.buildVpnSdkKey.
 */
package co.mellevel.lib.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import co.mellevel.lib.openvpn.NativeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class OpenVpnHelper {
    private static String findBinaryPath(Context context) {
        String[] abiList;

        // Lollipop and later report a full ABI list; older releases expose only CPU_ABI and
        // CPU_ABI2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abiList = getSupportedAbis();
        } else {
            abiList = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }

        // prefer the ABI reported by the native library when it differs
        String cpu = NativeUtils.getNativeAPI();
        // When the native library's ABI differs from the first listed one, it replaces the whole
        // list, so only that single ABI is tried. Example: list {arm64-v8a, armeabi-v7a} with
        // native armeabi-v7a tries just armeabi-v7a.
        if (!cpu.equals(abiList[0])) {
            abiList = new String[]{cpu};
        }

        for (String abi : abiList) {
            // The cached name is c_ plus variant plus ABI, for example c_pie_openvpn.arm64-v8a,
            // while the asset name has no c_ prefix.
            File binary = new File(context.getCacheDir(), "c_" + getBinaryVariant() + "." + abi);
            // A cached copy is reused only if it is still executable; otherwise the asset is
            // copied over it again.
            if (binary.exists() && binary.canExecute()) {
                return binary.getPath();
            }
            if (extractBinary(context, abi, binary)) {
                return binary.getPath();
            }
        }

        // Null means no candidate ABI had a usable cached file or a matching asset.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    private static String getBinaryVariant() {
        // API 16 and up get the pie_ variant, older ones nopie_; this choice names both the asset
        // and the cached file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return "pie_openvpn";
        } else {
            return "nopie_openvpn";
        }
    }

    /**
     * Replaces the PIE binary name in the first element with the non-PIE one.
     *
     * @param cmd cmd array
     * @return fixed cmd array
     */
    public static String[] toNoPieVariant(String[] cmd) {
        // Changes cmd in place and returns the same array; since pie_openvpn also occurs inside
        // nopie_openvpn, apply it only to a PIE path.
        cmd[0] = cmd[0].replace("pie_openvpn", "nopie_openvpn");
        return cmd;
    }

    public static String[] buildCommandLine(Context context) {
        Vector<String> cmd = new Vector<>();
        String binaryName = findBinaryPath(context);
        // Returns null rather than a partial command, so callers must check.
        if (binaryName == null) {
            return null;
        }

        cmd.add(binaryName);
        cmd.add("--config");
        cmd.add(getConfigPath(context));
        // Result is {binaryPath, "--config", cacheDir/client.conf}; whether the config file exists
        // is not checked here.
        return cmd.toArray(new String[cmd.size()]);
    }

    private static boolean extractBinary(Context context, String abi, File destination) {
        final String binName = getBinaryVariant() + "." + abi;
        final InputStream inputStream;
        try {
            // A missing asset for this ABI returns false so findBinaryPath moves on to the next
            // ABI.
            inputStream = context.getAssets().open(binName);
        } catch (IOException e1) {
            return false;
        }

        // Opening the destination truncates any stale cached copy before the copy starts.
        try (InputStream in = inputStream; FileOutputStream out = new FileOutputStream(destination)) {
            final byte buf[] = new byte[4096];
            // A read result of 0 or less ends the copy. Both streams are closed, also on an
            // exception.
            int read = in.read(buf);
            while (read > 0) {
                out.write(buf, 0, read);
                read = in.read(buf);
            }
            // Success also needs the executable bit; a copied file that can't be marked executable
            // counts as failure but stays on disk.
            return destination.setExecutable(true);
        } catch (IOException e) {
            return false;
        }
    }

    static String getConfigPath(Context context) {
        // Same cache directory that holds the binary; buildCommandLine passes this path after
        // --config.
        return context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
    }

    public static String readBroadcastStatus(Context context) {
        // Each of these five returns VpnUtils.buildVpnSdkKey for a fixed suffix; UserSession uses
        // the activate and replace_valid_server results as broadcast Intent actions.
        return VpnUtils.buildVpnSdkKey(context, "openvpn_broadcast_status");
    }

    public static String readActivate(Context context) {
        return VpnUtils.buildVpnSdkKey(context, "openvpn_activate");
    }

    public static String readBindService(Context context) {
        return VpnUtils.buildVpnSdkKey(context, "openvpn_bind_service");
    }

    public static String readTimerTask(Context context) {
        return VpnUtils.buildVpnSdkKey(context, "timer_task");
    }

    public static String readReplaceValidServer(Context context) {
        return VpnUtils.buildVpnSdkKey(context, "replace_valid_server");
    }

}
