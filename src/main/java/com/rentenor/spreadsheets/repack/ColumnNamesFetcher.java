package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Separate class that runs in a separate thread.
// Fetches column names for the sheet
final public class ColumnNamesFetcher {
    private List columnNames = new ArrayList();
    private String message;
    private int columnCount;
    private boolean success = false;

    public ColumnNamesFetcher() {
        // thread that loads the data and reads the names
        new Thread(() -> {
            try {
                // Fills SpreadSheets.sheetJson with the sheet JSON, whose "names" array holds the
                // column headers in order.
                SheetHelper.loadJson();
                JSONObject jo = new JSONObject(SpreadSheets.sheetJson);
                JSONArray names = jo.getJSONArray("names");
                for (int i = 0; i < names.length(); i++) {
                    columnNames.add(names.getString(i));
                }
                // Drops empty and null names, so blank header cells are not counted; for example,
                // ["A","","B"] gives 2 columns.
                columnNames.removeAll(Arrays.asList("", null));
                // The count is taken after filtering, so it can be smaller than the length of the
                // "names" array.
                columnCount = columnNames.size();
                success = true;
            } catch (Exception e) {
                success = false;
                message = e.getMessage();
            } finally {
                SpreadSheets.activity.runOnUiThread(() -> {
                    if (success)
                        SpreadSheets.instance.GotColumnNames(columnNames, columnCount);
                    else
                        SpreadSheets.instance.Failed("GetColumnNames", message);
                });
            }
        }).start();
    }
}
