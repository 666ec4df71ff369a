/*
 * Robolectric tests of the cache layer. The first writes an encrypted file, tries to overwrite it
 * with a null password, and expects the first text back. The second runs UserSession.switchServer
 * for the same failing node from two threads at once. It then counts the replacement broadcasts
 * and the entries left in the server group to show that only one switch took place.
 */
package co.mellevel.lib.cache;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.ServerNode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerCacheTest {

    @Test
    public void aWriteThatCannotEncrypt_leavesTheCachedFileAsItWas() {
        Application app = RuntimeEnvironment.getApplication();
        String path = new File(app.getCacheDir(), "cache_test.dat").getPath();
        // This write uses the same key that readTextEncrypted gets later, so the read can decrypt
        // it.
        FileStore.writeTextEncrypted(path, "servers", "UTF-8", "key");

        // No password: encryption fails, and nothing is written.
        FileStore.writeTextEncrypted(path, "other", "UTF-8", null);

        // Reading "servers" rather than "other" shows that the failed write left the file
        // untouched.
        assertEquals("servers", FileStore.readTextEncrypted(app, path, "UTF-8", "key", null));
    }

    @Test
    public void aSecondSwitchWhileTheFirstPings_isSkipped() throws Exception {
        BackendServer.start();
        final Application app = RuntimeEnvironment.getApplication();
        final ServerNode failing = new ServerNode("US");
        failing.name = "127.0.0.9";
        failing.scoreRecord = 1;
        // The group is stored under the failing node's key, so switchServer finds its two
        // candidates there.
        String key = VpnUtils.serverKey(failing);
        UserSession.serverGroups.put(key, new ArrayList<>(Arrays.asList(node("127.0.0.2"), node("127.0.0.3"))));
        final AtomicInteger replacements = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replacements.incrementAndGet();
            }
        }, new IntentFilter(OpenVpnHelper.readReplaceValidServer(app)));

        Runnable fromTheService = new Runnable() {
            @Override
            public void run() {
                UserSession.switchServer(app, failing);
            }
        };
        Thread first = new Thread(fromTheService);
        Thread second = new Thread(fromTheService);
        first.start();
        // A ping of five probes takes over a second, so the first switch is still pinging.
        Thread.sleep(300);
        second.start();
        first.join();
        second.join();
        // Broadcasts are delivered through the main looper, so it is drained after both threads
        // end and before counting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, replacements.get());
        // One of the two candidates is gone, matching a single switch.
        assertEquals(1, UserSession.serverGroups.get(key).size());
    }

    /**
     * Builds a node whose name and single UDP port both point at host, on the backend's UDP port.
     */
    private static ServerNode node(String host) {
        ServerNode node = new ServerNode("US");
        node.name = host;
        node.addPort(new HostPort(host, "udp", BackendServer.UDP_PORT));
        return node;
    }
}
