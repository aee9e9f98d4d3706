/*
 * Builds a two-button alert from a title and message that must be set before the dialog is shown.
 * Each click reports the choice once through onAnswer. Subclasses override onAnswer to add
 * receivers. The base class delivers only to a target fragment set with setTargetFragment.
 */
package com.gartenex.CPenNote.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Asks a question; the answer goes to the target fragment's onActivityResult with the target
 * request code, as RESULT_OK for the positive button and RESULT_CANCELED for the negative one.
 */
public class YesNoDialog extends DialogFragment {

	private String mTitle;
	private String mMessage;
	/**
	 * Package-private so subclasses in this package can relabel the buttons before the dialog is
	 * built.
	 */
	String mPositiveText = "Yes";
	String mNegativeText = "No";

	public void SetDialogInfo(String title, String message) {
		mTitle = title;
		mMessage = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(mTitle)
				.setMessage(mMessage)
				.setPositiveButton(mPositiveText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button always maps to true and the negative button to
						// false, whatever their labels read.
						onAnswer(true);
					}
				})
				.setNegativeButton(mNegativeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onAnswer(false);
					}
				})
				.create();
	}

	protected void onAnswer(boolean yes) {
		// With no target the base class drops the answer, though an overriding subclass may still
		// act on it.
		Fragment target = getTargetFragment();
		if (target != null) {
			target.onActivityResult(getTargetRequestCode(), yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		}
	}
}
