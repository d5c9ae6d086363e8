package unnamed;

import android.graphics.drawable.Drawable;

/**
 * One action of an ActionPopupMenu: the id handed back to the listener, its title and its icon.
 */
public class PopupMenuItem {

    private final int id;
    private final String title;
    private final Drawable icon;

    public PopupMenuItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
