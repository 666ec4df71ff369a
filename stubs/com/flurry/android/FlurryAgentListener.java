// Stand-in for the Flurry SDK, which no registry serves: events only go to the log, sessions start at once.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
