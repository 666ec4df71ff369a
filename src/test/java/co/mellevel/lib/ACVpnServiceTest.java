/*
 * Robolectric tests of ACVpnService, driven through VpnConnectionManager against a local
 * BackendServer. setUp resets the manager and records listener callbacks as strings in events and
 * the status broadcast's "status" extras in statuses. It then loads servers and waits until at
 * least two are listed. runUntil pumps the main looper and plays the system's part: each queued
 * start intent builds or restarts the service and records its "connect_port", and a stop request
 * destroys it. The tests then assert on the order of events, the notification and the port the
 * service was started with.
 */
package co.mellevel.lib;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import co.mellevel.lib.cache.OpenVpnHelper;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.net.ServerSelector;
import co.mellevel.lib.res.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// A plain Application, so only the test starts server loading; the test does the system's part
// of starting and stopping the service.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ACVpnServiceTest {
    /**
     * Thread-safe lists, since callbacks may add to them while runUntil reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private Application app;
    private VpnConnectionManager manager;
    private ServiceController<ACVpnService> service;
    private Port startedPort;
    private int startId;
    /**
     * Set once runUntil has destroyed the service, so tearDown does not destroy it a second time.
     */
    private boolean stopped;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // The user has already allowed this app to set up a VPN.
        ShadowVpnService.setPrepareResult(null);
        app = RuntimeEnvironment.getApplication();
        manager = VpnConnectionManagerTest.freshManager(app);
        manager.addListener(new Listener());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", -1));
            }
        }, new IntentFilter(OpenVpnHelper.readBroadcastStatus(app)));
        manager.loadServers();
        // The failover test needs a second server, so setup waits until two are listed.
        runUntil(() -> !ServerSelector.isBusy() && UserSession.serverList.size() >= 2);
    }

    @After
    public void tearDown() {
        if (service != null && !stopped) {
            service.destroy();
        }
    }

    @Test
    public void connectShowsConnectedStateAndTrafficThenDisconnectStopsService() throws Exception {
        // startConnect with no server is expected to select the first listed server, and that
        // selection must be the first event.
        ServerNode best = UserSession.serverList.get(0);
        manager.startConnect(null);
        runUntil(() -> events.contains("changed " + best.name));

        assertEquals("selected " + best.name, events.get(0));
        assertTrue(manager.isVpnRunning());
        // A text starting with the down arrow means the notification has moved on to showing
        // traffic.
        runUntil(() -> notificationText().startsWith("↓"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
        assertEquals(app.getString(R.string.state_connected), notification.extras.getString(Notification.EXTRA_TITLE));

        manager.disconnect();
        runUntil(() -> stopped);
        // After the disconnect, the last status broadcast carries 0.
        assertEquals(0, (int) statuses.get(statuses.size() - 1));
        // Disconnecting is reported to the listener as a failed server.
        assertTrue(events.contains("failed " + best.name));
        assertNull(ACVpnService.getInstance());
    }

    @Test
    public void unansweredPortsMoveOnToNextServerThenNextPort() throws Exception {
        ServerNode first = UserSession.serverList.get(0);
        ServerNode second = UserSession.serverList.get(1);
        Port answering = second.getPorts().get(0);
        // The first server is left with a single dead port. The second server gets a dead port in
        // front of its own first port, and that original first port is the one expected to answer.
        first.getPorts().clear();
        first.getPorts().add(deadPort(first.name));
        second.getPorts().add(0, deadPort(second.name));

        manager.startConnect(first);
        runUntil(() -> events.contains("changed " + second.name));

        // The first server has no other port, so the next server is tried; its dead first port
        // gives way to the next one.
        assertEquals("[selected " + first.name + ", retry " + second.name + ", port " + answering.port
                + ", changed " + second.name + "]", events.toString());
        assertEquals(answering.port, startedPort.port);
    }

    /**
     * Binds a UDP socket to a free ephemeral port and closes it, so nothing listens on the
     * returned port.
     */
    private static Port deadPort(String host) throws Exception {
        DatagramSocket socket = new DatagramSocket();
        int port = socket.getLocalPort();
        socket.close();
        return new HostPort(host, "udp", port);
    }

    private String notificationText() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
        // Returns empty text before any notification is posted, so startsWith is simply false.
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Runs the main looper, starting and stopping the service as the system would, until the condition holds. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        // Runs at most 1200 rounds, each advancing the main looper by 100 ms and sleeping 50 ms,
        // so at least a minute of real time passes before the final assert fails.
        for (int i = 0; i < 1200 && !condition.call(); i++) {
            Intent start = shadowOf(app).getNextStartedService();
            if (start != null) {
                startedPort = (Port) start.getSerializableExtra("connect_port");
                if (service == null) {
                    // Only the first start intent builds and creates the service; later ones are
                    // delivered to the same service with a fresh start id.
                    service = Robolectric.buildService(ACVpnService.class, start).create();
                }
                service.withIntent(start).startCommand(0, ++startId);
            }
            if (shadowOf(app).getNextStoppedService() != null && service != null) {
                service.destroy();
                stopped = true;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // The message lists everything heard, to show how far the connect got.
        assertTrue("condition not met; heard " + events + ", statuses " + statuses, condition.call());
    }

    /**
     * Turns each callback into a short string in events; latency is reported as 0 for every
     * server.
     */
    private class Listener implements VpnEventListener {
        @Override
        public void onConnectPreparing() {
        }

        @Override
        public void onStatus(int status, String msg) {
            events.add("error " + status);
        }

        @Override
        public void onBroadcast(Intent intent) {
            events.add("permission");
        }

        @Override
        public void onServerSelected(ServerNode server) {
            events.add("selected " + server.name);
        }

        @Override
        public long getLatency(ServerNode server) {
            return 0;
        }

        @Override
        public void onStop() {
        }

        /**
         * Like onRetryServer, this returns true so the manager goes on to the port or server it
         * offers, as the failover test's expected sequence needs.
         */
        @Override
        public boolean onRetryPort(int port, String proto) {
            events.add("port " + port);
            return true;
        }

        @Override
        public void onServerChanged(ServerNode server) {
            events.add("changed " + server.name);
        }

        @Override
        public void onServerFailed(ServerNode server) {
            events.add("failed " + server.name);
        }

        @Override
        public boolean onRetryServer(ServerNode server) {
            events.add("retry " + server.name);
            return true;
        }
    }
}
