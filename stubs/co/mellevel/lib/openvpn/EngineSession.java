// Stand-in part of the native VPN engines: one tunnel session, shared by the OpenVPN and IPsec stand-ins.
package co.mellevel.lib.openvpn;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import co.mellevel.lib.cache.TrafficMonitor;

/**
 * Opens the connection to the peer on its own thread and reports 2, 4, then 8 once the peer
 * answers (0 if it does not). While up it exchanges a keepalive every 2 s and hands the bytes
 * moved to TrafficMonitor; when the peer stops answering, or on {@link #finish(boolean)}, it reports 0.
 * All reports go through the service's handler.
 */
public abstract class EngineSession extends Thread {
    private final String protocol;
    private final OpenVpnStatusListener listener;
    private final Handler handler;
    private final AtomicBoolean over = new AtomicBoolean(false);
    private volatile boolean up;
    protected long rx;
    protected long tx;

    protected EngineSession(String protocol, OpenVpnStatusListener listener, Handler handler) {
        this.protocol = protocol;
        this.listener = listener;
        this.handler = handler;
    }

    /** Connects and handshakes with the peer; throws if it does not answer. */
    protected abstract void open() throws Exception;

    /** One keepalive round trip, adding to rx/tx; throws if the peer does not answer. */
    protected abstract void exchange() throws Exception;

    protected abstract void close();

    @Override
    public void run() {
        report(2);
        report(4);
        try {
            open();
            up = true;
            report(8);
            while (!over.get()) {
                Thread.sleep(2000);
                exchange();
                final long rxTotal = rx;
                final long txTotal = tx;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TrafficMonitor.update(rxTotal, txTotal);
                    }
                });
            }
        } catch (Exception e) {
            // the peer did not answer or the session was closed
        }
        finish(true);
    }

    public boolean isUp() {
        return up && !over.get();
    }

    /** Ends the session; 0 is reported once, by whichever side ends it first, unless told not to. */
    public void finish(boolean report) {
        if (over.compareAndSet(false, true)) {
            up = false;
            close();
            interrupt();
            if (report) {
                report(0);
            }
        }
    }

    private void report(final int status) {
        if (status != 0 && over.get()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChanged(protocol, status);
            }
        });
    }
}
