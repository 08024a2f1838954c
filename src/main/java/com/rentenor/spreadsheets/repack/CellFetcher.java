package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

import org.json.JSONArray;
import org.json.JSONObject;

// objects of this class try to get a cell
// what it does, is it saves the column/row values passed from the constructor,
// reads the requested cell from the loaded json and reports it on the UI thread
final public class CellFetcher {
    private String columnName, message, value;
    private int rowIndex = 0;
    private boolean success = false;

    /**
     * The row is stored as row - 2, turning a sheet row into an index into the column array; for
     * example, row 2 reads index 0. The callback adds 2 back so the caller sees the row it passed.
     */
    public CellFetcher(String columnName, int row) {
        this.columnName = columnName;
        this.rowIndex = row - 2;

        new Thread(() -> {
            try {
                // Loads the sheet JSON into SpreadSheets.sheetJson, which is parsed below; a
                // failure here becomes a GetCell failure.
                SheetHelper.loadJson();

                JSONObject object = new JSONObject(SpreadSheets.sheetJson);
                JSONObject columns = object.getJSONObject("columns");
                JSONArray array = columns.getJSONArray(columnName);
                // A row below 2 gives a negative index and a row past the data gives an
                // out-of-range index; both throw and are reported through Failed.
                value = array.getString(rowIndex);
                success = true;
            } catch (Exception e) {
                message = e.getMessage();
                success = false;
            } finally {
                SpreadSheets.activity.runOnUiThread(() -> {
                    if (success)
                        SpreadSheets.instance.GotCell(columnName, rowIndex+2, value);
                    else
                        SpreadSheets.instance.Failed("GetCell", message);
                });
            }
        }).start();
    }
}
