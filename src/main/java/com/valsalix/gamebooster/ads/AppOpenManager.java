/*
 * Loads and shows a full-screen app-open ad through the Google Mobile Ads SDK, keeping at most one
 * loaded ad and replacing it once it is dismissed, fails to show or grows older than four hours.
 * The constructor registers the object for activity callbacks, which track the started or resumed
 * activity whose resources supply the ad unit id, and as a process lifecycle observer. Callers ask
 * showAdIfAvailable to display the ad; when none is ready it starts a load instead, and each
 * dismissal or show failure reports completion to the caller's listener and starts the next load.
 */
package com.valsalix.gamebooster.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Static, so shared by every instance; set when the SDK reports the ad on screen and cleared
     * on dismissal, it keeps a second show from starting over a visible one.
     */
    private static boolean isAdShowing = false;

    /**
     * Null until a load succeeds, and null again after the ad is dismissed or fails to show.
     */
    private AppOpenAd appOpenAd = null;
    private Activity currentActivity;

    private final App app;

    /**
     * Wall-clock milliseconds of the last successful load; 0 until then.
     */
    private long loadTime = 0;

    private AppOpenAd.AppOpenAdLoadCallback loadCallback;

    public AppOpenManager(App app) {
        this.app = app;
        this.app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * True when fewer than the given hours have passed since loadTime; for 4 hours the limit is 4
     * × 3,600,000 = 14,400,000 ms, so an ad loaded at time T counts as fresh until T + 14,399,999
     * ms.
     */
    private boolean isAdFresh(long hours) {
        return (new Date().getTime() - this.loadTime) < (hours * 3600000);
    }

    public void loadAd() {
        // Do not load an ad if a fresh one is already available.
        if (isAdAvailable()) {
            return;
        }

        // On success the callback stores the ad and stamps loadTime; a failed load leaves
        // appOpenAd as it was, so the next showAdIfAvailable call requests again.
        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                loadTime = (new Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

            }
        };

        AdRequest request = createAdRequest();

        // The ad unit id string is read through currentActivity, so a load needs an activity to
        // have been started or resumed first.
        AppOpenAd.load(app,
                currentActivity.getString(R.string.admob_splash_app_open_ad_unit_id),
                request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                this.loadCallback);
    }

    public boolean isAdAvailable() {
        return this.appOpenAd != null && isAdFresh(4);
    }

    public void showAdIfAvailable(
            final Activity activity,
            final AdDismissListener adDismissListener) {
        // Either an ad already on screen or no fresh ad turns the call into a load request; the
        // listener is not called on this path.
        if (isAdShowing || !this.isAdAvailable()) {
            Log.d("AppOpenManager", "Can not show ad.");
            loadAd();
            return;
        }

        Log.d("AppOpenManager", "Will show ad.");

        FullScreenContentCallback callback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Clearing the reference makes isAdAvailable false, so the loadAd below
                        // requests a new ad instead of returning early.
                        appOpenAd = null;
                        isAdShowing = false;
                        adDismissListener.onAdComplete();
                        loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // The ad that failed is dropped and a new one is loaded, as on dismissal.
                        appOpenAd = null;
                        adDismissListener.onAdComplete();
                        loadAd();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        isAdShowing = true;
                    }
                };

        // The callback is attached before show so the showed and dismissed events are received.
        this.appOpenAd.setFullScreenContentCallback(callback);
        appOpenAd.show(activity);

    }

    /**
     * Bound to the process-wide ON_START event through the observer registered in the constructor;
     * it only logs.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.d("AppOpenManager", "onStart");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Started and resumed both record the activity, so loadAd reads resources from the latest
        // foreground one.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the current activity clears the reference; an older one leaves the newer current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /**
     * Callback the caller receives once the shown ad is dismissed or fails to show.
     */
    public interface AdDismissListener {
        void onAdComplete();
    }
}
