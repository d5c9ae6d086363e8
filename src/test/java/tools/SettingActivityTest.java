/*
 * Robolectric tests for the settings screen. Brightness needs the write-settings app-op: without
 * it the switch asks for the grant through a dialog and the system settings screen, and with it
 * the switch sets manual brightness and shows a slider that writes the system value. Volume
 * switches and sliders drive the media and ring streams, and switch states are stored so that a
 * newly opened screen restores them. The temperature unit dialog writes its choice and posts a
 * TempUnitChangeEvent only on confirm; the test object subscribes to EventBus to record those
 * events, and tearDown unregisters it after every test.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valsalix.gamebooster.R;
import com.valsalix.gamebooster.ui.SettingActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import events.TempUnitChangeEvent;
import unnamed.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onEvent while this test object is registered on the default EventBus, which only
     * the temperature unit test does.
     */
    private final List<TempUnitChangeEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(TempUnitChangeEvent event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package, and that mode decides whether
     * the screen may write system settings.
     */
    private void writeSettingsMode(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /**
     * Clicks a button on the newest dialog, then idles so the work posted by the click has run
     * before the caller checks anything.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void brightnessSwitchAsksForTheGrant() throws Exception {
        // Brightness starts on automatic and without the grant, so the switch cannot act yet and
        // has to ask.
        writeSettingsMode(AppOpsManager.MODE_ERRORED);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        activity.brightnessSwitch.performClick();
        // Declining leaves the switch off and its slider hidden.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.brightnessSwitch.isChecked());
        assertEquals(View.GONE, activity.brightnessSeekBar.getVisibility());

        activity.brightnessSwitch.performClick();
        // Accepting opens the system write-settings screen for this app's own package.
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction());
        assertEquals("package:" + app.getPackageName(), started.getDataString());
        // back from the system screen without the grant, then with it
        controller.pause().resume();
        assertFalse(activity.brightnessSwitch.isChecked());
        writeSettingsMode(AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        assertTrue(activity.brightnessSwitch.isChecked());
        assertEquals(View.VISIBLE, activity.brightnessSeekBar.getVisibility());
        // Once the grant is there, turning the switch on also moves the mode from automatic to
        // manual.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void grantedBrightnessShowsSliderThatWritesTheSetting() throws Exception {
        writeSettingsMode(AppOpsManager.MODE_ALLOWED);
        SettingActivity activity = open();
        activity.brightnessSwitch.performClick();
        assertTrue(activity.brightnessSwitch.isChecked());
        assertEquals(View.VISIBLE, activity.brightnessSeekBar.getVisibility());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Progress 100 is written straight into SCREEN_BRIGHTNESS, and the switch state is stored
        // under "brightness".
        activity.brightnessSeekBar.setProgress(100);
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(AppPreferences.getInstance(app).getBoolean("brightness", false));

        // A new instance reads the stored switch state, so it opens checked with the slider shown.
        SettingActivity again = open();
        assertTrue(again.brightnessSwitch.isChecked());
        assertEquals(View.VISIBLE, again.brightnessSeekBar.getVisibility());
    }

    @Test
    public void volumeSwitchesAndSliders() {
        SettingActivity activity = open();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The media switch starts checked even though nothing has been stored yet.
        assertTrue(activity.mediaSwitch.isChecked());
        activity.mediaSeekBar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.ringerSeekBar.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        // Progress 0 on the ringer slider is not written, so the ring volume stays at 2.
        activity.ringerSeekBar.setProgress(0);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));

        // Clicking turns both switches off, which hides their sliders and stores the off states
        // that the next instance reads.
        activity.mediaSwitch.performClick();
        activity.ringerSwitch.performClick();
        assertEquals(View.GONE, activity.mediaSeekBar.getVisibility());
        assertEquals(View.GONE, activity.ringerSeekBar.getVisibility());
        SettingActivity again = open();
        assertFalse(again.mediaSwitch.isChecked());
        assertFalse(again.ringerSwitch.isChecked());
        assertEquals(View.GONE, again.mediaSeekBar.getVisibility());
    }

    @Test
    public void tempUnitIsSavedOnlyOnConfirm() {
        EventBus.getDefault().register(this);
        SettingActivity activity = open();
        TextView label = activity.findViewById(R.id.tvTempUnit);
        assertEquals("°C", label.getText().toString());

        // Picking Fahrenheit and then cancelling closes the dialog without writing temp_unit or
        // posting an event.
        activity.findViewById(R.id.llTempUnit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.llFahrenheit).performClick();
        dialog.findViewById(R.id.tvCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(AppPreferences.getInstance(app).contains("temp_unit"));
        assertTrue(events.isEmpty());

        activity.findViewById(R.id.llTempUnit).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.llFahrenheit).performClick();
        // Confirm stores false under temp_unit, meaning Fahrenheit, updates the label and posts
        // exactly one event with its changed flag set.
        dialog.findViewById(R.id.tvConfirm).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(AppPreferences.getInstance(app).getBoolean("temp_unit", true));
        assertEquals("°F", label.getText().toString());
        assertEquals(1, events.size());
        assertTrue(events.get(0).changed);
    }
}
