/*
 * Binds each NotificationItem to a row, inflating a new row only when the list offers none to
 * reuse. The row's four child views are kept in a ViewHolder stored as the view's tag. Each bind
 * overwrites all four fields, so nothing from the row's previous item stays visible. The rows are
 * display-only: nothing here handles clicks.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsalix.gamebooster.R;

import java.util.List;

import model.NotificationItem;

/**
 * Rows of the notification manager list: app icon, title, text and the time it was posted.
 */
public class NotificationAdapter extends ArrayAdapter<NotificationItem> {

    private final int resource;
    private final LayoutInflater inflater;

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView text;
        TextView time;
    }

    /**
     * ArrayAdapter shows this list directly, so adding to it and then calling notifyDataSetChanged
     * makes the list longer.
     */
    public NotificationAdapter(Context context, int resource, List<NotificationItem> items) {
        super(context, resource, items);
        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.ivNotificationIcon);
            holder.title = convertView.findViewById(R.id.tvNotificationTitle);
            holder.text = convertView.findViewById(R.id.tvNotificationText);
            holder.time = convertView.findViewById(R.id.tvNotificationTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NotificationItem item = getItem(position);
        if (item != null) {
            holder.icon.setImageDrawable(item.getIcon());
            holder.title.setText(item.getTitle());
            holder.text.setText(item.getText());
            // The post time is the stored text and is shown as it is, with no formatting here.
            holder.time.setText(item.getPostTime());
        }
        return convertView;
    }
}
