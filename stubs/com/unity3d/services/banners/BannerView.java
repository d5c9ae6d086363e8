// Stand-in for Unity Ads' BannerView, written for this project: a plain view that holds the
// banner's place and loads nothing (no ad network is reached).
package com.unity3d.services.banners;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class BannerView extends RelativeLayout {
    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
    }

    /**
     * Would request a banner for the placement; with no network there is nothing to show.
     */
    public void load() {
    }

    /**
     * Takes the banner off the screen.
     */
    public void destroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
