/*
 * Sends one "Append" request to a Google Apps Script web app on a background thread, then reports
 * the outcome on the UI thread. The constructor starts the work at once. It builds form parameters
 * from the shared SpreadSheets sheet id and sheet name plus the given content, posts them, and
 * reads the JSON reply. The worker writes succeeded and errorMessage, and the UI callback posted
 * from the finally block reads them to call either RowsCreated or Failed.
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

public final class AppendRowTask {
	private String content;
	private String errorMessage;
	private String scriptUrl;
	private boolean succeeded = false;
	
	/**
	 * Construction is the only entry point, and the caller learns the result only through the
	 * SpreadSheets callbacks.
	 */
	public AppendRowTask(final String text) {
		this.content = text;
		new Thread(new Runnable() {
			public void run() {
				try {
					scriptUrl = "https://script.google.com/macros/s/" + SpreadSheets.deploymentId + "/exec";
					URL scriptURL = new URL(scriptUrl);
					JSONObject params = new JSONObject();
					params.put("method", "Append");
					params.put("id", SpreadSheets.sheetId);
					params.put("name", SpreadSheets.sheetName);
					params.put("content", content);
					HttpURLConnection conn = (HttpURLConnection)scriptURL.openConnection();
					conn.setReadTimeout(15000);
					conn.setConnectTimeout(15000);
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					OutputStream os = conn.getOutputStream();
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					bw.write(SheetHelper.toFormBody(params));
					bw.flush();
					bw.close();
					os.close();
					// A non-200 HTTP status skips the body entirely. Success also needs the
					// reply's "code" field to equal "200", compared ignoring case, and any other
					// code reports the reply's "msg".
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String line = "";
						StringBuffer sb = new StringBuffer("");
						while((line = br.readLine()) != null) {
							sb.append(line);
						}
						br.close();
						JSONObject json = new JSONObject(sb.toString());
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
				} catch(Exception e) {
					succeeded = false;
					errorMessage = e.getMessage();
				} finally {
					// This runs on every path, exceptions included, so the caller always gets one
					// callback. On success it also issues a follow-up CreateRows dispatch with
					// autoRefresh.
					SpreadSheets.activity.runOnUiThread(new Runnable() {
						public void run() {
							if (succeeded) {
								SpreadSheets.instance.RowsCreated("Rows created successful.");
								SpreadSheets.dispatchRequest("CreateRows", SpreadSheets.autoRefresh);
							} else {
								SpreadSheets.instance.Failed("CreateRows", errorMessage);
							}
						}
					});
				}	
			}	  		
		}).start();	
	}
}
