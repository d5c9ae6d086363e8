package com.valsalix.gamebooster.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;

import unnamed.AdManager;
import unnamed.AndroidSchedulers;
import unnamed.AppInitializer;
import unnamed.AppPrefs;
import unnamed.AppUtils;
import unnamed.BaseAppCompatActivity;
import unnamed.Disposable;
import unnamed.RxEmitter;
import unnamed.RxSingle;
import unnamed.RxUtils;
import unnamed.SchedulerProvider;
import unnamed.SubscriptionPrefs;

/**
 * Entry screen. The first launch goes to FirstScreenActivity. Later launches initialize off the
 * main thread and then open HomeActivity.
 */
public class SplashActivity extends BaseAppCompatActivity {

    public static void openHomeScreen(SplashActivity activity) {
        activity.navigateToHome();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The app-open ad is requested only when ads are not removed and a network is available.
        if (!App.adsRemoved && AppUtils.isNetworkAvailable(this)) {
            AdManager.getInstance().loadAppOpenAd(this);
        }
        checkFirstRun();
    }

    private Context getContext() {
        return this;
    }

    public final void checkFirstRun() {
        // A first run is detected by the absence of the "first_run" key, whatever value it holds.
        boolean isFirstStart = !AppPrefs.get(getContext()).contains("first_run");
        if (isFirstStart) {
            startActivity(new Intent(this, FirstScreenActivity.class));
            finish();
        } else {
            // Startup begins 500 ms after onCreate. HomeNavigationObserver then adds 1500 ms, so
            // the splash lasts about 2 s or more.
            new Handler().postDelayed(this::subscribeStartup, 500);
        }
    }

    public final void navigateToHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    public final void subscribeStartup() {
        RxUtils.addToComposite((Disposable) RxSingle.create(this::initializeApp)
                .subscribeOn(SchedulerProvider.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new HomeNavigationObserver(this)));
    }

    /**
     * Disposal is checked before initialization and before each emission, so nothing is delivered
     * to a subscriber that has gone.
     */
    public final void initializeApp(RxEmitter<Boolean> emitter) {
        if (!emitter.isDisposed()) {
            AppInitializer.initialize(this);
            AppPrefs.get(this);
            SubscriptionPrefs.restore(this);
        }
        if (!emitter.isDisposed()) {
            emitter.onNext(true);
        }
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }
}
