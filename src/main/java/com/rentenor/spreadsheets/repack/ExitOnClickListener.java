package com.rentenor.spreadsheets.repack;

import android.content.DialogInterface;

/** The licence dialog's Exit button: closes the screen. */
final class ExitOnClickListener implements DialogInterface.OnClickListener {
	/**
	 * Holds the checker whose activity is closed.
	 */
	private final ValidityChecker checker;

	ExitOnClickListener(ValidityChecker checker) {
		this.checker = checker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Closes the screen whichever button index was pressed.
		checker.activity.finish();
	}
}
