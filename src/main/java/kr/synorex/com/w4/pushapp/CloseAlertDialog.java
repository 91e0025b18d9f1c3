/*
 * Asks the user to confirm closing the app. Only the positive button acts: it hands the decision
 * to the hosting MainActivity's doClose(). The negative button has no listener and only dismisses
 * the dialog.
 */
package kr.synorex.com.w4.pushapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class CloseAlertDialog extends DialogFragment {
    public static CloseAlertDialog newInstance() {
        return new CloseAlertDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive listener casts getActivity() to MainActivity, so this dialog has to be
        // shown from that activity or the click throws ClassCastException.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.close_question)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)getActivity()).doClose();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
