package com.rentenor.spreadsheets;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.YailList;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.ReplacementServers;

/**
 * The start: does App Inventor's part under Robolectric, run only when asked (see README). Starts the
 * replacement servers, adds the spreadsheet from the CSV file -Dsheet (its id and title: the file's base
 * name), builds a plain Form that prints each event, creates SpreadSheets on it and runs the blocks in the
 * file -Dblocks, one a line: "Block | arg | arg", lists written as JSON arrays, # lines skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class SpreadSheetsExample {

    /** A screen that records each event it receives as "EventName(arg, arg, …)". */
    public static class EventForm extends Form {
        /**
         * Every event is kept until settle hands it out.
         */
        final List<String> events = new ArrayList<>();
        boolean print;

        @Override
        public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object[] args) {
            // Turns "[a, b]" into "(a, b)", so GotCell with [City, 3, Rome] reads GotCell(City, 3,
            // Rome).
            String event = eventName + Arrays.toString(args).replaceFirst("^\\[(.*)]$", "($1)");
            events.add(event);
            if (print) {
                System.out.println("  " + event);
            }
            // Reports every event as handled.
            return true;
        }

        /**
         * Runs the UI thread's tasks until at least that many events came (or 15 s passed) and then none
         * for quietMillis; gives the events and forgets them.
         */
        List<String> settle(int atLeast, long quietMillis) throws InterruptedException {
            // 15 s cap so a block whose event never comes cannot stall the run.
            long end = System.currentTimeMillis() + 15000;
            long quietSince = System.currentTimeMillis();
            int seen = 0;
            do {
                // Runs queued UI tasks, including the runOnUiThread callbacks of the worker
                // threads.
                shadowOf(Looper.getMainLooper()).idle();
                if (events.size() != seen) {
                    // Each new event restarts the quiet period.
                    seen = events.size();
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(10);
            } while (System.currentTimeMillis() < end
                    && (events.size() < atLeast || System.currentTimeMillis() - quietSince < quietMillis));
            List<String> came = new ArrayList<>(events);
            events.clear();
            return came;
        }
    }

    @Test
    public void run() throws Exception {
        ReplacementServers.start();
        Path csv = Paths.get(System.getProperty("sheet"));
        // The base name is the spreadsheet's id and title, e.g. "test.csv" becomes "test".
        ReplacementServers.addSpreadsheet(csv.getFileName().toString().replaceFirst("\\.[^.]*$", ""), Files.readString(csv));
        EventForm form = Robolectric.buildActivity(EventForm.class).setup().get();
        form.print = true;
        SpreadSheets sheets = new SpreadSheets(form);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("blocks")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println(line);
            // Splits on " | " with its spaces, so a bare | inside an argument stays part of it.
            String[] parts = line.split(" \\| ");
            boolean answers = call(sheets, parts[0].trim(), Arrays.copyOfRange(parts, 1, parts.length));
            // Blocks that answer with an event wait for one; the rest only wait 1 s of quiet.
            form.settle(answers ? 1 : 0, 1000);
        }
        // The licence dialog, if one showed during the run.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog shown: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }

    /**
     * Calls the block of that name and number of arguments, printing its return value where it has one;
     * true when it answers with an event (it returns nothing and is no property setter).
     */
    static boolean call(SpreadSheets sheets, String block, String[] args) throws Exception {
        for (Method method : SpreadSheets.class.getMethods()) {
            // Matched by name and argument count, so overloads with the same count take the first
            // found.
            if (method.getName().equals(block) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    String text = args[i].trim();
                    // int and boolean are parsed, YailList comes from JSON text, anything else
                    // stays a trimmed string.
                    values[i] = type == int.class ? Integer.valueOf(text)
                            : type == boolean.class ? Boolean.valueOf(text)
                            : type == YailList.class ? list(new JSONArray(text)) : text;
                }
                Object result = method.invoke(sheets, values);
                // A block with a return value answers directly, not with an event.
                if (method.getReturnType() != void.class) {
                    System.out.println("  = " + result);
                    return false;
                }
                try {
                    // A void block with a same-named getter is a property setter and sends no
                    // event; a void block with no arguments is itself the zero-argument match and
                    // counts as answering.
                    return SpreadSheets.class.getMethod(block).getReturnType() == void.class;
                } catch (NoSuchMethodException e) {
                    // No zero-argument method of that name means an event-answering block with
                    // arguments.
                    return true;
                }
            }
        }
        throw new IllegalArgumentException("No block " + block + " with " + args.length + " arguments");
    }

    /**
     * Nested JSON arrays become nested YailLists; every other item becomes its string form.
     */
    static YailList list(JSONArray array) throws Exception {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            items.add(item instanceof JSONArray ? list((JSONArray) item) : item.toString());
        }
        return YailList.makeList(items);
    }
}
