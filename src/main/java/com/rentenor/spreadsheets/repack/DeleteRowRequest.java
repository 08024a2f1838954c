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

	public DeleteRowRequest(int index) {

		row = index;

		new Thread(() -> {

			try {

				url = "https://script.google.com/macros/s/" + SpreadSheets.spreadsheetName + "/exec";

				URL urlObj = new URL(url);

				JSONObject jsonRes = new JSONObject();

				jsonRes.put("method", "DeleteRow");

				jsonRes.put("id", SpreadSheets.sheetId);

				jsonRes.put("name", SpreadSheets.sheetName);

				jsonRes.put("row", row);

				HttpURLConnection headerConn = (HttpURLConnection) urlObj.openConnection();

				headerConn.setReadTimeout(15000);

				headerConn.setConnectTimeout(15000);

				headerConn.setRequestMethod("POST");

				headerConn.setDoInput(true);

				headerConn.setDoOutput(true);

				OutputStream outputStream = headerConn.getOutputStream();

				BufferedWriter buffWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

				buffWriter.write(SheetHelper.toFormBody(jsonRes));

				buffWriter.flush();

				buffWriter.close();

				outputStream.close();

				int responseCode = headerConn.getResponseCode();

				if (responseCode == 200) {

					BufferedReader buffReader = new BufferedReader(
							new InputStreamReader(headerConn.getInputStream()));

					StringBuffer strBuff = new StringBuffer("");

					while ((lastLine = buffReader.readLine()) != null) {

						strBuff.append(lastLine);

					}

					buffReader.close();

					JSONObject json = new JSONObject(strBuff.toString());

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

				SpreadSheets.activity.runOnUiThread(() -> {

					if (succeeded) {

						SpreadSheets.instance.dispatchRequest("DeleteRow", SpreadSheets.autoRefresh);

						SpreadSheets.instance.RowDeleted(row);

					} else {

						SpreadSheets.instance.Failed("DeleteRow", errorMessage);

					}

				});

			}

		}).start();
		
	}

}
