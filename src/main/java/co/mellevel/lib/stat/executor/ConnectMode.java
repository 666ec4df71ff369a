package co.mellevel.lib.stat.executor;

/**
 * Task priority; the ordinal is the priority, so a constant declared earlier runs first.
 */
public enum ConnectMode {
    IMMEDIATE, HIGH, NORMAL, LOW
}
