package co.mellevel.lib.stat.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a single background thread (not the main looper), in the
 * order they arrive.
 */
public class MainTaskDispatcher {
    private static final MainTaskDispatcher instance = new MainTaskDispatcher();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static MainTaskDispatcher getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
