/*
 * Ad stand-in (not the Google Mobile Ads SDK): no ad network is reached. Each loadAd answers at
 * once, on the caller's thread, with one test ad made for the builder's ad unit.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {

    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        if (builder.nativeAdListener != null) {
            builder.nativeAdListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd(
                    "Test ad for " + builder.adUnitId, "No network was asked for this ad.", "Open"));
        }
    }

    public static class Builder {
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            // Drops the listener, so onAdFailedToLoad is never called, whereas the SDK reports
            // load failures to it.
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
