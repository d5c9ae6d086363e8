package unnamed;

import android.content.pm.ApplicationInfo;

/**
 * One tile of the Home game grid. Type 0 is a chosen game; type 1 is the trailing "add game"
 * tile, which has an empty package name and no ApplicationInfo.
 */
public class GameItem {

    private final String title;
    private final String packageName;
    private final ApplicationInfo applicationInfo;
    private final int type;

    public GameItem(String title, String packageName, ApplicationInfo applicationInfo, int type) {
        this.title = title;
        this.packageName = packageName;
        this.applicationInfo = applicationInfo;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public int getType() {
        return type;
    }

    /**
     * Two items are equal when they have the same package name, so a package appears in the grid
     * only once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GameItem)) {
            return false;
        }
        GameItem other = (GameItem) o;
        return packageName != null ? packageName.equals(other.packageName) : other.packageName == null;
    }

    @Override
    public int hashCode() {
        return packageName != null ? packageName.hashCode() : 0;
    }
}
