/* Ad stand-in (not the Google Mobile Ads SDK): video options, kept but unused. */
package com.google.android.gms.ads;

public class VideoOptions {

    public static class Builder {
        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
