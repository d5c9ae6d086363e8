package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;

/**
 * One ad manager for the whole app: the app-open ad (through App.appOpenManager), one interstitial
 * at a time and the native ad shown in a screen's rlNativeAd. It holds no Context, only the ads.
 * Every call and callback runs on the main thread.
 */
public final class AdManager {
    private static final String TAG = "AdManager";
    private static AdManager instance;

    private InterstitialAd interstitialAd;
    /**
     * The callback of the latest interstitial request. A result for an older request is ignored,
     * so the ad kept is always the one the current screen asked for.
     */
    private InterstitialAdLoadCallback pendingInterstitial;
    private NativeAd nativeAd;

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * AppOpenManager reads the ad unit id through the activity that has started, and this is
     * called from onCreate, so the load waits until the screen's window is shown. A screen that
     * finishes in onCreate is never shown and loads nothing.
     */
    public void loadAppOpenAd(final Activity activity) {
        activity.getWindow().getDecorView().post(() -> {
            if (App.appOpenManager != null && !activity.isFinishing() && !activity.isDestroyed()) {
                App.appOpenManager.loadAd();
            }
        });
    }

    /**
     * Starts loading an interstitial for the unit. A previously loaded one that was not shown is
     * dropped.
     */
    public void loadInterstitial(Context context, String adUnitId) {
        interstitialAd = null;
        final InterstitialAdLoadCallback callback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                if (pendingInterstitial == this) {
                    interstitialAd = ad;
                    pendingInterstitial = null;
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (pendingInterstitial == this) {
                    pendingInterstitial = null;
                }
                Log.d(TAG, "Interstitial failed to load: " + loadAdError.getMessage());
            }
        };
        pendingInterstitial = callback;
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), callback);
    }

    public boolean isInterstitialLoaded() {
        return interstitialAd != null;
    }

    /**
     * Shows the loaded interstitial and runs onClosed once it is dismissed or could not be shown.
     * The ad is used once. With none loaded, onClosed runs at once.
     */
    public void showInterstitial(Activity activity, final Runnable onClosed) {
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        if (ad == null) {
            onClosed.run();
            return;
        }
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                onClosed.run();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onClosed.run();
            }
        });
        ad.show(activity);
    }

    /**
     * Loads a native ad and, once it arrives, shows its headline inside the activity's
     * rlNativeAd. The screen decides when that layout is visible.
     */
    public void loadNative(final Activity activity, String adUnitId) {
        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                .forNativeAd((NativeAd ad) -> showNative(activity, ad))
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, "Native ad failed to load: " + loadAdError.getMessage());
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void showNative(Activity activity, NativeAd ad) {
        RelativeLayout container = activity.findViewById(R.id.rlNativeAd);
        if (activity.isFinishing() || activity.isDestroyed() || container == null) {
            ad.destroy();
            return;
        }
        // Only one native ad is kept; the one it replaces is released.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = ad;

        // A light card of its own keeps the dark headline readable on any screen.
        NativeAdView adView = new NativeAdView(activity);
        adView.setBackgroundColor(Color.parseColor("#FFF3E0"));
        TextView headline = new TextView(activity);
        headline.setText(ad.getHeadline());
        headline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        headline.setTextColor(Color.parseColor("#212121"));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                activity.getResources().getDisplayMetrics());
        headline.setPadding(padding, padding, padding, padding);
        adView.addView(headline);
        adView.setHeadlineView(headline);
        adView.setNativeAd(ad);

        // A native ad shown here before is replaced; the layout's own views stay.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (child instanceof NativeAdView) {
                container.removeViewAt(i);
            }
        }
        container.addView(adView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }
}
