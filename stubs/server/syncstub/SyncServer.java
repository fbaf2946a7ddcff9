// Stand-in for the company's web sync server, which can't be had here: a small working
// replacement on the JDK's HTTP server, written from the app's calls (shared/spec/server.md).
// It loads one company's data from a data file and keeps what the app sends it; every reply is
// computed from that data and the request.
//
// Data file: sections "[name]", each a header line of tab-separated column names and then one
// line a row; '#' starts a comment line. Sections: company (comp_id), customers, products,
// units, photos (prod_code, photo_edit_time, file), vouchers (one row a line: doc_type STI or
// STR, webentry_no, entry_no, voucher_no, entry_date, counter_code, notes, tax_amt, amount,
// ref_no, status, sl_no, prod_code, unit, rate, quantity, foc_qty, tax_rate), offers, images
// (name, time, file: banner_main_<co>, banner_<co>, slide<N>, off_<id>, thump_off_<id>),
// requests and reminders. A "file" column names a file beside the data file.
//
// Start: java -cp target/test-classes syncstub.SyncServer PORT DATAFILE
package syncstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SyncServer {
    private static final String[] REQUEST_KEYS = {"request_id", "request_time", "notes", "request_type", "cust_code",
            "file_name", "reply_message", "req_status", "reply_time"};
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final File dataDir;
    private final HttpServer http;
    /** Uploaded documents by "comp_id|app id|doc type|local id", each with its entry number. */
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** Uploaded backup files by file name (the same name is overwritten, a weekly rotation). */
    public final Map<String, byte[]> backups = new HashMap<>();

    public static class Upload {
        public final String docType;
        public final long entryNo;
        public final List<Map<String, String>> lines;

        Upload(String docType, long entryNo, List<Map<String, String>> lines) {
            this.docType = docType;
            this.entryNo = entryNo;
            this.lines = lines;
        }
    }

    public SyncServer(int port, File dataFile) throws IOException {
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        load(dataFile);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private void load(File dataFile) throws IOException {
        String section = null;
        String[] header = null;
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                section = line.substring(1, line.indexOf(']')).trim();
                header = null;
                table(section);
            } else if (header == null) {
                header = line.split("\t");
            } else {
                String[] cells = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) row.put(header[i], i < cells.length ? cells[i] : "");
                table(section).add(row);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                backups.put(ex.getRequestHeaders().getFirst("dbzip"), multipartFile(body));
                text(ex, "Uploaded");
                return;
            }
            if (type != null && type.startsWith("application/json")) {
                text(ex, upload(name, Json.parseArray(new String(body, StandardCharsets.ISO_8859_1))));
                return;
            }
            p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            if (path.contains("_photos/")) {
                image(ex, photo(name.replace(".jpg", "")));
                return;
            }
            synchronized (this) {
                route(ex, name, p);
            }
        } catch (Exception e) {
            text(ex, "Error: " + e);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String name, Map<String, String> p) throws IOException {
        boolean company = p.containsKey("comp_id") ? p.get("comp_id").equals(companyId())
                : !p.containsKey("CoID") || p.get("CoID").equals(companyId());
        switch (name) {
            case "cl_download_cust.php": {
                long last = num(p.get("last_edit"));
                String sman = p.getOrDefault("smancode", "");
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> c : table("customers")) {
                    if (company && num(c.get("edit_time")) > last && (sman.isEmpty() || sman.equals(c.get("sman_code")))) rows.add(c);
                }
                text(ex, rows.isEmpty() ? "|No Records|" : Json.write(rows));
                return;
            }
            case "cl_download_products.php": {
                if (!company) {
                    text(ex, "|No Web Co ID|");
                    return;
                }
                long last = num(p.get("last_edit"));
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> r : table("products")) if (num(r.get("edit_time")) > last) rows.add(r);
                text(ex, rows.isEmpty() ? "|No Records|" : Json.write(rows));
                return;
            }
            case "cl_download_units.php": {
                if (!company) {
                    text(ex, "|No Web Co ID|");
                    return;
                }
                List<String> codes = Arrays.asList(p.getOrDefault("pcodes", "").split(","));
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> r : table("units")) {
                    if (codes.contains("-All-") || codes.contains(r.get("prod_code"))) rows.add(r);
                }
                text(ex, rows.isEmpty() ? "|No Records|" : Json.write(rows));
                return;
            }
            case "cl_download_stockissue.php":
            case "cl_download_stockreturn.php":
                text(ex, company ? vouchers(name.contains("issue") ? "STI" : "STR", p.getOrDefault("counter_code", "")) : "|No Records|");
                return;
            case "cl_stock_flagupdate.php":
                for (Map<String, String> v : table("vouchers")) {
                    if (v.get("webentry_no").equals(p.get("Web_Entry_No")) && v.get("doc_type").equals(p.get("DocType"))) {
                        v.put("status", p.get("newStatus"));
                    }
                }
                text(ex, "Updated");
                return;
            case "cl_download_photolist.php": {
                String last = p.getOrDefault("lastdate", "0");
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> r : table("photos")) {
                    if (company && (last.equals("0") || r.get("photo_edit_time").compareTo(last) > 0)) {
                        Map<String, String> row = new LinkedHashMap<>();
                        row.put("prod_code", r.get("prod_code"));
                        row.put("photo_edit_time", r.get("photo_edit_time"));
                        rows.add(row);
                    }
                }
                rows.sort(Comparator.comparing(r -> r.get("photo_edit_time")));
                text(ex, rows.isEmpty() ? "NoData" : Json.write(rows));
                return;
            }
            case "cl_getphoto.php":
                image(ex, company ? photo(p.get("Prod_Code")) : null);
                return;
            case "cl_get_cophoto.php": {
                Map<String, String> img = company ? find("images", "name", p.get("FileName")) : null;
                if (img == null || num(img.get("time")) <= num(p.get("PhotoTime"))) {
                    image(ex, null);
                    return;
                }
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + img.get("time") + "\"");
                image(ex, file(img));
                return;
            }
            case "cl_getofferphoto.php":
            case "cl_getmiscphoto.php":
                image(ex, company ? file(find("images", "name", p.get("FileName"))) : null);
                return;
            case "cl_download_offer.php": {
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> r : table("offers")) if (company && r.get("end_date").compareTo(now) >= 0) rows.add(r);
                text(ex, rows.isEmpty() ? "NoData" : Json.write(rows));
                return;
            }
            case "cl_download_requests.php": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> r : table("requests")) {
                    if (company && r.get("client_code").equals(p.get("clientcode")) && !"1".equals(r.get("deleted"))) {
                        Map<String, String> row = new LinkedHashMap<>();
                        for (String k : REQUEST_KEYS) row.put(k, r.getOrDefault(k, ""));
                        rows.add(row);
                    }
                }
                text(ex, rows.isEmpty() ? "NoData" : Json.write(rows));
                return;
            }
            case "cl_post_request.php": {
                if (!company) {
                    text(ex, "Error: invalid company");
                    return;
                }
                Map<String, String> r = new LinkedHashMap<>();
                r.put("request_id", String.valueOf(nextId("requests", "request_id")));
                r.put("request_time", p.get("Request_time"));
                r.put("notes", p.get("Notes"));
                r.put("request_type", p.get("ReqIndex"));
                r.put("cust_code", p.get("Cust_Code"));
                r.put("client_code", p.get("client_Code"));
                r.put("app_id", p.get("AppID"));
                r.put("req_status", "0");
                table("requests").add(r);
                text(ex, "{\"req_no\":" + r.get("request_id") + "}");
                return;
            }
            case "cl_delete_request.php": {
                Map<String, String> r = find("requests", "request_id", p.get("ReqID"));
                if (r == null) {
                    text(ex, "Error: no such request");
                    return;
                }
                r.put("deleted", "1");
                text(ex, "Deleted");
                return;
            }
            case "cl_download_reqfile.php": {
                Map<String, String> r = find("requests", "request_id", p.get("ReqID"));
                image(ex, r == null || "1".equals(r.get("deleted")) ? null : file(r));
                return;
            }
            case "cl_post_reminder.php": {
                if (!company || !"A".equals(p.get("Action"))) {
                    text(ex, "Error: invalid reminder");
                    return;
                }
                Map<String, String> r = new LinkedHashMap<>();
                r.put("rem_no", String.valueOf(nextId("reminders", "rem_no")));
                r.put("sman_code", p.get("SmanCode"));
                r.put("cust_code", p.get("CustCode"));
                r.put("notes", p.get("Notes"));
                r.put("rdate", p.get("Rdate"));
                table("reminders").add(r);
                text(ex, r.get("rem_no"));
                return;
            }
            case "cl_get_remcount.php": {
                long today = num(new SimpleDateFormat("yyyyMMdd").format(new Date()));
                int count = 0;
                for (Map<String, String> r : table("reminders")) {
                    if (company && r.get("sman_code").equals(p.get("SmanCode")) && num(r.get("rdate")) <= today
                            && !"1".equals(r.get("deleted"))) count++;
                }
                text(ex, String.valueOf(count));
                return;
            }
            default:
                ex.sendResponseHeaders(404, -1);
        }
    }

    private String companyId() {
        return table("company").isEmpty() ? "" : table("company").get(0).get("comp_id");
    }

    private String vouchers(String docType, String counter) {
        List<Map<String, String>> rows = new ArrayList<>();
        Map<String, Double> totals = new HashMap<>();
        for (Map<String, String> v : table("vouchers")) {
            if (v.get("doc_type").equals(docType) && v.get("counter_code").equals(counter) && "0".equals(v.get("status"))) {
                rows.add(v);
                totals.merge(v.get("webentry_no"), dec(v.get("rate")) * dec(v.get("quantity")), Double::sum);
            }
        }
        rows.sort(Comparator.comparingLong((Map<String, String> r) -> num(r.get("entry_no"))).thenComparingLong(r -> num(r.get("sl_no"))));
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> v : rows) {
            Map<String, String> row = new LinkedHashMap<>(v);
            row.remove("doc_type");
            row.remove("status");
            if (row.getOrDefault("amount", "").isEmpty()) row.put("amount", String.valueOf(totals.get(v.get("webentry_no"))));
            out.add(row);
        }
        return out.isEmpty() ? "|No Records|" : Json.write(out);
    }

    private String upload(String name, List<Map<String, String>> lines) {
        if (lines.isEmpty()) return "0";
        String docType = name.replace(".php", "");
        Map<String, String> first = lines.get(0);
        if (!companyId().equals(first.get("comp_id"))) return "Error: invalid company";
        String localId = first.containsKey("TransID") ? first.get("TransID") : first.get("BillID");
        String key = first.get("comp_id") + "|" + first.get("client_app_id") + "|" + docType + "|" + localId;
        synchronized (this) {
            Upload done = uploads.get(key);
            if (done == null) {
                long next = 1;
                for (Upload u : uploads.values()) if (u.docType.equals(docType)) next = Math.max(next, u.entryNo + 1);
                done = new Upload(docType, next, lines);
                uploads.put(key, done);
            }
            return String.valueOf(done.entryNo);
        }
    }

    private Map<String, String> find(String table, String key, String value) {
        for (Map<String, String> r : table(table)) if (r.get(key).equals(value)) return r;
        return null;
    }

    private long nextId(String table, String key) {
        long max = 0;
        for (Map<String, String> r : table(table)) max = Math.max(max, num(r.get(key)));
        return max + 1;
    }

    private byte[] photo(String prodCode) throws IOException {
        return file(find("photos", "prod_code", prodCode));
    }

    private byte[] file(Map<String, String> row) throws IOException {
        if (row == null || row.getOrDefault("file", "").isEmpty()) return null;
        File f = new File(dataDir, row.get("file"));
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static double dec(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /** The file part of a multipart body: from the blank line after the part's headers to the closing boundary. */
    private static byte[] multipartFile(byte[] body) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int start = s.indexOf("\r\n\r\n") + 4;
        int end = s.lastIndexOf("\r\n--");
        return Arrays.copyOfRange(body, start, end);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void text(HttpExchange ex, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static void image(HttpExchange ex, byte[] b) throws IOException {
        if (b == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Sync stand-in on http://127.0.0.1:" + server.port());
    }
}
