// Stand-in for the Fabric SDK, which no registry serves: it only starts its kits.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile boolean initialized;

    private final InitializationCallback<Fabric> callback;

    private Fabric(InitializationCallback<Fabric> callback) {
        this.callback = callback;
    }

    /** Marks Fabric started and reports success to the builder's callback. */
    public static Fabric with(Fabric fabric) {
        initialized = true;
        if (fabric.callback != null) {
            fabric.callback.success(fabric);
        }
        return fabric;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static class Builder {
        private InitializationCallback<Fabric> callback;

        public Builder(Context context) {
        }

        public Builder initializationCallback(InitializationCallback<Fabric> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Ignores the kits, where Fabric starts each one passed.
         */
        public Builder kits(Kit... kits) {
            return this;
        }

        public Fabric build() {
            return new Fabric(callback);
        }
    }
}
