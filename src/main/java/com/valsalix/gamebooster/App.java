/*
 * Keeps process-wide state in static fields: a Context captured when the Application is
 * constructed, a premium flag recomputed from SubscriptionPrefs, the app list and the app-open ad
 * manager. onCreate sets the flag before it creates the AppOpenManager.
 */
package com.valsalix.gamebooster;

import android.content.Context;

import com.valsalix.gamebooster.ads.AppOpenManager;

import java.util.List;

import android.app.Application;
import unnamed.SubscriptionPrefs;

public final class App extends Application {
    private static Context context;
    public static boolean adsRemoved;
    /**
     * The installed user apps other than this one, filled by AppInitializer at start. The boost
     * screens kill their background processes.
     */
    public static List<String> packageList;
    public static AppOpenManager appOpenManager;

    public App() {
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Sets adsRemoved to true when the stored prefs report premium or subscribed, and to false
     * otherwise, then returns that same value so callers can store it or test it.
     */
    public static boolean refreshPremiumState() {
        if (SubscriptionPrefs.getInstance(getContext()).isPremium() || SubscriptionPrefs.getInstance(getContext()).isSubscribed()) {
            adsRemoved = true;
        } else {
            adsRemoved = false;
        }
        return adsRemoved;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.adsRemoved = refreshPremiumState();
        appOpenManager = new AppOpenManager(this);
    }
}
