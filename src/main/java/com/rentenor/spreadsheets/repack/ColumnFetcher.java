package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Separate class that runs in a separate thread.
// Reads the named column from the loaded json, waiting up to timeout ms for a sheet to be loaded
final public class ColumnFetcher {
    /**
     * success and message are set on the worker thread and read in the UI-thread callback posted
     * from finally.
     */
    private String columnName, message;
    private List values = new ArrayList();
    private boolean success = false;

    public ColumnFetcher(String columnName, int timeout) {
        this.columnName = columnName;

        // The sheet is read off the UI thread; the result always comes back through runOnUiThread,
        // on success or failure.
        new Thread(() -> {
            try {
                long end = System.currentTimeMillis() + timeout;
                // Loads before the first check, so an already cached sheet needs no wait.
                SheetHelper.loadJson();
                // nothing cached yet: a GetAllRows may still be loading the sheet
                while (SpreadSheets.sheetJson.isEmpty() && System.currentTimeMillis() < end) {
                    // Polls every 100 ms; after timeout ms the loop ends even with nothing cached,
                    // and parsing the empty JSON then fails into Failed("GetColumn").
                    Thread.sleep(100);
                    SheetHelper.loadJson();
                }
                // A name that is no key of "columns" throws here and is reported as Failed.
                JSONArray array = new JSONObject(SpreadSheets.sheetJson).getJSONObject("columns").getJSONArray(columnName);
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getString(i));
                }
                // Removes every empty or null entry, not just the first, so blank cells drop out
                // and the count shrinks, e.g. [Ann, "", Cid] gives 2.
                values.removeAll(Arrays.asList("", null));
                success = true;
            } catch (Exception e) {
                message = e.getMessage();
                success = false;
            } finally {
                SpreadSheets.activity.runOnUiThread(() -> {
                    if (success)
                        SpreadSheets.instance.GotColumn(columnName, values, values.size());
                    else
                        SpreadSheets.instance.Failed("GetColumn", message);
                });
            }
        }).start();
    }
}
