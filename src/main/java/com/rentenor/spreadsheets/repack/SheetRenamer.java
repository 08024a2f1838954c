package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

import org.json.JSONObject;

// Separate class that runs in a separate thread.
// Asks the script to rename a sheet (tab) given by its name or gid; the script's RenameSheet renames the spreadsheet itself
final public class SheetRenamer {
    /**
     * Filled from the script's reply, not from the argument.
     */
    private String oldName, message;
    private boolean success = false;

    public SheetRenamer(String newName, String sheetNameOrId) {
        new Thread(() -> {
            try {
                JSONObject params = new JSONObject();
                params.put("method", "RenameTab");
                params.put("id", SpreadSheets.sheetId);
                // May be the tab's name or its gid as text, e.g. "0".
                params.put("name", sheetNameOrId);
                params.put("newname", newName);
                // the reply's msg is the tab's name before the change
                oldName = SheetHelper.callScript(params).getString("msg");
                success = true;
            } catch (Exception e) {
                message = e.getMessage();
                success = false;
            } finally {
                SpreadSheets.activity.runOnUiThread(() -> {
                    if (success)
                        SpreadSheets.instance.SheetRenamed(oldName, newName);
                    else
                        SpreadSheets.instance.Failed("RenameSheet", message);
                });
            }
        }).start();
    }
}
