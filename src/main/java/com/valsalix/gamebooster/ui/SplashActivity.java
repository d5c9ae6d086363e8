/*
 * Shows the splash layout and starts loading an app-open ad, but only when ads are not removed and
 * a network is available. A first run, detected by the absence of the "first_run" preference key,
 * goes to FirstScreenActivity instead. Otherwise, after 500 ms, subscribeStartup runs
 * initializeApp on an io thread and delivers the result on the main thread to
 * HomeNavigationObserver, which calls openHomeScreen to start HomeActivity and close the splash.
 * The subscription is registered with DisposableManager.
 */
package com.valsalix.gamebooster.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;

import unnamed.AdManager;
import unnamed.AppInitializer;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import androidx.appcompat.app.AppCompatActivity;
import unnamed.SubscriptionPrefs;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import util.DisposableManager;

public class SplashActivity extends AppCompatActivity {

    /**
     * Static entry point used by HomeNavigationObserver to reach navigateToHome on this activity.
     */
    public static void openHomeScreen(SplashActivity activity) {
        activity.navigateToHome();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (!App.adsRemoved && AppUtils.isNetworkAvailable(this)) {
            AdManager.getInstance().loadAppOpenAd(this);
        }
        checkFirstRun();
    }

    public final void checkFirstRun() {
        // This class never writes "first_run", so the splash keeps treating the launch as a first
        // run until some other screen stores that key.
        boolean isFirstStart = !AppPreferences.getInstance(this).contains("first_run");
        if (isFirstStart) {
            startActivity(new Intent(this, FirstScreenActivity.class));
            finish();
        } else {
            new Handler().postDelayed(this::subscribeStartup, 500);
        }
    }

    public final void navigateToHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    public final void subscribeStartup() {
        // observeOn(mainThread) matters because the observer builds a Handler with no Looper
        // argument, which binds to the looper of the thread it runs on.
        DisposableManager.add(Observable.create(this::initializeApp)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new HomeNavigationObserver(this)));
    }

    public final void initializeApp(ObservableEmitter<Boolean> emitter) {
        // Each isDisposed check stops the remaining work or emissions once the subscription has
        // been disposed, for example through DisposableManager.
        if (!emitter.isDisposed()) {
            AppInitializer.initialize(this);
            AppPreferences.getInstance(this);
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
