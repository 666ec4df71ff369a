// Stand-in for the Google Mobile Ads SDK, which no registry serves: every load fails.
package com.google.android.gms.ads;

public class VideoController {
    /**
     * Always false here, unlike the SDK.
     */
    public boolean hasVideoContent() {
        return false;
    }
}
