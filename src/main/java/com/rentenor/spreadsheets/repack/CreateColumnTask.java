/*
 * Adds a header cell for a new column by posting a "SetCell" request to the Apps Script web app on
 * a background thread. It first refreshes the cached sheet JSON through SheetHelper.loadJson, then
 * takes the next column number from the "names" array, and it always writes row 1. The worker
 * stores succeeded, errorMessage and column in fields. The UI-thread callback posted from the
 * finally block reads them and calls either ColumnCreated or Failed.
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

public final class CreateColumnTask {
    /**
     * Stays 0 when the task fails before the names count is read, and in that case only Failed is
     * called.
     */
    private int column = 0;
    private String errorMessage;
    private String lastLine;
    /**
     * This is the header row: the column title is always written to row 1.
     */
    private int row = 1;
    private String scriptUrl;
    private boolean succeeded = false;
    private String value;

    public CreateColumnTask(final String text) {
        this.value = text;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // loadJson must fill SpreadSheets.sheetJson before it is parsed; if
                    // sheetJson is not valid JSON or lacks "names", the task fails with the parse
                    // error.
                    SheetHelper.loadJson();
                    JSONObject json = new JSONObject(SpreadSheets.sheetJson);
                    // the new column goes right after the last known column
                    CreateColumnTask.this.column = json.getJSONArray("names").length() + 1;
                    CreateColumnTask.this.scriptUrl = "https://script.google.com/macros/s/" + SpreadSheets.deploymentId + "/exec";
                    URL scriptURL = new URL(CreateColumnTask.this.scriptUrl);
                    // With three cached names, column is 4, and the request sets row 1, column 4
                    // to the new value.
                    JSONObject params = new JSONObject();
                    params.put("method", "SetCell");
                    params.put("id", SpreadSheets.sheetId);
                    params.put("name", SpreadSheets.sheetName);
                    params.put("row", CreateColumnTask.this.row);
                    params.put("column", CreateColumnTask.this.column);
                    params.put("value", CreateColumnTask.this.value);
                    // Both timeouts are 15 seconds. A timeout surfaces as an exception and ends in
                    // Failed with the exception's message.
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
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuffer sb = new StringBuffer("");
                        // After the loop, lastLine ends as null. The reply lines are joined with
                        // no separators before parsing.
                        while (true) {
                            String readLine = br.readLine();
                            CreateColumnTask.this.lastLine = readLine;
                            if (readLine == null) {
                                break;
                            }
                            sb.append(readLine);
                        }
                        br.close();
                        JSONObject reply = new JSONObject(sb.toString());
                        // A reply missing "code", or missing "msg" on failure, throws here and is
                        // reported through the catch block.
                        if (reply.getString("code").equalsIgnoreCase("200")) {
                            CreateColumnTask.this.succeeded = true;
                        } else {
                            CreateColumnTask.this.errorMessage = reply.getString("msg");
                            CreateColumnTask.this.succeeded = false;
                        }
                    } else {
                        CreateColumnTask.this.succeeded = false;
                        CreateColumnTask.this.errorMessage = "Network Error!";
                    }
                } catch (Exception e) {
                    CreateColumnTask.this.succeeded = false;
                    CreateColumnTask.this.errorMessage = e.getMessage();
                } finally {
                    // On success, a follow-up CreateColumn dispatch runs with autoRefresh.
                    SpreadSheets.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CreateColumnTask.this.succeeded) {
                                SpreadSheets.instance.ColumnCreated(CreateColumnTask.this.value, CreateColumnTask.this.column);
                                SpreadSheets.dispatchRequest("CreateColumn", SpreadSheets.autoRefresh);
                            } else {
                                SpreadSheets.instance.Failed("CreateColumn", CreateColumnTask.this.errorMessage);
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
