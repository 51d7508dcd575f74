// Stand-in for Google Mobile Ads (not served here): a plain local ad service with no network.
// Written from the app's callers only.
// The native ad "loads" at once: the listener gets a placeholder NativeAd on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public final class AdLoader {

    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;

    private AdLoader(NativeAd.OnNativeAdLoadedListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (nativeAdListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(
                () -> nativeAdListener.onNativeAdLoaded(new PlaceholderNativeAd()));
    }

    private static final class PlaceholderNativeAd extends NativeAd {
        @Override
        public void destroy() {
        }
    }

    public static final class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        /**
         * The listener is dropped, so onAdFailedToLoad never fires, unlike real loads that report
         * failures.
         */
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(nativeAdListener);
        }
    }
}
