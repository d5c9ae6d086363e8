package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valsalix.gamebooster.R;

/**
 * Explains that the widgets draw over other apps and opens this app's "display over other apps"
 * settings page. Shown only from API 23, where that page exists.
 */
public class OverlayPermissionDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.overlay_permission_message)
                .setPositiveButton(R.string.overlay_permission_open,
                        (dialog, which) -> openOverlaySettings())
                .create();
    }

    private void openOverlaySettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + requireContext().getPackageName()));
        startActivity(intent);
        dismiss();
    }
}
