/*
 * Dialog offering an update. The Builder puts title, message and theme into the fragment
 * arguments, and onCreateDialog reads them back, so a recreated fragment rebuilds the same dialog.
 * The click listener is a plain field, not an argument, so it has to be set on each instance.
 */
package garteto.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * Offers a newer version: title, message and an update button that runs {@link #clickListener}.
 */
public class UpdateDialog extends DialogFragment {
    public View.OnClickListener clickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Theme 0 makes AlertDialog.Builder use the default alert theme.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), args.getInt("theme"))
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton("Update", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // getButton returns the button only once the dialog is shown, which is why this
                // runs in onShow.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clickListener);
            }
        });
        return dialog;
    }

    public static class Builder {
        /**
         * Set directly before build(); a null value is stored as null.
         */
        public String title;
        public String message;
        private int style;
        private int theme;

        public Builder() {
        }

        public Builder setTheme(int style, int theme) {
            this.style = style;
            this.theme = theme;
            return this;
        }

        public UpdateDialog build() {
            UpdateDialog dialog = new UpdateDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            // A non-zero theme wins. Example: setTheme(7, 0) stores 7, and setTheme(7, 9) stores
            // 9.
            args.putInt("theme", theme != 0 ? theme : style);
            dialog.setArguments(args);
            return dialog;
        }
    }
}
