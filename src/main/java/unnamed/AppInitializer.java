package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.valsalix.gamebooster.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Start-up work that SplashActivity runs off the main thread.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    /**
     * Fills App.packageList with the installed user apps other than this one.
     */
    public static void initialize(Context context) {
        List<String> packages = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (AppUtils.isUserApp(info) && !info.packageName.equals(context.getPackageName())) {
                packages.add(info.packageName);
            }
        }
        App.packageList = packages;
    }
}
