/*
 * Runs every SpreadSheets block end to end under Robolectric, against spreadsheets registered with
 * ReplacementServers. setUp registers two CSV grids, builds an EventForm and points the component
 * at spreadsheet "test", gid 0, tab Sheet1. Each test calls a block and compares the event strings
 * the form recorded. Many tests also check the grid stored in ReplacementServers. Blocks that read
 * the cache (GetCell, Search, UpdateRows and others) need load() first, because only GetAllRows
 * fills the cached JSON.
 */
package com.rentenor.spreadsheets;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.util.YailList;
import com.rentenor.spreadsheets.SpreadSheetsExample.EventForm;
import com.rentenor.spreadsheets.repack.CodePointIterable;
import com.rentenor.spreadsheets.repack.NullValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.ReplacementServers;

/** Each block through a SpreadSheets built on a Form, as the example builds it, against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class SpreadSheetsTest {
    /**
     * The CSV has a header plus 10 data rows, so GotAllRows reports 10 rows and 3 columns, and an
     * appended row lands at cells index 11.
     */
    private static final String CSV = "Name,Age,City\nAnn,30,Oslo\nBob,25,Rome\nCid,41,Lima\nDan,19,Bern\nEve,52,Kiev\n"
            + "Fay,33,Riga\nGus,28,Pisa\nHal,60,Nice\nIda,22,Kobe\nJon,45,Lyon\n";
    /** A blank header and blank cells between filled ones. */
    private static final String GAPS = "Name,,City\nAnn,,Oslo\nBob,,\nCid,,Lima\n";

    private EventForm form;
    private SpreadSheets sheets;

    @Before
    public void setUp() throws Exception {
        ReplacementServers.start();
        ReplacementServers.addSpreadsheet("test", CSV);
        ReplacementServers.addSpreadsheet("gaps", GAPS);
        form = Robolectric.buildActivity(EventForm.class).setup().get();
        sheets = new SpreadSheets(form);
        sheets.SheetId("test");
        sheets.GidId("0");
        sheets.SheetName("Sheet1");
        // With AutoRefresh off, blocks that change the sheet send only their own event;
        // updateCellRefreshesOnlyWithAutoRefresh turns it on to see the extra DataRefreshed.
        sheets.AutoRefresh(false);
    }

    /** Runs a block; gives the events that came, waiting for at least that many. */
    private List<String> run(Runnable block, int events) throws InterruptedException {
        block.run();
        // settle waits for at least that many events and then 200 ms with no new one, for at most
        // 15 s. It clears the recorded list, so each call sees only the events caused by its own
        // block.
        return form.settle(events, 200);
    }

    private String event(Runnable block) throws InterruptedException {
        // If no event arrives in time, get(0) throws and the test fails.
        return run(block, 1).get(0);
    }

    private List<String> row(int index) {
        // Index 0 is the header row, so index i is sheet row i+1; for example row(3) is sheet row
        // 4.
        return ReplacementServers.cells("test", "Sheet1").get(index);
    }

    private void load() throws InterruptedException {
        // Only the prefix is compared because the rest of the event carries the full row data.
        assertTrue(event(sheets::GetAllRows).startsWith("GotAllRows(10, 3, "));
    }

    @Test
    public void getAllRowsCachesEveryRowOfTheSheetIdWithoutSpaces() throws Exception {
        // An id with spaces still loads the "test" grid.
        sheets.SheetId(" te st ");
        load();
        assertEquals(10, sheets.TotalRows());
        // Row numbers count the header as row 1, so GetRow(9) gives Hal, the eighth data row.
        assertEquals("GotRow(9, [Hal, 60, Nice], [Name, Age, City])", event(() -> sheets.GetRow(9)));
        sheets.SheetId("gaps");
        event(sheets::GetAllRows);
        // In the gaps grid, Bob's row is reported with only its filled cell and that cell's
        // header; the blank-headed column and the blank City are left out.
        assertEquals("GotRow(3, [Bob], [Name])", event(() -> sheets.GetRow(3)));
    }

    @Test
    public void refreshData() throws Exception {
        assertTrue(event(sheets::RefreshData).startsWith("DataRefreshed(RefreshData, 10, 3, "));
    }

    @Test
    public void nameSpaceKeepsOneCacheEach() throws Exception {
        load();
        sheets.NameSpace("Other");
        // The "Other" namespace has nothing cached, so it reports 0 rows; switching back to ""
        // gives 10 again, so each namespace keeps its own cache.
        assertEquals(0, sheets.TotalRows());
        sheets.NameSpace("");
        assertEquals(10, sheets.TotalRows());
    }

    @Test
    public void gidIdPicksTheTab() throws Exception {
        sheets.GidId("7");
        // No tab has gid 7, so the load fails, and the message starts with the export URL carrying
        // gid=7.
        assertTrue(event(sheets::GetAllRows).startsWith("Failed(GetAllRows, https://docs.google.com/spreadsheets/d/test/export?gid=7"));
    }

    @Test
    public void getCell() throws Exception {
        load();
        assertEquals("GotCell(City, 3, Rome)", event(() -> sheets.GetCell("City", 3)));
    }

    @Test
    public void getColumnWaitsForTheSheetBeingLoaded() throws Exception {
        sheets.GetAllRows();
        // GetAllRows is still loading when GetColumn starts; ColumnFetcher polls every 100 ms for
        // up to 10000 ms. Two events are expected, in no fixed order, hence contains.
        List<String> events = run(() -> sheets.GetColumn("Age", 10000), 2);
        assertTrue(events.contains("GotColumn(Age, [30, 25, 41, 19, 52, 33, 28, 60, 22, 45], 10)"));
    }

    @Test
    public void getColumnNames() throws Exception {
        load();
        assertEquals("GotColumnNames([Name, Age, City], 3)", event(sheets::GetColumnNames));
    }

    @Test
    public void searchByColumnNameOrNumber() throws Exception {
        load();
        assertEquals("SearchResult(Rome, City, [Bob, 25, Rome], 3)", event(() -> sheets.Search("City", "Rome")));
        // "3" is no header, so it is taken as the third column and reported as City.
        assertEquals("SearchResult(Rome, City, [Bob, 25, Rome], 3)", event(() -> sheets.Search("3", "Rome")));
        assertEquals("Failed(Search, Column not found: 4)", event(() -> sheets.Search("4", "Rome")));
        assertEquals("Failed(Search, Value not found: Roma)", event(() -> sheets.Search("City", "Roma")));
    }

    @Test
    public void createColumn() throws Exception {
        load();
        // The new header is appended as the fourth column.
        assertEquals("ColumnCreated(Zip, 4)", event(() -> sheets.CreateColumn("Zip")));
        assertEquals(asList("Name", "Age", "City", "Zip"), row(0));
    }

    @Test
    public void createRow() throws Exception {
        load();
        // The first argument here is 10 and in the gaps case 3, the data-row count before the
        // append. The new row stores only up to its last filled cell, while the gaps row is padded
        // with blanks up to City.
        assertEquals("RowCreated(10, Name, Kim)", event(() -> sheets.CreateRow("Name", "Kim")));
        assertEquals(asList("Kim"), row(11));
        sheets.SheetId("gaps");
        event(sheets::GetAllRows);
        assertEquals("RowCreated(3, City, Pisa)", event(() -> sheets.CreateRow("City", "Pisa")));
        assertEquals(asList(asList("Cid", "", "Lima"), asList("", "", "Pisa")), ReplacementServers.cells("gaps", "Sheet1").subList(3, 5));
    }

    @Test
    public void createRowsWithOneRowList() throws Exception {
        YailList rows = YailList.makeList(asList(YailList.makeList(asList("Kim", "27", "Oslo"))));
        // CreateRows needs no cached sheet, so there is no load() here.
        assertEquals("RowsCreated(Rows created successful.)", event(() -> sheets.CreateRows(rows)));
        assertEquals(asList("Kim", "27", "Oslo"), row(11));
    }

    @Test
    public void updateCellRefreshesOnlyWithAutoRefresh() throws Exception {
        load();
        // UpdateCell row 4 is cells index 3, where Age is the second cell.
        assertEquals(asList("CellUpdated(Age, 4, 26)"), run(() -> sheets.UpdateCell("Age", 4, "26"), 1));
        assertEquals("26", row(3).get(1));
        sheets.AutoRefresh(true);
        // With AutoRefresh on, a DataRefreshed naming UpdateCell follows, and GetCell then reads
        // 27 from the refreshed cache.
        List<String> events = run(() -> sheets.UpdateCell("Age", 4, "27"), 2);
        assertEquals("CellUpdated(Age, 4, 27)", events.get(0));
        assertTrue(events.get(1).startsWith("DataRefreshed(UpdateCell, 10, 3, "));
        assertEquals("GotCell(Age, 4, 27)", event(() -> sheets.GetCell("Age", 4)));
    }

    @Test
    public void updateRows() throws Exception {
        load();
        assertEquals("RowsUpdated(3)", event(() -> sheets.UpdateRows(3, YailList.makeList(asList("City")), YailList.makeList(asList("Roma")))));
        assertEquals(asList("Bob", "25", "Roma"), row(2));
        // Zip is not in the cached headers, so RowUpdater reports Column not found.
        assertTrue(event(() -> sheets.UpdateRows(3, YailList.makeList(asList("Zip")), YailList.makeList(asList("1")))).startsWith("Failed(UpdateRows, Column not found: Zip"));
    }

    @Test
    public void deleteRow() throws Exception {
        // Deleting sheet row 2 removes Ann, so Bob moves up to index 1; no cache is needed.
        assertEquals("RowDeleted(2)", event(() -> sheets.DeleteRow(2)));
        assertEquals(asList("Bob", "25", "Rome"), row(1));
    }

    @Test
    public void deleteColumn() throws Exception {
        load();
        assertEquals("ColumnDeleted(Age, 2)", event(() -> sheets.DeleteColumn("Age")));
        assertEquals(asList("Name", "City"), row(0));
        // After the rename, the tab name contains &, and DeleteColumn still reaches that tab in
        // the stored grid.
        event(() -> sheets.RenameSheet("Q&A", "Sheet1"));
        sheets.SheetName("Q&A");
        assertEquals("ColumnDeleted(Name, 1)", event(() -> sheets.DeleteColumn("Name")));
        assertEquals(asList("City"), ReplacementServers.cells("test", "Q&A").get(0));
    }

    @Test
    public void createSheet() throws Exception {
        assertEquals("SheetCreated(Two)", event(() -> sheets.CreateSheet("Two")));
        // A new tab starts with no rows at all.
        assertEquals(new ArrayList<>(), ReplacementServers.cells("test", "Two"));
    }

    @Test
    public void getSheetNames() throws Exception {
        event(() -> sheets.CreateSheet("Two"));
        // Gids come back as strings, numbered in creation order in this grid.
        assertEquals("GotSheetNames([Sheet1, Two], [0, 1], 2)", event(sheets::GetSheetNames));
    }

    @Test
    public void renameSheetByNameOrGid() throws Exception {
        assertEquals("SheetRenamed(Sheet1, Main)", event(() -> sheets.RenameSheet("Main", "Sheet1")));
        assertEquals("SheetRenamed(Main, Top)", event(() -> sheets.RenameSheet("Top", "0")));
        // Renaming by gid "0" finds the tab already renamed to Main; its 11 rows (header plus 10)
        // come along unchanged.
        assertEquals(10 + 1, ReplacementServers.cells("test", "Top").size());
    }

    @Test
    public void deleteSheet() throws Exception {
        assertEquals("SheetDeleted(Sheet1)", event(() -> sheets.DeleteSheet("Sheet1")));
        // cells gives null for a tab that no longer exists.
        assertNull(ReplacementServers.cells("test", "Sheet1"));
    }

    @Test
    public void spreadsheetName() throws Exception {
        assertEquals("GotSpreadsheetName(test)", event(sheets::GetSpreadsheetName));
        assertEquals("SpreadsheetRenamed(Budget)", event(() -> sheets.RenameSpreadsheet("Budget")));
        assertEquals("GotSpreadsheetName(Budget)", event(sheets::GetSpreadsheetName));
    }

    @Test
    public void encodeThenDecode() {
        String encoded = sheets.Encode("hello", "3", "secret");
        assertEquals("hello", sheets.Decode(encoded, "3", "secret"));
        // A wrong password does not throw; Decode returns the literal text shown. The "a+b" case
        // checks a password containing +.
        assertEquals("Password Not Match", sheets.Decode(encoded, "3", "other"));
        assertEquals("hello", sheets.Decode(sheets.Encode("hello", "3", "a+b"), "3", "a+b"));
    }

    @Test
    public void failsOnUnknownSheetColumnTabOrScriptError() throws Exception {
        load();
        // Each line checks the exact failure text of one block: an unknown header, a row past the
        // end, an unknown tab and an unknown spreadsheet.
        assertEquals("Failed(GetCell, No value for Zip)", event(() -> sheets.GetCell("Zip", 2)));
        assertEquals("Failed(UpdateCell, Maybe column not found!)", event(() -> sheets.UpdateCell("Zip", 2, "x")));
        assertEquals("Failed(DeleteRow, row 99 is out of range)", event(() -> sheets.DeleteRow(99)));
        // The last data row is sheet row 11, so row 12 is outside the cache.
        assertTrue(event(() -> sheets.GetRow(12)).startsWith("Failed(GetRow, "));
        sheets.SheetName("Nope");
        assertEquals("Failed(CreateRows, Sheet not found: Nope)", event(() -> sheets.CreateRows(YailList.makeList(asList("x")))));
        sheets.SheetId("nope");
        assertEquals("Failed(GetSpreadsheetName, Spreadsheet not found: nope)", event(sheets::GetSpreadsheetName));
    }

    @Test
    public void licenceDialogOutsideTheCompanionOnly() throws Exception {
        // This waits up to about 10 s for UserListLoader to finish and post its dialog, since a
        // plain Form is not the companion.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            form.settle(0, 100);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("SpreadSheets Extension", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("You are not registered user!"));
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Buy", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Exit finishes the activity, which becomes visible only after the UI thread runs once
        // more.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        form.settle(0, 0);
        assertTrue(form.isFinishing());

        // reset forgets the earlier dialog, so the assertNull below sees only dialogs raised for
        // the ReplForm component.
        ShadowAlertDialog.reset();
        new SpreadSheets(Robolectric.buildActivity(ReplForm.class).setup().get());
        form.settle(0, 1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void codePointsAndJsonNull() {
        List<Object> codePoints = new ArrayList<>();
        // The surrogate pair yields one code point between 'a' and 'b'.
        new CodePointIterable("a\uD83D\uDE00b").forEach(codePoints::add);
        assertEquals(asList(97, 0x1F600, 98), codePoints);
        NullValue jsonNull = new NullValue((byte) 0);
        // NullValue compares equal to null and prints as "null".
        assertTrue(jsonNull.equals(null));
        assertEquals("null", jsonNull.toString());
    }
}
