package com.valsalix.gamebooster;

import android.content.Context;

import unnamed.BaseApplication;
import unnamed.SubscriptionPrefs;

public final class App extends BaseApplication {
    private static Context context;
    public static boolean adsRemoved;

    public App() {
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Premium or subscribed both count as ad-free. The result is also cached in adsRemoved, which
     * other screens read without calling this again.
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
    }
}
