/*
 * Runs an ultra boost screen: a worker thread kills background processes for every package in
 * App.packageList, showing the icon of each of the first ten for 600 ms, then posts the boom
 * animation to the main thread. When the animation ends the ripple stops, and half a second later
 * the scan layout is swapped for the result layout and the ad decision runs. All view changes are
 * posted through handler, which onCreate creates before the thread starts.
 */
package com.valsalix.gamebooster.ui;

import unnamed.AdManager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;
import com.valsalix.gamebooster.widget.rocket.BoomView;
import com.ripple.pulse.RipplePulseLayout;

import unnamed.AppInitializer;
import unnamed.AppPreferences;

import unnamed.AppUtils;
import utils.MemoryCleaner;

public class UltraBoostActivity extends AppCompatActivity {
    private Handler handler;
    private RelativeLayout nativeAdLayout;
    private LinearLayout animationLayout;
    private ScrollView resultLayout;
    private TextView statusText;
    private RipplePulseLayout ripplePulse;
    private ImageView appIcon;
    private BoomView cleanView;
    /**
     * Counts packages as the loop reaches them; only counts 1 to 10 get an icon and a pause.
     */
    private int killedCount = 0;
    private boolean adsDisabled;

    private void onNavigationBack(View view) {
        this.onBackPressed();
    }

    private void showNativeAd() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nativeAdLayout.setVisibility(View.VISIBLE);
            }
        }, 300L);
    }

    /**
     * Same rule as the other ad screens under the "ultra" key: counts 1, 3, 6, 9 get a loaded
     * interstitial, others the native panel, and disabled ads or no network leave the counter
     * unchanged.
     */
    private void showInterstitialIfDue() {
        if (!this.adsDisabled && AppUtils.isNetworkAvailable(this)) {
            int counter = AppPreferences.getInstance(this).getInt("ultra", 0);
            counter++;
            AppPreferences.getInstance(this).putInt("ultra", counter);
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

    /**
     * With 25 packages, for example, the first 10 each post an icon and wait 600 ms, about 6
     * seconds in all, and the other 15 are killed with no pause before the boom is posted. If the
     * thread cannot be created or started, the result step is posted directly.
     */
    private void runKillTasks() {
        try {
            //##### 1 starts here #####//
            Thread threadOne = new Thread(new Runnable() {
                @Override
                public void run() {
                    //#### one ####//
                    // A first run skips SplashActivity's initialization, so the list is filled here.
                    if (App.packageList == null) {
                        AppInitializer.initialize(getApplicationContext());
                    }
                    if (App.packageList != null && App.packageList.size() > 0) {
                        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        for (String s : App.packageList) {
                            // Incremented before the test, so the first package gets count 1 and
                            // the tenth gets 10.
                            killedCount++;

                            if (killedCount <= 10) {
                                handler.post(new AppIconRunnable(s));

                                try {
                                    Thread.sleep(600);
                                } catch (Exception ex) {
                                }
                            }

                            try {
                                mActivityManager.killBackgroundProcesses(s);
                            } catch (Exception e) {

                            }
                        }
                    }

                    // Posted after the loop whether or not the list was empty or still null, so
                    // the animation follows in each case.
                    handler.post(showBoomAnimation);
                }
            });
            threadOne.start();
            //##### 1 ends here #####//

        } catch (Exception ex) {
            handler.post(showResultRunnable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ultra_boost);
        this.adsDisabled = App.adsRemoved;

        if (!this.adsDisabled && AppUtils.isNetworkAvailable(this)) {
            // Preload ad
            AdManager.getInstance().loadInterstitial(
                    UltraBoostActivity.this,
                    getString(R.string.admob_ultraboost_activity_interstitial_ad_id));
            AdManager.getInstance().loadNative(this, getString(R.string.admob_ultraboost_activity_native_ad_id));
        }

        Toolbar tb = findViewById(R.id.toolbar);
        this.setSupportActionBar(tb);
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        tb.setNavigationOnClickListener(UltraBoostActivity.this::onNavigationBack);

        this.handler = new Handler();

        this.nativeAdLayout = findViewById(R.id.rlNativeAd);

        this.animationLayout = findViewById(R.id.llAnimation);

        this.resultLayout = findViewById(R.id.layout_result);

        this.statusText = findViewById(R.id.tvStatus);
        this.appIcon = findViewById(R.id.ivAppIcon);

        this.ripplePulse = findViewById(R.id.rippleScan);
        // The ripple runs during the scan and is stopped in the boom's end callback.
        this.ripplePulse.startRippleAnimation();
        this.cleanView = findViewById(R.id.cleanView);

        runKillTasks();
    }

    /**
     * Held in fields so the worker thread and the failure path of runKillTasks post the same
     * instance; it reads the views only when run, after onCreate has assigned them.
     */
    private Runnable showResultRunnable = new Runnable() {
        @Override
        public void run() {
            animationLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);

            showInterstitialIfDue();
        }
    };

    private Runnable showBoomAnimation = new Runnable() {
        @Override
        public void run() {
            // The memory clean runs on the main thread as the first part of this step, before the
            // status text changes.
            MemoryCleaner.clean();

            statusText.setText(getString(R.string.boosting));

            cleanView.setVisibility(View.VISIBLE);
            appIcon.setVisibility(View.GONE);
            try {
                cleanView.startBoom();
                cleanView.setAnimatorListener(new BoomView.AnimatorListener() {
                    @Override
                    public void onAnimationEnd() {
                        if (ripplePulse != null) {
                            ripplePulse.stopRippleAnimation();
                        }

                        // A new Handler on the main looper waits 500 ms and then posts the result
                        // step through the screen's handler.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.post(showResultRunnable);
                            }
                        }, 500);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // close this activity
        UltraBoostActivity.this.finish();
    }

    /**
     * Shows one package's icon, looked up with AppUtils.getAppIcon, in the scan area during the
     * 600 ms before that package is killed.
     */
    public class AppIconRunnable implements Runnable {
        private String packageName;

        public AppIconRunnable(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            appIcon.setImageDrawable(AppUtils.getAppIcon(UltraBoostActivity.this, packageName));
        }
    }

}
