// Stand-in for the OpenVPN engine's configuration holder.
package co.mellevel.lib.openvpn;

public class OpenVpnConfig {
    /** The session (profile) name the app hands over. */
    public static String profileDir;
}
