/*
 * Downloads the current sheet tab as CSV from the Google Sheets export URL on a background thread,
 * then reshapes it into a JSON document and caches it. The first CSV line gives the column names,
 * and each later line becomes a row array split into at most that many fields. The rows are
 * regrouped per column into "columns", kept whole in "rows", and stored with "names" in
 * SharedPreferences under "RealJson", with the row count under "TotalRows". A UI-thread callback
 * then reports GotAllRows for the GetAllRows action, DataRefreshed for any other action, or
 * Failed.
 */
package com.rentenor.spreadsheets.repack;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentenor.spreadsheets.CustomJSONArray;
import com.rentenor.spreadsheets.CustomJSONObject;
import com.rentenor.spreadsheets.SpreadSheets;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public final class SheetDataLoader {
    private String action;
    private ArrayList columnNames = new ArrayList();
    private ArrayList rows = new ArrayList();
    private CustomJSONObject result = new CustomJSONObject();
    private CustomJSONObject columnData = new CustomJSONObject();
    private CustomJSONArray rowData = new CustomJSONArray();
    private boolean succeeded = false;
    private int columnCount = 0;
    private int rowCount = 0;
    private String url;
    private String errorMessage;
    private long startTime;
    private long loadTime;
    private String lastLine;
    private String json;
    private long contentLength;

    /**
     * actionName selects the success callback and is passed back to it. startTime is taken before
     * the thread starts, so loadTime covers thread startup as well as the download and parse.
     */
    public SheetDataLoader(String actionName) {
        this.action = actionName;
        startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The spreadsheet id and the tab gid come from SpreadSheets, and format=csv
                    // asks for comma-separated text.
                    url = "https://docs.google.com/spreadsheets/d/" + SpreadSheets.sheetId + "/export?gid=" + SpreadSheets.gidId + "&format=csv";
                    URL obj = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)obj.openConnection();
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                    conn.setUseCaches(true);
                    conn.setDefaultUseCaches(true);
                    // Read before the body is consumed, and it is -1 when the server sends no
                    // length.
                    contentLength = conn.getContentLength();
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // The header line is split on every comma. If the download is empty, readLine
                    // returns null and the task fails in the catch block.
                    columnNames = new ArrayList(Arrays.asList(in.readLine().split(",")));
                    columnCount = columnNames.size();
                    while ((lastLine = in.readLine()) != null) {
                        // The limit keeps at most columnCount fields. With three names, "a,b,c,d"
                        // becomes a, b and "c,d", while shorter lines give shorter arrays.
                        String[] row = lastLine.split(",", columnCount);
                        rows.add(row);
                    }      	  	
                    rowCount = rows.size();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // group the cell values by column name
                        for (int j = 0; columnNames.size() > j; j++) {
                            ArrayList columnRows = new ArrayList();
                            for (int i = 0; rowCount > i; i++) {
                                try {
                                    // A row shorter than the header throws here and gets an empty
                                    // string instead, so every column list ends up with rowCount
                                    // entries.
                                    columnRows.add(((String[])rows.get(i))[j]);
                                } catch (Exception err) {
                                    columnRows.add("");
                                }
                                // Each row is added once, while handling the first column.
                                if (j == 0) {
                                    rowData.put(rows.get(i));
                                }
                            }
                            // Each column's list of values is keyed by its header name.
                            columnData.put((String) columnNames.get(j), columnRows);
                        }
                        result.put("columns", columnData);
                        result.put("rows", rowData);
                        result.put("names", columnNames);
                        json = result.toString();
                        in.close();
                        // The cache is written only after a full parse succeeds. commit writes
                        // synchronously on this worker thread.
                        SharedPreferences sp = SpreadSheets.appContext.getSharedPreferences(SpreadSheets.nameSpace, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("RealJson", json);
                        editor.putInt("TotalRows", rowCount);
                        editor.commit();
                        loadTime = System.currentTimeMillis() - startTime;
                        succeeded = true;
                    } else {
                        errorMessage = "Network Error!";
                        succeeded = false;
                    }
                } catch(Exception e) {
                    errorMessage = e.getMessage();
                    succeeded = false;
                } finally {
                    // Runs on every path, so each loader produces exactly one callback on the UI
                    // thread.
                    SpreadSheets.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (succeeded) {
                                if (action.equalsIgnoreCase("GetAllRows")) {	
                                    SpreadSheets.instance.GotAllRows(rowCount, columnCount, loadTime, json, contentLength);
                                } else {
                                    SpreadSheets.instance.DataRefreshed(action, rowCount, columnCount, loadTime, json, contentLength);
                                }
                            } else {
                                SpreadSheets.instance.Failed(action, errorMessage);
                            }
                        }
                    });
                }	
            }	  		
        }).start();
    }
}
