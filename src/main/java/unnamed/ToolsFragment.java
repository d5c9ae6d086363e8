/*
 * Builds the Tools tab from fragment_tools and gives four rows a click handler that starts one
 * tool screen each through an explicit Intent. onCreateView does all the wiring, and newInstance
 * is a plain factory with no arguments.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tool.deviceinfo.DeviceInfoActivity;
import com.tool.nsmanager.ui.SplashNotificationActivity;
import com.valsalix.gamebooster.R;
import com.valsalix.gamebooster.ui.SettingActivity;
import com.valsalix.gamebooster.ui.WidgetsActivity;

/**
 * The Tools tab: one entry for each tool screen.
 */
public class ToolsFragment extends Fragment {

    public static ToolsFragment newInstance() {
        return new ToolsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tools, container, false);
        openOnClick(v, R.id.llDeviceInfo, DeviceInfoActivity.class);
        openOnClick(v, R.id.llWidgets, WidgetsActivity.class);
        openOnClick(v, R.id.llNotificationManager, SplashNotificationActivity.class);
        openOnClick(v, R.id.llSettings, SettingActivity.class);
        return v;
    }

    /**
     * The row is looked up under the freshly inflated root, so each id passed must exist in
     * fragment_tools or the listener call fails; requireContext runs at tap time, while the
     * fragment is attached.
     */
    private void openOnClick(View root, int id, Class<?> screen) {
        root.findViewById(id).setOnClickListener(view -> startActivity(new Intent(requireContext(), screen)));
    }
}
