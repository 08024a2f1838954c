/*
 * Sends a SetCell request for one cell to the deployed Apps Script web app as a form POST on a
 * background thread, then reports the result on the UI thread. The worker thread sets success and
 * message, and the finally block passes them to CellUpdated plus dispatchRequest, or to Failed
 * with "UpdateCell". Success needs HTTP 200 and a JSON "code" of "200".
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

// Separate class that returns immediately after starting a thread with it.
// does basically do the same thing as its sister class spreadsheet renamer
final public class CellUpdater {
    private String value, url, columnName, message, lastLine;
    private int row = 1, column = 1;
    private boolean success = false;

    /**
     * The constructor returns before the request runs, and row, column and value are sent as
     * given, with no range check.
     */
    public CellUpdater(int column, int row, String value, String columnName) {
        this.row = row;
        this.column = column;
        this.value = value;
        this.columnName = columnName;

        new Thread(() -> {
            try {
                // The shared deploymentId is read when the thread runs, not when the constructor
                // is called.
                url = "https://script.google.com/macros/s/" + SpreadSheets.deploymentId + "/exec";
                URL obj = new URL(url);
                JSONObject postDataParams = new JSONObject();
                // put data in form of json and it will auto-generate query parameter
                postDataParams.put("method", "SetCell");
                postDataParams.put("id", SpreadSheets.sheetId);
                // The request targets the shared SpreadSheets.sheetName, while the columnName
                // argument is used only in the CellUpdated callback.
                postDataParams.put("name", SpreadSheets.sheetName);
                postDataParams.put("row", row);
                postDataParams.put("column", column);
                postDataParams.put("value", value);


                // have to set it like this for sending POST requests
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                // Both timeouts are 15000 ms, so a stalled connect or read fails after 15 seconds
                // and ends in the catch block.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(SheetHelper.toFormBody(postDataParams));
                writer.flush();

                // The body is written and closed before getResponseCode, which completes the
                // request and waits for the reply.
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    while ((lastLine = in.readLine()) != null) {
                        sb.append(lastLine);
                    }
                    in.close();
                    JSONObject jo = new JSONObject(sb.toString());
                    // A missing "code" or "msg" key makes getString throw, which the catch reports
                    // through Failed.
                    if (jo.getString("code").equalsIgnoreCase("200"))
                        success = true;
                    else {
                        success = false;
                        message = jo.getString("msg");
                    }
                } else {
                    success = false;
                    message = "Network Error!";
                }
            } catch (Exception e) {
                message = e.getMessage();
                success = false;
            } finally {
                // The finally block posts on every path, so a callback follows even after an
                // exception.
                SpreadSheets.activity.runOnUiThread(() -> {
                    if (success) {
                        SpreadSheets.instance.CellUpdated(columnName, row, value);
                        // After a successful update, a further request is dispatched with the
                        // shared autoRefresh flag.
                        SpreadSheets.dispatchRequest("UpdateCell", SpreadSheets.autoRefresh);
                    } else {
                        SpreadSheets.instance.Failed("UpdateCell", message);
                    }
                });
            }
        }).start(); // returns immediately
    }
}
