package com.rentenor.spreadsheets.repack;

import com.google.appinventor.components.runtime.util.YailList;
import com.rentenor.spreadsheets.SpreadSheets;

import org.json.simple.JSONArray;

public final class RowsSerializer {

	private String json;

	private YailList rows;

	private boolean succeeded = false;

	private String errorMessage;

	public RowsSerializer(YailList csv) {

		rows = csv;

		new Thread(() -> {

			try {

				if (rows.getObject(0) instanceof YailList) {

					Object[] search = rows.toArray();

					JSONArray json1 = new JSONArray();

					for (Object entry : search) {

						YailList list = (YailList) entry;

						JSONArray json2 = new JSONArray();

						for (int i = 0; i < list.size(); i++) {

							json2.add(list.getObject(i).toString());

						}

						json1.add(json2);

					}

					json = json1.toJSONString();

				} else {

					JSONArray json = new JSONArray();

					for (int i = 0; i < rows.size(); i++) {

						json.add(rows.getObject(i).toString());

					}

					this.json = "[" + json.toJSONString() + "]";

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
