/*
 * LocalBackend: a stand-in for the app's backend, written for this project (the real backend can't be
 * had). A plain HTTP server on loopback (the JDK's com.sun.net.httpserver) speaking the JSON the app's
 * models read and write (Gson). Its data lives in memory, seeded from seed.json beside this class;
 * what the app posts is stored and shows in later answers.
 *
 * Start: LocalBackend.start(0) (0 = a free port), or `java nl.obdebex.localbackend.LocalBackend [port]`.
 * Every host of the app lives under the one base baseUrl() = http://127.0.0.1:PORT/ :
 * API base <base>api/, website base <base>, photos <base>api/photo/{id}.
 *
 * Without a token:
 *   GET  api/check                          200
 *   GET  api/login?aid=..|pin=..&secret=..  {"access_token"}; 400 neither given, 404 no such aid/PIN,
 *                                           403 account disabled, 406 account of another app (Package-Name)
 *   GET  api/help                           {"faq":[{id,title,background,items}]}, background as absolute URL
 *   GET  help/{name}.png                    help background image
 * Everything else needs "Authorization: Bearer <access_token>", else 401:
 *   GET  api/status                         {"mandatoryUpdate"}: app version (User-Agent) below minimumVersion
 *   GET  api/user                           the token's user {id,username,fullname,companyname}
 *   GET  api/project                        {"projects":[..]}
 *   POST api/project                        stored (matched on id, or on omschrijving+opdrachtgever), gets
 *                                           id and externalId; answers the stored project; 400 without both names
 *   GET  api/employee?states=A,B            {"employees":[..]} in those states (all without the parameter)
 *   GET  api/incident                       {"incidents":[..]} of the user
 *   POST api/incident                       stored for the user (same id replaces), new ones get an id
 *   GET  api/incidenttype, api/incidentcause  {"incidentTypes":[..]}, {"incidentCauses":[..]}
 *   GET  api/toolbox/assigned               {"toolboxes":[ToDoItem]} assigned to the user, with their results
 *   POST api/toolbox/{id}/results           ToolboxResults for the user's toolbox {id}; 404 if none
 *   POST api/toolboxresults/{assignId}      ToolboxResults for the user's toolbox with that assignId
 *   GET  api/inspection/assigned            {"inspections":[ToDoItem]} assigned to or claimed by the user
 *   POST api/inspection/{id}/results        InspectionResults for the user's inspection {id}
 *   GET  api/inspection/selfAssignable      {"publicInspections":[ToDoItem]}
 *   POST api/inspection/selfAssignable/{id} claims public inspection {id} with these results
 *   POST api/pushtoken                      {"token"} kept on the user; 400 without token
 *   POST api/photo                          multipart part "file" -> {"id"}; 400 no/empty file,
 *                                           413 above 10 MB, 415 not a PNG/JPEG/WebP image
 *   GET  api/photo/{id}                     the image bytes; 404 unknown
 * Malformed JSON bodies get 400, unknown paths 404.
 */
