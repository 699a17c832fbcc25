package com.telnovo.partnersbackend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A stand-in for the partners backend: a plain HTTP server on loopback serving the five endpoints
 * of the app's ApiService. Companies, ip registrations and translations come from companies.json,
 * links.json and translations.json in the data dir (by default this source dir); uploaded pictures
 * go to a temp dir; user ids and the audit log are kept in memory.
 */
public class PartnersBackend {

    public static final File DATA_DIR = new File("stubs/main/com/telnovo/partnersbackend");

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final JsonObject companies;
    private final JsonObject links;
    private final JsonObject translations;
    private final Path uploadDir;
    private final Map<String, String> userIds = new HashMap<>();
    private final List<Map<String, String>> auditLog = new ArrayList<>();
    private int uploadCount;

    private record Part(String name, String filename, byte[] data) {
    }

    public static void main(String[] args) throws IOException {
        PartnersBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, DATA_DIR);
        System.out.println(backend.baseUrl());
    }

    /**
     * Starts a server on the loopback address; port 0 takes any free port.
     */
    public static PartnersBackend start(int port, File dataDir) throws IOException {
        return new PartnersBackend(port, dataDir);
    }

    private PartnersBackend(int port, File dataDir) throws IOException {
        companies = read(new File(dataDir, "companies.json"));
        links = read(new File(dataDir, "links.json"));
        translations = read(new File(dataDir, "translations.json"));
        uploadDir = Files.createTempDirectory("partners-uploads");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The audit events received so far, each as its form fields.
     */
    public synchronized List<Map<String, String>> auditLog() {
        return new ArrayList<>(auditLog);
    }

    /**
     * The stored pictures, by upload and part name.
     */
    public List<Path> uploads() throws IOException {
        try (Stream<Path> files = Files.list(uploadDir)) {
            return files.sorted().toList();
        }
    }

    private static JsonObject read(File file) throws IOException {
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonObject.class);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Object answer = switch (route) {
            case "GET /api/v3/translate" -> translate(form(exchange.getRequestURI().getRawQuery()));
            case "GET /api/company/getCompanyDataByIp" -> link(exchange.getRemoteAddress().getAddress().getHostAddress());
            case "POST /api/restapi/userIdFromPartners" -> userId(form(body(exchange)));
            case "POST /api/restapi/saveMyQrImg" -> saveQrImage(exchange);
            case "POST /api/AuditLogs/saveAuditLog" -> saveAuditLog(form(body(exchange)));
            case "GET /api/AuditLogs" -> auditLog();
            default -> null;
        };
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Decodes a query string or url-encoded form into its fields, in order.
     */
    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty())
            return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * Languages JSON: the company's translation for the locale (or its English one) as the only
     * item, an empty list for an unknown company.
     */
    private JsonObject translate(Map<String, String> query) {
        JsonObject answer = new JsonObject();
        List<JsonElement> list = new ArrayList<>();
        String companyId = query.get("companyId");
        if (companyId != null && companies.has(companyId) && translations.has(companyId)) {
            JsonObject byLocale = translations.getAsJsonObject(companyId);
            JsonElement texts = byLocale.has(query.get("locale")) ? byLocale.get(query.get("locale")) : byLocale.get("en");
            if (texts != null)
                list.add(texts);
        }
        answer.add("translations", GSON.toJsonTree(list));
        return answer;
    }

    /**
     * LinkModel JSON registered for the address, or {} (no extra_data, which the app takes as no
     * link).
     */
    private JsonObject link(String address) {
        if (!links.has(address))
            return new JsonObject();
        JsonObject link = links.getAsJsonObject(address).deepCopy();
        link.addProperty("ip", address);
        return link;
    }

    /**
     * The user id of the phone id for the app, a new one on the first call.
     */
    private synchronized String userId(Map<String, String> fields) {
        return userIds.computeIfAbsent(fields.get("app") + "/" + fields.get("id"), key -> String.valueOf(userIds.size() + 1));
    }

    private synchronized Map<String, String> saveAuditLog(Map<String, String> fields) {
        auditLog.add(fields);
        return Map.of("status", "ok");
    }

    /**
     * BrokenScreenStatus JSON: "ok" with the stored pictures when there is at least one picture, a
     * QR hash and a known company; "failed" and nothing stored otherwise.
     */
    private Map<String, Object> saveQrImage(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        List<Part> parts = multipart(exchange.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9));
        Map<String, String> fields = new HashMap<>();
        List<Part> pictures = new ArrayList<>();
        for (Part part : parts) {
            if (part.filename() != null)
                pictures.add(part);
            else
                fields.put(part.name(), new String(part.data(), StandardCharsets.UTF_8));
        }
        String qrHash = fields.get("qrHash");
        String companyId = fields.get("companyId");
        List<Map<String, Object>> items = new ArrayList<>();
        boolean ok = !pictures.isEmpty() && qrHash != null && !qrHash.isEmpty() && companyId != null && companies.has(companyId);
        if (ok) {
            int upload;
            synchronized (this) {
                upload = ++uploadCount;
            }
            for (Part picture : pictures) {
                Path file = uploadDir.resolve(upload + "_" + picture.name() + ".jpg");
                Files.write(file, picture.data());
                items.add(Map.of("name", picture.name(), "filename", picture.filename(), "size", picture.data().length, "path", file.toString()));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", ok ? "ok" : "failed");
        answer.put("items", items);
        return answer;
    }

    /**
     * Splits a multipart/form-data body on its boundary into parts with their name, file name (null
     * for a plain field) and content.
     */
    private static List<Part> multipart(byte[] body, String boundary) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        Pattern filename = Pattern.compile("filename=\"([^\"]*)\"");
        List<Part> parts = new ArrayList<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 1 < data.length && data[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(data, delimiter, start);
            int content = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 4;
            if (next < 0 || content < 4 || content > next)
                break;
            String headers = new String(data, start, content - start, StandardCharsets.UTF_8);
            Matcher n = name.matcher(headers);
            Matcher f = filename.matcher(headers);
            parts.add(new Part(n.find() ? n.group(1) : null, f.find() ? f.group(1) : null, Arrays.copyOfRange(data, content, next)));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = from; i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }
}
