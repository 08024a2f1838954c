package com.rentenor.spreadsheets.repack;

import android.content.DialogInterface;

/** Closes the screen when the licence dialog is cancelled. */
final class ExitOnCancelListener implements DialogInterface.OnCancelListener {
	/**
	 * Holds the checker whose activity is closed.
	 */
	private final ValidityChecker checker;

	ExitOnCancelListener(ValidityChecker checker) {
		this.checker = checker;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Any cancel, e.g. the back button, closes the screen the checker was made for.
		checker.activity.finish();
	}
}
