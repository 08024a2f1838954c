/*
 * Asks the Apps Script web app to add a new sheet by posting a "CreateNewSheet" request on a
 * background thread. Besides the current spreadsheet id and sheet name from SpreadSheets, the
 * request carries the requested name as "newsheet". The worker records succeeded and errorMessage,
 * and the finally block posts a UI-thread callback that calls SheetCreated with the requested name
 * or Failed with the error. Unlike the row and column tasks, success here triggers no follow-up
 * dispatchRequest.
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

public final class CreateSheetTask {
    private String errorMessage;
    private String lastLine;
    private String scriptUrl;
    /**
     * Holds the name of the sheet to create. It is separate from SpreadSheets.sheetName, which is
     * still sent as "name".
     */
    private String sheetName;
    private boolean succeeded = false;

    public CreateSheetTask(final String newName) {
        this.sheetName = newName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The script deployment id comes from SpreadSheets.deploymentId, while the
                    // spreadsheet and sheet are picked by the "id" and "name" parameters.
                    CreateSheetTask.this.scriptUrl = "https://script.google.com/macros/s/" + SpreadSheets.deploymentId + "/exec";
                    URL scriptURL = new URL(CreateSheetTask.this.scriptUrl);
                    JSONObject params = new JSONObject();
                    params.put("method", "CreateNewSheet");
                    params.put("id", SpreadSheets.sheetId);
                    params.put("name", SpreadSheets.sheetName);
                    params.put("newsheet", CreateSheetTask.this.sheetName);
                    // Both the connect and read timeouts are 15 seconds, and hitting either one
                    // throws and is reported through the catch block.
                    HttpURLConnection conn = (HttpURLConnection) scriptURL.openConnection();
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
                    // Success needs both HTTP 200 and a reply "code" of "200", compared ignoring
                    // case. A 200 reply with any other code reports the reply's "msg".
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuffer sb = new StringBuffer("");
                        while (true) {
                            String readLine = br.readLine();
                            CreateSheetTask.this.lastLine = readLine;
                            if (readLine == null) {
                                break;
                            }
                            sb.append(readLine);
                        }
                        br.close();
                        JSONObject json = new JSONObject(sb.toString());
                        if (json.getString("code").equalsIgnoreCase("200")) {
                            CreateSheetTask.this.succeeded = true;
                        } else {
                            CreateSheetTask.this.succeeded = false;
                            CreateSheetTask.this.errorMessage = json.getString("msg");
                        }
                    } else {
                        CreateSheetTask.this.errorMessage = "Network Error!";
                        CreateSheetTask.this.succeeded = false;
                    }
                } catch (Exception e) {
                    CreateSheetTask.this.errorMessage = e.getMessage();
                    CreateSheetTask.this.succeeded = false;
                } finally {
                    // Posted on every path, so the caller always gets one callback, delivered on
                    // the UI thread.
                    SpreadSheets.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CreateSheetTask.this.succeeded) {
                                SpreadSheets.instance.SheetCreated(CreateSheetTask.this.sheetName);
                            } else {
                                SpreadSheets.instance.Failed("CreateSheet", CreateSheetTask.this.errorMessage);
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
