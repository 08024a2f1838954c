/*
 * On a background thread, reads the cached sheet JSON and finds where a new value for the named
 * column should go: the first row under the column's last non-blank value, and the column's
 * 1-based position in the header names. It passes both to CreateRowTask. If the name is not among
 * the non-blank header names, it reports Failed("CreateRow") on the UI thread instead.
 */
package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CreateRowPreparer {

	private String name;

	private String content;

	private int column;

	private int nextRow;

	private String errorMessage;

	private List names = new ArrayList<>();

	private List columnValues = new ArrayList<>();

	public CreateRowPreparer(String columnName, String value) {

		name = columnName;

		content = value;

		new Thread(() -> {

			try {

				SheetHelper.loadJson();

				JSONObject json = new JSONObject(SpreadSheets.sheetJson);

				JSONArray jsonCol = json.getJSONObject("columns").getJSONArray(name);

				for (int i = 0; i < jsonCol.length(); i++) {

					columnValues.add(jsonCol.getString(i));

				}

				// only the blanks below the last filled cell are dropped, so the value goes under it
				while (!columnValues.isEmpty() && "".equals(columnValues.get(columnValues.size() - 1))) {

					columnValues.remove(columnValues.size() - 1);

				}

				// Two is added to the count of kept values, e.g. three kept values give nextRow 5.
				nextRow = columnValues.size() + 2;

				JSONArray jsonNames = json.getJSONArray("names");

				for (int i = 0; i < jsonNames.length(); i++) {

					names.add(jsonNames.getString(i));

				}

				// This is computed before blank names are removed, so blank header entries still
				// count toward the column position; a missing name gives 0 here but is caught in
				// finally.
				column = names.indexOf(name) + 1;

				names.removeAll(Arrays.asList("", null));

			} catch (Exception e) {

				errorMessage = e.getMessage();

			} finally {

				// The column is looked up again in the filtered names, so a blank name, or a
				// failure before names was filled, takes the Failed branch; errorMessage is null
				// there unless an exception was caught.
				if (names.indexOf(name) >= 0) {

					new CreateRowTask(column, nextRow, content, name);

				} else {

					SpreadSheets.activity.runOnUiThread(() -> SpreadSheets.instance.Failed("CreateRow", errorMessage));

				}

			}

		}).start();
		
	}

}
