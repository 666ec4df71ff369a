package co.mellevel.lib.stat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class responsible for recording stats of this app with Flurry and Firebase Analytics. This class
 * must be initialized by the application class using {@link #init(Context)}. After initializing
 * this class, it may be used throughout the application's lifetime.
 * <p>
 * While no session is active, events are cached in a local database and sent later.
 */
public class StatAgent {

    private static final Object lock = new Object();
    private static StatHandlerThread handlerThread;
    private static List<StatCache> pendingEvents = new ArrayList<>();

    /**
     * Runs on the handler thread: moves events queued in memory into the database so they survive
     * the thread stopping, then schedules the thread to stop after 10 s unless more work arrives.
     */
    private static final Runnable flushTask = new Runnable() {
        public void run() {
            if (handlerThread == null) {
                return;
            }

            // A pending stop would quit the thread while this flush is still writing, so it is
            // cancelled first.
            handlerThread.removeCallbacks(stopTask);
            StatRoomDatabase db = StatRoomDatabase.getInstance(null);
            if (!pendingEvents.isEmpty() && db != null) {
                try {
                    StatCache[] cacheList = new StatCache[pendingEvents.size()];
                    db.getStatDao().insertAll(pendingEvents.toArray(cacheList));
                } catch (Throwable e) {
                }
                // The list is cleared even when the insert fails or throws, so a failed write
                // drops those events instead of retrying them.
                pendingEvents.clear();
            }
            if (handlerThread != null) {
                handlerThread.postDelayed(stopTask, 10000);
            }
        }
    };
    /**
     * Quits the handler thread and nulls the field under the lock, so the next startThread()
     * creates a fresh thread instead of posting to a dead one.
     */
    private static final Runnable stopTask = new Runnable() {
        public void run() {
            synchronized (lock) {
                if (handlerThread != null) {
                    handlerThread.quit();
                    handlerThread = null;
                }
            }
        }
    };

    public static void init(Context context) {
        AppTypeDetector.init(context);
        StatRoomDatabase.initialize(context);
    }

    /**
     * Creates the handler thread on demand; if it already exists, only cancels its pending stop so
     * queued work can still run. If start() runs out of memory the field stays null and callers
     * must check for that.
     */
    private static void startThread() {
        synchronized (lock) {
            if (handlerThread == null) {
                handlerThread = new StatHandlerThread("StatAgent");
                try {
                    handlerThread.start();
                } catch (OutOfMemoryError e) {
                    Crashlytics.logException(e);
                    handlerThread = null;
                }
            } else
                handlerThread.removeCallbacks(stopTask);
        }
    }

    /**
     * Start logging analytics events.
     */
    public static void startSession(final Context context, String apiKey) {
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withCaptureUncaughtExceptions(false)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        // In foreground, 0 marks the session as active with no time limit;
                        // otherwise the start time opens the 10 s window checked by isActive().
                        if (inForeground)
                            lastSessionTime = 0;
                        else
                            lastSessionTime = System.currentTimeMillis();
                        flushEvents(context.getApplicationContext());
                    }

                }).build(context.getApplicationContext(), apiKey);
    }

    // Events are sent right away while in foreground or within 10 s after leaving it
    private static long lastSessionTime = -1;
    /**
     * Active means either in foreground (0) or less than 10000 ms since the last session event.
     * The initial value -1 gives a huge elapsed time, so nothing counts as active before the first
     * session starts.
     */
    private static synchronized boolean isActive() {
        return lastSessionTime == 0 || (System.currentTimeMillis() - lastSessionTime) < 10000;
    }

    private static boolean inForeground = false;
    public static void onResume(Context context) {
        if (isActive()) {
            // Skips a flush when resuming within 2 s of the last pause. A value of 0 also gives a
            // large difference here, so a flush does run then.
            if (System.currentTimeMillis() - lastSessionTime > 2000) {
                flushEvents(context);
            }
            lastSessionTime = 0;
        }

        inForeground = true;
    }

    public static void onPause(Context context) {
        if (isActive()) {
            // Starts the 10 s grace window from the moment of leaving the foreground.
            lastSessionTime = System.currentTimeMillis();
        }


        inForeground = false;
    }

    /**
     * Queues the event in memory on the handler thread and restarts a 4 s debounce, so a burst of
     * events is written to the database in a single flushTask run.
     */
    private static void saveEvent(Context context, final StatCache cache) {
        StatRoomDatabase.initialize(context);
        StatAgent.startThread();
        StatHandlerThread thread = StatAgent.handlerThread;
        if (thread == null)
            return;

        try {
            thread.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The add runs on the handler thread, the same thread that reads and
                        // clears pendingEvents, so the list is only touched from one thread.
                        pendingEvents.add(cache);
                    } catch (OutOfMemoryError e) {
                        pendingEvents.clear();
                    }
                }
            });
            // Reads the static field again rather than the local copy; if stopTask nulled it in
            // between, the catch below swallows the NullPointerException and the event is still in
            // the queue posted above.
            StatAgent.handlerThread.removeCallbacks(flushTask);
            StatAgent.handlerThread.postDelayed(flushTask, 4000);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Sends the events held in memory, then drains the database in batches while the session stays
     * active, and finally schedules the thread to stop after 10 s unless more work arrives.
     */
    private static void flushEvents(final Context context) {
        StatAgent.startThread();
        StatHandlerThread thread = StatAgent.handlerThread;
        if (thread == null) {
            return;
        }
        thread.removeCallbacks(flushTask);
        StatAgent.handlerThread.post(new Runnable() {
            @Override
            public void run() {
                if(StatAgent.handlerThread == null) { return; }
                StatAgent.handlerThread.removeCallbacks(stopTask);
                for(StatCache cache : pendingEvents) {
                    cache.process(context);
                }
                pendingEvents.clear();

                StatRoomDatabase db = StatRoomDatabase.getInstance(context);
                if (db != null) {
                    int size = 500;
                    List<StatCache> cacheList = null;
                    while (true) {
                        // Starts with 500 rows and halves the batch after each OutOfMemoryError.
                        // Once the size is 10 or less, cacheList keeps its last value; that value
                        // ends the loop, because it is either null or a batch whose size differs
                        // from the current size.
                        if (size > 10) {
                            try {
                                cacheList = db.getStatDao().getCachedEvents(size);
                            } catch (OutOfMemoryError e) {
                                size /= 2;
                                continue;
                            } catch (Exception e) {
                                cacheList = null;
                            }
                        }

                        if (cacheList != null && !cacheList.isEmpty()) {
                            List<StatCache> pending = new ArrayList<>();
                            for (StatCache cache : cacheList) {
                                // If the session ends partway through a batch, only the rows
                                // already sent are deleted, and the rest stay stored for a later
                                // flush.
                                if (isActive()) {
                                    cache.process(context);
                                    pending.add(cache);
                                } else {
                                    cacheList = null;
                                    break;
                                }
                            }
                            // 发送后删除
                            if (!pending.isEmpty()) {
                                try {
                                    StatCache[] itemList = new StatCache[pending.size()];
                                    db.getStatDao().deleteAll(pending.toArray(itemList));
                                } catch (Exception e) {
                                    cacheList = null;
                                }
                            }
                        }

                        // A batch shorter than the requested size means the table is drained. A
                        // full batch means more rows may remain, so the loop reads again.
                        if (cacheList == null || cacheList.isEmpty() || cacheList.size() != size) {
                            break;
                        }
                    }
                }

                // Posted with the same delay as after a flush, so events queued during the drain
                // are still added and written before the thread quits.
                StatAgent.handlerThread.postDelayed(stopTask, 10000);
            }
        });
    }

    @SuppressLint("MissingPermission")
    public static void recordEvent(Context context, String eventId) {
        if (isActive()) {
            FlurryAgent.logEvent(eventId);

            // Makes sure Firebase is initialized before getInstance is used, in case this is the
            // first call in the process.
            FirebaseApp.initializeApp(context.getApplicationContext());
            FirebaseAnalytics.getInstance(context).logEvent(eventId, null);
            trackEvent(eventId, null);

        } else {
            // When not active, the event is queued with no parameters and is sent by flushEvents
            // later.
            StatCache cache = new StatCache();
            cache.eventId = eventId;
            saveEvent(context, cache);
        }
    }

    /**
     * Log an analytics event with a single "params" parameter. If there is currently no
     * active session, then save the event to disk to be logged later.
     *
     * @param context   The current app context.
     * @param eventId   The name of the event to log.
     * @param params    The value for the "params" parameter.
     */
    @SuppressLint("MissingPermission")
    public static void recordEventWithParamString(Context context, String eventId, String params) {
        if (isActive()) {
            Map<String, String> itemParams = new HashMap<>();
            itemParams.put("params", params);
            FlurryAgent.logEvent(eventId, itemParams);
            FirebaseApp.initializeApp(context.getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("params", params);
            FirebaseAnalytics.getInstance(context).logEvent(eventId, bundle);
            trackEvent(eventId, null);
        } else {
            Map<String, String> itemParams = new HashMap<>();
            itemParams.put("params", params);
            StatCache cache = new StatCache();
            cache.eventId = eventId;
            cache.setParams(itemParams);
            saveEvent(context, cache);
        }
    }

    /**
     * Log an analytics event with a single key value parameter. If there is currently no
     * active session, then save the event to disk to be logged later.
     *
     * @param context   The current app context.
     * @param eventId   The name of the event to log.
     * @param paramKey  The key for the event parameter.
     * @param paramVal  The value for the event parameter.
     */
    public static void recordEventWithParams(Context context, String eventId, String paramKey,
                                             String paramVal) {
        Map<String, String> itemParams = new HashMap<>();
        itemParams.put(paramKey, paramVal);
        recordEventWithMap(context, eventId, itemParams);
    }

    /**
     * Log an analytics event with a map of parameters. If there is currently no
     * active session, then save the event to disk to be logged later.
     *
     * @param context    The current app context.
     * @param eventId    The name of the event to log.
     * @param itemParams Map of event values to log.
     */
    @SuppressLint("MissingPermission")
    public static void recordEventWithMap(Context context, String eventId,
                                          Map<String, String> itemParams) {
        if (isActive()) {
            FlurryAgent.logEvent(eventId, itemParams);
            FirebaseApp.initializeApp(context.getApplicationContext());

            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> item : itemParams.entrySet()) {
                bundle.putString(item.getKey(), item.getValue());
            }
            FirebaseAnalytics.getInstance(context).logEvent(eventId, bundle);
            trackEvent(eventId, itemParams);

        } else {
            StatCache cache = new StatCache();
            cache.eventId = eventId;
            cache.setParams(itemParams);
            saveEvent(context, cache);
        }
    }

    @SuppressLint("MissingPermission")
    public static void recordValueEvent(Context context, String eventId, Map<String, String> itemParams, int value) {
        // Adds the value to the caller's map itself, so the caller sees the extra "x_value" entry
        // afterwards.
        itemParams.put("x_value", String.valueOf(value));
        if (isActive()) {
            FlurryAgent.logEvent(eventId, itemParams);

            FirebaseApp.initializeApp(context.getApplicationContext());
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> item : itemParams.entrySet()) {
                bundle.putString(item.getKey(), item.getValue());
            }
            FirebaseAnalytics.getInstance(context).logEvent(eventId, bundle);
            trackEvent(eventId, itemParams);
        } else {
            StatCache cache = new StatCache();
            cache.eventId = eventId;
            cache.setParams(itemParams);
            saveEvent(context, cache);
        }
    }

    private static void trackEvent(String eventId, Map<String, String> itemParams) {
    }
}
