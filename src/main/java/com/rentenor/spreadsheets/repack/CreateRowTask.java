/*
 * Writes one cell value through a "SetCell" request to the Apps Script web app on a background
 * thread, using the row and column the caller passes in. The request also carries the shared sheet
 * id and sheet name from SpreadSheets, and the reply's "code" decides success. Results are kept in
 * fields and read by a callback posted to the UI thread from finally. That callback calls
 * RowCreated or Failed, and on success it dispatches a CreateRow refresh.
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

public final class CreateRowTask {
    /**
     * The constructor overwrites these defaults before it starts the thread, so the worker always
     * sees the caller's values.
     */
    private int column = 1;
    private String errorMessage;
    private String lastLine;
    private String columnName;
    private int row = 1;
    private String scriptUrl;
    private boolean succeeded = false;
    private String value;

    /**
     * columnName is not sent to the script; it is only passed back in the RowCreated callback.
     */
    public CreateRowTask(int newColumn, int newRow, String newValue, String columnName) {
        this.column = newColumn;
        this.row = newRow;
        this.value = newValue;
        this.columnName = columnName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CreateRowTask.this.scriptUrl = "https://script.google.com/macros/s/" + SpreadSheets.deploymentId + "/exec";
                    URL scriptURL = new URL(CreateRowTask.this.scriptUrl);
                    JSONObject params = new JSONObject();
                    params.put("method", "SetCell");
                    params.put("id", SpreadSheets.sheetId);
                    params.put("name", SpreadSheets.sheetName);
                    // Row and column go to the script unchanged, with no offset applied.
                    params.put("row", CreateRowTask.this.row);
                    params.put("column", CreateRowTask.this.column);
                    params.put("value", CreateRowTask.this.value);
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
                    // Only an HTTP 200 status leads to reading the body, and any other status
                    // becomes "Network Error!".
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuffer sb = new StringBuffer("");
                        while (true) {
                            String readLine = br.readLine();
                            CreateRowTask.this.lastLine = readLine;
                            if (readLine == null) {
                                break;
                            }
                            sb.append(readLine);
                        }
                        br.close();
                        JSONObject json = new JSONObject(sb.toString());
                        if (json.getString("code").equalsIgnoreCase("200")) {
                            CreateRowTask.this.succeeded = true;
                        } else {
                            CreateRowTask.this.errorMessage = json.getString("msg");
                            CreateRowTask.this.succeeded = false;
                        }
                    } else {
                        CreateRowTask.this.succeeded = false;
                        CreateRowTask.this.errorMessage = "Network Error!";
                    }
                } catch (Exception e) {
                    CreateRowTask.this.succeeded = false;
                    CreateRowTask.this.errorMessage = e.getMessage();
                } finally {
                    SpreadSheets.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CreateRowTask.this.succeeded) {
                                // The callback reports row - 2, so a value written to row 5 is
                                // announced as row 3. The two-row difference is applied only here
                                // and never in the request.
                                SpreadSheets.instance.RowCreated(CreateRowTask.this.row - 2, CreateRowTask.this.columnName, CreateRowTask.this.value);
                                SpreadSheets.dispatchRequest("CreateRow", SpreadSheets.autoRefresh);
                            } else {
                                SpreadSheets.instance.Failed("CreateRow", CreateRowTask.this.errorMessage);
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
