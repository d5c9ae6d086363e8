// Stand-in for Google Mobile Ads' FullScreenContentCallback, written for this project: what
// happens to a full-screen ad once show is called.
package com.google.android.gms.ads;

public class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
