package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * An installed, launchable app in the add-game list, with whether it is chosen as a game. The
 * icon is loaded from the PackageManager the first time a row asks for it and then kept.
 */
public class AppItem {

    private final String label;
    private final String packageName;
    private final ApplicationInfo applicationInfo;
    private final PackageManager packageManager;
    private Drawable icon;
    private boolean selected;

    public AppItem(String label, String packageName, ApplicationInfo applicationInfo,
                   PackageManager packageManager) {
        this.label = label;
        this.packageName = packageName;
        this.applicationInfo = applicationInfo;
        this.packageManager = packageManager;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Drawable getIcon() {
        if (icon == null) {
            icon = packageManager.getApplicationIcon(applicationInfo);
        }
        return icon;
    }

    /**
     * Two items are equal when they have the same package name, so each app is listed once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AppItem)) {
            return false;
        }
        AppItem other = (AppItem) o;
        return packageName != null ? packageName.equals(other.packageName) : other.packageName == null;
    }

    @Override
    public int hashCode() {
        return packageName != null ? packageName.hashCode() : 0;
    }
}
