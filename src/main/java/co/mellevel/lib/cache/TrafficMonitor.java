/*
 * Holds the latest cumulative received and sent byte counts and the change since the previous
 * update, and pushes both to registered listeners. All public methods are synchronized on the
 * class.
 */
package co.mellevel.lib.cache;

import java.util.Vector;

public class TrafficMonitor {
    private static Vector<TrafficListener> listeners = new Vector<>();
    /**
     * Index 0 is received, 1 is sent, 2 is the received delta and 3 is the sent delta.
     */
    private static long[] totals = new long[]{ 0, 0, 0, 0 };

    public static synchronized void addListener(TrafficListener listener) {
        if (!listeners.contains(listener)) {
            // A new listener gets the current values immediately, before any further update.
            // Adding the same listener again does nothing.
            listener.onUpdate(totals[0], totals[1],  totals[2], totals[3]);
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(TrafficListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void update(long rx, long tx) {
        long lastRx = totals[0];
        long lastTx = totals[1];
        // Deltas are clamped at zero; for example, a previous rx of 500 and a new rx of 100 give
        // 0, not -400.
        totals[2] =  Math.max(0, rx - lastRx);
        totals[3] =  Math.max(0, tx - lastTx);
        totals = new long[]{ rx, tx, totals[2], totals[3] };

        for (TrafficListener listener : listeners) {
            listener.onUpdate(rx, tx, totals[2], totals[3]);
        }
    }

    public interface TrafficListener {
        void onUpdate(long rx, long tx, long deltaRx, long deltaTx);
    }
}
