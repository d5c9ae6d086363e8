/*
 * Robolectric test for the tools tab of the home screen. It opens the home activity, selects the
 * second tab and idles so that the tab's views exist, then clicks each tool entry and checks which
 * activity that click started. The entries and screens arrays pair up by index, and the started
 * activities are read off the application's queue in order.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.tool.deviceinfo.DeviceInfoActivity;
import com.tool.nsmanager.ui.SplashNotificationActivity;
import com.valsalix.gamebooster.R;
import com.valsalix.gamebooster.ui.HomeActivity;
import com.valsalix.gamebooster.ui.SettingActivity;
import com.valsalix.gamebooster.ui.WidgetsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {

    @Test
    public void toolEntriesOpenTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drops any activity starts queued while the home screen was being set up, so the first
        // read matches the first click.
        app.clearNextStartedActivities();
        int[] entries = {R.id.llDeviceInfo, R.id.llWidgets, R.id.llNotificationManager, R.id.llSettings};
        Class<?>[] screens = {DeviceInfoActivity.class, WidgetsActivity.class, SplashNotificationActivity.class, SettingActivity.class};
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            Intent started = app.getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
