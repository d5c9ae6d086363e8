// Stand-in for Google Mobile Ads' AdLoader, written for this project: loads native ads. No ad
// network is reached: a load fails with a network error, unless a test has turned on TestAdFill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public final class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(NativeAd.OnNativeAdLoadedListener nativeAdListener, AdListener adListener) {
        this.nativeAdListener = nativeAdListener;
        this.adListener = adListener;
    }

    /**
     * Reports the result on the main thread.
     */
    public void loadAd(AdRequest request) {
        TestAdFill.post(() -> {
            if (TestAdFill.isEnabled()) {
                if (nativeAdListener != null) {
                    nativeAdListener.onNativeAdLoaded(TestAdFill.nativeAd());
                }
            } else if (adListener != null) {
                adListener.onAdFailedToLoad(TestAdFill.noNetworkError());
            }
        });
    }

    public static final class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(nativeAdListener, adListener);
        }
    }
}
