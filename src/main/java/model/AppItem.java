/*
 * Holds one app's name, package, icon and allow flag. Only the flag can change, which lets the
 * list switch update it in place.
 */
package model;

import android.graphics.drawable.Drawable;

/**
 * An installed app in the notification settings list, with its allow flag.
 */
public class AppItem {

    private final String name;
    private final String packageName;
    private final Drawable icon;
    private boolean allowed;

    public AppItem(String name, String packageName, Drawable icon, boolean allowed) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
        this.allowed = allowed;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isAllowed() {
        return allowed;
    }

    /**
     * Changes only this in-memory value. The stored flag is written separately, through
     * NotificationDatabase.setAllowed.
     */
    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }
}
