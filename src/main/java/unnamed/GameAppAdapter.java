package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.gamebooster.R;
import com.valsalix.gamebooster.ui.AddGameActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists installed apps with a CheckBox each. Ticking or unticking a box updates the item and
 * stores the choice at once through AddGameActivity.setGameSelected. filter narrows the rows
 * shown to names containing the query.
 */
public class GameAppAdapter extends RecyclerView.Adapter<GameAppAdapter.ViewHolder> {

    private final AddGameActivity activity;
    /** Every app, in the order given. */
    private final ArrayList<AppItem> allApps;
    /** The apps currently shown. */
    private final ArrayList<AppItem> shownApps;

    public GameAppAdapter(AddGameActivity activity, ArrayList<AppItem> apps) {
        this.activity = activity;
        this.allApps = new ArrayList<>(apps);
        this.shownApps = new ArrayList<>(apps);
    }

    /**
     * Shows only the apps whose name contains the query, ignoring case. An empty query shows all
     * apps again.
     */
    public void filter(String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        shownApps.clear();
        if (needle.isEmpty()) {
            shownApps.addAll(allApps);
        } else {
            for (AppItem app : allApps) {
                if (app.getLabel().toLowerCase(Locale.getDefault()).contains(needle)) {
                    shownApps.add(app);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_add_game_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AppItem app = shownApps.get(position);
        holder.icon.setImageDrawable(app.getIcon());
        holder.name.setText(app.getLabel());
        // The old listener is removed first so that binding a recycled row does not store a
        // change the user never made.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(app.isSelected());
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            app.setSelected(isChecked);
            activity.setGameSelected(app.getPackageName(), isChecked);
        });
        // A tap anywhere on the row toggles its box.
        holder.itemView.setOnClickListener(v -> holder.checkBox.toggle());
    }

    @Override
    public int getItemCount() {
        return shownApps.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ivRowIcon);
            name = itemView.findViewById(R.id.tvRowName);
            checkBox = itemView.findViewById(R.id.cbSelected);
        }
    }
}
