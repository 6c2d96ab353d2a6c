/*
 * Builds an AlertDialog from integer resource ids kept in the fragment's arguments and forwards
 * both button clicks and the show event to whichever activity hosts the fragment at that moment.
 * The host opts in by implementing either nested listener interface. Each callback carries
 * getTag(), so one activity can tell several dialogs apart.
 */
package jp.quamerix.okica.machinaka;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shows a dialog built from its arguments: title, message, label_positive and label_negative
 * (string ids) and, when present, layout (a layout id shown in the dialog). Button clicks and the
 * dialog's showing are handed to the host activity together with this fragment's tag.
 */
public class CommonDialogFragment extends DialogFragment {

    /**
     * Callback contracts for the host activity; it may implement either, both or neither, and a
     * callback it lacks is skipped without error.
     */
    public interface CommonDialogInterface {
        interface onClickListener {
            void onDialogButtonClick(String tag, Dialog dialog, int which);
        }

        interface onShowListener {
            void onDialogShow(String tag, Dialog dialog);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // One listener serves both buttons; which is DialogInterface.BUTTON_POSITIVE or
        // BUTTON_NEGATIVE, and the host branches on that value.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity is looked up when the click happens, not captured when the dialog
                // is built.
                if (getActivity() instanceof CommonDialogInterface.onClickListener) {
                    ((CommonDialogInterface.onClickListener) getActivity()).onDialogButtonClick(getTag(), (Dialog) dialog, which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setMessage(args.getInt("message"))
                .setPositiveButton(args.getInt("label_positive"), listener)
                .setNegativeButton(args.getInt("label_negative"), listener);
        // The layout key is optional; only its presence decides whether a custom view is added to
        // the dialog.
        if (args.containsKey("layout")) {
            builder.setView(args.getInt("layout"));
        }
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (getActivity() instanceof CommonDialogInterface.onShowListener) {
                    ((CommonDialogInterface.onShowListener) getActivity()).onDialogShow(getTag(), dialog);
                }
            }
        });
        return dialog;
    }
}
