package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

// Separate class that runs in a separate thread.
// Deletes the column at the given index
final public class ColumnDeleter {
    private String columnIndex, url, lastLine, message, columnName;
    private boolean success = false;

    /**
     * The index is stored as a string for the URL and turned back into an int for the
     * ColumnDeleted callback.
     */
    public ColumnDeleter(int columnIndex, String columnName) {
        this.columnIndex = String.valueOf(columnIndex);
        this.columnName = columnName;

        // thread that does the network operation
        new Thread(() -> {
            try {
                // The method name is sent exactly as "DeteleColumn", so it has to match the name
                // the script checks. The id and sheet name are URL-encoded.
                url = "https://script.google.com/macros/s/" + SpreadSheets.deploymentId + "/exec?id=" + URLEncoder.encode(SpreadSheets.sheetId, "UTF-8") + "&method=DeteleColumn&name=" + URLEncoder.encode(SpreadSheets.sheetName, "UTF-8") + "&column=" + columnIndex;
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Reading the stream before checking the status means an HTTP error throws here
                // and reports the exception message rather than "Network Error!".
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer response = new StringBuffer();
                while ((lastLine = in.readLine()) != null) {
                    response.append(lastLine);
                }
                in.close();

                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject jo = new JSONObject(response.toString());
                    if (jo.getString("code").equalsIgnoreCase("200")) {
                        success = true;
                    } else {
                        success = false;
                        message = jo.getString("msg");
                    }
                } else {
                    success = false;
                    message = "Network Error!";
                }
            } catch (Exception e) {
                success = false;
                message = e.getMessage();
            } finally {
                SpreadSheets.activity.runOnUiThread(() -> {
                    // The callback receives the column name passed to the constructor, while the
                    // request uses SpreadSheets.sheetName.
                    if (success)
                        SpreadSheets.instance.ColumnDeleted(columnName, Integer.valueOf(columnIndex));
                    else
                        SpreadSheets.instance.Failed("DeleteColumn", message);
                });
            }
        }).start(); // and lastly it calls the run() method of the thread
    }
}
