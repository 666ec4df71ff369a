// Stand-in for the Google Mobile Ads SDK, which no registry serves: every load fails.
package com.google.android.gms.ads;

public class AdRequest {
    /** The SDK's no-fill error code, which every stand-in load reports. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
