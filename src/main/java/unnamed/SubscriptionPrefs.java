package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Premium state in its own SharedPreferences file: the premium flag, the subscription and its plan,
 * the lifetime purchase, the expired mark and the purchase token. The flags and the plan are held
 * in the instance, loaded when it is made and again by restore; every setter writes both the
 * field and the file. Setters run on io threads as well as the main thread, so access is
 * synchronized.
 */
public final class SubscriptionPrefs {
    private static final String PREFS_NAME = "subscription_prefs";
    private static final String KEY_PREMIUM = "premium";
    private static final String KEY_SUBSCRIBED = "subscribed";
    private static final String KEY_SUBSCRIPTION_PLAN = "subscription_plan";
    private static final String KEY_LIFETIME_PURCHASED = "lifetime_purchased";
    private static final String KEY_SUBSCRIPTION_EXPIRED = "subscription_expired";
    private static final String KEY_PURCHASE_TOKEN = "purchase_token";

    private static SubscriptionPrefs instance;

    private final Context appContext;
    private final SharedPreferences prefs;

    private boolean premium;
    private boolean subscribed;
    private String subscriptionPlan;
    private boolean lifetimePurchased;
    private boolean subscriptionExpired;

    private SubscriptionPrefs(Context appContext) {
        this.appContext = appContext;
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * The instance is made again when the application context changes (a new Application, as in
     * tests), so it never reads through a stale context.
     */
    public static synchronized SubscriptionPrefs getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null || instance.appContext != appContext) {
            instance = new SubscriptionPrefs(appContext);
        }
        return instance;
    }

    /**
     * Loads the stored values into the instance. Called once at start, off the main thread.
     */
    public static void restore(Context context) {
        getInstance(context).load();
    }

    private synchronized void load() {
        premium = prefs.getBoolean(KEY_PREMIUM, false);
        subscribed = prefs.getBoolean(KEY_SUBSCRIBED, false);
        subscriptionPlan = prefs.getString(KEY_SUBSCRIPTION_PLAN, "");
        lifetimePurchased = prefs.getBoolean(KEY_LIFETIME_PURCHASED, false);
        subscriptionExpired = prefs.getBoolean(KEY_SUBSCRIPTION_EXPIRED, false);
    }

    /**
     * A lifetime purchase counts as premium too. setPremium(false) clears only the premium flag, so
     * a lifetime purchase survives it.
     */
    public synchronized boolean isPremium() {
        return premium || lifetimePurchased;
    }

    public synchronized void setPremium(boolean premium) {
        this.premium = premium;
        prefs.edit().putBoolean(KEY_PREMIUM, premium).apply();
    }

    /**
     * An expired subscription no longer counts as subscribed.
     */
    public synchronized boolean isSubscribed() {
        return subscribed && !subscriptionExpired;
    }

    public synchronized void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        prefs.edit().putBoolean(KEY_SUBSCRIBED, subscribed).apply();
    }

    /**
     * The plan id of the held subscription, or "" when there is none.
     */
    public synchronized String getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public synchronized void setSubscriptionPlan(String plan) {
        this.subscriptionPlan = plan == null ? "" : plan;
        prefs.edit().putString(KEY_SUBSCRIPTION_PLAN, this.subscriptionPlan).apply();
    }

    public synchronized boolean isLifetimePurchased() {
        return lifetimePurchased;
    }

    public synchronized void setLifetimePurchased(boolean purchased) {
        this.lifetimePurchased = purchased;
        prefs.edit().putBoolean(KEY_LIFETIME_PURCHASED, purchased).apply();
    }

    public synchronized boolean isSubscriptionExpired() {
        return subscriptionExpired;
    }

    public synchronized void setSubscriptionExpired(boolean expired) {
        this.subscriptionExpired = expired;
        prefs.edit().putBoolean(KEY_SUBSCRIPTION_EXPIRED, expired).apply();
    }

    /**
     * Only stored: nothing in the app reads the token back.
     */
    public synchronized void setPurchaseToken(String token) {
        prefs.edit().putString(KEY_PURCHASE_TOKEN, token == null ? "" : token).apply();
    }
}
