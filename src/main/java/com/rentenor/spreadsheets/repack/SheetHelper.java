/*
 * Shared helpers for the sheet requests. It loads the cached sheet JSON from SharedPreferences
 * into SpreadSheets.sheetJson, which readers must do before parsing it. It also builds URL-encoded
 * form bodies, posts them to the script, and scrambles and unscrambles text. Each of the two
 * argument-taking constructors starts a thread that finds a column's 1-based position in the
 * cached "names". It then hands that position to ColumnDeleter or CellUpdater, or reports Failed.
 */
package com.rentenor.spreadsheets.repack;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.rentenor.spreadsheets.SpreadSheets;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SheetHelper {

	public SheetHelper() {

	}

	public SheetHelper(String columnName) {

		new Thread(() -> {

			loadJson();

			List<String> names = new ArrayList<>();

			try {

				// If nothing is cached, sheetJson is empty, so this constructor throws and the
				// catch reports Failed("DeleteColumn").
				JSONArray jsonNames = new JSONObject(SpreadSheets.sheetJson).getJSONArray("names");

				for (int i = 0; i < jsonNames.length(); i++) {

					names.add(jsonNames.getString(i));
					
				}

				// indexOf is 0-based, so a name at index 2 becomes column 3; blank names count
				// toward the position.
				int index = names.indexOf(columnName);

				if (index >= 0) {

					new ColumnDeleter(index + 1, columnName);

				} else {

					SpreadSheets.activity.runOnUiThread(() -> SpreadSheets.instance.Failed("DeleteColumn", "Maybe column not found!"));

				}

			} catch (Exception e) {

				SpreadSheets.activity.runOnUiThread(() -> SpreadSheets.instance.Failed("DeleteColumn", e.getMessage()));

			}

		}).start();

	}

	public SheetHelper(String columnName, int row, String value) {

		new Thread(() -> {

			loadJson();

			List<String> names = new ArrayList<>();

			try {

				JSONArray jsonNames = new JSONObject(SpreadSheets.sheetJson).getJSONArray("names");

				for (int i = 0; i < jsonNames.length(); i++) {

					names.add(jsonNames.getString(i));
				}

				int index = names.indexOf(columnName);

				if (index >= 0) {

					// The row is passed through unchanged; only the column name is resolved here.
					new CellUpdater(index + 1, row, value, columnName);

				} else {

					SpreadSheets.activity.runOnUiThread(() -> SpreadSheets.instance.Failed("UpdateCell", "Maybe column not found!"));

				}

			} catch (Exception e) {

				SpreadSheets.activity.runOnUiThread(() -> SpreadSheets.instance.Failed("UpdateCell", e.getMessage()));

			}

		}).start();

	}

	public static int getTotalRows() {

		SharedPreferences prefs = SpreadSheets.appContext.getSharedPreferences(SpreadSheets.nameSpace, Context.MODE_PRIVATE);

		// Returns 0 when no total has been stored.
		return prefs.getInt("TotalRows", 0);

	}

	// Base64-encodes the text, pads it with random characters, shifts every char by the numeric key and Base64-encodes again
	public static String encrypt(String text, String shift, String cryptKey) {

		String result = text;

		try {

			// A non-numeric shift throws, and the exception message is returned in place of the
			// encoded text.
			int k = Integer.parseInt(shift);

			StringBuffer ret = new StringBuffer();

			byte[] bEncode = Base64.encode(result.getBytes(), Base64.DEFAULT);

			result = new String(bEncode);

			StringBuffer buffer = new StringBuffer(result);

			String r = UUID.randomUUID().toString().replace("-", "");

			// The first five random hex chars are appended and the whole buffer reversed, so they
			// end up in front of the reversed Base64.
			buffer.append(r.substring(0, 5)).reverse();

			// Five more random chars go at the end. Whitespace, including the line breaks
			// Base64.DEFAULT inserts, is stripped, each '=' becomes "@@", and the key is appended.
			result = buffer.append(r.substring(4, 9)).toString().replaceAll("\\s+", "").replaceAll("=", "@@") + cryptKey;

			for (char ch : result.toCharArray()) {

				// The (char) cast wraps modulo 65536, so any int shift maps every char to some
				// char.
				ret.append((char) (ch + k));

			}

			bEncode = Base64.encode(ret.toString().getBytes(), Base64.DEFAULT);

			result = new String(bEncode);

		} catch (Exception e) {

			result = e.getMessage();

		}

		return result;

	}

	// Builds a URL-encoded form body from the entries of the JSON object
	protected static String toFormBody(JSONObject params) throws UnsupportedEncodingException, JSONException {

		boolean isFirst = true;

		StringBuilder postData = new StringBuilder();

		// Pairs are written in the order keys() yields them, joined by '&'; URLEncoder turns
		// spaces into '+'.
		Iterator<String> keys = params.keys();

		while (keys.hasNext()) {

			String key = keys.next();

			Object val = params.get(key);

			if (isFirst) {

				isFirst = false;

			} else {

				postData.append("&");

			}

			postData.append(URLEncoder.encode(key, "UTF-8"));

			postData.append("=");

			// Each value is sent as its toString, so numbers such as the row become plain digits.
			postData.append(URLEncoder.encode(val.toString(), "UTF-8"));

		}

		return postData.toString();

	}

	// Posts the fields to the sheet script as a form body and gives its JSON reply; a reply whose code is not 200 throws with its msg
	static JSONObject callScript(JSONObject params) throws Exception {

		URL url = new URL("https://script.google.com/macros/s/" + SpreadSheets.deploymentId + "/exec");

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setReadTimeout(15000);

		conn.setConnectTimeout(15000);

		conn.setRequestMethod("POST");

		conn.setDoOutput(true);

		// Closing the writer finishes the body before getResponseCode sends the request.
		try (Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {

			writer.write(toFormBody(params));

		}

		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {

			// A non-200 HTTP status throws before the body is read, matching the "Network Error!"
			// text used by the request classes.
			throw new Exception("Network Error!");

		}

		StringBuilder reply = new StringBuilder();

		try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {

			String line;

			while ((line = in.readLine()) != null) {

				reply.append(line);

			}

		}

		JSONObject json = new JSONObject(reply.toString());

		if (!json.getString("code").equalsIgnoreCase("200")) {

			throw new Exception(json.getString("msg"));

		}

		return json;

	}

	// Reverses encrypt(); the crypt key must be contained in the decoded text
	public static String decrypt(String text, String shift, String cryptKey) {

		String result = text;

		try {

			// Undoes encrypt in reverse order: Base64-decode, shift every char back by k, then
			// strip the padding.
			int k = Integer.parseInt(shift);

			byte[] btDecode = Base64.decode(result, Base64.DEFAULT);

			result = new String(btDecode);

			StringBuffer buffer = new StringBuffer();

			for (char ch : result.toCharArray()) {

				buffer.append((char) (ch - k));

			}

			result = buffer.toString();

			// A wrong shift leaves the key unshifted wrongly, so the check usually fails and the
			// fixed text "Password Not Match" is returned.
			if (result.contains(cryptKey)) {

				// replace removes every occurrence of the key, not only the trailing one.
				String stripped = result.replace(cryptKey, "").replaceAll("\\s+", "");

				// This drops the five leading and five trailing random chars; text shorter than
				// ten chars after stripping makes substring throw, and the message is returned.
				String removePre = stripped.substring(5, stripped.length());

				String removeEnd = removePre.substring(0, removePre.length() - 5);

				// Turning "@@" back into '=' and then reversing restores the Base64 that encrypt
				// built from the text.
				String reverseReplaced = new StringBuffer(removeEnd.replaceAll("@@", "=")).reverse().toString();

				btDecode = Base64.decode(reverseReplaced, Base64.DEFAULT);

				result = new String(btDecode);

			} else {

				result = "Password Not Match";
				
			}

		} catch (Exception e) {

			result = e.getMessage();

		}

		return result;
		
	}

	protected static void loadJson() {

		SharedPreferences pref = SpreadSheets.appContext.getSharedPreferences(SpreadSheets.nameSpace, Context.MODE_PRIVATE);

		// Stores an empty string when "RealJson" was never saved, so later JSON parsing throws.
		SpreadSheets.sheetJson = pref.getString("RealJson", "");

	}

}
