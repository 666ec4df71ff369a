// Stand-in for the OpenVPN engine's status callback interface, which ACVpnService implements.
package co.mellevel.lib.openvpn;

/**
 * Engine states reported per protocol ("ov" or "ipsec"): 0 disconnected, 2 starting,
 * 4 connecting, 8 connected, 11 error.
 */
public interface OpenVpnStatusListener {
    void onStatusChanged(String protocol, int status);

    void onStatusError(String protocol, int status, String error);
}
