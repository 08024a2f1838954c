/*
 * On a background thread, reads one row from the cached sheet JSON and pairs each non-blank cell
 * with its non-blank header name. It reports the two lists through GotRow, or reports
 * Failed("GetRow") with the exception message if anything throws.
 */
package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetRowRequest {

	private int rowIndex;

	private List values = new ArrayList<>();

	private List names = new ArrayList<>();

	private boolean succeeded = false;

	private String errorMessage;

	public GetRowRequest(int row) {

		// Sheet rows map to the "rows" array by subtracting two, so row 2 is index 0; a row below
		// 2 gives a negative index, which makes getJSONArray throw.
		rowIndex = row - 2;

		new Thread(() -> {

			try {

				SheetHelper.loadJson();

				JSONObject json = new JSONObject(SpreadSheets.sheetJson);

				JSONArray rowValues = json.getJSONArray("rows").getJSONArray(rowIndex);

				JSONArray header = json.getJSONArray("names");

				// The loop runs over the header's length, so a row array shorter than the header
				// throws and is reported as Failed.
				for (int i = 0; i < header.length(); i++) {

					// a blank cell or name drops its pair, so the two lists stay aligned
					if (rowValues.getString(i).isEmpty() || header.getString(i).isEmpty()) {

						continue;

					}

					values.add(rowValues.getString(i));

					names.add(header.getString(i));

				}

				values.removeAll(Arrays.asList("", null));

				names.removeAll(Arrays.asList("", null));

				succeeded = true;

			} catch (Exception e) {

				succeeded = false;

				errorMessage = e.getMessage();
				
			} finally {

				SpreadSheets.activity.runOnUiThread(() -> {

					if (succeeded) {

						// Two is added back so the event carries the same row number the caller
						// passed.
						SpreadSheets.instance.GotRow((rowIndex + 2), values, names);

					} else {

						SpreadSheets.instance.Failed("GetRow", errorMessage);

					}

				});

			}

		}).start();
		
	}

}
