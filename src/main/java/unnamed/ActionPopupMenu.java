package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valsalix.gamebooster.R;

import java.util.ArrayList;

/**
 * A small popup of actions shown under an anchor view, one row (icon and title) per item. Tapping
 * a row calls the listener with the row's position and the item's id, then closes the popup.
 */
public class ActionPopupMenu {

    private final Context context;
    private final int orientation;
    private final ArrayList<PopupMenuItem> items = new ArrayList<>();
    private OnItemSelectedListener listener;
    private PopupWindow popupWindow;

    public interface OnItemSelectedListener {
        void onItemSelected(ActionPopupMenu menu, int position, int actionId);
    }

    /**
     * @param orientation 0 stacks the items as rows; any other value puts them side by side.
     */
    public ActionPopupMenu(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    public void addItem(PopupMenuItem item) {
        items.add(item);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the rows from the items added so far and shows them below the anchor. A popup that
     * is still open is closed first.
     */
    public void show(View anchor) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(orientation == 0 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final PopupMenuItem item = items.get(i);
            View row = inflater.inflate(R.layout.item_popup_menu, container, false);
            ImageView icon = row.findViewById(R.id.ivPopupIcon);
            TextView title = row.findViewById(R.id.tvPopupTitle);
            icon.setImageDrawable(item.getIcon());
            title.setText(item.getTitle());
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemSelected(ActionPopupMenu.this, position, item.getId());
                }
                dismiss();
            });
            container.addView(row);
        }

        popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is needed for a tap outside the popup to close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.white)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(8f);
        popupWindow.showAsDropDown(anchor);
    }

    private void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
