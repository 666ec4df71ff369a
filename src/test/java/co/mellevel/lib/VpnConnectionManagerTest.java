/*
 * Robolectric tests of server loading in VpnConnectionManager against a local BackendServer. A
 * receiver collects the ConnectStep carried by each activation broadcast, and awaitStep pumps the
 * main looper until a given step is heard. freshManager clears the manager singleton and the
 * session so each test starts as a new install. ACVpnServiceTest uses freshManager too.
 */
package co.mellevel.lib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;
import co.mellevel.lib.cache.OpenVpnHelper;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.net.ConnectStep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// A plain Application, so only the test starts server loading.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnConnectionManagerTest {
    private final List<ConnectStep> steps = new CopyOnWriteArrayList<>();
    private Application app;
    private VpnConnectionManager manager;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        manager = freshManager(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                steps.add((ConnectStep) intent.getSerializableExtra("step"));
            }
        }, new IntentFilter(OpenVpnHelper.readActivate(app)));
    }

    /** The manager and session are process-wide; a test starts from a fresh install. */
    static VpnConnectionManager freshManager(Application app) throws Exception {
        // Reflection nulls the private static instance, so getInstance below builds a new manager.
        Field instance = VpnConnectionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UserSession.currentUser = null;
        UserSession.serverList = new ArrayList<>();
        return VpnConnectionManager.getInstance(app);
    }

    @After
    public void tearDown() {
        // The flag is static, so it is reset before the next test runs.
        BackendServer.unauthorized = false;
    }

    private void awaitStep(ConnectStep step) throws InterruptedException {
        // Runs at most 400 rounds of 100 ms, about 40 seconds. The last idle runs any work posted
        // after the step arrived.
        for (int i = 0; i < 400 && !steps.contains(step); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no " + step + " in " + steps, steps.contains(step));
    }

    /**
     * Compares servers by name, so failures print readable lists.
     */
    private static List<String> names(List<ServerNode> nodes) {
        List<String> names = new ArrayList<>();
        for (ServerNode node : nodes) names.add(node.name);
        return names;
    }

    @Test
    public void loadServers_activatesAndSavesPingedServersFastestFirst() throws Exception {
        // Adds a server that does not answer and returns its host name, which must not end up
        // saved.
        String deadHost = BackendServer.addDeadServer("FR");
        manager.loadServers();
        awaitStep(ConnectStep.STEP_FINISH);

        // Activation must have stored a user.
        assertNotNull(UserSession.loadUser(app));
        List<ServerNode> saved = VpnUtils.getServers(app);
        // Free servers answer after 10, 40 and 80 ms; the dead one and the VIP one are not kept.
        assertEquals(names(saved).toString(), 3, saved.size());
        // The order is by measured delay, fastest first.
        assertEquals("127.0.0.1", saved.get(0).name);
        assertEquals("127.0.0.2", saved.get(1).name);
        assertEquals("127.0.0.3", saved.get(2).name);
        for (ServerNode node : saved) {
            assertTrue(node + " unmeasured", node.delay > 0 && !node.getPorts().isEmpty());
            // The TCP ports answer the ping as the UDP ones do, so they stay too.
            assertTrue(node + " without its TCP ports", node.getPorts().toString().contains("proto=tcp"));
        }
        assertTrue(!names(saved).contains(deadHost));
        // The IPsec list is saved separately and holds one server.
        assertEquals(1, VpnUtils.getIpsecServers(app).size());

        // The next start loads the saved lists before any network work.
        UserSession.serverList = new ArrayList<>();
        manager.loadServers();
        // Polls up to 100 times at 50 ms, about 5 seconds, for the saved list to appear.
        for (int i = 0; i < 100 && UserSession.serverList.isEmpty(); i++) Thread.sleep(50);
        // The loaded list must have the same names in the same order as the saved one.
        assertEquals(names(saved), names(UserSession.serverList));
    }

    @Test
    public void unauthorizedBackend_endsInAuthorizeFailed() throws Exception {
        BackendServer.unauthorized = true;
        manager.loadServers();
        // With the backend refusing, loading stops at the authorize failure step.
        awaitStep(ConnectStep.STEP_FAIL_TO_AUTHORIZE);

        assertTrue(manager.isAuthFailed());
        // STEP_FINISH is never heard after the failure.
        assertTrue(!steps.contains(ConnectStep.STEP_FINISH));
    }
}
