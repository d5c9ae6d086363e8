// Test hook of the Google Mobile Ads stand-in (not part of the real library), written for this
// project. Off unless a test turns it on, so every load fails; nothing in the app calls setEnabled.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * With fill on, loads deliver stand-in ads: a native ad with a headline, and full-screen ads that,
 * when shown, report that they showed and then that they were dismissed. The other members are
 * shared by the stand-in's classes.
 */
public final class TestAdFill {
    private static volatile boolean enabled = false;

    private TestAdFill() {
    }

    public static void setEnabled(boolean fill) {
        enabled = fill;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Load results, like the real ones, arrive later on the main thread.
     */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static LoadAdError noNetworkError() {
        return new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "no network", "com.google.android.gms.ads");
    }

    /**
     * The native ad a filled load delivers.
     */
    public static NativeAd nativeAd() {
        return new NativeAd() {
            @Override
            public String getHeadline() {
                return "Test ad";
            }

            @Override
            public void destroy() {
            }
        };
    }

    /**
     * What a filled full-screen ad does on show: it appears, then closes.
     */
    public static void showThenDismiss(final FullScreenContentCallback callback) {
        post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            post(() -> {
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            });
        });
    }
}
