// Stand-in for the OpenVPN engine (native binary and management interface), which is not built here.
package co.mellevel.lib.openvpn;

import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;

/**
 * Instead of a tunnel, a session exchanges OpenVPN hard-reset packets (the format PingTester
 * sends) with the port's host over its protocol, XORed with the port key when it has one; the
 * peer's answer counts as the handshake, and one more every 2 s as the traffic of the tunnel.
 */
public class OpenVpnManager {
    private static final int TIMEOUT_MS = 3000;
    private final ACVpnService service;
    private final Handler handler;
    private volatile boolean active;
    private volatile EngineSession session;

    public OpenVpnManager(ACVpnService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public synchronized boolean connect(Port port) {
        if (!active || port == null) {
            return false;
        }
        if (session != null) {
            session.finish(false);
        }
        session = new PortSession(port);
        session.start();
        return true;
    }

    public boolean isConnected() {
        EngineSession current = session;
        return current != null && current.isUp();
    }

    public synchronized void stop(boolean byUser, boolean noReconnect) {
        if (session != null) {
            session.finish(true);
            session = null;
        }
    }

    public void onNetworkChanged(NetworkInfo info) {
    }

    private class PortSession extends EngineSession {
        private final Port port;
        private final byte[] sessionId = new byte[8];
        private volatile DatagramSocket udp;
        private volatile Socket tcp;

        PortSession(Port port) {
            super("ov", service, handler);
            this.port = port;
            new Random().nextBytes(sessionId);
        }

        @Override
        protected void open() throws Exception {
            if ("tcp".equalsIgnoreCase(port.proto)) {
                tcp = new Socket();
                tcp.connect(new InetSocketAddress(port.host, port.port), TIMEOUT_MS);
                tcp.setSoTimeout(TIMEOUT_MS);
            } else {
                udp = new DatagramSocket();
                udp.connect(new InetSocketAddress(port.host, port.port));
                udp.setSoTimeout(TIMEOUT_MS);
            }
            exchange();
        }

        /** Sends a client hard reset and expects the peer to echo this session's id. */
        @Override
        protected void exchange() throws Exception {
            byte[] packet = xor(ByteBuffer.allocate(14).put((byte) 0x38).put(sessionId).array());
            byte[] reply;
            if (tcp != null) {
                DataOutputStream out = new DataOutputStream(tcp.getOutputStream());
                out.writeShort(packet.length);
                out.write(packet);
                DataInputStream in = new DataInputStream(tcp.getInputStream());
                reply = new byte[in.readUnsignedShort()];
                in.readFully(reply);
                tx += packet.length + 2;
                rx += reply.length + 2;
            } else {
                udp.send(new DatagramPacket(packet, packet.length));
                DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
                udp.receive(answer);
                reply = Arrays.copyOf(answer.getData(), answer.getLength());
                tx += packet.length;
                rx += reply.length;
            }
            reply = xor(reply);
            int start = 0;
            while (!TextUtils.isEmpty(port.key) && start < reply.length && reply[start] == 0) {
                start++;
            }
            if (reply.length - start < 22 || !Arrays.equals(sessionId, Arrays.copyOfRange(reply, start + 14, start + 22))) {
                throw new Exception("no hard reset answer");
            }
        }

        private byte[] xor(byte[] data) {
            if (!TextUtils.isEmpty(port.key)) {
                for (int i = 0; i < data.length; i++) {
                    data[i] ^= port.key.charAt(i % port.key.length());
                }
            }
            return data;
        }

        @Override
        protected void close() {
            try {
                if (tcp != null) {
                    tcp.close();
                }
                if (udp != null) {
                    udp.close();
                }
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
