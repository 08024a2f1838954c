package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Separate class that runs in a separate thread.
// Fetches the spreadsheet name
final public class SpreadsheetNameFetcher {
    // variable to track success or failure
    private boolean success = false;
    private String url, lastLine, message;

    /**
     * The constructor only starts the request thread and returns at once; the result arrives later
     * through GotSpreadsheetName or Failed on the UI thread.
     */
    public SpreadsheetNameFetcher() {
        // thread that does the network operation
        new Thread(() -> {
            try {
                // The deploymentId value is placed in the script path and sheetId in the query
                // without URL encoding, so characters such as '&' or spaces change the request.
                url = "https://script.google.com/macros/s/" + SpreadSheets.deploymentId + "/exec?id=" + SpreadSheets.sheetId + "&name=null&method=GetSheetName";
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                // getInputStream throws for an HTTP error status, so a non-200 reply normally ends
                // in the catch block rather than the "Network Error!" branch.
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer response = new StringBuffer();
                while ((lastLine = in.readLine()) != null) {
                    response.append(lastLine);
                }
                in.close();

                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject jo = new JSONObject(response.toString());
                    // The HTTP status and the "code" field in the JSON body are checked
                    // separately; the body can report failure under HTTP 200.
                    if (jo.getString("code").equalsIgnoreCase("200")) {
                        success = true;
                        message = jo.getString("msg");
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
                // Runs whether the request succeeded or threw, so the caller always gets exactly
                // one callback.
                SpreadSheets.activity.runOnUiThread(() -> {
                    if (success)
                        SpreadSheets.instance.GotSpreadsheetName(message);
                    else
                        SpreadSheets.instance.Failed("GetSpreadsheetName", message);
                });
            }
        }).start(); // and lastly it calls the run() method of the thread
    }
}
