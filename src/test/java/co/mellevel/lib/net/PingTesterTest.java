/*
 * Robolectric test of PingTester against a local UDP peer that answers only the first probe. The
 * peer's thread waits for a probe, pauses 20 ms, and replies with the probe's id. Meanwhile the
 * test gives a node one port on that peer and runs probeNode and then startPing. It checks the
 * port's success count, that the port was kept, and that the node's delay equals the port's.
 */
package co.mellevel.lib.net;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PingTesterTest {

    @Test
    public void aPortThatAnswersSomeProbes_keepsItsDelayWithTheLoss() throws Exception {
        // A peer on a lossy line: it answers the first probe and loses the other four.
        final DatagramSocket peer = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread answerOnce = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramPacket probe = new DatagramPacket(new byte[64], 64);
                    peer.receive(probe);
                    // The 20 ms pause keeps the measured delay above zero for the final check.
                    Thread.sleep(20);
                    // A hard-reset reply: type 8 in the first byte, the probe's id at bytes 14 to 21.
                    byte[] reply = new byte[22];
                    reply[0] = 8 << 3;
                    // Copies the 8 id bytes, which start at byte 1 of the probe, to bytes 14 to 21
                    // of the reply.
                    System.arraycopy(probe.getData(), 1, reply, 14, 8);
                    peer.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }
        });
        answerOnce.start();
        ServerNode node = new ServerNode("US");
        node.name = "127.0.0.1";
        Port port = new HostPort(node.name, "udp", peer.getLocalPort());
        node.addPort(port);

        PingTester tester = new PingTester();
        tester.probeNode(node);
        tester.startPing();
        // The peer is closed only after startPing returns, so it is open for the whole ping.
        peer.close();

        // One probe of five is answered and success reads 20, that is 1 / 5 = 20 percent.
        assertEquals(20, port.success);
        assertEquals(1, node.getPorts().size());
        assertTrue(node.toString(), node.delay > 0 && node.delay == port.delay);
    }
}
