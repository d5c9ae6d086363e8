/*
 * Lets the user choose which installed, launchable apps count as games. onCreate starts
 * LoadAppsTask, which builds AppItem entries off the main thread, marks the ones already stored in
 * GameDatabase, sorts them and hands an adapter back to the UI. Each toggle goes straight to the
 * database through setGameSelected. A search box filters the adapter, and leaving the screen posts
 * a GameAddedEvent on the default EventBus so subscribers can reload. onDestroy closes the
 * database and cancels the task.
 */
package com.valsalix.gamebooster.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.appcompat.app.ActionBar;
import org.greenrobot.eventbus.EventBus;
import unnamed.AppItem;
import unnamed.AppUtils;
import unnamed.BannerAdManager;
import androidx.appcompat.app.AppCompatActivity;
import unnamed.GameAppAdapter;
import unnamed.GameDatabase;
import unnamed.GameAddedEvent;

public class AddGameActivity extends AppCompatActivity {
    private LinearLayout adLayout;
    private RelativeLayout progressLayout;
    private TextView emptyView;
    /**
     * Rebuilt by each LoadAppsTask run and shown through the adapter; it is empty when no
     * launchable app other than this one was found.
     */
    private ArrayList<AppItem> apps;
    private GameDatabase gameDatabase;
    private RecyclerView appList;
    private GameAppAdapter adapter;
    /**
     * Premium state read once in onCreate; it decides both the banner request and whether the ad
     * layout is shown after loading.
     */
    private boolean isAdFree;
    private AsyncTask loadTask;

    /**
     * Loads in three phases: onPreExecute resets the list and adapter on the main thread,
     * doInBackground fills and sorts the list, and onPostExecute shows the result. Each phase
     * first checks that the activity is still reachable and not finishing, so a closed screen is
     * never touched.
     */
    private static class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so a pending task does not keep a closed activity from being collected.
         */
        private WeakReference<AddGameActivity> activityRef;

        LoadAppsTask(AddGameActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            AddGameActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.apps = new ArrayList<AppItem>();
                activity.adapter = null;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            AddGameActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            AppItem item;
            // Packages already stored as games; if this is null, every item stays unselected.
            final ArrayList<String> selectedPackages = activity.gameDatabase.getGamePackages();
            final List<ApplicationInfo> installedApps = activity.getPackageManager().getInstalledApplications(0);
            final PackageManager packageManager = activity.getPackageManager();
            for (ApplicationInfo app : installedApps) {
                // Checked for each app, so cancel(true) from onDestroy stops the scan at the next
                // entry.
                if (isCancelled()) {
                    break;
                }
                try {
                    // Skips this app itself and any package without a launch intent; an exception
                    // for one app is logged and the scan moves on to the next.
                    if (app != null && !app.packageName.equals(App.getContext().getPackageName()) && activity.getPackageManager().getLaunchIntentForPackage(app.packageName) != null) {
                        item = new AppItem(packageManager.getApplicationLabel(app).toString(), app.packageName, app, packageManager);
                        if (selectedPackages != null && selectedPackages.contains(item.getPackageName()))
                            item.setSelected(true);
                        else item.setSelected(false);
                        // The duplicate check relies on AppItem equality.
                        if (!activity.apps.contains(item)) activity.apps.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (activity.apps.size() > 0) {
                // Alphabetical order first; the stable second sort then moves selected games to the top.
                Collections.sort(activity.apps, (lhs, rhs) -> lhs.getLabel().toLowerCase().compareTo(rhs.getLabel().toLowerCase()));
                // Example: labels b (selected), A and C (selected) sort by name to A, b, C, and
                // the second sort then gives b, C, A.
                Collections.sort(activity.apps, (lhs, rhs) -> Boolean.compare(rhs.isSelected(), lhs.isSelected()));
                // The adapter is built only when at least one app was found; otherwise it stays
                // null, and the search listeners check for that.
                activity.adapter = new GameAppAdapter(activity, activity.apps);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void obj) {
            AddGameActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // With apps, attaches a fresh layout manager and the adapter; otherwise shows the
                // empty view. Either way the progress overlay is hidden and the ad layout is shown
                // unless the user is premium.
                if (activity.apps.size() > 0) {
                    activity.emptyView.setVisibility(View.GONE);
                    final LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
                    activity.appList.setLayoutManager(mLayoutManager);
                    activity.appList.setHasFixedSize(true);
                    activity.appList.setAdapter(activity.adapter);
                } else {
                    activity.emptyView.setVisibility(View.VISIBLE);
                }
                activity.progressLayout.setVisibility(View.GONE);
                activity.showAdLayout();
            }
        }
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    /**
     * Persists each toggle at once: selecting adds the package to the database and unselecting
     * removes it, so the next load reads the current choice.
     */
    public void setGameSelected(String packageName, boolean selected) {
        if (selected) {
            gameDatabase.addGame(packageName);
        } else {
            gameDatabase.removeGame(packageName);
        }
    }

    private void showAdLayout() {
        if (!isAdFree) {
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addgame);
        isAdFree = App.refreshPremiumState();
        if (!isAdFree) {
            if (AppUtils.isNetworkAvailable(this)) {
                BannerAdManager.getInstance().showBanner(this, getString(R.string.unity_add_game_activity_banner_id));
            }
        }

        final Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The up arrow goes through onBackPressed, so it posts the same event as the back key.
        mToolbar.setNavigationOnClickListener((View view) -> {
            onNavigationClicked(view);
        });

        gameDatabase = new GameDatabase(this);
        adLayout = findViewById(R.id.llAd);
        progressLayout = findViewById(R.id.rlProgress);
        emptyView = findViewById(R.id.empty);
        appList = findViewById(R.id.recyclerView);

        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadAppsTask(this);
        loadTask.execute(new Void[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_addgame, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries that arrive before loading finishes are ignored because the adapter is
                // still null; an empty submitted query resets the filter to show everything.
                if (adapter != null) {
                    if (TextUtils.isEmpty(query)) {
                        adapter.filter("");
                    } else {
                        adapter.filter(query);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // SearchView never submits an empty query: emptying the box shows all apps again.
                if (adapter != null && TextUtils.isEmpty(newText)) adapter.filter("");
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener((View v, boolean hasFocus) -> {
            onSearchFocusChanged(v, hasFocus);
        });
        return true;
    }

    private static void onSearchFocusChanged(View view, boolean hasFocus) {
    }

    @Override
    protected void onDestroy() {
        // Releases the banner, closes the database and cancels the loader; the cancel stops the
        // scan through the isCancelled check.
        BannerAdManager.getInstance().destroy();
        if (gameDatabase != null) gameDatabase.close();
        if (loadTask != null) loadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Posted on every exit, whether or not any selection changed.
        EventBus.getDefault().post(new GameAddedEvent(true));
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
