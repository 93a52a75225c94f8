/*
 * Builds a yes/no alert dialog whose message, visible buttons and identifying number are fixed
 * when it is created and read back when the dialog is drawn. create stores all four values in the
 * fragment's argument bundle, which the framework keeps across recreation, and onCreateDialog
 * rebuilds the AlertDialog from it. onAttach casts the host activity to DialogListener, and each
 * button click forwards the stored dialogId to that listener so one activity can tell several
 * dialogs apart.
 */
package com.brimevik.plugin.kioskconnect.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Generic dialog returning positive and negative button click to a listener.
 */
public class MessageDialogFragment extends DialogFragment {

	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE_OPTION = "positive";
	private static final String ARG_NEGATIVE_OPTION = "negative";
	private static final String ARG_DIALOG_ID = "dialogId";

	/**
	 * Implemented by the host activity; each method receives the dialogId given to create.
	 */
	public interface DialogListener {
		
		public void onPositiveButtonClicked(int dialogId);
		public void onNegativeButtonClicked(int dialogId);
	}
	
	/**
	 * Assigned in onAttach, so it is set before any button can be clicked.
	 */
	private DialogListener listener;
	
	/**
	 * If both show flags are false the dialog shows only the message and no buttons.
	 */
	public static DialogFragment create(int messageStringResource, boolean showPositiveOption, boolean showNegativeOption, int dialogId) {
		MessageDialogFragment dialog = new MessageDialogFragment();
	    Bundle args = new Bundle();
	    args.putInt(ARG_MESSAGE, messageStringResource);
	    args.putBoolean(ARG_POSITIVE_OPTION, showPositiveOption);
	    args.putBoolean(ARG_NEGATIVE_OPTION, showNegativeOption);
	    args.putInt(ARG_DIALOG_ID, dialogId);
	    
	    dialog.setArguments(args);
	    return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    int stringResource = getArguments().getInt(ARG_MESSAGE);
	    boolean positiveOption = getArguments().getBoolean(ARG_POSITIVE_OPTION);
	    boolean negativeOption = getArguments().getBoolean(ARG_NEGATIVE_OPTION);
	    // Final so the click listeners below can capture it; a missing entry would read as 0.
	    final int dialogId = getArguments().getInt(ARG_DIALOG_ID);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    // The value stored by create is a string resource id, resolved to text here.
	    builder.setMessage(getString(stringResource));
	    
	    if (positiveOption) {
		    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               listener.onPositiveButtonClicked(dialogId);
		           }
		    });
	    } 
	    
	    if (negativeOption) {
		    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   listener.onNegativeButtonClicked(dialogId);
		           }
		    });
	    }
	    
	    return builder.create();
	}
	
	@Override
	public void onAttach(Activity activity) {
        // A host that is not a DialogListener fails here, at attach time, rather than on the first
        // click.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogListener so we can send events to the host
        	listener = (DialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement DialogListener");
        }
	}
}
