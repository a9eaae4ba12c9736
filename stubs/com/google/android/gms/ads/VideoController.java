/*
 * Ad stand-in (not the Google Mobile Ads SDK): the video controller of an ad. hasVideoContent()
 * tells whether the ad has video content; the stand-in's ads have none.
 */
package com.google.android.gms.ads;

public class VideoController {

    private VideoLifecycleCallbacks callbacks;

    public boolean hasVideoContent() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public abstract static class VideoLifecycleCallbacks {
        /** Called when the video ends. */
        public void onVideoEnd() {
        }
    }
}
