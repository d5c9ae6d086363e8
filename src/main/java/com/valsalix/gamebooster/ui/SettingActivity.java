/*
 * Lets the user turn three system controls on and off, screen brightness, media volume and ringer
 * volume, and choose a temperature unit. onCreate sets up the toolbar, the weak context reference
 * and the AudioManager, then initViews wires every listener once. onResume calls loadSettings each
 * time, which re-reads the saved switch states, the write-settings grant and the live system
 * values into the widgets. Each slider writes straight to the system as its progress changes. The
 * unit dialog holds its choice in useCelsius until Confirm saves it, refreshes the label and posts
 * a TempUnitChangeEvent on the default EventBus.
 */
package com.valsalix.gamebooster.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.R;

import java.lang.ref.WeakReference;

import androidx.appcompat.app.ActionBar;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import org.greenrobot.eventbus.EventBus;
import events.TempUnitChangeEvent;

/**
 * Settings screen for brightness, media and ringer sliders, each visible only while its switch is
 * on, plus a Celsius/Fahrenheit choice. Switch states and the unit persist in AppPreferences under
 * "brightness", "media", "ringer" and "temp_unit".
 */
public class SettingActivity extends AppCompatActivity {

    /**
     * Context that the listeners and loadSettings read through. It is assigned in onCreate, which
     * runs before onResume calls loadSettings and before any listener can fire.
     */
    public WeakReference<Context> activityRef;

    public TextView tempUnitText;
    public LinearLayout tempUnitLayout;
    public SwitchCompat brightnessSwitch;
    public AppCompatSeekBar brightnessSeekBar;
    public SwitchCompat mediaSwitch;
    public AppCompatSeekBar mediaSeekBar;
    public SwitchCompat ringerSwitch;
    public AppCompatSeekBar ringerSeekBar;

