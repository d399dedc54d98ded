/*
 * Shows a one-button dialog whose message comes from the fragment's arguments under MESSAGE_KEY,
 * with the button text passed through the locale lookup. Pressing the button or cancelling the
 * dialog calls the optional finish listener; the button also dismisses the dialog.
 */
package com.sollavo.v2.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

public class MessageDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Key under which the caller puts the message string into the arguments bundle before showing
     * the dialog.
     */
    public static final String MESSAGE_KEY = "dialog_message";

    TextView dialogMessage;
    Button positiveButton;

    /**
     * Held only in a field, not in the arguments, so a fragment the system recreates starts
     * without a listener.
     */
    MessageDialog.onFinishMessageDialogListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.message_dialog, null, false);
        initControls(contentView);

        // The arguments must have been set; a missing key gives null, which shows as empty text.
        String message = getArguments().getString(MESSAGE_KEY);
        dialogMessage.setText(message);

        adb.setView(contentView);
        return adb.create();
    }

    /**
     * Back or outside-touch cancelling reports completion the same way as the button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onFinishedMessageDialog();
        }
    }

    private void initControls(View contentView) {
        dialogMessage = (TextView) contentView.findViewById(R.id.message_dialog_message);
        positiveButton = (Button) contentView.findViewById(R.id.message_dialog_positive);
        positiveButton.setOnClickListener(this);

        getLocalisation();
    }

    /**
     * The text already in the inflated layout serves as the lookup key for the localized label.
     */
    private void getLocalisation() {
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
    }

    public void setOnFinishMessageDialogListener(MessageDialog.onFinishMessageDialogListener listener) {
        this.listener = listener;
    }

    /**
     * dismiss does not pass through onCancel, so a button press calls the listener only once.
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onFinishedMessageDialog();
        }
        dismiss();
    }

    public interface onFinishMessageDialogListener {
        void onFinishedMessageDialog();
    }
}
