package co.mellevel.lib.stat.executor;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs tasks on a pool of worker threads. Queued tasks start in order of
 * {@link Prioritized#getPriority()} (lower first), plain Runnables as {@link ConnectMode#NORMAL},
 * and in arrival order within one priority.
 */
public class BackgroundTaskDispatcher {
    private static final BackgroundTaskDispatcher instance = new BackgroundTaskDispatcher();

    private final AtomicLong sequence = new AtomicLong();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());

    private BackgroundTaskDispatcher() {
        executor.allowCoreThreadTimeOut(true);
    }

    public static BackgroundTaskDispatcher getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(new Entry(task, sequence.incrementAndGet()));
    }

    private static class Entry implements Runnable, Comparable<Entry> {
        private final Runnable task;
        private final int priority;
        private final long order;

        Entry(Runnable task, long order) {
            this.task = task;
            this.priority = task instanceof Prioritized ? ((Prioritized) task).getPriority() : ConnectMode.NORMAL.ordinal();
            this.order = order;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(Entry other) {
            return priority != other.priority ? Integer.compare(priority, other.priority) : Long.compare(order, other.order);
        }
    }
}
