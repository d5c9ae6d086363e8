/*
 * Shows a home screen with a storage gauge, the battery temperature and a grid of saved games that
 * ends in an "add game" tile. onCreateView binds the views and registers with the EventBus and a
 * battery receiver. It also builds the long-press menu. onViewCreated then starts a five-second
 * storage timer and loads the game list on an RxJava io thread. loadApps fills appItems and the
 * static addedPackages list and builds the adapter off the main thread, and the observer attaches
 * that adapter on the main thread. onDestroy undoes the registrations and cancels the timer and
 * the load.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valsalix.gamebooster.App;
import com.valsalix.gamebooster.R;
import com.valsalix.gamebooster.ui.AddGameActivity;
import com.valsalix.gamebooster.ui.BoostingActivity;
import com.valsalix.gamebooster.widget.arcprogress.ArcProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.valsalix.gamebooster.ui.UltraBoostActivity;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * A simple [Fragment] subclass.
 * Use the [HomeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment {
    /**
     * Created anew by each loadApps and used by the remove action, so it is only set once a load
     * has started.
     */
    public GameDatabase gameDatabase;
    /**
     * Replaced with a fresh list by each reloadApps, then filled by loadApps on the io thread.
     */
    public ArrayList<GameItem> appItems;
    /**
     * Static, so one list is shared by every instance of this fragment; reloadApps replaces it and
     * the remove action deletes from it.
     */
    public static List<String> addedPackages;
    /**
     * Stays null from reloadApps until loadApps builds a new adapter, and onAfterGameAddedEvent
     * treats null as "load still running" and skips the reload.
     */
    public GameGridAdapter gridAdapter = null;
    public GridView gridView;
    /**
     * Set by the long-press listener and read by the menu actions, which act on whichever item was
     * pressed last.
     */
    public GameItem selectedItem = null;
    public ActionPopupMenu contextMenu = null;
    /**
     * Raised by a long press so that the click which may follow it is ignored once; cleared by
     * that click or by a menu selection.
     */
    public boolean itemLongPressed = false;
    public ArcProgress storageProgress;
    public TextView storageText;
    public TextView temperatureText;
    public ProgressBar progressBar;
    public RelativeLayout fullBoostLayout;
    public Timer refreshTimer;
    /**
     * Disposed before each new load and in onDestroy, which stops the loop in loadApps at its next
     * isDisposed check.
     */
    public Disposable loadSubscription;


    public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is shown when no battery is present or the temperature extra is missing or
            // zero.
            boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            if (present) {
                int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                if (temp > 0) {
                    // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division
                    // keeps whole degrees: 315 becomes 31. The first setText is then replaced by
                    // one of the two below.
                    temp = temp / 10;
                    temperatureText.setText(temp + "°C");

                    boolean isCelsius = AppPreferences.getInstance(getContext()).getBoolean("temp_unit", true);
                    if (isCelsius) {
                        temperatureText.setText(temp + getString(R.string.celsius));
                    } else {
                        // With "temp_unit" false the value is converted and truncated: 31 °C gives
                        // 32 + 31 * 1.8 = 87.8, shown as 87.
                        int fahrenheit = (int) (32 + (temp * 1.8));
                        temperatureText.setText(fahrenheit + getString(R.string.fahrenheit));
                    }
                }
            }
        }
    };


    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
     * as soon as it is registered, not only on the next change.
     */
    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        requireAppContext().registerReceiver(batteryReceiver, filter);
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Gives the hosting activity while attached and falls back to App.getContext() when detached.
     */
    public final Context requireAppContext() {
        return (getActivity() != null) ? getActivity() : App.getContext();
    }

    public final void startStorageRefresh() {
        // A timer left from an earlier view is cancelled, or its thread would run on.
        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = new Timer();
        // First run after 50 ms, then every 5000 ms on the timer's own thread, which is why view
        // updates are posted to the UI thread below.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Kept once, so a detach between a check and a call cannot give null.
                final Activity activity = getActivity();
                if (activity != null) {
                    StorageInfo storageExternal = StorageUtils.getExternalStorage();
                    StorageInfo storageInternal = StorageUtils.getInternalStorage(activity);
                    long freeStorage;
                    long totalStorage;
                    // The text sums external and internal storage when external figures exist, and
                    // uses internal alone otherwise. requireNonNull throws NullPointerException on
                    // the timer thread if the internal figures are null.
                    if (storageExternal != null) {
                        long freeExternal = storageExternal.free;
                        Objects.requireNonNull(storageInternal);
                        freeStorage = freeExternal + storageInternal.free;
                        totalStorage = storageExternal.total + storageInternal.total;
                    } else {
                        Objects.requireNonNull(storageInternal);
                        freeStorage = storageInternal.free;
                        totalStorage = storageInternal.total;
                    }
                    // Reads as "used / total", where used is total minus free.
                    String storage = StorageUtils.formatSize(totalStorage - freeStorage)
                            + " / " + StorageUtils.formatSize(totalStorage);
                    if (getActivity() != null) {
                        long freeInternal = AppUtils.getAvailable(activity);
                        long totalInternal = AppUtils.getTotal(activity);
                        // The gauge uses the AppUtils figures rather than the sums above. With a
                        // total of 64 and 16 free, it gets (64 − 16) / 64 * 100 = 75, and the cast
                        // truncates any fraction.
                        int percentInt = (int) (((double) (totalInternal - freeInternal) / totalInternal) * 100);
                        if (getActivity() != null) {
                            // Views may only be changed on the UI thread; the percent and text are
                            // captured as effectively final locals.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    storageProgress.setProgress(percentInt);
                                    storageText.setText(storage);
                                }
                            });
                        }
                    }
                }
            }
        }, 50, 5000);
    }


    /**
     * Delivered on the main thread. It reloads only for an added game, and only once an earlier
     * load has produced an adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAfterGameAddedEvent(GameAddedEvent event) {
        if (gridAdapter != null) {
            if (event.added) {
                reloadApps();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        storageProgress = v.findViewById(R.id.arc_store);
        storageText = v.findViewById(R.id.tvStorage);
        temperatureText = v.findViewById(R.id.tvTemperature);
        progressBar = v.findViewById(R.id.progressBar);
        fullBoostLayout = v.findViewById(R.id.rlFullBoost);
        fullBoostLayout.setOnClickListener(view -> startActivity(new Intent(requireAppContext(), UltraBoostActivity.class)));
        gridView = v.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Consumes the click that can follow a long press, so one press never does both
                // actions.
                if (itemLongPressed) {
                    itemLongPressed = false;
                    return;
                }
                GameItem item = (GameItem) parent.getItemAtPosition(position);
                // Type 1 is the add tile that loadApps appends. Other items start BoostingActivity
                // with the same "packagename" and "apptitle" extras as the menu's launch action.
                if (item.getType() == 1) {
                    Intent intent = new Intent(requireAppContext(),
                            AddGameActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(requireAppContext(),
                            BoostingActivity.class);
                    intent.putExtra("packagename", item.getPackageName());
                    intent.putExtra("apptitle", item.getTitle());
                    startActivity(intent);
                }
            }
        });


        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // The flag is raised before the type check, so even a long press on the add tile
                // makes the next click be ignored.
                itemLongPressed = true;
                selectedItem = (GameItem) parent.getItemAtPosition(position);
                if (selectedItem.getType() == 1)
                    return false;
                try {
                    // Any failure to show the menu is printed and ignored.
                    contextMenu.show(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });


        registerBatteryReceiver();
        setupContextMenu();
        return v;
    }


    /**
     * unregisterReceiver throws if the receiver is not registered with that context, hence the try
     * block.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        try {
            requireAppContext().unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (loadSubscription != null)
            loadSubscription.dispose();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both start only once the view exists, because each of them later writes to the bound
        // views.
        startStorageRefresh();

        reloadApps();


    }


    /**
     * Runs on an io thread. It checks isDisposed before each package, so a load replaced by a
     * newer reloadApps stops early. Packages that are no longer installed raise
     * NameNotFoundException and are skipped. Items equal to one already listed, as judged by
     * GameItem.equals, are added once. onNext and onComplete are each sent only if the emitter is
     * still live.
     */
    public final void loadApps(ObservableEmitter emitter) {
        if (!emitter.isDisposed()) {
            gameDatabase = new GameDatabase(requireAppContext());
            ArrayList<String> result = gameDatabase.getGamePackages();
            PackageManager packageManager = requireAppContext().getPackageManager();
            for (String packageName : result) {
                if (emitter.isDisposed())
                    break;
                ApplicationInfo applicationInfo;
                try {
                    applicationInfo = requireAppContext().getPackageManager()
                            .getApplicationInfo(packageName, 0);
                    GameItem gridItem = new GameItem(
                            packageManager.getApplicationLabel(applicationInfo).toString(),
                            applicationInfo.packageName, applicationInfo, 0);
                    if (!appItems.contains(gridItem)) {
                        appItems.add(gridItem);
                        addedPackages.add(packageName);
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // The add tile is always appended last, with an empty package name and type 1, which
            // the click and long-press listeners check.
            GameItem addItem = new GameItem(requireAppContext().getString(R.string.home_activity_add_game), "",
                    null, 1);
            appItems.add(addItem);
            // Built here off the main thread but attached to the grid only in onComplete, on the
            // main thread.
            gridAdapter = new GameGridAdapter(requireAppContext(),
                    appItems);
        }
        if (!emitter.isDisposed())
            emitter.onNext(Boolean.TRUE);
        if (!emitter.isDisposed())
            emitter.onComplete();
    }

    public final void setupContextMenu() {
        Drawable crossDrawable = getResources().getDrawable(R.drawable.ic_baseline_close_24);
        Drawable rocketDrawable = getResources().getDrawable(R.drawable.ic_baseline_rocket_24);

        // Action ids 1 and 2 are the values the listener below matches on.
        PopupMenuItem deleteItem = new PopupMenuItem(1, getString(R.string.remove), crossDrawable);
        PopupMenuItem launchItem = new PopupMenuItem(2, getString(R.string.launch_menu), rocketDrawable);

        contextMenu = new ActionPopupMenu(requireAppContext(), 0);

        contextMenu.addItem(deleteItem);
        contextMenu.addItem(launchItem);


        contextMenu.setOnItemSelectedListener(new ActionPopupMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ActionPopupMenu menu, int position, int actionId) {
                // A menu selection ends the long press, so the next click works normally.
                itemLongPressed = false;
                if (actionId == 1) {
                    // Removes the game from the database, the adapter and addedPackages. The
                    // adapter is set again and notified so the grid redraws without that item.
                    gameDatabase.removeGame(selectedItem.getPackageName());
                    gridAdapter.remove(selectedItem);
                    gridView.setAdapter(gridAdapter);
                    gridAdapter.notifyDataSetChanged();
                    addedPackages.remove(selectedItem.getPackageName());
                } else if (actionId == 2) {
                    Intent intent = new Intent(requireAppContext(),
                            BoostingActivity.class);
                    intent.putExtra("packagename", selectedItem.getPackageName());
                    intent.putExtra("apptitle", selectedItem.getTitle());
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * Disposes any running load and starts over with empty lists and a null adapter. Work runs on
     * Schedulers.io() and results arrive on the main thread. onComplete attaches the adapter,
     * hides the progress bar and shows the full-boost layout. onError does nothing, so after a
     * failed load those views keep their earlier state.
     */
    public final void reloadApps() {

        if (loadSubscription != null) {
            loadSubscription.dispose();
        }
        appItems = new ArrayList<>();
        addedPackages = new ArrayList<>();
        gridAdapter = null;
        loadSubscription = Observable.create(emitter -> loadApps(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver() {

                    @Override
                    public void onNext(Object result) {
                        handleResult((Boolean) result);
                    }

                    // The Boolean from onNext is passed here and not used.
                    public void handleResult(Boolean success) {
                    }

                    @Override
                    public void onComplete() {
                        gridView.setAdapter(gridAdapter);
                        progressBar.setVisibility(View.GONE);
                        fullBoostLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                });


    }


}
