package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;
import com.valsalix.gamebooster.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Places Unity banners in the screens' llAd. Screens stack (Home opens Add game or Device info),
 * each with its own banner, and each calls destroy from its onDestroy; so destroy takes the
 * banners of the screens already destroyed and leaves those of the screens still open.
 */
public final class BannerAdManager {
    private static BannerAdManager instance;

    /**
     * The banners shown, with the screen each one is in.
     */
    private final Map<BannerView, Activity> banners = new LinkedHashMap<>();

    private BannerAdManager() {
    }

    public static synchronized BannerAdManager getInstance() {
        if (instance == null) {
            instance = new BannerAdManager();
        }
        return instance;
    }

    /**
     * Creates a standard 320x50 banner for the placement, adds it to the activity's llAd and
     * loads it. Nothing happens on a screen without llAd.
     */
    public void showBanner(Activity activity, String placementId) {
        LinearLayout adLayout = activity.findViewById(R.id.llAd);
        if (adLayout == null) {
            return;
        }
        BannerView banner = new BannerView(activity, placementId, new UnityBannerSize(320, 50));
        adLayout.addView(banner);
        banners.put(banner, activity);
        banner.load();
    }

    /**
     * Destroys the current banner, that of the screen being destroyed (isDestroyed is already
     * true in onDestroy). A screen that showed no banner leaves the others alone.
     */
    public void destroy() {
        Iterator<Map.Entry<BannerView, Activity>> it = banners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BannerView, Activity> entry = it.next();
            if (entry.getValue().isDestroyed()) {
                entry.getKey().destroy();
                it.remove();
            }
        }
    }
}
