/*
 * Measures packet loss and round-trip time to each port of a set of server nodes by sending
 * numbered probe packets over non-blocking UDP and TCP channels that share one selector.
 * probeNodes or probeNode creates one PingTarget per udp or tcp port, each holding a fixed set of
 * random nonzero ids. startPing then runs a loop of at most five seconds that sends probes, reads
 * replies and matches their ids back to the target's records. When every target has all its
 * replies, or time runs out, each port gets its success percent and average RTT, and each node
 * takes the delay of its first port after sorting. Calling a probe method again adds targets to
 * the same lists.
 */
package co.mellevel.lib.net;

import android.util.Log;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

public class PingTester {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Seeded with the current time and shared by all instances; only used to draw probe ids.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Gates every log call and dumpLog; while false, nothing is logged.
     */
    private static boolean debug = false;
    /**
     * Set by probeNodes or probeNode; reportAll walks it after the loop, so one of them must run
     * before startPing.
     */
    private List<ServerNode> nodes;
    private List<PingTarget> udpPings = new ArrayList<>();
    private List<PingTarget> tcpPings = new ArrayList<>();
    /**
     * Number of channels openChannels managed to open and register.
     */
    private int activeCount = 0;
    /**
     * Number of targets whose channel failed to open; reset on each openChannels call.
     */
    private int failCount = 0;

    /**
     * Keeps the caller's list itself, so the delays written in updateNodeDelay land on the
     * caller's node objects.
     */
    public void probeNodes(List<ServerNode> nodes) {
        this.nodes = nodes;
        for (ServerNode node : this.nodes) {
            if (node.getPorts() != null) {
                registerPorts(node, node.getPorts());
            }
        }
    }

    /**
     * Replaces the node list with a one-element list, but targets added by earlier calls stay in
     * udpPings and tcpPings.
     */
    public void probeNode(ServerNode node) {
        nodes = new ArrayList<>();
        nodes.add(node);
        if (node.getPorts() != null) {
            registerPorts(node, node.getPorts());
        }
    }

    public int getActiveCount() {
        return activeCount;
    }

    public int getFailCount() {
        return failCount;
    }

    private void registerPorts(ServerNode node, List<Port> ports) {
        for (Port endpoint : ports) {
            // Every port is zeroed first, so a port whose proto is neither "udp" nor "tcp" keeps 0
            // and 0.
            endpoint.recordSpeed(0, 0);
            // The comparison is exact and case-sensitive; any other proto value gets no target.
            if ("udp".equals(endpoint.proto)) {
                addUdpTarget(node, endpoint);
            } else if ("tcp".equals(endpoint.proto)) {
              addTcpTarget(node, endpoint);
            }
        }
    }

    private void addUdpTarget(ServerNode node, Port endpoint) {
        // A UDP target carries five probe ids.
        udpPings.add(new PingTarget(node, endpoint, 5));
    }

    private void addTcpTarget(ServerNode node, Port endpoint) {
        // A TCP target carries two probe ids, sent one after another.
        tcpPings.add(new PingTarget(node, endpoint, 2));
    }

    public void startPing() {
        // Channels and the selector are already closed by the time this returns, before the
        // sockets are released.
        runPingLoop();

        ACVpnService.releaseSockets(this);
    }

    private void notifyResult(PingTarget target) {
        // Guards against a target built without a port.
        if (target == null || target.endpoint == null) return;
        target.endpoint.recordSpeed(target.getSuccessPercent(), target.getAverageRtt());
    }

    private void reportAll() {
        for (PingTarget target : udpPings) {
            if (debug) target.dumpLog("UDP");
            // Targets marked done were reported in allDone; the rest timed out or were partly
            // answered, e.g. 3 replies of 5 report 60 percent with the average of those 3 RTTs.
            if (!target.done) {
                notifyResult(target);
            }
        }

        for (PingTarget target : tcpPings) {
            if (debug) target.dumpLog("TCP");
            if (!target.done) {
                notifyResult(target);
            }
        }

        // After every port has its result, so a partly answered port counts with its loss.
        for (ServerNode node : nodes) {
            updateNodeDelay(node);
        }
    }

