// Stand-in for the strongSwan IKEv2 engine (charon native libraries), which is not built here.
package co.mellevel.lib.strongswan;

import android.os.Handler;

import java.net.InetSocketAddress;
import java.net.Socket;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.openvpn.EngineSession;

/**
 * Instead of an IKEv2 tunnel, a session is a TCP connection to port 80 of the server, the port
 * the IPsec ping uses; it is up while that connection stays open.
 */
public class CharonVpnServiceProxy {
    private final ACVpnService service;
    private final Handler handler = new Handler();
    private EngineSession session;

    public CharonVpnServiceProxy(ACVpnService service) {
        this.service = service;
    }

    /** Connects to the given server, or with null ends the current session. */
    public synchronized void setNextServer(final String host) {
        if (session != null) {
            session.finish(host == null);
            session = null;
        }
        if (host != null) {
            session = new EngineSession("ipsec", service, handler) {
                private final Socket socket = new Socket();

                @Override
                protected void open() throws Exception {
                    socket.connect(new InetSocketAddress(host, 80), 3000);
                }

                @Override
                protected void exchange() throws Exception {
                    if (socket.isClosed()) {
                        throw new Exception("closed");
                    }
                }

                @Override
                protected void close() {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        // already closed
                    }
                }
            };
            session.start();
        }
    }

    public void destroy() {
        setNextServer(null);
    }
}
