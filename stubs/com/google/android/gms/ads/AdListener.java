// Stand-in for Google Mobile Ads' AdListener, written for this project: told when a native ad
// load fails.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