package nl.obdebex.localbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class LocalBackend {
    private static final int MAX_PHOTO = 10 * 1024 * 1024;

    private final JsonObject data;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, List<JsonObject>> posted = new HashMap<>();
    private final HttpServer server;

    private LocalBackend(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(LocalBackend.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> photo : data.getAsJsonObject("photos").entrySet()) {
            photos.put(photo.getKey(), png(64, 48, photo.getValue().getAsString()));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LocalBackend start(int port) {
        try {
            return new LocalBackend(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        LocalBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Local backend at " + backend.baseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** What was posted to an API path (as the app wrote it after api/, e.g. "incident", "inspection/in1/results"). */
    public synchronized List<JsonObject> posted(String path) {
        return new ArrayList<>(posted.getOrDefault(path, new ArrayList<>()));
    }

    /** A fresh token for the user with this aid, as a login would give it; null if login would fail. */
    public synchronized String token(String aid) {
        JsonObject user = findUser("aid", aid);
        return user == null || user.get("disabled").getAsBoolean() ? null : issue(user);
    }

    private record Reply(int code, String type, byte[] body) {
    }

    private static Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return json(code, body);
    }

    private static JsonObject wrap(String key, JsonElement list) {
        JsonObject body = new JsonObject();
        body.add(key, list);
        return body;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | UnsupportedOperationException e) {
            reply = error(400, "bad request body: " + e.getMessage());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean get = method.equals("GET");

        Matcher background = Pattern.compile("help/([^/]+)\\.png").matcher(path);
        if (get && background.matches()) {
            JsonElement color = data.getAsJsonObject("backgrounds").get(background.group(1));
            return color == null ? error(404, "no such image") : new Reply(200, "image/png", png(320, 120, color.getAsString()));
        }
        if (!path.startsWith("api/")) {
            return error(404, "no such path");
        }
        String apiPath = path.substring(4);
        if (get && apiPath.equals("check")) {
            return new Reply(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        }
        if (get && apiPath.equals("login")) {
            return login(query, exchange.getRequestHeaders().getFirst("Package-Name"));
        }
        if (get && apiPath.equals("help")) {
            return help();
        }

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (user == null) {
            return error(401, "unknown or missing bearer token");
        }
        String userId = user.get("id").getAsString();
        switch (method + " " + apiPath) {
            case "GET status":
                return status(exchange.getRequestHeaders().getFirst("User-Agent"));
            case "GET user":
                return json(200, strip(user, "aid", "pin", "app", "disabled", "pushTokens"));
            case "GET project":
                return json(200, wrap("projects", data.get("projects")));
            case "POST project":
                return postProject(parse(body));
            case "GET employee": {
                List<String> states = query.containsKey("states") ? Arrays.asList(query.get("states").split(",")) : null;
                return json(200, wrap("employees", select("employees", e -> states == null || states.contains(string(e, "state")))));
            }
            case "GET incident":
                return json(200, wrap("incidents", select("incidents", i -> userId.equals(string(i, "userId")), "userId")));
            case "POST incident":
                return postIncident(parse(body), userId);
            case "GET incidenttype":
                return json(200, wrap("incidentTypes", data.get("incidentTypes")));
            case "GET incidentcause":
                return json(200, wrap("incidentCauses", data.get("incidentCauses")));
            case "GET toolbox/assigned":
                return json(200, wrap("toolboxes", toDoItems(userId, "toolboxes", "toolbox")));
            case "GET inspection/assigned": {
                JsonArray items = toDoItems(userId, "inspections", "inspection");
                items.addAll(toDoItems(userId, "publicInspections", "inspection"));
                return json(200, wrap("inspections", items));
            }
            case "GET inspection/selfAssignable":
                return json(200, wrap("publicInspections", select("publicInspections", i -> true, "resultsBy")));
            case "POST pushtoken":
                return postPushToken(parse(body), user);
            case "POST photo":
                return postPhoto(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            default:
                break;
        }
        String[] seg = apiPath.split("/");
        if (get && seg.length == 2 && seg[0].equals("photo")) {
            byte[] photo = photos.get(seg[1]);
            return photo == null ? error(404, "no such photo") : new Reply(200, imageType(photo), photo);
        }
        if (method.equals("POST") && seg.length == 3) {
            if (seg[0].equals("inspection") && seg[1].equals("selfAssignable")) {
                return postResults(apiPath, body, userId, "publicInspections", "id", seg[2], "inspection", false);
            }
            if (seg[0].equals("inspection") && seg[2].equals("results")) {
                return postResults(apiPath, body, userId, "inspections", "id", seg[1], "inspection", true);
            }
            if (seg[0].equals("toolbox") && seg[2].equals("results")) {
                return postResults(apiPath, body, userId, "toolboxes", "id", seg[1], "toolbox", true);
            }
        }
        if (method.equals("POST") && seg.length == 2 && seg[0].equals("toolboxresults")) {
            return postResults(apiPath, body, userId, "toolboxes", "assignId", seg[1], "toolbox", true);
        }
        return error(404, "no such path");
    }

    private Reply login(Map<String, String> query, String packageName) {
        String aid = query.get("aid");
        String pin = query.get("pin");
        if (aid == null && pin == null) {
            return error(400, "aid or pin required");
        }
        JsonObject user = aid != null ? findUser("aid", aid) : findUser("pin", pin);
        if (user == null) {
            return error(404, "no account with this aid or PIN");
        }
        if (user.get("disabled").getAsBoolean()) {
            return error(403, "account disabled");
        }
        if (packageName != null && !packageName.equals(user.get("app").getAsString())) {
            return error(406, "account belongs to another app");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", issue(user));
        return json(200, reply);
    }

    private JsonObject findUser(String key, String value) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get(key).getAsString().equals(value)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private String issue(JsonObject user) {
        String token = "lb-" + user.get("id").getAsString() + "-" + UUID.randomUUID();
        tokens.put(token, user);
        return token;
    }

    private Reply help() {
        JsonArray faq = data.getAsJsonArray("help").deepCopy();
        for (JsonElement category : faq) {
            JsonElement background = category.getAsJsonObject().get("background");
            if (background != null && !background.getAsString().contains("://")) {
                category.getAsJsonObject().addProperty("background", baseUrl() + background.getAsString());
            }
        }
        return json(200, wrap("faq", faq));
    }

    private Reply status(String userAgent) {
        JsonObject status = data.getAsJsonObject("status").deepCopy();
        String minimum = status.get("minimumVersion").getAsString();
        String version = userAgent == null ? "" : userAgent.split(" ")[0];
        status.addProperty("mandatoryUpdate", version.matches("[0-9]+(\\.[0-9]+)*") && compareVersions(version, minimum) < 0);
        return json(200, status);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private Reply postProject(JsonObject project) {
        String name = string(project, "omschrijving");
        String client = string(project, "opdrachtgever");
        if (name == null || client == null) {
            return error(400, "omschrijving and opdrachtgever required");
        }
        record("project", project);
        JsonArray projects = data.getAsJsonArray("projects");
        String id = string(project, "id");
        JsonObject stored = null;
        for (JsonElement element : projects) {
            JsonObject existing = element.getAsJsonObject();
            if ((id != null && !id.isEmpty() && id.equals(string(existing, "id")))
                    || (name.equalsIgnoreCase(string(existing, "omschrijving")) && client.equalsIgnoreCase(string(existing, "opdrachtgever")))) {
                stored = existing;
            }
        }
        if (stored == null) {
            stored = new JsonObject();
            stored.addProperty("id", String.valueOf(nextId(projects)));
            projects.add(stored);
        }
        stored.addProperty("omschrijving", name);
        stored.addProperty("opdrachtgever", client);
        String externalId = string(stored, "externalId");
        if (externalId == null || externalId.isEmpty()) {
            stored.addProperty("externalId", "EXT-" + string(stored, "id"));
        }
        return json(200, stored);
    }

    private Reply postIncident(JsonObject incident, String userId) {
        JsonArray incidents = data.getAsJsonArray("incidents");
        JsonElement id = incident.get("id");
        JsonObject stored = strip(incident);
        stored.addProperty("userId", userId);
        int at = incidents.size();
        for (int i = 0; id != null && !id.isJsonNull() && i < incidents.size(); i++) {
            JsonObject existing = incidents.get(i).getAsJsonObject();
            if (existing.get("id").getAsLong() == id.getAsLong() && userId.equals(string(existing, "userId"))) {
                at = i;
            }
        }
        if (at == incidents.size()) {
            stored.addProperty("id", nextId(incidents));
            incidents.add(stored);
        } else {
            incidents.set(at, stored);
        }
        record("incident", incident);
        return json(200, strip(stored, "userId"));
    }

    private Reply postPushToken(JsonObject request, JsonObject user) {
        String token = string(request, "token");
        if (token == null || token.isEmpty()) {
            return error(400, "token required");
        }
        record("pushtoken", request);
        if (!user.has("pushTokens")) {
            user.add("pushTokens", new JsonArray());
        }
        JsonArray pushTokens = user.getAsJsonArray("pushTokens");
        if (!pushTokens.contains(request.get("token"))) {
            pushTokens.add(token);
        }
        return json(200, request);
    }

    private Reply postPhoto(String contentType, byte[] body) {
        String type = contentType == null ? "" : contentType;
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundary.find()) {
            return error(400, "multipart/form-data required");
        }
        // ISO-8859-1 maps each byte to one char, so the parts can be cut as text and turned back into bytes.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.endsWith("\r\n")
                    || !Pattern.compile("(?i)content-disposition:[^\r\n]*\\bname=\"file\"").matcher(part.substring(0, headersEnd)).find()) {
                continue;
            }
            byte[] file = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (file.length == 0) {
                return error(400, "empty file");
            }
            if (file.length > MAX_PHOTO) {
                return error(413, "file too large");
            }
            if (imageType(file) == null) {
                return error(415, "not a PNG, JPEG or WebP image");
            }
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headersEnd));
            JsonObject stored = new JsonObject();
            stored.addProperty("id", UUID.randomUUID().toString());
            stored.addProperty("filename", fileName.find() ? fileName.group(1) : "");
            stored.addProperty("contentType", imageType(file));
            stored.addProperty("size", file.length);
            photos.put(stored.get("id").getAsString(), file);
            record("photo", stored);
            return json(200, wrap("id", stored.get("id")));
        }
        return error(400, "part \"file\" missing");
    }

    /**
     * Stores results for the user on the to-do item (of list) whose key has this value; own = the
     * item must be assigned to the user (else any item of the list, as for public inspections).
     */
    private Reply postResults(String path, byte[] body, String userId, String list, String key, String value, String part, boolean own) {
        JsonObject results = parse(body);
        for (JsonElement element : data.getAsJsonArray(list)) {
            JsonObject item = element.getAsJsonObject();
            if (value.equals(string(item, key)) && (!own || assignedTo(item, userId))) {
                record(path, results);
                if (!item.has("resultsBy")) {
                    item.add("resultsBy", new JsonObject());
                }
                item.getAsJsonObject("resultsBy").add(userId, results);
                return json(200, results);
            }
        }
        return error(404, "no such " + part + " for this user");
    }

    private static boolean assignedTo(JsonObject item, String userId) {
        JsonArray assigned = item.getAsJsonArray("assignedTo");
        return assigned != null && assigned.contains(new JsonPrimitive(userId));
    }

    /** The user's items of a list (assigned, or with results of the user), each with the user's results. */
    private JsonArray toDoItems(String userId, String list, String part) {
        JsonArray items = new JsonArray();
        for (JsonElement element : data.getAsJsonArray(list)) {
            JsonObject item = element.getAsJsonObject();
            JsonObject resultsBy = item.getAsJsonObject("resultsBy");
            JsonElement results = resultsBy == null ? null : resultsBy.get(userId);
            if (assignedTo(item, userId) || results != null) {
                JsonObject copy = strip(item, "assignedTo", "resultsBy");
                if (results != null) {
                    copy.getAsJsonObject(part).add("results", results.deepCopy());
                }
                items.add(copy);
            }
        }
        return items;
    }

    private void record(String path, JsonObject body) {
        posted.computeIfAbsent(path, k -> new ArrayList<>()).add(body.deepCopy());
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Copies of the items of a list that the filter accepts, without the hidden keys. */
    private JsonArray select(String list, Predicate<JsonObject> filter, String... hidden) {
        JsonArray items = new JsonArray();
        for (JsonElement item : data.getAsJsonArray(list)) {
            if (filter.test(item.getAsJsonObject())) {
                items.add(strip(item.getAsJsonObject(), hidden));
            }
        }
        return items;
    }

    private static JsonObject strip(JsonObject object, String... keys) {
        JsonObject copy = object.deepCopy();
        for (String key : keys) {
            copy.remove(key);
        }
        return copy;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static long nextId(JsonArray list) {
        long max = 0;
        for (JsonElement element : list) {
            String id = string(element.getAsJsonObject(), "id");
            if (id != null && id.matches("[0-9]+")) {
                max = Math.max(max, Long.parseLong(id));
            }
        }
        return max + 1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String imageType(byte[] file) {
        if (file.length > 8 && (file[0] & 0xff) == 0x89 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G') {
            return "image/png";
        }
        if (file.length > 3 && (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8 && (file[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        if (file.length > 12 && new String(file, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                && new String(file, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP")) {
            return "image/webp";
        }
        return null;
    }

    /** A PNG of one solid colour ("#RRGGBB"). */
    static byte[] png(int width, int height, String color) {
        int rgb = Integer.parseInt(color.substring(1), 16);
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    deflater.write(0);
                    for (int x = 0; x < width; x++) {
                        deflater.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                    }
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
