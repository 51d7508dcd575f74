// Stand-in for Google Mobile Ads (not served here): a plain local ad service with no network.
// Written from the app's callers only.
package com.google.android.gms.ads;

/** Events of an ad load; every method does nothing unless overridden. */
public abstract class AdListener {

    public AdListener() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
