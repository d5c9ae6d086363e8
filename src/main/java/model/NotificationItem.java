package model;

import android.graphics.drawable.Drawable;

/**
 * One entry of the notification list: a stored row plus the icon of its app.
 */
public class NotificationItem {

    private final int id;
    private final int postId;
    private final String packageName;
    private final String postTime;
    private final String title;
    private final Drawable icon;
    private final String text;

    public NotificationItem(int id, int postId, String packageName, String postTime, String title, Drawable icon, String text) {
        this.id = id;
        this.postId = postId;
        this.packageName = packageName;
        this.postTime = postTime;
        this.title = title;
        this.icon = icon;
        this.text = text;
    }

    /** The row id in tbl_notification. */
    public int getId() {
        return id;
    }

    /** The notification's post id, under which NSForegroundService keeps its PendingIntent. */
    public int getIntentKey() {
        return postId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPostTime() {
        return postTime;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }
}
