/*
 * Turns a status error code into a sentence for the user; only codes 2, 3, 4 and 7 have their own
 * text.
 */
package co.mellevel.lib;

/**
 * Text for the error codes VpnConnectionManager reports through VpnEventListener.onStatus.
 */
public class ErrorMessages {

    public static String getMessage(int code) {
        switch (code) {
            case 2:
                return "No server available";
            case 3:
                return "Failed to start the VPN service";
            case 4:
                return "Failed to prepare the VPN";
            case 7:
                return "Authorization failed";
            default:
                // Any other code, e.g. 5, gives "Error 5", so the result is never null.
                return "Error " + code;
        }
    }
}
