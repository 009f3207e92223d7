package com.dalleren.guidatv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dalleren.guidatv.se.R;

/**
 * Dialog shown after a connection error. It offers retry or exit and hands the choice to the host
 * activity.
 */
public class ConnectionErrorDialogFragment extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ConnectionErrorListener {
        void onRetry(DialogFragment dialog);
        void onExit(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    ConnectionErrorListener listener;

    // Override the Fragment.onAttach() method to instantiate the ConnectionErrorListener
    @Override
    public void onAttach(Activity activity) {
        // Casting here makes a host without ConnectionErrorListener fail at attach time, not later
        // on a button press.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ConnectionErrorListener so we can send events to the host
            listener = (ConnectionErrorListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Retry is the positive button and exit the negative. Dismissing the dialog with back or a
        // touch outside calls neither callback.
        builder.setMessage(R.string.errore_connessione)
                .setPositiveButton(R.string.riprova, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Ask the host to retry
                        listener.onRetry(ConnectionErrorDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.esci, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Tell the host the user chose to exit
                        listener.onExit(ConnectionErrorDialogFragment.this);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
