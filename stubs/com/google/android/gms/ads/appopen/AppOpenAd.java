// Stand-in for Google Mobile Ads' AppOpenAd, written for this project. No ad network is reached:
// a load fails with a network error, unless a test has turned on TestAdFill.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.TestAdFill;

public abstract class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    /**
     * Reports the result to the callback on the main thread.
     */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            final AppOpenAdLoadCallback callback) {
        TestAdFill.post(() -> {
            if (TestAdFill.isEnabled()) {
                callback.onAdLoaded(new FilledAppOpenAd());
            } else {
                callback.onAdFailedToLoad(TestAdFill.noNetworkError());
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }

    private static final class FilledAppOpenAd extends AppOpenAd {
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
