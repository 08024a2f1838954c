/*
 * Edits one row of the cached sheet on a worker thread and hands the finished row on for writing.
 * It reads "names" and "rows" from SpreadSheets.sheetJson and copies the target row into a list
 * with exactly one cell per header. It then overwrites the cells whose headers appear in columns,
 * and serialises the row as JSON array text. On success, rowNumber and that text go to
 * UpdateRowRequest; any failure is posted to the UI thread as Failed("UpdateRows").
 */
package com.rentenor.spreadsheets.repack;

import com.google.appinventor.components.runtime.util.YailList;
import com.rentenor.spreadsheets.SpreadSheets;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Separate class that runs in a separate thread.
// Puts the values under their columns in the cached row and hands the whole row to UpdateRowRequest
final public class RowUpdater {
    private String content, message;
    private boolean success = false;

    public RowUpdater(YailList columns, YailList values, int rowNumber) {
        new Thread(() -> {
            try {
                SheetHelper.loadJson();
                JSONObject json = new JSONObject(SpreadSheets.sheetJson);
                JSONArray names = json.getJSONArray("names");
                // rows are numbered as GetRow numbers them: row 2 is the first data row
                JSONArray cells = json.getJSONArray("rows").getJSONArray(rowNumber - 2);
                // The whole row is rebuilt, so cells that are not named keep their cached values.
                // A rowNumber below 2 or past the last cached row makes getJSONArray throw, and
                // that is reported as Failed.
                List<String> header = new ArrayList<>();
                List<String> row = new ArrayList<>();
                for (int i = 0; i < names.length(); i++) {
                    header.add(names.getString(i));
                    // Short rows are padded with "" up to the header width, and cells beyond the
                    // last header are dropped.
                    row.add(cells.optString(i, ""));
                }
                for (int i = 0; i < columns.size(); i++) {
                    // Matching uses each item's toString against the headers; with duplicate
                    // headers, indexOf picks the first one.
                    int index = header.indexOf(columns.getObject(i).toString());
                    if (index < 0) {
                        throw new Exception("Column not found: " + columns.getObject(i));
                    }
                    row.set(index, values.getObject(i).toString());
                }
                content = new JSONArray(row).toString();
                success = true;
            } catch (Exception e) {
                message = e.getMessage();
                success = false;
            } finally {
                // The success path stays on this worker thread, because UpdateRowRequest is built
                // here directly rather than posted to the UI thread.
                if (success)
                    new UpdateRowRequest(rowNumber, content);
                else
                    SpreadSheets.activity.runOnUiThread(() -> SpreadSheets.instance.Failed("UpdateRows", message));
            }
        }).start();
    }
}
