/*
 * Exposes spreadsheet operations as a non-visible App Inventor component and raises the matching
 * events. Each action method hands its arguments to a helper by constructing it and dropping the
 * reference at once, so any work is started inside that helper's constructor. Settings such as
 * sheet id, gid, sheet name, namespace and auto-refresh live in public static fields, so every
 * instance and any other class read and write the same values. The event methods at the end
 * forward their arguments unchanged to EventDispatcher, under an event name equal to the method
 * name. The static activity, context and instance fields stay null until a constructor runs.
 */
package com.rentenor.spreadsheets;

import android.app.Activity;
import android.content.Context;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.YailList;
import com.rentenor.spreadsheets.repack.CreateSheetTask;
import com.rentenor.spreadsheets.repack.CreateColumnTask;
import com.rentenor.spreadsheets.repack.SheetDataLoader;
import com.rentenor.spreadsheets.repack.SheetHelper;
import com.rentenor.spreadsheets.repack.RowsSerializer;
import com.rentenor.spreadsheets.repack.DeleteRowRequest;
import com.rentenor.spreadsheets.repack.CreateRowPreparer;
import com.rentenor.spreadsheets.repack.GetRowRequest;
import com.rentenor.spreadsheets.repack.ValidityChecker;
import com.rentenor.spreadsheets.repack.ColumnFetcher;
import com.rentenor.spreadsheets.repack.ColumnSearcher;
import com.rentenor.spreadsheets.repack.RowUpdater;
import com.rentenor.spreadsheets.repack.ScriptUrlInitializer;
import com.rentenor.spreadsheets.repack.SheetDeleter;
import com.rentenor.spreadsheets.repack.SheetNameFetcher;
import com.rentenor.spreadsheets.repack.SheetRenamer;
import com.rentenor.spreadsheets.repack.SpreadsheetNameFetcher;
import com.rentenor.spreadsheets.repack.SpreadsheetRenamer;
import com.rentenor.spreadsheets.repack.CellFetcher;
import com.rentenor.spreadsheets.repack.ColumnNamesFetcher;

import java.util.List;

public class SpreadSheets extends AndroidNonvisibleComponent {
    /**
     * Default namespace, which the NameSpace setter also restores when it is given an empty
     * string.
     */
    public static String nameSpace = "Spreadsheets1";
    public static String sheetJson;
    /**
     * Starts as an empty string rather than null, so dispatchRequest goes ahead even before any id
     * has been set.
     */
    public static String sheetId = "";
    /**
     * Kept as text; its setter only strips spaces from it.
     */
    public static String gidId = "0";
    /**
     * Read and written through the AutoRefresh property pair, while dispatchRequest takes its own
     * refresh flag instead.
     */
    public static boolean autoRefresh = true;
    public static String sheetName = "Sheet1";
    public static String deploymentId;
    /**
     * These three are set by every constructor call, so a second component overwrites the first
     * one's activity, context and instance.
     */
    public static Activity activity;
    public static Context appContext;
    public static SpreadSheets instance;

    /**
     * Fills the shared static fields first, so they already hold this component when the two
     * helpers below are constructed.
     */
    public SpreadSheets(ComponentContainer container) {
        super(container.$form());
        activity = container.$context();
        appContext = activity.getApplicationContext();
        instance = this;
        new ScriptUrlInitializer();
        new ValidityChecker(container, "SpreadSheets");
    }

    // Starts loading the sheet data when requested and a sheet id is set
    public static void dispatchRequest(String actionName, boolean refresh) {
        // GetAllRows and RefreshData both pass true, so for them only the null check on sheetId
        // can stop the load, and an empty id still passes.
        if (refresh && sheetId != null) {
            new SheetDataLoader(actionName);
        }
    }

    /**
     * Returns nothing; the ColumnSearcher is constructed and its reference dropped at once, as in
     * the other action methods.
     */
    public void Search(String columnNameOrNumber, String value) {
        new ColumnSearcher(columnNameOrNumber, value);
    }

    /**
     * The argument order differs from the helper's: rowNumber is passed last to RowUpdater.
     */
    public void UpdateRows(int rowNumber, YailList updateColumns, YailList values) {
        new RowUpdater(updateColumns, values, rowNumber);
    }

