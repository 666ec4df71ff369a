/*
 * Holds one row of the conns table, keyed by server IP, with a score, an optional attribute, a
 * connection count and a changed flag; ConnDaoImpl reads and writes it.
 */
package co.mellevel.lib.stat;

import android.support.annotation.NonNull;

public class Conn {

    @NonNull
    public String serverIp = "unknown";

    public int score = 0;

    public String serverAttribute;

    public int connTimes = 0;

    public boolean isChanged = false;

    @Override
    public String toString() {
        return "mServerIP: " + serverIp + " mScore: " + score
                + " mServerAttribute: " + serverAttribute + " mConnTimes: " + connTimes
                + " mChanged: " + isChanged;
    }
}
