package com.rentenor.spreadsheets.repack;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** The licence dialog's Buy/Renew button: opens the developer's contact link in a browser. */
final class OpenUrlClickListener implements DialogInterface.OnClickListener {
	/**
	 * Holds the checker that supplies the activity and contactLink.
	 */
	private final ValidityChecker checker;

	OpenUrlClickListener(ValidityChecker checker) {
		this.checker = checker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// ACTION_VIEW leaves it to the system to pick an app for contactLink.
		checker.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(checker.contactLink)));
	}
}
