/*
 * Gates the extension on a registration record kept in SharedPreferences named by the key, and
 * skips the check in the companion REPL form. On first run it starts UserListLoader with this
 * instance. Otherwise it reads the saved Registered flag and ExpireDate, and shows a dialog when
 * the user is unregistered or the expiry date has passed. applyUserEntry and markUnregistered set
 * the dialog fields and persist an outcome through saveRegistration.
 */
package com.rentenor.spreadsheets.repack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.ReplForm;

import java.util.ArrayList;

public final class ValidityChecker {

	final Activity activity;

	private final Context context;

	private final boolean isReplForm;

	final String tag;

	final boolean registered;

	final boolean requested;

	boolean verified;

	boolean expired;

	boolean cancelable;

	String contactLink = "https://contact.example/dev";

	String message;

	String buttonText;

	/**
	 * applyUserEntry reads expireDates and contactLinks at the same index, so those lists must
	 * line up entry by entry.
	 */
	ArrayList items = new ArrayList();

	ArrayList expireDates = new ArrayList();

	ArrayList names = new ArrayList();

	ArrayList contactLinks = new ArrayList();

	boolean loading = false;

	boolean notified = false;

	public ValidityChecker(ComponentContainer container, String key) {

		activity = container.$context();

		context = container.$context();

		isReplForm = container.$form() instanceof ReplForm;

		tag = key;

		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences pref = context.getSharedPreferences(tag, 0);

		registered = pref.getBoolean("Registered", false);

		requested = pref.getBoolean("Requested", false);

		// The check is skipped in the companion (REPL) form
		if (!isReplForm) {

			if (!requested) {

				Log.d(tag, "Requesting user list for the first time.");

				new Thread(new UserListLoader(this)).start();

			} else {

				if (registered) {

					contactLink = pref.getString("ContactLink", "https://contact.example/dev/");

					long expireDate = pref.getLong("ExpireDate", 0L);

					// Integer division truncates toward zero, so an expiry 12 hours past gives
					// -43200000 / 86400000 = 0 and still counts as valid.
					int remain = (int) ((expireDate - System.currentTimeMillis()) / 86400000L);

					if (remain < 0) {

						Log.e(tag, "User has no more validity, need to renew.");

						// An expired user may cancel the dialog, while an unregistered one may
						// not.
						cancelable = true;

						message = "Extension validity expired! Please renew validity from the extension developer.";

						buttonText = "Renew";

						showDialog();

					} else {

						Log.d(tag, "User is verified");

					}

				} else {

					Log.e(tag, "User is not in list.");

					cancelable = false;

					message = "You are not registered user! Please buy this extension from the developer.";

					buttonText = "Buy";

					showDialog();

				}

			}

		}

	}

	final void applyUserEntry(int i) {

		verified = true;

		cancelable = true;

		contactLink = "https://" + (String) this.contactLinks.get(i);

		Log.d(this.tag, "Got contact link is: " + this.contactLink);

		// A non-numeric entry makes Long.valueOf throw NumberFormatException.
		long d = Long.valueOf((String) this.expireDates.get(i));

		int remain = (int) ((d - System.currentTimeMillis()) / 86400000L);

		Log.d(this.tag, "Got validity is: " + String.valueOf(d));

		Log.d(this.tag, "Remain days: " + String.valueOf(remain));

		// Saved before the expiry check, so an expired user is still recorded as registered, and
		// the remaining days are recomputed on the next launch.
		saveRegistration(true, true, this.contactLink, d);

		if (remain < 0) {

			Log.e(this.tag, "User has no more validity, need to renew");

			this.expired = true;

			this.message = "Extension validity expired! Please renew validity from the extension developer.";

			this.buttonText = "Renew";

		} else {

			Log.d(this.tag, "User is verified");

			this.expired = false;

		}

	}

	final void saveRegistration(boolean registered, boolean requested, String link, long expireDate) {

		SharedPreferences pref = this.context.getSharedPreferences(this.tag, 0);

		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean("Registered", registered);

		editor.putBoolean("Requested", requested);

		// With an empty link, the stored expiry date and link are left as they were, which is the
		// case markUnregistered uses.
		if (!link.isEmpty()) {

			editor.putLong("ExpireDate", expireDate);

			editor.putString("ContactLink", link);

		}

		// commit writes synchronously, so the flags are stored before this returns.
		editor.commit();

	}

	final void markUnregistered() {

		saveRegistration(false, true, "", 0L);

		this.verified = false;

		this.cancelable = false;

		this.message = "You are not registered user! Please buy this extension from the developer.";

		this.buttonText = "Buy";

	}

	final void showDialog() {

		AlertDialog dialog = (new AlertDialog.Builder(this.context, 5)).create();

		dialog.setTitle(this.tag + " Extension");

		dialog.setMessage(this.message);

		dialog.setCancelable(this.cancelable);

		// -2 is the negative button, -1 the positive one
		dialog.setButton(-2, "Exit", new ExitOnClickListener(this));

		dialog.setButton(-1, this.buttonText, new OpenUrlClickListener(this));

		dialog.setOnDismissListener(new ExitOnDismissListener(this));

		dialog.setOnCancelListener(new ExitOnCancelListener(this));

		dialog.show();

	}

}
