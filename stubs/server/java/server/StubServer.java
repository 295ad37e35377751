/*
 * A small replacement of the app's server, for runs and tests on this machine. It answers the API
 * the app calls (POST /communication/api/1.1, form-encoded UTF-8 "function" plus fields, multipart
 * for form uploads) and serves the logos, thumbnails and page images (GET /files/...), from the
 * data files in stubs/server/data. It listens on 127.0.0.1 only, keeps its state in memory and
 * stores uploads in a folder. Start it by hand with main (see README.md) or in a test with start().
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

public class StubServer {

    public static final String API_PATH = "/communication/api/1.1";
    private static final String TEXT = "text/plain", JSON = "application/json", HTML = "text/html";

    /** One stored upload: its folder, the PDF, the json part, the png parts and the other fields. */
    public static class Upload {
        public String function;
        public int formId;
        public File dir, pdf;
        public String json;
        public List<File> pngs = new ArrayList<>();
        public Map<String, String> fields = new HashMap<>();
    }

    private static class Part {
        String name, filename;
        byte[] data;
    }

    private static class Reply {
        final int status;
        final String type, body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final byte[] key;
    private final File dataDir, uploadDir;
    private final boolean tempUploads;
    private final JsonArray users, companies, categories, rows;
    private final Map<Integer, JsonObject> forms = new TreeMap<>();
    private final String eula, privacy;
    private final List<Upload> uploads = new ArrayList<>();
    private final List<String> statistics = new ArrayList<>();
    private int lastRowId;

    private StubServer(int port, String secret, File uploadDir, File dataDir) throws IOException {
        this.key = secret.getBytes(StandardCharsets.UTF_8);
        this.dataDir = dataDir;
        this.tempUploads = uploadDir == null;
        this.uploadDir = uploadDir != null ? uploadDir : Files.createTempDirectory("stubserver").toFile();
        this.uploadDir.mkdirs();
        users = read("users.json").getAsJsonArray();
        companies = read("companies.json").getAsJsonArray();
        categories = read("categories.json").getAsJsonArray();
        rows = read("workflow.json").getAsJsonArray();
        for (JsonElement r : rows) lastRowId = Math.max(lastRowId, r.getAsJsonObject().get("row_id").getAsInt());
        File[] formFiles = new File(dataDir, "forms").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : formFiles) {
            JsonObject form = JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject();
            forms.put(form.get("form_id").getAsInt(), form);
        }
        eula = Files.readString(new File(dataDir, "eula.html").toPath());
        privacy = Files.readString(new File(dataDir, "privacy.html").toPath());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(API_PATH, this::api);
        http.createContext("/files/", this::file);
        http.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port); uploadDir null = a new temp folder. */
    public static StubServer start(int port, String secret, File uploadDir) throws IOException {
        return new StubServer(port, secret, uploadDir, new File(System.getProperty("server.data", "stubs/server/data")));
    }

    /** Stops the server; a temp upload folder that start made goes with it. */
    public void stop() {
        http.stop(0);
        if (tempUploads && uploadDir.exists()) {
            try (Stream<Path> files = Files.walk(uploadDir.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String apiUrl() {
        return baseUrl() + API_PATH;
    }

    public File uploadDir() {
        return uploadDir;
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The open workflow rows as get_workflow lists them, for every account. */
    public synchronized List<JsonObject> workflowRows() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement r : rows) out.add(workflowItem(r.getAsJsonObject()));
        return out;
    }

    /** The data fields of the statistics calls, in arrival order. */
    public synchronized List<String> statistics() {
        return new ArrayList<>(statistics);
    }

    /** Starts the server by hand: args [port [secret [uploadDir]]] or -Dserver.port/.secret/.uploads. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("server.port", "8080"));
        String secret = args.length > 1 ? args[1] : System.getProperty("server.secret", main.Locals.Base64EncodeKey);
        String up = args.length > 2 ? args[2] : System.getProperty("server.uploads");
        StubServer s = start(port, secret, up == null ? null : new File(up));
        System.out.println("Replacement server: " + s.apiUrl() + " (uploads in " + s.uploadDir + ")");
        System.out.println("Point the app at it with -Dapi.url=" + s.apiUrl());
    }

    // ---- HTTP ----

    private void api(HttpExchange ex) throws IOException {
        Reply reply;
        if (!"POST".equals(ex.getRequestMethod())) {
            reply = new Reply(405, TEXT, "POST only");
        } else {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = new HashMap<>();
            List<Part> files = new ArrayList<>();
            if (type.startsWith("multipart/form-data")) {
                for (Part part : multipart(body, type)) {
                    if (part.filename != null) files.add(part);
                    else p.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
            } else {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    if (!k.isEmpty()) p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            synchronized (this) {
                reply = call(p.getOrDefault("function", ""), p, files);
            }
        }
        send(ex, reply.status, reply.type + "; charset=UTF-8", reply.body.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex) throws IOException {
        String rel = ex.getRequestURI().getPath().substring("/files/".length());
        File f = rel.startsWith("uploads/") ? new File(uploadDir, rel.substring("uploads/".length()))
                : new File(dataDir, "files/" + rel);
        if (!f.isFile()) {
            send(ex, 404, TEXT, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, rel.endsWith(".png") ? "image/png" : rel.endsWith(".pdf") ? "application/pdf" : "application/octet-stream",
                Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Splits a multipart/form-data body into its parts. */
    private static List<Part> multipart(byte[] body, String type) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        List<Part> parts = new ArrayList<>();
        if (!b.find()) return parts;
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.name = attribute(headers, "name");
            part.filename = attribute(headers, "filename");
            part.data = Arrays.copyOfRange(body, head + 4, next - 2);
            if (part.name != null) parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- the API ----

    private Reply call(String function, Map<String, String> p, List<Part> files) throws IOException {
        String country = p.getOrDefault("country_code", "").trim();
        int companyId = toInt(p.get("company_id")), categoryId = toInt(p.get("category_id"));
        switch (function) {
            case "login":
                return new Reply(200, TEXT, login(p.getOrDefault("name", ""), p.getOrDefault("password", "")));
            case "company_list": {
                JsonArray out = new JsonArray();
                for (JsonElement c : companies)
                    if (companyMatches(c.getAsJsonObject(), country, companyId, categoryId)) out.add(companyItem(c.getAsJsonObject()));
                return json(out);
            }
            case "company_detail": {
                JsonObject c = company(toInt(p.get("id")));
                if (c == null) {
                    JsonObject error = new JsonObject();
                    error.addProperty("error", "This company does not exist.");
                    return json(error);
                }
                JsonObject out = c.deepCopy();
                out.addProperty("company_img", fileUrl(c.get("company_img").getAsString()));
                out.addProperty("company_img_thumbnail", fileUrl(c.get("company_img_thumbnail").getAsString()));
                return json(out);
            }
            case "category_list": {
                JsonArray out = new JsonArray();
                for (JsonElement c : categories)
                    if (categoryMatches(c.getAsJsonObject(), country, companyId, categoryId)) out.add(categoryItem(c.getAsJsonObject()));
                return json(out);
            }
            case "form_list": {
                JsonArray out = new JsonArray();
                for (JsonObject f : forms.values())
                    if (formMatches(f, country, companyId, categoryId)) out.add(formItem(f));
                return json(out);
            }
            case "search":
                return search(p.getOrDefault("name", "").toLowerCase(), country);
            case "form_by_id":
            case "strip_access": {
                JsonObject f = forms.get(toInt(p.get("id")));
                if (f == null) {
                    JsonObject error = new JsonObject();
                    error.addProperty("error", "This form does not exist.");
                    return json(error);
                }
                JsonObject out = f.deepCopy();
                out.remove("pages");
                out.remove("positions");
                out.addProperty("form_target_url", apiUrl());
                out.addProperty("company_img_thumbnail", fileUrl(company(f.get("form_company").getAsInt()).get("company_img_thumbnail").getAsString()));
                if (function.equals("strip_access")) out.add("form_tabs", tabsFor(f, toInt(p.get("access"))));
                return json(out);
            }
            case "images_by_id": {
                JsonArray out = new JsonArray();
                JsonObject f = forms.get(toInt(p.get("id")));
                if (f != null) for (JsonElement page : f.getAsJsonArray("pages")) out.add(fileUrl(page.getAsString()));
                return json(out);
            }
            case "pdf_by_id": {
                JsonObject f = forms.get(toInt(p.get("id")));
                return json(f == null ? new JsonObject() : f.getAsJsonObject("positions"));
            }
            case "statistics":
                statistics.add(p.getOrDefault("data", ""));
                return new Reply(200, TEXT, "ok");
            case "eula":
                return new Reply(200, HTML, eula);
            case "privacy_policy":
                return new Reply(200, HTML, privacy);
            case "get_workflow": {
                String email = p.containsKey("email") ? p.get("email") : p.getOrDefault("param1", "");
                JsonArray out = new JsonArray();
                for (JsonElement r : rows)
                    if (r.getAsJsonObject().get("account").getAsString().equalsIgnoreCase(email.trim()))
                        out.add(workflowItem(r.getAsJsonObject()));
                return json(out);
            }
            case "delete_workflow": {
                JsonObject row = row(toInt(p.containsKey("row_id") ? p.get("row_id") : p.get("param1")));
                if (row == null) return new Reply(200, TEXT, "false");
                rows.remove(row);
                return new Reply(200, TEXT, "true");
            }
            case "post":
            case "workflow":
                return upload(function, p, files);
            default:
                return new Reply(400, TEXT, "unknown function: " + function);
        }
    }

    private String login(String name, String password) {
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (!u.get("name").getAsString().equalsIgnoreCase(name.trim()) || !u.get("password").getAsString().equals(password))
                continue;
            if (!u.get("active").getAsBoolean()) return "-8";
            Map<String, Object> claims = new LinkedHashMap<>();
            for (String c : new String[]{"company", "first_name", "last_name", "name"}) claims.put(c, u.get(c).getAsString());
            claims.put("company_api", apiUrl());
            JsonObject out = new JsonObject();
            out.addProperty("token", Jwts.builder().setClaims(claims).setIssuedAt(new Date())
                    .signWith(SignatureAlgorithm.HS256, key).compact());
            return out.toString();
        }
        return "-9";
    }

    private Reply search(String query, String country) {
        JsonArray fs = new JsonArray(), cats = new JsonArray(), comps = new JsonArray();
        for (JsonObject f : forms.values())
            if (has(f, "form_title", query) && formMatches(f, country, 0, 0)) fs.add(formItem(f));
        for (JsonElement c : categories)
            if (has(c.getAsJsonObject(), "category_name", query) && categoryMatches(c.getAsJsonObject(), country, 0, 0))
                cats.add(categoryItem(c.getAsJsonObject()));
        for (JsonElement c : companies)
            if (has(c.getAsJsonObject(), "company_name", query) && companyMatches(c.getAsJsonObject(), country, 0, 0))
                comps.add(companyItem(c.getAsJsonObject()));
        if (fs.size() + cats.size() + comps.size() == 0) return new Reply(200, TEXT, "");
        JsonObject out = new JsonObject();
        out.add("forms", fs);
        out.add("categories", cats);
        out.add("companies", comps);
        return json(out);
    }

    /** Stores an upload; a workflow upload also passes its row to the next user of the form. */
    private Reply upload(String function, Map<String, String> p, List<Part> files) throws IOException {
        Part pdf = null;
        for (Part f : files) if (f.name.equals("file")) pdf = f;
        if (pdf == null) return new Reply(400, TEXT, "no file");
        Upload up = new Upload();
        up.function = function;
        up.json = p.getOrDefault("json", "");
        Matcher m = Pattern.compile("\"form_id\"\\s*:\\s*\"?(\\d+)").matcher(up.json);
        up.formId = m.find() ? Integer.parseInt(m.group(1)) : 0;
        up.fields.putAll(p);
        up.dir = new File(uploadDir, (uploads.size() + 1) + "-" + function + "-" + up.formId);
        up.dir.mkdirs();
        up.pdf = new File(up.dir, new File(pdf.filename.isEmpty() ? "form.pdf" : pdf.filename).getName());
        Files.write(up.pdf.toPath(), pdf.data);
        Files.writeString(new File(up.dir, "json.txt").toPath(), up.json);
        for (int i = 0; ; i++) {
            Part png = null;
            for (Part f : files) if (f.name.equals("png_" + i)) png = f;
            if (png == null) break;
            File out = new File(up.dir, "png_" + i + ".png");
            Files.write(out.toPath(), png.data);
            up.pngs.add(out);
        }
        uploads.add(up);
        if (function.equals("workflow")) advance(up, p);
        return new Reply(200, TEXT, "ok");
    }

    /**
     * The step just sent is the row's order, or for a first upload (no row) the sender's order in
     * the form's workflow_users. The row goes to the user with the next higher order, carrying the
     * sent pages; after the last user it is closed.
     */
    private void advance(Upload up, Map<String, String> p) {
        JsonObject form = forms.get(up.formId);
        if (form == null) return;
        JsonObject row = row(toInt(p.get("row_id")));
        String sender = row != null ? row.get("account").getAsString() : tokenName(p.get("token"));
        if (sender.isEmpty()) sender = p.getOrDefault("account", "");
        int step = row != null ? toInt(row.get("order").getAsString()) : toInt(p.get("order"));
        JsonObject next = null;
        for (JsonElement e : form.getAsJsonArray("workflow_users")) {
            JsonObject u = e.getAsJsonObject();
            if (row == null && u.get("email").getAsString().equalsIgnoreCase(sender)) step = toInt(u.get("order").getAsString());
        }
        for (JsonElement e : form.getAsJsonArray("workflow_users")) {
            int order = toInt(e.getAsJsonObject().get("order").getAsString());
            if (order > step && (next == null || order < toInt(next.get("order").getAsString()))) next = e.getAsJsonObject();
        }
        if (next == null) {
            if (row != null) rows.remove(row);
            return;
        }
        if (row == null) {
            row = new JsonObject();
            row.addProperty("row_id", ++lastRowId);
            row.addProperty("form_id", up.formId);
            rows.add(row);
        }
        row.addProperty("order", next.get("order").getAsString());
        row.addProperty("account", next.get("email").getAsString());
        row.addProperty("pending_user", sender);
        JsonArray pngs = new JsonArray();
        for (File f : up.pngs) pngs.add("uploads/" + up.dir.getName() + "/" + f.getName());
        row.add("pngs", pngs);
    }

    private String tokenName(String token) {
        try {
            return String.valueOf(Jwts.parser().setSigningKey(key).parseClaimsJws(token).getBody().get("name"));
        } catch (RuntimeException e) {
            return "";
        }
    }

    // ---- data ----

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(new File(dataDir, name).toPath()));
    }

    private String fileUrl(String rel) {
        return baseUrl() + "/files/" + rel;
    }

    private static Reply json(JsonElement e) {
        return new Reply(200, JSON, e.toString());
    }

    /** "", "0" and anything not a number mean no filter. */
    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean has(JsonObject o, String key, String query) {
        return o.get(key).getAsString().toLowerCase().contains(query);
    }

    private JsonObject company(int id) {
        for (JsonElement c : companies) if (c.getAsJsonObject().get("company_id").getAsInt() == id) return c.getAsJsonObject();
        return null;
    }

    private JsonObject row(int id) {
        for (JsonElement r : rows) if (r.getAsJsonObject().get("row_id").getAsInt() == id) return r.getAsJsonObject();
        return null;
    }

    private static boolean inCategory(JsonObject company, int categoryId) {
        for (JsonElement id : company.getAsJsonArray("category_ids")) if (id.getAsInt() == categoryId) return true;
        return false;
    }

    private boolean companyMatches(JsonObject c, String country, int companyId, int categoryId) {
        return (country.isEmpty() || c.get("country").getAsString().equalsIgnoreCase(country))
                && (companyId == 0 || c.get("company_id").getAsInt() == companyId)
                && (categoryId == 0 || inCategory(c, categoryId));
    }

    /** A category shows for a country or company when a company of that country, or that company, has it. */
    private boolean categoryMatches(JsonObject cat, String country, int companyId, int categoryId) {
        int id = cat.get("category_id").getAsInt();
        if (categoryId != 0 && id != categoryId) return false;
        for (JsonElement c : companies)
            if (companyMatches(c.getAsJsonObject(), country, companyId, 0) && inCategory(c.getAsJsonObject(), id)) return true;
        return false;
    }

    private boolean formMatches(JsonObject f, String country, int companyId, int categoryId) {
        return companyMatches(company(f.get("form_company").getAsInt()), country, companyId, 0)
                && (categoryId == 0 || f.get("form_category").getAsInt() == categoryId);
    }

    private JsonObject companyItem(JsonObject c) {
        JsonObject out = new JsonObject();
        out.add("company_id", c.get("company_id"));
        out.add("company_name", c.get("company_name"));
        out.addProperty("company_img_thumbnail", fileUrl(c.get("company_img_thumbnail").getAsString()));
        return out;
    }

    private JsonObject categoryItem(JsonObject c) {
        JsonObject out = new JsonObject();
        out.add("category_id", c.get("category_id"));
        out.add("category_name", c.get("category_name"));
        out.addProperty("category_img_thumbnail", fileUrl(c.get("category_img_thumbnail").getAsString()));
        return out;
    }

    private JsonObject formItem(JsonObject f) {
        JsonObject out = new JsonObject();
        for (String k : new String[]{"form_id", "form_title", "form_changed", "form_company", "form_category", "api_version", "workflow"})
            out.add(k, f.get(k));
        JsonObject c = company(f.get("form_company").getAsInt());
        out.add("company_name", c.get("company_name"));
        out.addProperty("company_img_thumbnail", fileUrl(c.get("company_img_thumbnail").getAsString()));
        return out;
    }

    /** The tabs an access level may fill: those marked with that "access", and those not marked. */
    private static JsonArray tabsFor(JsonObject form, int access) {
        JsonArray out = new JsonArray();
        for (JsonElement t : form.getAsJsonArray("form_tabs"))
            if (!t.getAsJsonObject().has("access") || t.getAsJsonObject().get("access").getAsInt() == access) out.add(t);
        return out;
    }

    private static void fieldIds(JsonArray elements, Set<String> ids) {
        if (elements == null) return;
        for (JsonElement e : elements) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id")) ids.add(o.get("id").getAsString());
            for (String k : new String[]{"elements", "yes", "no"}) fieldIds(o.getAsJsonArray(k), ids);
        }
    }

    /** A get_workflow item: the form's list keys, the row and what LoadWorkflowForm needs. */
    private JsonObject workflowItem(JsonObject row) {
        JsonObject f = forms.get(row.get("form_id").getAsInt());
        JsonObject out = formItem(f);
        out.remove("form_id");
        out.remove("form_title");
        out.add("id", f.get("form_id"));
        out.add("title", f.get("form_title"));
        for (String k : new String[]{"row_id", "order", "account", "pending_user"}) out.add(k, row.get(k));
        out.addProperty("form_target_url", apiUrl());
        out.add("form_target_email", f.get("form_target_email"));
        JsonArray pngs = new JsonArray();
        for (JsonElement png : row.getAsJsonArray("pngs")) pngs.add(fileUrl(png.getAsString()));
        out.add("pngs", pngs);
        Set<String> ids = new HashSet<>();
        fieldIds(tabsFor(f, toInt(row.get("order").getAsString())), ids);
        JsonObject positions = new JsonObject();
        for (Map.Entry<String, JsonElement> e : f.getAsJsonObject("positions").entrySet())
            if (ids.contains(e.getKey())) positions.add(e.getKey(), e.getValue());
        out.add("positions", positions);
        return out;
    }
}
