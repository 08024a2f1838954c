/*
 * On a background thread, turns a YailList into a JSON string holding an array of row arrays and
 * hands it to AppendRowTask. If the first item is itself a list, the whole list is taken as many
 * rows; otherwise it is taken as one row. Any exception is reported as Failed("CreateRows") on the
 * UI thread.
 */
package com.rentenor.spreadsheets.repack;

import com.google.appinventor.components.runtime.util.YailList;
import com.rentenor.spreadsheets.SpreadSheets;

import org.json.simple.JSONArray;

public final class RowsSerializer {

	private String json;

	private YailList rows;

	private boolean succeeded = false;

	private String errorMessage;

	public RowsSerializer(YailList all) {

		rows = all;

		new Thread(() -> {

			try {

				// An empty list makes getObject(0) throw; in the many-rows branch every entry is
				// cast to YailList, so a non-list entry throws ClassCastException.
				if (rows.getObject(0) instanceof YailList) {

					Object[] items = rows.toArray();

					JSONArray rowsJson = new JSONArray();

					for (Object entry : items) {

						YailList list = (YailList) entry;

						JSONArray rowJson = new JSONArray();

						for (int i = 0; i < list.size(); i++) {

							// Each cell is stored through toString, so numbers and other values
							// reach the script as strings.
							rowJson.add(list.getObject(i).toString());

						}

						rowsJson.add(rowJson);

					}

					json = rowsJson.toJSONString();

				} else {

					JSONArray rowJson = new JSONArray();

					for (int i = 0; i < rows.size(); i++) {

						rowJson.add(rows.getObject(i).toString());

					}

					// A single row is wrapped so both branches give the same shape, e.g. ["a","b"]
					// becomes [["a","b"]].
					json = "[" + rowJson.toJSONString() + "]";

				}

				succeeded = true;

			} catch (Exception e) {

				succeeded = false;

				errorMessage = e.getMessage();

			} finally {

				if (succeeded) {

					new AppendRowTask(json);

				} else {

					SpreadSheets.activity.runOnUiThread(() -> SpreadSheets.instance.Failed("CreateRows", errorMessage));

				}

			}

		}).start();
		
	}

}
