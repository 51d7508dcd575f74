// Stand-in for Google Mobile Ads (not served here): a plain local ad service with no network.
// Written from the app's callers only.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
