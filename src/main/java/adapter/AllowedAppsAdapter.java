/*
 * Binds each AppItem to a row view and reuses rows the list hands back. The row's three child
 * views are looked up once, when the row is inflated, and kept in a ViewHolder stored as the
 * view's tag. Each bind sets the icon and name, restores the switch from the item, and attaches a
 * listener. That listener writes the new state to both the database and the item, so the row and
 * the stored flag still agree when the row is reused.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.valsalix.gamebooster.R;

import java.util.List;

import model.AppItem;
import storage.NotificationDatabase;

/**
 * Rows of the notification settings list: app icon, name and a switch. Toggling the switch writes
 * the app's allow flag to tbl_allow_notification at once.
 */
public class AllowedAppsAdapter extends ArrayAdapter<AppItem> {

    private final int resource;
    private final LayoutInflater inflater;
    private final NotificationDatabase database;

    private static class ViewHolder {
        ImageView icon;
        TextView name;
        SwitchCompat allowed;
    }

    /**
     * The database is used only by the switch listener. The adapter never opens or closes it.
     */
    public AllowedAppsAdapter(Context context, int resource, List<AppItem> apps, NotificationDatabase database) {
        super(context, resource, apps);
        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
        this.database = database;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the row itself. Passing parent still
            // lets the layout's root parameters apply.
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.ivAllowedAppIcon);
            holder.name = convertView.findViewById(R.id.tvAllowedAppName);
            holder.allowed = convertView.findViewById(R.id.swAllowedApp);
            convertView.setTag(holder);
        } else {
            // A recycled row carries the ViewHolder set in the branch above, so the cast relies on
            // every row coming from this adapter.
            holder = (ViewHolder) convertView.getTag();
        }
        AppItem item = getItem(position);
        if (item != null) {
            holder.icon.setImageDrawable(item.getIcon());
            holder.name.setText(item.getName());
            // The listener is detached first, so setting the state of a recycled row writes nothing.
            holder.allowed.setOnCheckedChangeListener(null);
            holder.allowed.setChecked(item.isAllowed());
            holder.allowed.setOnCheckedChangeListener((buttonView, isChecked) -> {
                database.setAllowed(item.getPackageName(), isChecked);
                // Updating the item means a later rebind of this position shows the new state
                // rather than the value the item was built with.
                item.setAllowed(isChecked);
            });
        }
        return convertView;
    }
}
