package co.mellevel.lib.stat;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// A plain Application, so no session starts before the test starts one.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatAgentTest {

    @Test
    public void eventRecordedBeforeSessionIsStoredAndReplayedOnceWhenItStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The session state is process-wide; start from a process where no session has run.
        Field lastSessionTime = StatAgent.class.getDeclaredField("lastSessionTime");
        lastSessionTime.setAccessible(true);
        lastSessionTime.set(null, -1L);
        // Init comes before the first event, with no session started yet.
        StatAgent.init(app);

        // Recorded before any session, so the event is queued instead of sent.
        StatAgent.recordEventWithParams(app, "early_event", "country", "US");
        // After the 4 s debounce the queued event is written to the database.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        StatRoomDatabase db = StatRoomDatabase.getInstance(app);
        // Exactly one cached row, so the event is neither lost nor stored twice.
        waitFor(() -> db.getStatDao().getCachedEvents(10).size() == 1);
        // Nothing reaches analytics while there is no session.
        assertEquals(0, analyticsLogs("early_event").size());

        // Flurry starts its session when an activity of the app starts.
        StatAgent.startSession(app, "key");
        Robolectric.buildActivity(Activity.class).setup();
        // Sent rows are deleted, so a later session does not send the event again.
        waitFor(() -> analyticsLogs("early_event").size() == 1 && db.getStatDao().getCachedEvents(10).isEmpty());
        // Each log message is the event name, a space, then the Bundle of its parameters.
        assertEquals("early_event Bundle[{country=US}]", analyticsLogs("early_event").get(0));
    }

    /** The events of this name that reached analytics, each with its parameters. */
    public static List<String> analyticsLogs(String event) {
        // Matching on the name plus a space keeps "early_event" from also matching longer names
        // that begin with it.
        List<String> messages = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith(event + " ")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds of 50 ms looper time and 50 ms real time, about 5 s real, before the
        // final assertion.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
