/*
 * Deletes a tab of the spreadsheet on a worker thread by calling the sheet script with method
 * DeleteSheet, the current SpreadSheets.sheetId and the tab name. The reply is not inspected, so
 * success only means callScript returned without throwing. The outcome is posted to the UI thread
 * as SheetDeleted or Failed("DeleteSheet", message).
 */
package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

import org.json.JSONObject;

// Separate class that runs in a separate thread.
// Asks the script to delete a sheet (tab) of the spreadsheet
final public class SheetDeleter {
    private String message;
    private boolean success = false;

    public SheetDeleter(String sheetName) {
        new Thread(() -> {
            try {
                JSONObject params = new JSONObject();
                params.put("method", "DeleteSheet");
                params.put("id", SpreadSheets.sheetId);
                params.put("name", sheetName);
                SheetHelper.callScript(params);
                success = true;
            } catch (Exception e) {
                message = e.getMessage();
                success = false;
            } finally {
                SpreadSheets.activity.runOnUiThread(() -> {
                    if (success)
                        SpreadSheets.instance.SheetDeleted(sheetName);
                    else
                        SpreadSheets.instance.Failed("DeleteSheet", message);
                });
            }
        }).start();
    }
}
