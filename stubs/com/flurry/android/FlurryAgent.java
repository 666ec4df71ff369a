// Stand-in for the Flurry SDK, which no registry serves: events only go to the log, sessions start at once.
package com.flurry.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    /** Time in background after which a return to the foreground starts a new session. */
    private static final long SESSION_TIMEOUT_MS = 10000;

    public static void logEvent(String eventId) {
        Log.d("FlurryAgent", eventId);
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        Log.d("FlurryAgent", eventId + " " + params);
    }

    public static class Builder {
        private FlurryAgentListener listener;

        public Builder a(boolean enabled) {
            return this;
        }

        public Builder b(boolean enabled) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Starts a session at once, and a new one each time the app comes back to the foreground
         * after more than 10 s in the background.
         */
        public void build(Context context, String apiKey) {
            if (listener == null) {
                return;
            }
            final FlurryAgentListener sessionListener = listener;
            if (context instanceof Application) {
                ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    private int started;
                    private long backgroundSince;

                    @Override
                    public void onActivityStarted(Activity activity) {
                        if (started++ == 0 && backgroundSince > 0
                                && System.currentTimeMillis() - backgroundSince > SESSION_TIMEOUT_MS) {
                            sessionListener.onSessionStarted();
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // An activity started before build() was not counted, so this stays at 0.
                        started = Math.max(0, started - 1);
                        if (started == 0) {
                            backgroundSince = System.currentTimeMillis();
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
            }
            sessionListener.onSessionStarted();
        }
    }
}
