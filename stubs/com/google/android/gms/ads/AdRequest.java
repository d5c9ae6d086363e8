// Stand-in for Google Mobile Ads' AdRequest, written for this project: an empty ad request.
package com.google.android.gms.ads;

public final class AdRequest {
    /**
     * The error code of a load that could not reach the ad network.
     */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