    public void UpdateCell(String column, int row, String value) {
        // SheetHelper is overloaded: three arguments here for a cell update, one in DeleteColumn,
        // and none in Encode and Decode.
        new SheetHelper(column, row, value);
    }

    public void DeleteColumn(String column) {
        new SheetHelper(column);
    }

    public void RenameSpreadsheet(String newName) {
        new SpreadsheetRenamer(newName);
    }

    public void RenameSheet(String newName, String sheetNameOrId) {
        new SheetRenamer(newName, sheetNameOrId);
    }

    public void GetSheetNames() {
        new SheetNameFetcher();
    }

    public void DeleteSheet(String sheetName) {
        new SheetDeleter(sheetName);
    }

    public void GetSpreadsheetName() {
        new SpreadsheetNameFetcher();
    }

    /**
     * Both the column names or numbers and the values arrive as single strings, unlike UpdateRows,
     * which takes lists.
     */
    public void CreateRow(String columnsNamesOrNumber, String values) {
        new CreateRowPreparer(columnsNamesOrNumber, values);
    }

    public void DeleteRow(int rowNumber) {
        new DeleteRowRequest(rowNumber);
    }

    public void GetRow(int rowNumber) {
        new GetRowRequest(rowNumber);
    }

    public void CreateRows(final YailList all) {
        // The whole list goes to RowsSerializer unchanged, with no check here on its size or
        // contents.
        new RowsSerializer(all);
    }

    public String Encode(final String key, final String value, final String separator) {
        // A SheetHelper is constructed before the static encrypt call, and the string it returns
        // is passed straight back to the caller.
        new SheetHelper();
        return SheetHelper.encrypt(key, value, separator);
    }

    public String Decode(final String key, final String text, final String separator) {
        // Mirrors Encode, with the same construction before the static decrypt call.
        new SheetHelper();
        return SheetHelper.decrypt(key, text, separator);
    }

    public void GetColumn(String column, int timeout) {
        // The timeout is handed to ColumnFetcher unchanged, and no range is enforced here.
        new ColumnFetcher(column, timeout);
    }

    public void GetColumnNames() {
        new ColumnNamesFetcher();
    }

    public void GetAllRows() {
        dispatchRequest("GetAllRows", true);
    }

    public void GetCell(String column, int row) {
        // rows below 2 are read as row 2
        row = row < 2 ? 2 : row;
        // For example, GetCell("A", 0) fetches row 2, while a row of 5 is passed on as 5.
        new CellFetcher(column, row);
    }

    public void RefreshData() {
        dispatchRequest("RefreshData", true);
    }

    public void CreateColumn(String columnName) {
        new CreateColumnTask(columnName);
    }

    public void SheetId(String id) {
        // Every space is removed, so "ab c" becomes "abc"; a null id throws a NullPointerException
        // here.
        sheetId = id.replaceAll(" ", "");
    }

    public String SheetId() {
        return sheetId;
    }

    public void GidId(String gid) {
        // Spaces are stripped the same way as in SheetId, so " 12 " is stored as "12".
        gidId = gid.replaceAll(" ", "");
    }

    public String GidId() {
        return gidId;
    }

    public void CreateSheet(String name) {
        new CreateSheetTask(name);
    }

    public void NameSpace(String name) {
        // The emptiness test runs before stripping, so a name of " " is not reset to the default
        // and ends up stored as an empty namespace.
        nameSpace = name.isEmpty() ? "Spreadsheets1" : name.replaceAll(" ", "");
    }

    public String NameSpace() {
        return nameSpace;
    }

    public int TotalRows() {
        // Reads a count kept by SheetHelper, not anything held by this component.
        return SheetHelper.getTotalRows();
    }

    public void AutoRefresh(boolean autoRefresh) {
        // The parameter shadows the static field, hence the class-qualified assignment.
        SpreadSheets.autoRefresh = autoRefresh;
    }

    public boolean AutoRefresh() {
        return autoRefresh;
    }

    public String SheetName() {
        return sheetName;
    }

