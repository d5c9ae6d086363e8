package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsalix.gamebooster.R;

import java.util.ArrayList;

/**
 * Fills the Home GridView: each game shows its launcher icon and name, and the type 1 tile shows
 * the add icon with its title. The list is the caller's own, so removals here change it too.
 */
public class GameGridAdapter extends BaseAdapter {

    private final ArrayList<GameItem> items;
    private final LayoutInflater inflater;
    private final PackageManager packageManager;

    public GameGridAdapter(Context context, ArrayList<GameItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.packageManager = context.getPackageManager();
    }

    /**
     * Takes the item out of the list and redraws the grid.
     */
    public void remove(GameItem item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_game_grid, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.ivGameIcon);
            holder.name = convertView.findViewById(R.id.tvGameName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GameItem item = items.get(position);
        holder.name.setText(item.getTitle());
        if (item.getType() == 1 || item.getApplicationInfo() == null) {
            holder.icon.setImageResource(item.getType() == 1
                    ? R.drawable.ic_add_game : R.drawable.ic_android_default);
        } else {
            holder.icon.setImageDrawable(packageManager.getApplicationIcon(item.getApplicationInfo()));
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
