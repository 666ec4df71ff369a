/*
 * Robolectric test that QueryRemainTask saves the remaining time the backend holds. A new free
 * user is activated and a day is credited to it on the backend. The task then runs on the test
 * thread, and the user loaded back from UserSession must be VIP for more than 23 hours.
 */
package co.mellevel.lib.net;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import co.mellevel.lib.cache.ServerRegistry;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.api.ApiClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueryRemainTaskTest {

    @Test
    public void queryRemain_savesTheTimeTheBackendHolds() throws Exception {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ServerRegistry.loadFromManifest(app);
        UserInfo user = VpnUtils.activate(app);
        assertFalse(user.isVip());
        // A day is added on the backend, as from a code redeemed on another device.
        BackendServer.addCode("DAY-" + user.userId, 24);
        ApiClient.postAndFail(VpnUtils.buildAuthHeaders(app, "1"),
                "{\"user_id\":" + user.userId + ",\"code\":\"DAY-" + user.userId + "\"}");

        // run() is called directly, so the task's save has finished when it returns.
        new QueryRemainTask(app, user).run();

        UserInfo saved = UserSession.loadUser(app);
        assertEquals(user.userId, saved.userId);
        assertTrue(saved.isVip());
        // The check uses 23 h, not 24, to leave room for the time between the credit and the
        // check, and 23 * 3600000 ms is 82,800,000 ms.
        assertTrue(saved.getVipInfo().getExpireTime() > System.currentTimeMillis() + 23 * 3600000L);
    }
}
