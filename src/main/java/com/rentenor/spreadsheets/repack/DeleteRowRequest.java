/*
 * On its own thread, posts a DeleteRow request for one row to the Apps Script web app named by
 * SpreadSheets.deploymentId, sending method, sheet id, sheet name and row as a URL-encoded form.
 * The request only counts as a success when the HTTP status is 200 and the JSON reply's "code" is
 * "200". On the UI thread it then dispatches a refresh request and fires RowDeleted. Otherwise it
 * fires Failed with the reply's msg, "Network Error!" or the exception message.
 */
package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class DeleteRowRequest {

	private String url;

	private int row;

	private boolean succeeded = false;

	private String errorMessage;

	private String lastLine;

	public DeleteRowRequest(int rowNumber) {

		row = rowNumber;

		new Thread(() -> {

			try {

				url = "https://script.google.com/macros/s/" + SpreadSheets.deploymentId + "/exec";

				URL urlObj = new URL(url);

				JSONObject params = new JSONObject();

				params.put("method", "DeleteRow");

				params.put("id", SpreadSheets.sheetId);

				params.put("name", SpreadSheets.sheetName);

				params.put("row", row);

				HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

				// Read and connect timeouts are 15 seconds each; a timeout throws and is reported
				// through the catch block.
				conn.setReadTimeout(15000);

				conn.setConnectTimeout(15000);

				conn.setRequestMethod("POST");

				conn.setDoInput(true);

				conn.setDoOutput(true);

				OutputStream outputStream = conn.getOutputStream();

				BufferedWriter buffWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

				buffWriter.write(SheetHelper.toFormBody(params));

				buffWriter.flush();

				// Closing the writer finishes the request body before getResponseCode sends it and
				// waits for the reply.
				buffWriter.close();

				outputStream.close();

				int responseCode = conn.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) {

					BufferedReader buffReader = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));

					StringBuffer strBuff = new StringBuffer("");

					// readLine drops line breaks, so the reply is joined into one string before
					// parsing.
					while ((lastLine = buffReader.readLine()) != null) {

						strBuff.append(lastLine);

					}

					buffReader.close();

					JSONObject json = new JSONObject(strBuff.toString());

					// The code is compared as a string, case-insensitively; a reply without "code"
					// makes getString throw, which the catch reports.
					if (json.getString("code").equalsIgnoreCase("200")) {

						succeeded = true;

					} else {

						succeeded = false;

						errorMessage = json.getString("msg");

					}

				} else {

					succeeded = false;

					errorMessage = "Network Error!";

				}

			} catch (Exception e) {

				succeeded = false;

				errorMessage = e.getMessage();

			} finally {

				// Runs on every path, so each request produces exactly one callback, always on the
				// UI thread.
				SpreadSheets.activity.runOnUiThread(() -> {

					if (succeeded) {

						// The refresh is dispatched before RowDeleted fires, passing along the
						// current autoRefresh setting.
						SpreadSheets.dispatchRequest("DeleteRow", SpreadSheets.autoRefresh);

						SpreadSheets.instance.RowDeleted(row);

					} else {

						SpreadSheets.instance.Failed("DeleteRow", errorMessage);

					}

				});

			}

		}).start();
		
	}

}
