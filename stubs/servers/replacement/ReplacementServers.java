// Replacement for servers that can't be had here: Google's sheet CSV export (docs.google.com), the sheet's
// web-app script (script.google.com), both over spreadsheets held in memory, and the extension's licence
// server (licence.example), which always refuses. The URLs stay as the extension writes them: this listens
// on 127.0.0.1 as an HTTPS proxy, answers CONNECT, then serves TLS itself with the self-signed certificate
// in stubs/replacement.p12, which the JVM trusts through javax.net.ssl.trustStore (see pom.xml).
package replacement;

import com.rentenor.spreadsheets.repack.ScriptUrlInitializer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the extension's HTTPS requests from static in-memory spreadsheets instead of Google's
 * stored ones, so every sheet is gone when the JVM exits. start has to run before the extension's
 * first request, because only then do https.proxyHost and https.proxyPort send its traffic here.
 * addSpreadsheet seeds the data that cells later reads back.
 */
public final class ReplacementServers {
    private static final Map<String, Spreadsheet> SPREADSHEETS = new HashMap<>();
    private static SSLContext tls;

    private static final class Tab {
        final int gid;
        String name;
        final List<List<String>> rows = new ArrayList<>();

        Tab(int gid, String name) {
            this.gid = gid;
            this.name = name;
        }
    }

    private static final class Spreadsheet {
        String title;
        final List<Tab> tabs = new ArrayList<>();
        /**
         * Added tabs get gids 1, 2, 3 and so on, while Google Sheets gives an added tab a large,
         * unpredictable gid; only the first tab's gid of 0 matches Google's.
         */
        int nextGid = 1;

        Tab tab(String name) {
            for (Tab tab : tabs) {
                if (tab.name.equals(name)) {
                    return tab;
                }
            }
            return null;
        }
    }

    private ReplacementServers() {
    }

