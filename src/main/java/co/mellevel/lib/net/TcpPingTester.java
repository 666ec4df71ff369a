/*
 * Measures TCP connect latency to every port of a list of server nodes. It opens non-blocking
 * connections on one selector and polls them until all are settled or five seconds pass. setNodes
 * creates one TcpAttempt per port. start runs the loop and closes everything, then sets each
 * port's delay to connect time minus start time, or -1 when it never connected, and gives each
 * node the delay of its first port after sorting. The connected flag means settled, whether the
 * attempt connected or failed.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class TcpPingTester {
    private List<ServerNode> nodes;
    private List<TcpAttempt> attempts = new ArrayList<>();

    /**
     * Appends to the attempt list on each call; nodes must be set before start, since
     * updateLatency walks them.
     */
    public void setNodes(List<ServerNode> nodes) {
        this.nodes = nodes;
        for (ServerNode node : this.nodes) {
            List<Port> ports = node.getPorts();
            if (ports != null && !ports.isEmpty()) {
                for (Port port : ports) {
                    TcpAttempt attempt = new TcpAttempt(node, port);
                    attempts.add(attempt);
                }
            }
        }
    }

    public void start() {
        runLoop();
        ACVpnService.releaseSockets(this);
    }

    /**
     * A port whose attempt started at 1000 and was seen connected at 1085 gets 85. A failed or
     * never-settled attempt has no connectTime and gets -1.
     */
    private void updateLatency() {
        for (TcpAttempt attempt : attempts) {
            if (attempt.connected) {
                if (attempt.connectTime != 0) {
                    attempt.endpoint.delay = (int) (attempt.connectTime - attempt.startTime);
                } else {
                    attempt.endpoint.delay = -1;
                }
            } else {
                attempt.endpoint.delay = -1;
            }
        }
        for (ServerNode node : nodes) {
            node.removeInvalidPorts();
            List<Port> ports = node.getPorts();
            if (ports != null && !ports.isEmpty()) {
                Collections.sort(ports);
                node.delay = (int) ports.get(0).delay;
            } else {
                node.delay = -1;
            }
        }
    }

    /**
     * Also true at once for an empty attempt list, so the loop ends on its first pass.
     */
    private boolean allConnected() {
        for (TcpAttempt attempt : attempts) {
            if (!attempt.connected) return false;
        }
        return true;
    }

    /**
     * startTime is taken before the socket is protected and connect is called, so both steps count
     * in the delay.
     */
    private void openSockets(Map<Channel, TcpAttempt> channels, Selector selector) {
        for (TcpAttempt attempt : attempts) {
            SocketChannel channel = null;
            InetSocketAddress socketAddress = new InetSocketAddress(attempt.node.name, attempt.endpoint.port);
            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                attempt.startTime = System.currentTimeMillis();
                ACVpnService.addProtectedTcpSocket(this, channel.socket());
                channel.connect(socketAddress);
                // A finished connect does not make the channel readable, so the loop finds it by
                // polling rather than by selection.
                channel.register(selector, SelectionKey.OP_READ);
                channels.put(channel, attempt);
            } catch (Throwable e) {
                // Settled like a failed connect, so the loop does not wait for it.
                attempt.connected = true;
                closeQuietly(channel);
            }
        }
    }

    /**
     * Returns false only after an exception, once the channel is closed.
     */
    private boolean checkConnect(SocketChannel channel, TcpAttempt attempt) {
        if (attempt.connected) return true;
        try {
            if (!channel.isConnected()) {
                boolean pending = channel.isConnectionPending();
                if (pending) {
                    boolean success = channel.finishConnect();
                    if (success) {
                        attempt.connected = true;
                        attempt.connectTime = System.currentTimeMillis();
                        return true;
                    } else {
                        // finishConnect returning false means still pending; the attempt stays
                        // unsettled for the next poll.
                        return true;
                    }
                } else {
                    // Neither connected nor pending, e.g. closed, so the attempt settles with no
                    // connectTime and gets -1.
                    attempt.connected = true;
                }
            } else {
                attempt.connected = true;
                // The time is taken when the poll notices the connection, so a delay can run past
                // the real connect time by up to one select wait.
                attempt.connectTime = System.currentTimeMillis();
            }
            return true;
        } catch (Throwable e) {
            // A failed connect settles the attempt with no connectTime, giving -1.
            attempt.connected = true;
            closeQuietly(channel);
        }
        return false;
    }

    private void runLoop() {
        Map<Channel, TcpAttempt> channels = new HashMap<>();
        Selector selector = null;
        try {
            selector = Selector.open();
            openSockets(channels, selector);

            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                // Waits at most 150 ms per pass, which bounds how late a finished connect is
                // noticed.
                selector.select(150);
                selector.selectedKeys().clear();
                for (Entry<Channel, TcpAttempt> entry : channels.entrySet()) {
                    if (entry.getKey() instanceof SocketChannel) {
                        boolean ret = checkConnect((SocketChannel) entry.getKey(), entry.getValue());
                        if (!ret) {
                            SelectionKey key = ((SocketChannel) entry.getKey()).keyFor(selector);
                            // The failed channel stays in the map; its attempt is already settled,
                            // so later polls return at once.
                            key.cancel();
                        }
                    }
                }
                if (allConnected()) break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (selector != null) closeSelector(selector);
            for (Entry<Channel, TcpAttempt> entry : channels.entrySet()) {
                closeQuietly(entry.getKey());
            }
        }

        // Runs after every channel is closed, including after an exception in the loop.
        updateLatency();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void closeSelector(Selector closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * startTime is set when connecting begins. connectTime stays 0 unless a connection was seen.
     */
    private class TcpAttempt {
        private ServerNode node;
        private Port endpoint;
        private boolean connected = false;
        private long startTime;
        private long connectTime = 0;

        TcpAttempt(ServerNode node, Port endpoint) {
            this.node = node;
            this.endpoint = endpoint;
        }
    }
}
