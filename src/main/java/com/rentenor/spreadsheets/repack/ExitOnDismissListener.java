package com.rentenor.spreadsheets.repack;

import android.content.DialogInterface;

/** Closes the screen when the licence dialog goes away. */
final class ExitOnDismissListener implements DialogInterface.OnDismissListener {
	/**
	 * Holds the checker whose activity is closed.
	 */
	private final ValidityChecker checker;

	ExitOnDismissListener(ValidityChecker checker) {
		this.checker = checker;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismiss, whichever way the dialog went away.
		checker.activity.finish();
	}
}
