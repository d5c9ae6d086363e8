/*
 * Shows a celebration screen with a toolbar back arrow: on creation it preloads an interstitial
 * and a native ad, fires a two-second confetti stream from just above the top edge, and four
 * seconds later decides which ad to show. The decision counts visits in the "top" preference and
 * picks the interstitial on visits 1, 3, 6 and so on, otherwise the native ad panel. The delayed
 * decision goes through the screen's handler, whose queue is emptied in onDestroy.
 */
package com.valsalix.gamebooster.ui;

import unnamed.AdManager;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;

import unnamed.AppPreferences;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import unnamed.AppUtils;

public class TopActionbarAdsActivity extends AppCompatActivity {
    private KonfettiView confettiView;
    private Handler handler;
    private RelativeLayout nativeAdLayout;
    /**
     * Copied from App.adsRemoved in onCreate; when true no ad is loaded or shown here.
     */
    private boolean adsDisabled;

    private void onNavigationBack(View view) {
        this.onBackPressed();
    }

    /**
     * When an interstitial was shown, its completion callback lands here and the native panel
     * appears 300 ms later.
     */
    private void showNativeAd() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nativeAdLayout.setVisibility(View.VISIBLE);
            }
        }, 300L);
    }

    /**
     * Particles start at y = -50, just above the screen, anywhere from x = 0 to the display width,
     * fly in any direction from 0 to 359 degrees at speed 4 to 7, and fade out over a 2000 ms
     * life; streamFor emits 300 per second for 2000 ms, about 600 in all.
     */
    private void showConfetti() {
        Display display = getWindowManager().getDefaultDisplay();
        float width = display.getWidth();
        float height = display.getHeight();

        confettiView
                .build()
                .addColors(Color.parseColor("#fce18a"),
                        Color.parseColor("#ff726d"),
                        Color.parseColor("#b48def"),
                        Color.parseColor("#f4306d"),
                        Color.parseColor("#006ded"),
                        Color.parseColor("#3aaab8"),
                        Color.parseColor("#38ba9e"),
                        Color.parseColor("#bb3d72"))
                .setDirection(0.0, 359.0)
                .setSpeed(4f, 7f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(new Size(12, 5f))
                .setPosition(0f, width, -50f, -50f)
                .streamFor(300, 2000L);
    }

    /**
     * The counter rises before the test, so counts 1, 3, 6, 9 get the interstitial if one is
     * loaded, and every other count, or a missing interstitial, shows the native panel; disabled
     * ads or no network leave the counter untouched.
     */
    private void showInterstitialIfDue() {
        if (!this.adsDisabled && AppUtils.isNetworkAvailable(this)) {
            int counter = AppPreferences.getInstance(this).getInt("top", 0);
            counter++;
            AppPreferences.getInstance(this).putInt("top", counter);
            if (counter == 1 || (counter % 3 == 0)) {
                if (AdManager.getInstance().isInterstitialLoaded()) {
                    AdManager.getInstance().showInterstitial(this, this::showNativeAd);
                } else {
                    nativeAdLayout.setVisibility(View.VISIBLE);
                }
            } else {
                nativeAdLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startCelebration() {
        this.showConfetti();
        // The ad decision runs 4000 ms after the confetti starts, on the screen's handler.
        handler.postDelayed(this::showInterstitialIfDue, 4000L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homescreen_actionbar_ads_activity);
        this.adsDisabled = App.adsRemoved;

        if (!this.adsDisabled && AppUtils.isNetworkAvailable(this)) {
            // Preload ad
            AdManager.getInstance().loadInterstitial(
                    TopActionbarAdsActivity.this,
                    getString(R.string.admob_topactionbar_activity_interstitial_ad_id));
            AdManager.getInstance().loadNative(this, getString(R.string.admob_topactionbar_activity_native_ad_id));
        }

        Toolbar tb = findViewById(R.id.toolbar);
        this.setSupportActionBar(tb);
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // The toolbar arrow and the back key both end in onBackPressed, which finishes the screen.
        tb.setNavigationOnClickListener(TopActionbarAdsActivity.this::onNavigationBack);

        this.confettiView = findViewById(R.id.konfettiView);
        this.nativeAdLayout = findViewById(R.id.rlNativeAd);

        // Created before startCelebration, which posts the delayed decision to it.
        this.handler = new Handler();

        this.startCelebration();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // close this activity
        TopActionbarAdsActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        // A screen left within the four seconds takes no ad decision.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
