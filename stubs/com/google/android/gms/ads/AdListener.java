/* Ad stand-in (not the Google Mobile Ads SDK): the listener that ad loads report to. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
