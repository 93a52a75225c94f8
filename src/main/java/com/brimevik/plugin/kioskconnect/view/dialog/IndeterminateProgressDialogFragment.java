package com.brimevik.plugin.kioskconnect.view.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Progress dialog without a known end, showing one message.
 */
public class IndeterminateProgressDialogFragment extends DialogFragment {

	private static final String ARG_MESSAGE = "message";

	/**
	 * The message is kept in the arguments bundle, so it survives fragment re-creation.
	 */
	public static DialogFragment create(int messageResourceId) {
		IndeterminateProgressDialogFragment dialog = new IndeterminateProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_MESSAGE, messageResourceId);

		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only instances made by create carry the arguments read here. A fragment built with the
		// plain constructor has no message id to look up.
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(getArguments().getInt(ARG_MESSAGE)));
		return dialog;
	}
}
