package com.tornetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog that collects a free-text bug comment and passes it to the host activity.
 */
public class BugReportDialogFragment extends DialogFragment {
    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface BugReportListener {
        void handleBugReport(String comment);
    }

    // Use this instance of the interface to deliver action events
    BugReportListener mListener;

    // Override the Fragment.onAttach() method to instantiate the BugReportListener
    @Override
    public void onAttach(Activity activity) {
        // The cast is checked on attach, so a host missing the interface fails when the dialog is
        // shown, not later when Send is pressed.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the BugReportListener so we can send events to the host
            mListener = (BugReportListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement BugReportListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the AlertDialog provides the container. The layout
        // must contain send_feedback_text.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.activity_settings_send_bug_report, null))
                // Add action buttons
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Read when Send is pressed, from the dialog this method builds. An empty
                        // field is passed on as an empty string.
                        String comment = ((EditText)
                                getDialog()
                                        .findViewById(R.id.send_feedback_text)).getText().toString();

                        // mListener is set in onAttach, so it is non-null whenever the dialog is
                        // attached.
                        mListener.handleBugReport(comment);
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
