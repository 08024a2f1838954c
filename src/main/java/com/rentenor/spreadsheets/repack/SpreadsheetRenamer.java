/*
 * Renames the spreadsheet by posting a RenameSheet request to the deployed Apps Script web app on
 * a background thread, in the same steps as CellUpdater. The worker sets success and message, and
 * the UI-thread callback passes newName to SpreadsheetRenamed, or passes the message to Failed
 * with "RenameSpreadsheet". Success needs HTTP 200 and a JSON "code" of "200".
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

final public class SpreadsheetRenamer {
    private String newName, url;
    private boolean success = false;

    /**
     * message stays null on success and is set only on the failure paths.
     */
    private String lastLine, message;
    public SpreadsheetRenamer(String newName) {
        this.newName = newName;

        // background task; the constructor returns right away
        new Thread(() -> {
            try {
                url = "https://script.google.com/macros/s/" + SpreadSheets.deploymentId + "/exec";
                URL obj = new URL(url);
                JSONObject postDataParams = new JSONObject();
                // put data in form of json and it will auto-generate query parameter
                postDataParams.put("method", "RenameSheet");
                postDataParams.put("id", SpreadSheets.sheetId);
                // The sheet id and current name are read from shared SpreadSheets fields when the
                // thread runs, and newname comes from the argument.
                postDataParams.put("name", SpreadSheets.sheetName);
                postDataParams.put("newname", newName);

                // have to set it like this for sending POST requests
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                // Connect and read each time out after 15000 ms, and a timeout is reported through
                // the catch block.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(SheetHelper.toFormBody(postDataParams));
                writer.flush();

                // Closing the writer finishes the request body before getResponseCode sends it and
                // waits for the reply.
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
                    // The code is compared as a string, so only "200" counts, and a missing key
                    // throws into the catch.
                    if (jo.getString("code").equalsIgnoreCase("200"))
                        success = true;
                    else {
                        success = false;
                        message = jo.getString("msg");
                    }
                } else {
                    // Any non-200 status gets this fixed text, without the status code.
                    message = "Network Error!";
                    success = false;
                }
            } catch (Exception e) {
                message = e.getMessage();
                success = false;
            } finally {
                SpreadSheets.activity.runOnUiThread(() -> {
                    if (success) {
                        // The callback receives newName as passed in, not a name returned by the
                        // server.
                        SpreadSheets.instance.SpreadsheetRenamed(newName);
                    } else {
                        SpreadSheets.instance.Failed("RenameSpreadsheet", message);
                    }
                });
            }
        }).start(); // returns immediately
    }
}
