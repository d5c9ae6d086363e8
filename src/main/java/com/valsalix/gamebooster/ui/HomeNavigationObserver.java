package com.valsalix.gamebooster.ui;

import android.os.Handler;

import io.reactivex.observers.DisposableObserver;

/**
 * Opens home 1500 ms after the startup Observable completes. Values are ignored, and an error
 * leaves the splash open.
 */
public class HomeNavigationObserver extends DisposableObserver<Boolean> {

    private final SplashActivity splashActivity;

    public HomeNavigationObserver(SplashActivity activity) {
        this.splashActivity = activity;
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(Boolean value) {
    }

    @Override
    public void onComplete() {
        try {
            // This Handler binds to the current looper, which is the main one because of
            // observeOn(mainThread) in subscribeStartup.
            Handler handler = new Handler();
            handler.postDelayed(this::goHome, 1500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void goHome() {
        SplashActivity.openHomeScreen(splashActivity);
    }
}
