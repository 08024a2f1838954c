package com.rentenor.spreadsheets.repack;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the developer's user list (lines of "package name,expiry in epoch millis,contact link
 * without https://") for the checker, and shows its dialog once when the app is not verified or
 * its validity has expired.
 */
final class UserListLoader implements Runnable {
	/**
	 * Fetched on every run; the list has no local copy.
	 */
	static final String USER_LIST_URL = "https://licence.example/spreadsheets/users.csv";

	private final ValidityChecker checker;

	UserListLoader(ValidityChecker checker) {
		this.checker = checker;
	}

	@Override
	public void run() {
		// Cleared in finally, so a failed read never leaves loading stuck true.
		checker.loading = true;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(USER_LIST_URL).openConnection();
			// 15 s each for connecting and reading, so an unreachable list ends in the catch
			// instead of hanging the thread.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// Limit 3 keeps commas inside the contact link; a line with fewer than two commas
				// throws and, like any failure, counts as unregistered.
				String[] item = line.split(",", 3);
				// Entries are appended to the checker's lists without clearing them first.
				checker.items.add(item);
				checker.names.add(item[0].trim());
				checker.expireDates.add(item[1].trim());
				checker.contactLinks.add(item[2].trim());
			}
			in.close();
			// Matches this app's package name exactly; with duplicate entries the first one
			// counts.
			int i = checker.names.indexOf(checker.activity.getPackageName());
			if (i >= 0) {
				checker.applyUserEntry(i);
			} else {
				checker.markUnregistered();
			}
		} catch (Exception e) {
			Log.e(checker.tag, "User list not read: " + e.getMessage());
			checker.markUnregistered();
		} finally {
			checker.loading = false;
		}
		// Checked after the finally so a failed read also shows the dialog.
		if ((!checker.verified || checker.expired) && !checker.notified) {
			// Set before posting so the dialog is shown at most once per checker.
			checker.notified = true;
			checker.activity.runOnUiThread(checker::showDialog);
		}
	}
}
