/*
 * Lists the spreadsheet's tabs on a worker thread. It calls the sheet script with method
 * GetSheetNames plus the current sheetId and sheetName. From the reply's "msg" object it copies
 * the "names" and "gids" arrays into two lists. The lists are posted to the UI thread as
 * GotSheetNames with their count; any exception along the way becomes Failed("GetSheetNames",
 * message).
 */
package com.rentenor.spreadsheets.repack;

import com.rentenor.spreadsheets.SpreadSheets;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Separate class that runs in a separate thread.
// Asks the script for the spreadsheet's sheets (tabs) with their gids
final public class SheetNameFetcher {
    /**
     * These are parallel lists: index i of names and index i of gids describe the same tab, for
     * example Sheet1 with "0".
     */
    private List names = new ArrayList(), gids = new ArrayList();
    private String message;
    private boolean success = false;

    public SheetNameFetcher() {
        new Thread(() -> {
            try {
                JSONObject params = new JSONObject();
                params.put("method", "GetSheetNames");
                params.put("id", SpreadSheets.sheetId);
                params.put("name", SpreadSheets.sheetName);
                JSONObject sheets = SheetHelper.callScript(params).getJSONObject("msg");
                JSONArray sheetNames = sheets.getJSONArray("names");
                JSONArray sheetIds = sheets.getJSONArray("gids");
                // The loop is bounded by the names array only, so a shorter gids array makes
                // getString throw and the whole call reports Failed.
                for (int i = 0; i < sheetNames.length(); i++) {
                    names.add(sheetNames.getString(i));
                    gids.add(sheetIds.getString(i));
                }
                success = true;
            } catch (Exception e) {
                message = e.getMessage();
                success = false;
            } finally {
                SpreadSheets.activity.runOnUiThread(() -> {
                    if (success)
                        SpreadSheets.instance.GotSheetNames(names, gids, names.size());
                    else
                        SpreadSheets.instance.Failed("GetSheetNames", message);
                });
            }
        }).start();
    }
}
