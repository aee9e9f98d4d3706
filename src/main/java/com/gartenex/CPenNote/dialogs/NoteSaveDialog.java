/*
 * Turns the yes/no dialog into the save question. It relabels the buttons and, after the usual
 * delivery to the target fragment, also hands the answer to the hosting activity, which must
 * implement NoteSaveDialogListener.
 */
package com.gartenex.CPenNote.dialogs;

/**
 * The OK / NO question asked before a note is saved. Besides the target fragment, the activity
 * hears the answer through NoteSaveDialogListener.
 */
public class NoteSaveDialog extends YesNoDialog {

	public interface NoteSaveDialogListener {
		void onFinishEditDialog(boolean wantToSave);
	}

	/**
	 * The tag names the question asked; the buttons read OK and NO.
	 */
	public void SetDialogInfo(String title, String message, String tag) {
		SetDialogInfo(title, message);
		// Set after the base setter, so these labels replace Yes and No before onCreateDialog
		// reads them.
		mPositiveText = "OK";
		mNegativeText = "NO";
	}

	@Override
	protected void onAnswer(boolean wantToSave) {
		// The base call runs first, so a target fragment hears the answer before the activity
		// does.
		super.onAnswer(wantToSave);
		((NoteSaveDialogListener) getActivity()).onFinishEditDialog(wantToSave);
	}
}
