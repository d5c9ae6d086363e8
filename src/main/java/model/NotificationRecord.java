package model;

/**
 * One stored row of tbl_notification, as read back by NotificationDatabase.getPage.
 */
public class NotificationRecord {

    private final int id;
    private final int postId;
    private final String packageName;
    private final String postTime;
    private final String title;
    private final String text;

    public NotificationRecord(int id, int postId, String packageName, String postTime, String title, String text) {
        this.id = id;
        this.postId = postId;
        this.packageName = packageName;
        this.postTime = postTime;
        this.title = title;
        this.text = text;
    }

    /** The row id. */
    public int getId() {
        return id;
    }

    /** The notification's own id, the key of its PendingIntent. */
    public int getPostId() {
        return postId;
    }

    public String getPackageName() {
        return packageName;
    }

    /** The datetime text formatted when the row was stored. */
    public String getPostTime() {
        return postTime;
    }

    public String getTitle() {
        return title;
    }

    /** The subtitle column. */
    public String getText() {
        return text;
    }
}
