// Stand-in for the Google Mobile Ads SDK, which no registry serves: every load fails.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
