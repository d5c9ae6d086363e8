// Stand-in for Unity Ads' UnityBannerSize, written for this project: a banner's size in dp, which
// the stand-in banner does not need to read.
package com.unity3d.services.banners;

public class UnityBannerSize {
    public UnityBannerSize(int width, int height) {
    }
}