    private void updateNodeDelay(ServerNode node) {
        // Ports are filtered by the node before sorting, so the best port is picked only from
        // those that remain.
        node.removeInvalidPorts();
        if (node.getPorts() != null && node.getPorts().size() != 0) {
            // Port's natural order decides the best port; its delay is cast to int and becomes the
            // node's delay.
            Collections.sort(node.getPorts());
            node.delay = (int) node.getPorts().get(0).delay;
        } else {
            // A node with no ports left, including one whose port list was null, is marked -1.
            node.delay = -1;
        }
    }

    /**
     * Marks and reports each target that has just received every reply, so it is reported once and
     * skipped later. Returns true only when every target in both lists is done. A target whose
     * channel failed to open never receives, so the loop then runs to its deadline.
     */
    private boolean allDone() {
        boolean allDone = true;
        for (PingTarget target : udpPings) {
            if (target.done) {
                continue;
            }
            if (target.allReceived()) {
                target.done = true;
                notifyResult(target);
            } else {
                allDone = false;
            }
        }
        for (PingTarget target : tcpPings) {
            if (target.done) {
                continue;
            }
            if (target.allReceived()) {
                target.done = true;
                notifyResult(target);
            } else {
                allDone = false;
            }
        }

        return allDone;
    }

    /**
     * Opens one channel per target. A UDP channel sends its first probe at once, while a TCP
     * channel only starts connecting and sends once readTcp sees the connection. On any failure
     * the channel is closed and counted, and the target stays in its list without a channel.
     */
    private void openChannels(Map<Channel, PingTarget> channels, Selector selector) {
        failCount = 0;
        for (PingTarget target : udpPings) {
            InetSocketAddress socketAddress = new InetSocketAddress(target.node.name, target.endpoint.port);
            DatagramChannel channel = null;
            try {
                channel = DatagramChannel.open();
                channel.configureBlocking(false);
                // Binds to an ephemeral local address before the socket is handed to
                // addProtectedUdpSocket.
                channel.socket().bind(null);
                ACVpnService.addProtectedUdpSocket(this, channel.socket());
                // A DatagramChannel must be connected for read and write to work; connecting also
                // limits it to datagrams from this peer.
                channel.connect(socketAddress);
                // Only OP_READ is registered; the loop polls every channel after each select
                // instead of using the selected keys.
                channel.register(selector, SelectionKey.OP_READ);
                channels.put(channel, target);
                target.sendProbe(channel, target.nextUnansweredId());
            } catch (Throwable e) {
                if (debug) Log.w("PING", "UDP exception on " + socketAddress + ":" + e.getMessage());
                closeQuietly(channel);
                failCount++;
            }
        }
        for (PingTarget target : tcpPings) {
            InetSocketAddress socketAddress = new InetSocketAddress(target.node.name, target.endpoint.port);
            SocketChannel channel = null;
            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                ACVpnService.addProtectedTcpSocket(this, channel.socket());
                channel.connect(socketAddress);
                channel.register(selector, SelectionKey.OP_READ);
                channels.put(channel, target);
            } catch (Throwable e) {
                if (debug) Log.w("PING", "TCP exception on " + socketAddress + ":" + e.getMessage());
                closeQuietly(channel);
                failCount++;
            }
        }
        // Counts only the channels that opened.
        activeCount = channels.size();
    }

    /**
     * If 300 ms have passed since the last send, sends the next never-sent id. With five ids this
     * spaces the probes at least 300 ms apart, and farther when select waits longer. Lost probes
     * are not sent again. After all five have gone, nextUnansweredId returns 0 and sendProbe
     * ignores it.
     */
    private void readUdp(DatagramChannel channel, PingTarget target) {
        try {
            long lastTime = target.getLastSendTime();
            if (System.currentTimeMillis() - lastTime >= 300) {
                target.sendProbe(channel, target.nextUnansweredId());
            }

            // Drains every queued datagram; a non-blocking read returns 0 when none is waiting. A
            // reply decoded to an unknown id or to 0 finds no record and is ignored. Any exception
            // is swallowed and the channel stays open for the next poll.
            ByteBuffer data = ByteBuffer.allocate(2048);
            int read = channel.read(data);
            while (read > 0) {
                data.flip();
                long id = parsePacketId(extractPayload(data, target.endpoint.key, 0));
                data.clear();
                if (debug)
                    Log.v("PING", "Received:" + toHex(toBytes(id), 8) + " (" + target.endpoint.proto + ":" + target.endpoint.port + ")");
                target.recordReceive(id, System.currentTimeMillis());
                read = channel.read(data);
            }
        } catch (Throwable e) {
            if (debug) Log.v("PING", "processUdp exception:" + e.getMessage());
        }
    }

    /**
     * Returns false only after an exception, once the channel is closed, so the caller can cancel
     * its key.
     */
    private boolean readTcp(SocketChannel channel, PingTarget target) {
        try {
            if (!channel.isConnected()) {
                boolean pending = channel.isConnectionPending();
                if (pending) {
                    // A false result means the connect is still pending; the next poll tries
                    // again.
                    boolean success = channel.finishConnect();
                    if (success && debug) {
                        Log.v("PING", "Connected, local:" + channel.socket().getLocalSocketAddress() + ", remote:" + channel.socket().getRemoteSocketAddress());
                    }
                    return true;
                } else {
                    return true;
                }
            }
            // Stop-and-wait: a probe is sent only when the previous one has been answered. With
            // ids A and B, the first poll after connecting sends A, later polls read until A is
            // answered, and the next poll sends B. A poll that sends returns without reading.
            long id = target.nextUnsentId();
            if (id != 0) {
                target.sendProbe(channel, id);
                return true;
            }

            // Each read chunk is decoded as one reply from offset 2.
            ByteBuffer data = ByteBuffer.allocate(2048);
            int read = channel.read(data);
            while (read > 0) {
                data.flip();
                if (debug) {
                    Log.v("PING", "readed:" + read + " bytes\n" + toHex(data.array(), data.limit()));
                }
                // TCP replies carry a two-byte length prefix
                id = parsePacketId(extractPayload(data, target.endpoint.key, 2));
                data.clear();
                if (debug)
                    Log.v("PING", "Received:" + toHex(toBytes(id), 8) + " (" + target.endpoint.proto + ":" + target.endpoint.port + ")");
                target.recordReceive(id, System.currentTimeMillis());
                read = channel.read(data);
            }
            return true;
        } catch (Throwable e) {
            if (debug) Log.e("PING", channel.socket().getRemoteSocketAddress() + ":" + e.getMessage());
            closeQuietly(channel);
            return false;
        }
    }

    /**
     * The loop runs for at most 5 seconds. Each select waits up to 1000 ms, then every channel is
     * polled and allDone is checked. The selector and then every channel are closed in finally, so
     * reportAll sees final results even after an exception.
     */
    private void runPingLoop() {
        Map<Channel, PingTarget> channels = new HashMap<>();
        Selector selector = null;
        try {
            selector = Selector.open();
            openChannels(channels, selector);

            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                selector.select(1000);
                // The selected keys are never used, so they are cleared to keep the set from
                // growing.
                selector.selectedKeys().clear();
                for (Entry<Channel, PingTarget> entry : channels.entrySet()) {
                    if (entry.getKey() instanceof DatagramChannel) {
                        readUdp((DatagramChannel) entry.getKey(), entry.getValue());
                    } else if (entry.getKey() instanceof SocketChannel) {
                        boolean ret = readTcp((SocketChannel) entry.getKey(), entry.getValue());
                        if (!ret) {
                            // The failed channel stays in the map and is polled again; only its
                            // key is cancelled.
                            SelectionKey key = ((SocketChannel) entry.getKey()).keyFor(selector);
                            key.cancel();
                        }
                    }
                }
                if (allDone()) break;
            }
        } catch (Throwable e) {
            // An exception ends the loop early; results gathered so far are still reported below.
            e.printStackTrace();
        } finally {
            if (selector != null) closeSelector(selector);
            for (Entry<Channel, PingTarget> entry : channels.entrySet()) {
                closeQuietly(entry.getKey());
            }
        }

        reportAll();
    }

    /**
     * Builds a 14-byte packet: a fixed first byte, the 8-byte big-endian id and five zero bytes.
     * The array is written directly, so position stays 0 and limit 14, and the buffer can be
     * written without a flip.
     */
    private static ByteBuffer buildPacket(long id) {
        byte[] idBytes = toBytes(id);
        byte[] tailBytes = new byte[]{0, 0, 0, 0, 0};
        ByteBuffer data = ByteBuffer.allocate(1 + idBytes.length + tailBytes.length);
        byte[] buffer = data.array();
        buffer[0] = 0x38;
        System.arraycopy(idBytes, 0, buffer, 1, idBytes.length);
        System.arraycopy(tailBytes, 0, buffer, 1 + idBytes.length, tailBytes.length);

        return data;
    }

    /**
     * Returns 0 for an empty payload, a first byte whose value shifted right by 3 is neither 8 nor
     * 5, or fewer than 22 bytes; otherwise bytes 14 to 21 as a big-endian id. The shift is signed,
     * so a negative first byte gives a negative type and is rejected. Since probe ids are never 0,
     * a 0 result matches no record.
     */
    private static long parsePacketId(byte[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        int type = data[0] >> 3;
        if (type != 8 && type != 5) {
            return 0;
        }
        if (data.length < 22) {
            return 0;
        }
        return bytesToLong(Arrays.copyOfRange(data, 14, 22));
    }

    /**
     * Decodes the buffer in place from headerSize. With a key it also skips leading zero bytes of
     * the decoded data; without a key it skips nothing. Returns a copy from that offset up to the
     * limit.
     */
    private static byte[] extractPayload(ByteBuffer data, String key, int headerSize) {
        byte[] buffer = data.array();
        int offset = headerSize;
        if (key != null) {
            xorPayload(data, key, offset);
            while (offset < data.limit() && buffer[offset] == 0) offset++;
        }
        return Arrays.copyOfRange(buffer, offset, data.limit());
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
     * ByteBuffer's default order is big-endian, so the highest byte of value comes first.
     */
    private static byte[] toBytes(long value) {
        ByteBuffer data = ByteBuffer.allocate(8);
        data.putLong(0, value);
        return data.array();
    }

    /**
     * Expects exactly 8 bytes; with fewer, getLong would underflow.
     */
    private static long bytesToLong(byte[] bytes) {
        ByteBuffer data = ByteBuffer.allocate(8);
        data.put(bytes, 0, bytes.length);
        data.flip();
        return data.getLong();
    }

    /**
     * Writes three characters per byte, with a trailing space; limit must not exceed the array
     * length.
     */
    private static String toHex(byte[] data, int limit) {
        char[] buf = new char[limit * 3];
        for (int i = 0; i < limit; i++) {
            int n = data[i] & 0xff;
            buf[i * 3] = HEX_DIGITS[n >>> 4];
            buf[i * 3 + 1] = HEX_DIGITS[n & 0x0F];
            buf[i * 3 + 2] = ' ';
        }
        return new String(buf);
    }

    /**
     * Repeats the key over the bytes from offset to limit, using only the low 8 bits of each char.
     * With key "ab" and offset 2, byte 2 is XORed with 'a', byte 3 with 'b' and byte 4 with 'a'.
     * XOR is its own inverse, so the same call encodes probes and decodes replies. The key must be
     * non-empty, or the modulo divides by zero.
     */
    private static void xorPayload(ByteBuffer packet, String key, int offset) {
        int keyLen = key.length();
        byte[] buffer = packet.array();
        for (int i = offset; i < packet.limit(); i++) {
            byte k = (byte) (key.charAt((i - offset) % keyLen) & 0xff);
            buffer[i] = (byte) (k ^ buffer[i]);
        }
    }

    /**
     * A time of 0 means not yet sent or not yet received.
     */
    private class PingRecord {
        public long sentTime = 0;
        public long receiveTime = 0;

        public long getRtt() {
            long rtt = receiveTime - sentTime;
            // Returns -1 when unanswered or when the times give no positive gap.
            return rtt <= 0 ? -1 : rtt;
        }
    }

    private class PingTarget {
        private ServerNode node;
        private Port endpoint;
        private boolean done;
        private Map<Long, PingRecord> records = new HashMap<>();
        private long lastSendTime;

        /**
         * Draws random ids until recordSize distinct nonzero ones exist. A repeated id overwrites
         * its entry and does not grow the map, so the loop keeps drawing. 0 is kept out because
         * the other methods use it to mean no id.
         */
        public PingTarget(ServerNode node, Port endpoint, int recordSize) {
            this.node = node;
            this.endpoint = endpoint;
            while (records.size() < recordSize) {
                long id = random.nextLong();
                if (id != 0) {
                    records.put(id, new PingRecord());
                }
            }
        }

        /**
         * The id must come from this target's records, since its record is stamped before writing.
         * sentTime is set before the write and lastSendTime after it.
         */
        public void sendProbe(SelectableChannel channel, long id) throws IOException {
            if (id == 0) return;
            ByteBuffer data = PingTester.buildPacket(id);
            if (endpoint.key != null) {
                PingTester.xorPayload(data, endpoint.key, 0);
            }
            records.get(id).sentTime = System.currentTimeMillis();
            if (debug)
                Log.v("PING", "Sending:" + PingTester.toHex(PingTester.toBytes(id), 8) + " (" + endpoint.proto + ":" + endpoint.port + ")");
            if (channel instanceof DatagramChannel) {
                ((DatagramChannel) channel).write(data);
            } else if (channel instanceof SocketChannel) {
                // On TCP the packet gets a 2-byte big-endian length prefix; for the 14-byte packet
                // that is 0x00 0x0E.
                ByteBuffer newData = ByteBuffer.allocate(2);
                newData.array()[0] = (byte) ((data.capacity() >> 8) & 0xff);
                newData.array()[1] = (byte) (data.capacity() & 0xff);
                ((SocketChannel) channel).write(newData);
                ((SocketChannel) channel).write(data);
            }
            lastSendTime = System.currentTimeMillis();
        }

        public void recordReceive(long id, long timestamp) {
            PingRecord record = records.get(id);
            // Only the first reply time is kept, so duplicate replies do not shorten the RTT; ids
            // not in the map are ignored.
            if (record != null && record.receiveTime == 0) {
                record.receiveTime = timestamp;
            }
        }

        public long getLastSendTime() {
            return lastSendTime;
        }

        /**
         * Walks the map in its iteration order, skipping answered records. Returns 0 when the
         * first unanswered record was already sent, so its reply is awaited. Otherwise returns
         * that record's id; returns 0 when all are answered.
         */
        public long nextUnsentId() {
            for (Entry<Long, PingRecord> entry : records.entrySet()) {
                if (entry.getValue().receiveTime > 0) {
                    continue;
                }
                if (entry.getValue().sentTime > 0) {
                    return 0;
                }
                return entry.getKey();
            }
            return 0;
        }

        /**
         * Returns any record that is neither sent nor answered, whatever the state of the records
         * before it; returns 0 once every id has been sent.
         */
        public long nextUnansweredId() {
            for (Entry<Long, PingRecord> entry : records.entrySet()) {
                if (entry.getValue().receiveTime > 0) {
                    continue;
                }
                if (entry.getValue().sentTime > 0) {
                    continue;
                }
                return entry.getKey();
            }
            return 0;
        }

        public boolean allReceived() {
            for (PingRecord record : records.values()) {
                if (record.receiveTime == 0) return false;
            }
            return true;
        }

        /**
         * Uses integer division, so 4 of 5 gives 80 and 1 of 2 gives 50.
         */
        public int getSuccessPercent() {
            if (records.size() == 0) return 0;
            int receivedSize = 0;
            for (PingRecord record : records.values()) {
                if (record.receiveTime > 0) receivedSize++;
            }
            return receivedSize * 100 / records.size();
        }

        /**
         * Averages only the answered probes, since an unanswered record gives a zero or negative
         * gap and is skipped. Replies after 40 and 60 ms give 50; returns 0 when none were
         * answered.
         */
        public long getAverageRtt() {
            List<Long> values = new ArrayList<>();
            long total = 0;
            for (PingRecord record : records.values()) {
                long rtt = record.receiveTime - record.sentTime;
                if (rtt <= 0) continue;
                values.add(rtt);
                total += rtt;
            }
            if (values.size() == 0) return 0;
            return total / values.size();
        }

        public void dumpLog(String tag) {
            if (!debug) return;
            Log.v("PING", tag + " Port " + endpoint);
            for (PingRecord r : records.values()) {
                Log.v("PING", "  " + r.getRtt() + "ms");
            }
            Log.v("PING", "  lost: " + (100 - getSuccessPercent()) + "%, " + "ping:" + getAverageRtt() + "ms");
        }
    }
}