    /**
     * Writes the shared static field, so every SpreadSheets instance sees the change.
     */
    public void SheetName(String sheetName) {
        SpreadSheets.sheetName = sheetName;
    }

    /**
     * Event methods pass their arguments to EventDispatcher in their declared order, with this
     * component as the source.
     */
    public void DataRefreshed(String gid, int totalCells, int totalCols, long startTime,
                              String sheetName, long loadingTime) {
        EventDispatcher.dispatchEvent(this, "DataRefreshed",
                gid, totalCells, totalCols, startTime, sheetName, loadingTime);
    }

    public void GotAllRows(int totalRows, int totalCols, long startTime,
                           String sheetName, long loadingTime) {
        EventDispatcher.dispatchEvent(this, "GotAllRows",
                totalRows, totalCols, startTime, sheetName, loadingTime);
    }

    public void CellUpdated(String column, int row, String value) {
        EventDispatcher.dispatchEvent(this, "CellUpdated", column, row, value);
    }

    public void ColumnCreated(String columnName, int totalColumns) {
        EventDispatcher.dispatchEvent(this, "ColumnCreated", columnName, totalColumns);
    }

    public void RowsUpdated(int rowsUpdated) {
        EventDispatcher.dispatchEvent(this, "RowsUpdated", rowsUpdated);
    }

    public void RowsCreated(String requestType) {
        EventDispatcher.dispatchEvent(this, "RowsCreated", requestType);
    }

    public void ColumnDeleted(String column, int totalColumns) {
        EventDispatcher.dispatchEvent(this, "ColumnDeleted", column, totalColumns);
    }

    public void SheetDeleted(String sheetName) {
        EventDispatcher.dispatchEvent(this, "SheetDeleted", sheetName);
    }

    public void SpreadsheetRenamed(String newName) {
        EventDispatcher.dispatchEvent(this, "SpreadsheetRenamed", newName);
    }

    public void RowDeleted(int deletedRows) {
        EventDispatcher.dispatchEvent(this, "RowDeleted", deletedRows);
    }

    public void SheetCreated(String sheetName) {
        EventDispatcher.dispatchEvent(this, "SheetCreated", sheetName);
    }

    public void SheetRenamed(String oldName, String newName) {
        EventDispatcher.dispatchEvent(this, "SheetRenamed", oldName, newName);
    }

    /**
     * Both lists are passed as given, and nothing here checks that their sizes match totalSheets.
     */
    public void GotSheetNames(List sheetNames, List sheetIds, int totalSheets) {
        EventDispatcher.dispatchEvent(this, "GotSheetNames", sheetNames, sheetIds, totalSheets);
    }

    public void GotSpreadsheetName(String name) {
        EventDispatcher.dispatchEvent(this, "GotSpreadsheetName", name);
    }

    public void GotCell(String column, int row, String value) {
        EventDispatcher.dispatchEvent(this, "GotCell", column, row, value);
    }

    public void RowCreated(int createdRow, String column, String value) {
        EventDispatcher.dispatchEvent(this, "RowCreated", createdRow, column, value);
    }

    public void GotRow(int rowNumber, List columns, List values) {
        // Columns and values are separate lists, handed on in the same order they arrive.
        EventDispatcher.dispatchEvent(this, "GotRow", rowNumber, columns, values);
    }

    public void GotColumn(String columnName, List values, int totalColumns) {
        EventDispatcher.dispatchEvent(this, "GotColumn", columnName, values, totalColumns);
    }

    public void GotColumnNames(List columnNames, int totalColumns) {
        EventDispatcher.dispatchEvent(this, "GotColumnNames", columnNames, totalColumns);
    }

    public void SearchResult(String searched, String searchedIn, List columns, int rowNumber) {
        // Passes the searched value, the column searched in, the row's columns and its row number,
        // in that order.
        EventDispatcher.dispatchEvent(this, "SearchResult", searched, searchedIn, columns, rowNumber);
    }


    /**
     * Carries the name of the failing method together with its error message.
     */
    public void Failed(String method, String errorMessage) {
        EventDispatcher.dispatchEvent(this, "Failed", method, errorMessage);
    }

}