    /** Starts listening (once) and points https.proxyHost/https.proxyPort at this proxy. */
    public static synchronized void start() throws Exception {
        if (tls != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // Robolectric puts Conscrypt first, and the JDK's TLS server code then fails; Conscrypt's works
        Provider conscrypt = Security.getProvider("Conscrypt");
        tls = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        Thread accepting = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accepting.setDaemon(true);
        accepting.start();
    }

    /** Adds (or replaces) a spreadsheet whose id and title are the id, with one tab Sheet1 (gid 0) holding the CSV. */
    public static synchronized void addSpreadsheet(String id, String csv) throws IOException {
        Spreadsheet spreadsheet = new Spreadsheet();
        spreadsheet.title = id;
        // A seeded spreadsheet starts with one tab Sheet1 at gid 0, as a new Google sheet does,
        // but its title is just the id, while a real sheet's title is independent of its id.
        Tab tab = new Tab(0, "Sheet1");
        for (CSVRecord record : CSVFormat.DEFAULT.parse(new StringReader(csv))) {
            tab.rows.add(new ArrayList<>(record.toList()));
        }
        spreadsheet.tabs.add(tab);
        SPREADSHEETS.put(id, spreadsheet);
    }

    /** The cells of a tab, as the script left them; null when there is no such spreadsheet or tab. */
    public static synchronized List<List<String>> cells(String id, String tabName) {
        Spreadsheet spreadsheet = SPREADSHEETS.get(id);
        Tab tab = spreadsheet == null ? null : spreadsheet.tab(tabName);
        return tab == null ? null : tab.rows;
    }

    private static void serve(Socket plain) {
        try (Socket closing = plain) {
            String connect = readLine(plain.getInputStream());
            while (!readLine(plain.getInputStream()).isEmpty()) {
                // the proxy request's headers are not needed
            }
            String host = connect.split(" ")[1].split(":")[0];
            plain.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            plain.getOutputStream().flush();
            SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, 443, true);
            socket.setUseClientMode(false);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (String request = readLine(in); request != null && !request.isEmpty(); request = readLine(in)) {
                int length = 0;
                for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                    if (header.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
                String[] reply = answer(host, request.split(" ")[1], body);
                byte[] bytes = reply[2].getBytes(StandardCharsets.UTF_8);
                // an error closes the connection, so the client does not keep its unread body alive
                boolean close = !reply[0].startsWith("200");
                out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: " + reply[1] + "; charset=utf-8\r\nContent-Length: "
                        + bytes.length + (close ? "\r\nConnection: close" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
                if (close) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Status, content type and body of the answer to one request. */
    private static synchronized String[] answer(String host, String target, String body) {
        String path = target.split("\\?")[0];
        Map<String, String> fields = new HashMap<>();
        for (String pair : ((target.contains("?") ? target.substring(target.indexOf('?') + 1) : "") + "&" + body).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        if (host.equals("docs.google.com") && path.matches("/spreadsheets/d/[^/]+/export")) {
            Spreadsheet spreadsheet = SPREADSHEETS.get(path.split("/")[3]);
            for (Tab tab : spreadsheet == null ? new ArrayList<Tab>() : spreadsheet.tabs) {
                if (String.valueOf(tab.gid).equals(fields.get("gid"))) {
                    return new String[] {"200 OK", "text/csv", csv(tab.rows)};
                }
            }
        } else if (host.equals("script.google.com") && path.equals("/macros/s/" + ScriptUrlInitializer.DEPLOYMENT_ID + "/exec")) {
            // Google's web-app /exec endpoint answers a script's text output with a redirect to
            // script.googleusercontent.com, which the client must follow; here the JSON comes back
            // at once with status 200, so no redirect is ever taken.
            return new String[] {"200 OK", "application/json", script(fields)};
        } else if (host.equals("licence.example")) {
            return new String[] {"403 Forbidden", "text/plain", "Not registered"};
        }
        return new String[] {"404 Not Found", "text/plain", "Not found"};
    }

    /** Rows padded to the widest row; a cell with a comma, quote or line break is quoted. */
    private static String csv(List<List<String>> rows) {
        int width = 0;
        for (List<String> row : rows) {
            width = Math.max(width, row.size());
        }
        StringBuilder csv = new StringBuilder();
        for (List<String> row : rows) {
            for (int i = 0; i < width; i++) {
                String cell = i < row.size() ? row.get(i) : "";
                csv.append(i > 0 ? "," : "").append(cell.matches("(?s).*[,\"\r\n].*") ? '"' + cell.replace("\"", "\"\"") + '"' : cell);
            }
            csv.append('\n');
        }
        return csv.toString();
    }

    /** The web-app script: one method on the spreadsheet "id", most of them on its tab "name". */
    private static String script(Map<String, String> fields) {
        try {
            String method = String.valueOf(fields.get("method"));
            Spreadsheet spreadsheet = SPREADSHEETS.get(fields.get("id"));
            if (spreadsheet == null) {
                return reply("404", "Spreadsheet not found: " + fields.get("id"));
            }
            switch (method) {
                case "GetSheetName":
                    return reply("200", spreadsheet.title);
                case "RenameSheet":
                    spreadsheet.title = fields.get("newname");
                    return reply("200", spreadsheet.title);
                case "GetSheetNames":
                    JSONArray names = new JSONArray();
                    JSONArray gids = new JSONArray();
                    for (Tab tab : spreadsheet.tabs) {
                        names.put(tab.name);
                        gids.put(tab.gid);
                    }
                    return reply("200", new JSONObject().put("names", names).put("gids", gids));
                case "CreateNewSheet":
                    if (spreadsheet.tab(fields.get("newsheet")) != null) {
                        return reply("409", "A sheet with the name \"" + fields.get("newsheet") + "\" already exists.");
                    }
                    spreadsheet.tabs.add(new Tab(spreadsheet.nextGid++, fields.get("newsheet")));
                    return reply("200", fields.get("newsheet"));
                default:
                    break;
            }
            Tab tab = spreadsheet.tab(fields.get("name"));
            if (tab == null && method.equals("RenameTab")) {
                for (Tab byGid : spreadsheet.tabs) {
                    tab = String.valueOf(byGid.gid).equals(fields.get("name")) ? byGid : tab;
                }
            }
            if (tab == null) {
                return reply("404", "Sheet not found: " + fields.get("name"));
            }
            List<List<String>> rows = tab.rows;
            switch (method) {
                case "Append":
                    JSONArray content = new JSONArray(fields.get("content"));
                    for (int i = 0; i < content.length(); i++) {
                        rows.add(cells(content.getJSONArray(i)));
                    }
                    return reply("200", rows.size());
                case "SetCell": {
                    int row = number(fields, "row", 1, Integer.MAX_VALUE);
                    int column = number(fields, "column", 1, Integer.MAX_VALUE);
                    while (rows.size() < row) {
                        rows.add(new ArrayList<>());
                    }
                    while (rows.get(row - 1).size() < column) {
                        rows.get(row - 1).add("");
                    }
                    rows.get(row - 1).set(column - 1, fields.get("value"));
                    return reply("200", fields.get("value"));
                }
                case "DeteleColumn": {
                    int width = 0;
                    for (List<String> row : rows) {
                        width = Math.max(width, row.size());
                    }
                    int column = number(fields, "column", 1, width);
                    for (List<String> row : rows) {
                        if (row.size() >= column) {
                            row.remove(column - 1);
                        }
                    }
                    return reply("200", column);
                }
                case "DeleteRow":
                    rows.remove(number(fields, "row", 1, rows.size()) - 1);
                    return reply("200", rows.size());
                case "UpdateRow":
                    rows.set(number(fields, "row", 1, rows.size()) - 1, cells(new JSONArray(fields.get("content"))));
                    return reply("200", fields.get("row"));
                case "DeleteSheet":
                    spreadsheet.tabs.remove(tab);
                    return reply("200", tab.name);
                case "RenameTab":
                    String newName = fields.get("newname");
                    if (spreadsheet.tab(newName) != null) {
                        return reply("409", "A sheet with the name \"" + newName + "\" already exists.");
                    }
                    String oldName = tab.name;
                    tab.name = newName;
                    return reply("200", oldName);
                default:
                    return reply("400", "Unknown method: " + method);
            }
        } catch (JSONException | RuntimeException e) {
            return reply("400", String.valueOf(e.getMessage()));
        }
    }

    private static int number(Map<String, String> fields, String name, int min, int max) {
        int value = Integer.parseInt(String.valueOf(fields.get(name)));
        if (value < min || value > max) {
            throw new IllegalArgumentException(name + " " + value + " is out of range");
        }
        return value;
    }

    private static List<String> cells(JSONArray array) throws JSONException {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            cells.add(array.getString(i));
        }
        return cells;
    }

    private static String reply(String code, Object msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
