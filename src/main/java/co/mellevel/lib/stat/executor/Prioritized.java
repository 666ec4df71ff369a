package co.mellevel.lib.stat.executor;

/**
 * A task that tells the dispatcher its priority; a lower value runs first.
 */
public interface Prioritized {
    int getPriority();
}
