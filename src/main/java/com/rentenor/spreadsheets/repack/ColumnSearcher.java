/*
 * Searches the cached sheet on a worker thread and reports back on the UI thread.
 * SheetHelper.loadJson fills SpreadSheets.sheetJson, which holds "columns" (header to cell list),
 * "names" (headers in order) and "rows". The column is found by header or by 1-based position in
 * "names", and its cells are scanned for the first exact match. The matching entry of "rows" is
 * then copied out. The fields are written by the worker and read only in the callback it posts
 * from finally, so SearchResult or Failed is sent exactly once.
 */
package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Separate class that runs in a separate thread.
// Finds the first data row whose cell in the given column (a header, or its 1-based number) equals the value
final public class ColumnSearcher {
    /**
     * columnName may be replaced by the resolved header, so SearchResult reports "City" even when
     * the caller passed "3".
     */
    private String columnName, message;
    private List cells = new ArrayList();
    /**
     * This is a 0-based index into the column's cells, and -1 means no match yet; the search loop
     * also uses it as its stop condition.
     */
    private int row = -1;
    private boolean success = false;

    public ColumnSearcher(String columnNameOrNumber, String value) {
        this.columnName = columnNameOrNumber;

        new Thread(() -> {
            try {
                SheetHelper.loadJson();
                JSONObject json = new JSONObject(SpreadSheets.sheetJson);
                JSONObject columns = json.getJSONObject("columns");
                // a number that is no header stands for the column at that place
                if (!columns.has(columnName) && columnName.matches("\\d+")) {
                    // optString falls back to the number itself when it is past the last header,
                    // so with 3 headers "4" stays "4" and the next check fails with "Column not
                    // found: 4".
                    columnName = json.getJSONArray("names").optString(Integer.parseInt(columnName) - 1, columnName);
                }
                if (!columns.has(columnName)) {
                    throw new Exception("Column not found: " + columnNameOrNumber);
                }
                JSONArray column = columns.getJSONArray(columnName);
                // The loop stops at the first match, so a value that appears in several rows gives
                // the earliest one.
                for (int i = 0; i < column.length() && row < 0; i++) {
                    if (column.getString(i).equals(value)) {
                        row = i;
                    }
                }
                if (row < 0) {
                    throw new Exception("Value not found: " + value);
                }
                JSONArray rowCells = json.getJSONArray("rows").getJSONArray(row);
                for (int i = 0; i < rowCells.length(); i++) {
                    cells.add(rowCells.getString(i));
                }
                success = true;
            } catch (Exception e) {
                message = e.getMessage();
                success = false;
            } finally {
                SpreadSheets.activity.runOnUiThread(() -> {
                    // Index 0 is the first data row, which is sheet row 2 because the header is
                    // row 1; Bob at index 1 is reported as row 3.
                    if (success)
                        SpreadSheets.instance.SearchResult(value, columnName, cells, row + 2);
                    else
                        SpreadSheets.instance.Failed("Search", message);
                });
            }
        }).start();
    }
}
