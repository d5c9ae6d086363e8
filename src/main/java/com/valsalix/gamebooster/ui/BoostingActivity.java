/*
 * Runs a timed boost screen for one app whose package name and title arrive as intent extras: a
 * worker thread kills background processes for every package in App.packageList, then posts four
 * numbered steps to the main-thread handler about 2, 4, 6 and 7 seconds after the kills. Steps 1
 * to 3 swap each progress bar for a done mark, and step 4 plays the BoomView animation, after
 * whose end the result panel, the app's icon and a launch button appear and the ad decision runs.
 * The static isActive flag, checked by the thread, each step and the animation callback, halts the
 * sequence when the screen is stopped or destroyed, and onRestart reruns it if it was cut short.
 * Launching the app posts a GameLaunchEvent and closes the screen.
 */
package com.valsalix.gamebooster.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import unnamed.AdManager;

import org.greenrobot.eventbus.EventBus;

import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;
import com.valsalix.gamebooster.widget.rocket.BoomView;

import events.GameLaunchEvent;

import unnamed.AppInitializer;
import unnamed.AppPreferences;

import unnamed.AppUtils;
import utils.MemoryCleaner;

public class BoostingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static flag read by the worker thread and by posted runnables. It is set in onCreate and
     * onRestart and cleared in onStop and onDestroy, so pending steps stop touching views once
     * the screen leaves.
     */
    private static boolean isActive = false;

    /**
     * Kept so onRestart can tell whether a sequence is still running.
     */
    private Thread threadOne;

    private Handler handler;
    private ProgressBar progressOne;
    private ProgressBar progressTwo;
    private ProgressBar progressThree;
    private ImageView doneOne;
    private ImageView doneTwo;
    private ImageView doneThree;
    private ImageView appIcon;
    private ImageView appIconOptimized;
    /**
     * Icon of the target app, or the bundled default when the package is not found; step 4 reloads
     * it for the result panel.
     */
    private Drawable appIconDrawable;
    private String packageName;
    private String appTitle;
    private BoomView cleanView;
    private RelativeLayout optimizedLayout;
    private LinearLayout animationLayout;
    private Button launchButton;
    private RelativeLayout nativeAdLayout;
    private TextView boostingText;
    private ImageView backButton;

    /**
     * Copied from App.adsRemoved once in onCreate; when true no ad is preloaded or shown on this
     * screen.
     */
    private boolean adsDisabled;

    /**
     * Uses the package manager's launch intent for packageName; a package with no launch entry
     * gives null and only shows a toast. The new-task flag starts the target in its own task; on
     * success the event is posted and this screen finishes, while a failed start leaves it open
     * with the same toast.
     */
    private void launchApp() {
        PackageManager manager = getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                EventBus
                        .getDefault()
                        .post(new GameLaunchEvent(true));

                finish();
            } catch (Exception ex) {
                Toast.makeText(BoostingActivity.this, getString(R.string.unable_to_launch), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(BoostingActivity.this, getString(R.string.unable_to_launch), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts finished boosts in the "boost" preference, incrementing before the test, so the
     * interstitial is due on counts 1, 3, 6, 9 and so on, while counts 2, 4 and 5 show the native
     * ad panel at once. When due but no interstitial is loaded, the native panel shows instead;
     * when one shows, the native panel appears 300 ms after its completion callback. With ads
     * disabled or no network nothing is shown and the counter is not advanced.
     */
    private void showInterstitialIfDue() {
        if (!this.adsDisabled && AppUtils.isNetworkAvailable(this)) {
            int counter = AppPreferences.getInstance(this).getInt("boost", 0);
            counter++;
            AppPreferences.getInstance(this).putInt("boost", counter);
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

    private void showNativeAd() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nativeAdLayout.setVisibility(View.VISIBLE);
            }
        }, 300L);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // close this activity
        BoostingActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLaunch) {
            launchApp();
        } else if (id == R.id.ivBack) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost);
        this.adsDisabled = App.adsRemoved;

        // Both ads are requested up front so they may be ready when the boost finishes some seven
        // seconds later.
        if (!this.adsDisabled && AppUtils.isNetworkAvailable(this)) {
            // Preload ad
            AdManager.getInstance().loadInterstitial(
                    this,
                    getString(R.string.admob_gameboosting_activity_interstitial_ad_id));
            AdManager.getInstance().loadNative(this, getString(R.string.admob_gameboosting_activity_native_ad_id));
        }

        // Set before the thread starts, because the thread returns at once while the flag is
        // false.
        BoostingActivity.isActive = true;

        this.progressOne = findViewById(R.id.pbOne);
        this.progressTwo = findViewById(R.id.pbTwo);
        this.progressThree = findViewById(R.id.pbThree);
        this.doneOne = findViewById(R.id.ivOne);
        this.doneTwo = findViewById(R.id.ivTwo);
        this.doneThree = findViewById(R.id.ivThree);

        this.appIcon = findViewById(R.id.ivAppIcon);
        this.cleanView = findViewById(R.id.cleanView);

        this.backButton = findViewById(R.id.ivBack);
        this.backButton.setOnClickListener(this);

        this.appIconOptimized = findViewById(R.id.ivAppIconOptimized);
        this.launchButton = findViewById(R.id.btnLaunch);
        this.launchButton.setOnClickListener(this);

        this.optimizedLayout = findViewById(R.id.rlOptimized);
        this.animationLayout = findViewById(R.id.llAnimation);
        this.nativeAdLayout = findViewById(R.id.rlNativeAd);
        this.boostingText = findViewById(R.id.tvBoosting);

        this.handler = new Handler();

        // packageName selects the icon and the app to launch; appTitle is used only as the
        // button-label fallback when the package cannot be found.
        this.packageName = getIntent().getStringExtra("packagename");
        this.appTitle = getIntent().getStringExtra("apptitle");

        final PackageManager pm = getApplicationContext().getPackageManager();
        try {
            this.appIconDrawable = pm.getApplicationIcon(getPackageManager().getApplicationInfo(packageName, 0));
            this.appIcon.setImageDrawable(this.appIconDrawable);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            this.appIconDrawable = ContextCompat.getDrawable(this, R.drawable.ic_android_default);
            this.appIcon.setImageDrawable(this.appIconDrawable);
        }

        runBoostSequence();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BoostingActivity.isActive = false;
    }

    /**
     * The kill loop and all waits run on a new thread so the main thread stays free; every view
     * change is posted to handler, and the flag is rechecked after each sleep so a stopped screen
     * gets no further steps. If creating or starting the thread throws, step 4 is posted directly
     * so the animation and result still appear.
     */
    private void runBoostSequence() {
        try {
            //##### 1 starts here #####//
            threadOne = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!BoostingActivity.isActive) {
                        return;
                    }

                    //#### one ####//
                    // A first run skips SplashActivity's initialization, so the list is filled here.
                    if (App.packageList == null) {
                        AppInitializer.initialize(getApplicationContext());
                    }
                    if (App.packageList != null && App.packageList.size() > 0) {
                        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        // The flag is checked per package so leaving the screen ends the loop
                        // early; a package whose kill throws is skipped.
                        for (String s : App.packageList) {
                            if (!BoostingActivity.isActive) {
                                break;
                            }

                            try {
                                mActivityManager.killBackgroundProcesses(s);
                            } catch (Exception e) {

                            }
                        }
                    }

                    if (!BoostingActivity.isActive) {
                        return;
                    }

                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }

                    if (!BoostingActivity.isActive) {
                        return;
                    }

                    handler.post(new BoostStepRunnable(1));

                    //#### two ####//
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }

                    if (!BoostingActivity.isActive) {
                        return;
                    }

                    handler.post(new BoostStepRunnable(2));

                    //#### three ####//
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }

                    if (!BoostingActivity.isActive) {
                        return;
                    }

                    handler.post(new BoostStepRunnable(3));
                    // Runs on the worker thread right after step 3 is posted, before the last
                    // one-second wait.
                    MemoryCleaner.clean();

                    //##### four ####//
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }

                    if (!BoostingActivity.isActive) {
                        return;
                    }

                    handler.post(new BoostStepRunnable(4));
                }
            });
            threadOne.start();
            //##### 1 ends here #####//

        } catch (Exception ex) {
            handler.post(new BoostStepRunnable(4));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag ends the worker at its next check and makes pending steps return
        // without touching views.
        BoostingActivity.isActive = false;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        BoostingActivity.isActive = true;
        // Back after onStop: a boost whose thread has quit runs again until its result shows.
        if (!threadOne.isAlive() && optimizedLayout.getVisibility() != View.VISIBLE) {
            runBoostSequence();
        }
    }

    /**
     * View update for one numbered step, run on the main thread; it returns at once if the screen
     * is no longer active, and a step outside 1 to 4 changes nothing.
     */
    public class BoostStepRunnable implements Runnable {
        private int step;

        public BoostStepRunnable(int step) {
            this.step = step;
        }

        @Override
        public void run() {
            if (!BoostingActivity.isActive) {
                return;
            }

            if (step == 1) {
                progressOne.setVisibility(View.GONE);
                doneOne.setVisibility(View.VISIBLE);
            } else if (step == 2) {
                progressTwo.setVisibility(View.GONE);
                doneTwo.setVisibility(View.VISIBLE);
            } else if (step == 3) {
                progressThree.setVisibility(View.GONE);
                doneThree.setVisibility(View.VISIBLE);
            } else if (step == 4) {
                // The boom view replaces the app icon; the listener is attached just after
                // startBoom, and its end callback fills the result panel.
                cleanView.setVisibility(View.VISIBLE);
                appIcon.setVisibility(View.GONE);
                try {
                    cleanView.startBoom();
                    cleanView.setAnimatorListener(new BoomView.AnimatorListener() {
                        @Override
                        public void onAnimationEnd() {
                            if (!BoostingActivity.isActive) {
                                return;
                            }

                            boostingText.setVisibility(View.GONE);
                            animationLayout.setVisibility(View.GONE);
                            optimizedLayout.setVisibility(View.VISIBLE);

                            // Icon and label are read again for the result; if the package is gone
                            // the button falls back to the appTitle extra.
                            final PackageManager pm = getPackageManager();
                            ApplicationInfo ai;
                            try {
                                ai = pm.getApplicationInfo(packageName, 0);
                                appIconDrawable = pm.getApplicationIcon(ai);
                                appIconOptimized.setImageDrawable(appIconDrawable);
                                String name = pm.getApplicationLabel(ai).toString();
                                launchButton.setText(getString(R.string.launch, name));
                            } catch (final PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                launchButton.setText(getString(R.string.launch, appTitle));
                            }

                            // Each boost whose animation ends while the screen is active advances
                            // the ad counter once.
                            BoostingActivity.this.showInterstitialIfDue();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
