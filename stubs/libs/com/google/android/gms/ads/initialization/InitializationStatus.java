// Stand-in for Google Mobile Ads (not served here): a plain local ad service with no network.
// Written from the app's callers only.
package com.google.android.gms.ads.initialization;

/** Passed to the initialization listener; carries nothing. */
public final class InitializationStatus {
    public InitializationStatus() {
    }
}