    /**
     * The Audio manager.
     */
    public AudioManager audioManager;
    /**
     * Unit picked in the open dialog, true for Celsius. It is reset from "temp_unit" each time the
     * dialog opens and is written back only by onTempUnitConfirmed, so Cancel leaves the stored
     * unit as it was.
     */
    public boolean useCelsius;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));

        this.activityRef = new WeakReference<>(this);

        // Must be fetched before initViews, which reads the media and ringer maximum volumes from
        // it to size the sliders.
        this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Runs once per activity instance; the widget state itself is filled in later by
        // loadSettings in onResume.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume lets the brightness switch pick up a write-settings grant made
        // in the system screen while this activity was paused, and keeps the sliders in line with
        // volume changes made elsewhere.
        loadSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public final void initViews() {
        tempUnitText = findViewById(R.id.tvTempUnit);
        tempUnitLayout = findViewById(R.id.llTempUnit);
        tempUnitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTempUnitDialog();
            }
        });

        brightnessSeekBar = findViewById(R.id.sbBrightness);
        // Matches the 0 to 255 range of Settings.System.SCREEN_BRIGHTNESS, so progress is written
        // unchanged as the brightness value.
        brightnessSeekBar.setMax(255);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // fromUser is not checked, so a setProgress call from loadSettings also runs
                    // this write when it moves the slider. Without the write-settings grant putInt
                    // can throw; the exception is printed and the slider keeps its position.
                    Settings.System.putInt(activityRef.get().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mediaSeekBar = findViewById(R.id.sbMedia);

        // The maximum is the stream's own index count on this device, so a slider position maps
        // one-to-one to a volume index. For example, with a maximum of 15, position 7 sets volume
        // index 7.
        int maxMedia = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mediaSeekBar.setMax(maxMedia);
        mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flag 0 changes the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ringerSeekBar = findViewById(R.id.sbRinger);

        int maxRinger = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        ringerSeekBar.setMax(maxRinger);
        ringerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A zero ringer volume is never applied from here
                if (progress == 0) {
                    return;
                }
                try {
                    // setStreamVolume can throw SecurityException when a ringer change would
                    // toggle Do Not Disturb without notification-policy access; the exception is
                    // printed and the change is dropped.
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        brightnessSwitch = findViewById(R.id.swBrightness);
        // A click listener rather than a checked-change listener, so only user taps run this
        // block. setChecked calls from loadSettings neither prompt for permission nor save the
        // preference.
        brightnessSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (brightnessSwitch.isChecked()) {
                    // Before API 23 writing system settings needs no runtime grant, and
                    // Settings.System.canWrite exists only from API 23.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean grantedSettings = Settings.System.canWrite(activityRef.get());
                        if (grantedSettings) {
                            AppUtils.enableManualBrightness(activityRef.get());
                            brightnessSeekBar.setVisibility(View.VISIBLE);
                        } else {
                            // Continue opens the system grant screen and leaves the switch
                            // checked. When the user comes back, onResume runs loadSettings, which
                            // keeps the switch on if canWrite is now true and turns it off
                            // otherwise.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                            builder.setTitle(getString(R.string.modify_system_settings));
                            builder.setMessage(getString(R.string.in_order_to_disable));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.continuee),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            AppUtils.requestWriteSettings(activityRef.get());
                                            dialog.cancel();
                                        }
                                    });
                            builder.setNegativeButton(getString(R.string.not_now),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            brightnessSwitch.setChecked(false);
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        brightnessSeekBar.setVisibility(View.VISIBLE);
                        AppUtils.enableManualBrightness(activityRef.get());
                    }
                } else {
                    brightnessSeekBar.setVisibility(View.GONE);
                }
                // Saved after the branch, using the checked state the switch has at that moment.
                AppPreferences.getInstance(SettingActivity.this).putBoolean("brightness", brightnessSwitch.isChecked());
            }
        });

        mediaSwitch = findViewById(R.id.swMedia);
        mediaSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Media and ringer volume need no extra grant, so these switches only save their
                // state and show or hide their slider.
                AppPreferences.getInstance(SettingActivity.this).putBoolean("media", mediaSwitch.isChecked());
                if (mediaSwitch.isChecked())
                    mediaSeekBar.setVisibility(View.VISIBLE);
                else
                    mediaSeekBar.setVisibility(View.GONE);
            }
        });

        ringerSwitch = findViewById(R.id.swRinger);
        ringerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.getInstance(SettingActivity.this).putBoolean("ringer", ringerSwitch.isChecked());
                if (ringerSwitch.isChecked())
                    ringerSeekBar.setVisibility(View.VISIBLE);
                else
                    ringerSeekBar.setVisibility(View.GONE);
            }
        });

        updateTempUnitText();
    }

    public final void loadSettings() {
        // Brightness defaults to off, while media and ringer default to on. If the preference is
        // true but the grant is missing, the switch is unchecked but the preference is left true,
        // so a later grant turns the switch back on at the next resume.
        if (AppPreferences.getInstance(this).getBoolean("brightness", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean grantedSettings = Settings.System.canWrite(activityRef.get());
                if (grantedSettings) {
                    // Also after a grant given in the system screen, the slider works in manual mode.
                    AppUtils.enableManualBrightness(activityRef.get());
                    brightnessSwitch.setChecked(true);
                    brightnessSeekBar.setVisibility(View.VISIBLE);
                } else {
                    brightnessSwitch.setChecked(false);
                    brightnessSeekBar.setVisibility(View.GONE);
                }
            } else {
                brightnessSwitch.setChecked(true);
                brightnessSeekBar.setVisibility(View.VISIBLE);
            }
        } else {
            brightnessSeekBar.setVisibility(View.GONE);
        }

        // The slider is updated whether or not it is visible, so it shows the current value when
        // it is later revealed. setProgress fires the listener only when the value differs from
        // the slider's current one, and that listener then writes the same value back.
        try {
            int brightness = Settings.System.getInt(activityRef.get().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            brightnessSeekBar.setProgress(brightness);
        } catch (Settings.SettingNotFoundException e) {
        }

        // Because of the true default, the media and ringer sliders are shown on a first visit,
        // before any preference has been saved.
        if (AppPreferences.getInstance(this).getBoolean("media", true)) {
            mediaSwitch.setChecked(true);
            mediaSeekBar.setVisibility(View.VISIBLE);
        } else {
            mediaSeekBar.setVisibility(View.GONE);
        }

        int mediaCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mediaSeekBar.setProgress(mediaCurrent);

        if (AppPreferences.getInstance(this).getBoolean("ringer", true)) {
            ringerSwitch.setChecked(true);
            ringerSeekBar.setVisibility(View.VISIBLE);
        } else {
            ringerSeekBar.setVisibility(View.GONE);
        }
        // A current ringer volume of 0 reaches the listener as progress 0 and is skipped there, so
        // loading never writes a zero ringer volume.
        int ringerCurrent = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        ringerSeekBar.setProgress(ringerCurrent);
    }

    public final void updateTempUnitText() {
        // true stands for Celsius, and Celsius is the default when no unit has been saved.
        if (AppPreferences.getInstance(this).getBoolean("temp_unit", true)) {
            tempUnitText.setText(R.string.celsius);
        } else {
            tempUnitText.setText(R.string.fahrenheit);
        }
    }

    public final void showTempUnitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated with no parent because the AlertDialog becomes its container through setView.
        View dialogView = View.inflate(this, R.layout.dialog_temperature_unit, null);
        TextView tvConfirm = dialogView.findViewById(R.id.tvConfirm);
        TextView tvCancel = dialogView.findViewById(R.id.tvCancel);
        LinearLayout llCelsius = dialogView.findViewById(R.id.llCelsius);
        LinearLayout llFahrenheit = dialogView.findViewById(R.id.llFahrenheit);
        ImageView celsiusIcon = dialogView.findViewById(R.id.ivCelsius);
        ImageView fahrenheitIcon = dialogView.findViewById(R.id.ivFahrenheit);

        // Start from the saved unit so confirming without a choice keeps it
        useCelsius = AppPreferences.getInstance(this).getBoolean("temp_unit", true);
        if (useCelsius) {
            celsiusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_radio_checked));
            fahrenheitIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_radio_unchecked));
        } else {
            celsiusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_radio_unchecked));
            fahrenheitIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_radio_checked));
        }
        builder.setView(dialogView);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // requestFeature must be called before the dialog's content is installed, so this has
            // to stay ahead of dialog.show().
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        llCelsius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the pending field and the radio icons change here; nothing is stored until
                // Confirm.
                useCelsius = true;
                celsiusIcon.setImageDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.ic_radio_checked));
                fahrenheitIcon.setImageDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.ic_radio_unchecked));
            }
        });

        llFahrenheit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useCelsius = false;
                celsiusIcon.setImageDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.ic_radio_unchecked));
                fahrenheitIcon.setImageDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.ic_radio_checked));
            }
        });

        tvConfirm.setOnClickListener(v -> onTempUnitConfirmed(dialog, v));

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel, like a tap outside the cancelable dialog, closes it without saving. Any
                // unconfirmed pick left in useCelsius is overwritten from preferences the next
                // time the dialog opens.
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });

        // A dialog that was just created has not been shown yet, so this check always passes here.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * The unit is saved before the event is posted, so any subscriber that reads "temp_unit" when
     * the event arrives sees the new value. The label is refreshed from the same preference.
     */
    public final void onTempUnitConfirmed(AlertDialog dialog, View v) {
        AppPreferences.getInstance(SettingActivity.this).putBoolean("temp_unit", useCelsius);
        updateTempUnitText();
        EventBus.getDefault().post(new TempUnitChangeEvent(true));
        dialog.dismiss();
    }

    /**
     * The toolbar up arrow takes the same exit path as the system back button.
     */
    private void onBackClicked(final View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
