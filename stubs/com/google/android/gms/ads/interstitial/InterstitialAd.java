// Stand-in for Google Mobile Ads' InterstitialAd, written for this project. No ad network is
// reached: a load fails with a network error, unless a test has turned on TestAdFill.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.TestAdFill;

public abstract class InterstitialAd {
    /**
     * Reports the result to the callback on the main thread.
     */
    public static void load(Context context, String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        TestAdFill.post(() -> {
            if (TestAdFill.isEnabled()) {
                callback.onAdLoaded(new FilledInterstitialAd());
            } else {
                callback.onAdFailedToLoad(TestAdFill.noNetworkError());
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    private static final class FilledInterstitialAd extends InterstitialAd {
        private FullScreenContentCallback callback;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            TestAdFill.showThenDismiss(callback);
        }
    }
}
