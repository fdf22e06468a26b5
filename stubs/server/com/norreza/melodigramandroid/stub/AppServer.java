/*
 * Stand-in for the app's server (https://backend.example, http://backend.example/g/ and
 * https://app-host.example/download.json/), for tests and local runs. One process on a loopback
 * port; JSONParser.serverUrl points the app at it through the system property melodigram.server.
 *
 * The backtrack catalogue is read from a data folder on every request: each ID.json there is one
 * backtrack (placement, title, file_data, created, status, categories, picture: a PNG file name in
 * the folder, sound: an MP3 file name in the folder). Its last_edit is the SHA-1 of the entry file,
 * its picture and its sound, so editing any of them changes it. Grams are kept in memory.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.norreza.melodigramandroid.stub.AppServer
 *   -Dexec.args="stubs/data/backtracks 8080"
 */
package com.norreza.melodigramandroid.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer implements HttpHandler {

    private static final String API = "/app/api/";

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    /** Ids handed out by get_gram_id; a gram is stored under its id once uploaded. */
    private final Map<String, String> givenIds = new HashMap<String, String>();
    private final Map<String, Gram> grams = new HashMap<String, Gram>();

    private static class Gram {
        String backtrackId;
        String password;
        Part picture;
        Part voice;
        int visits;
        int likes;
    }

    private static class Part {
        String fileName;
        byte[] data;
    }

    private AppServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on a free loopback port serving the catalogue in dataDir. */
    public static AppServer start(File dataDir) throws IOException {
        return new AppServer(dataDir, 0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: the data folder, optionally the port. Prints the base URL and keeps running. */
    public static void main(String[] args) throws IOException {
        AppServer appServer = new AppServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(appServer.baseUrl());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith(API)) {
                api(exchange, path.substring(API.length()), body);
            } else if (path.startsWith("/download.json/")) {
                catalogueFile(exchange, "picture", path.substring("/download.json/".length()));
            } else if (path.startsWith("/files/")) {
                catalogueFile(exchange, "sound", path.substring("/files/".length()));
            } else if (path.startsWith("/g/")) {
                gram(exchange, path.substring("/g/".length()).split("/"));
            } else {
                error(exchange, 404, "Not found: " + path);
            }
        } catch (JSONException e) {
            error(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String call, byte[] body) throws IOException, JSONException {
        if (!exchange.getRequestMethod().equals("POST")) {
            error(exchange, 405, "POST only");
        } else if (call.equals("get_backtracks.json")) {
            JSONArray all = new JSONArray();
            for (File entry : entries()) {
                all.put(backtrack(entry));
            }
            json(exchange, 200, new JSONObject().put("all_backtracks", all));
        } else if (call.equals("get_gram_id.json")) {
            String id = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            Date now = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            synchronized (grams) {
                givenIds.put(id, form(body).get("picture"));
            }
            json(exchange, 200, new JSONObject().put("unique_id", id)
                    .put("date_given", format.format(now))
                    .put("key_valid", format.format(new Date(now.getTime() + 24 * 3600 * 1000L)))
                    .put("thumbnail", baseUrl() + "/g/" + id + "/picture"));
        } else if (call.equals("set_melodigram.json")) {
            Map<String, Part> parts = multipart(exchange, body);
            String id = text(parts.get("gram_id"));
            Gram gram = new Gram();
            gram.backtrackId = text(parts.get("backtrack_id"));
            gram.password = text(parts.get("password"));
            gram.picture = parts.get("picture");
            gram.voice = parts.get("voice");
            synchronized (grams) {
                if (!givenIds.containsKey(id) && !grams.containsKey(id)) {
                    error(exchange, 404, "Unknown gram id: " + id);
                    return;
                }
                if (gram.picture == null || gram.voice == null || gram.password == null) {
                    error(exchange, 400, "picture, voice and password are required");
                    return;
                }
                Gram old = grams.get(id);
                if (old != null) {
                    gram.visits = old.visits;
                    gram.likes = old.likes;
                }
                grams.put(id, gram);
            }
            json(exchange, 200, new JSONObject().put("gram_id", id).put("url", baseUrl() + "/g/" + id));
        } else if (call.equals("get_gram_data.json")) {
            String id = form(body).get("gram_id");
            synchronized (grams) {
                Gram gram = grams.get(id);
                if (gram == null) {
                    error(exchange, 404, "Unknown gram id: " + id);
                } else {
                    json(exchange, 200, new JSONObject().put("gram_visits", gram.visits).put("gram_likes", gram.likes));
                }
            }
        } else if (call.equals("delete_melodigram.json")) {
            Map<String, String> fields = form(body);
            String id = fields.get("gram_id");
            synchronized (grams) {
                Gram gram = grams.get(id);
                if (gram == null) {
                    error(exchange, 404, "Unknown gram id: " + id);
                } else if (!gram.password.equals(fields.get("password"))) {
                    error(exchange, 403, "Wrong password for gram " + id);
                } else {
                    grams.remove(id);
                    json(exchange, 200, new JSONObject().put("deleted", id));
                }
            }
        } else {
            error(exchange, 404, "Unknown call: " + call);
        }
    }

    /** /g/ID and /g/ID/hybrid: the page (a visit); /g/ID/picture, /g/ID/voice; POST /g/ID/like. */
    private void gram(HttpExchange exchange, String[] path) throws IOException, JSONException {
        String id = path[0];
        String what = path.length > 1 ? path[1] : "";
        String page;
        synchronized (grams) {
            Gram gram = grams.get(id);
            if (gram == null || path.length > 2) {
                error(exchange, 404, "Unknown gram: " + id);
                return;
            }
            if (what.equals("picture") || what.equals("voice")) {
                Part part = what.equals("picture") ? gram.picture : gram.voice;
                send(exchange, 200, URLConnection.guessContentTypeFromName(part.fileName), part.data);
                return;
            }
            if (what.equals("like") && exchange.getRequestMethod().equals("POST")) {
                gram.likes++;
            } else if (what.equals("") || what.equals("hybrid")) {
                gram.visits++;
            } else {
                error(exchange, 404, "Not found: " + what);
                return;
            }
            page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Gram " + id + "</title></head><body>\n"
                    + "<img src=\"/g/" + id + "/picture\" alt=\"\" style=\"width:100%\">\n"
                    + "<audio src=\"/g/" + id + "/voice\" autoplay controls></audio>\n"
                    + backtrackAudio(gram.backtrackId)
                    + "<p>" + gram.visits + " views, " + gram.likes + " likes</p>\n"
                    + "<form method=\"post\" action=\"/g/" + id + "/like\"><button type=\"submit\">Like</button></form>\n"
                    + "</body></html>\n";
        }
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private String backtrackAudio(String backtrackId) throws IOException, JSONException {
        for (File entry : entries()) {
            if (id(entry).equals(backtrackId)) {
                return "<audio src=\"" + backtrack(entry).getString("file_url") + "\" autoplay loop></audio>\n";
            }
        }
        return "";
    }

    /** A catalogue entry's picture (by file name) or sound (by ID.ext, as file_url names it). */
    private void catalogueFile(HttpExchange exchange, String key, String name) throws IOException, JSONException {
        for (File entry : entries()) {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8));
            String file = data.getString(key);
            if (key.equals("picture") ? file.equals(name) : name.equals(id(entry) + extension(file))) {
                send(exchange, 200, URLConnection.guessContentTypeFromName(file),
                        Files.readAllBytes(new File(dataDir, file).toPath()));
                return;
            }
        }
        error(exchange, 404, "Not found: " + name);
    }

    private File[] entries() {
        File[] entries = dataDir.listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(entries);
        return entries;
    }

    private static String id(File entry) {
        return entry.getName().substring(0, entry.getName().length() - ".json".length());
    }

    private static String extension(String fileName) {
        return fileName.substring(fileName.lastIndexOf('.'));
    }

    private JSONObject backtrack(File entry) throws IOException, JSONException {
        byte[] entryBytes = Files.readAllBytes(entry.toPath());
        JSONObject data = new JSONObject(new String(entryBytes, StandardCharsets.UTF_8));
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        sha1.update(entryBytes);
        sha1.update(Files.readAllBytes(new File(dataDir, data.getString("picture")).toPath()));
        sha1.update(Files.readAllBytes(new File(dataDir, data.getString("sound")).toPath()));
        StringBuilder lastEdit = new StringBuilder();
        for (byte b : sha1.digest()) {
            lastEdit.append(String.format("%02x", b));
        }
        return new JSONObject().put("id", id(entry))
                .put("placement", data.getInt("placement"))
                .put("picture", data.getString("picture"))
                .put("title", data.getString("title"))
                .put("file_data", data.getString("file_data"))
                .put("created", data.getString("created"))
                .put("status", data.getString("status"))
                .put("categories", data.getString("categories"))
                .put("last_edit", lastEdit.toString())
                .put("file_url", "/files/" + id(entry) + extension(data.getString("sound")));
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        return form(new String(body, StandardCharsets.UTF_8));
    }

    /** The fields of a URL-encoded form or query; none for null. */
    static Map<String, String> form(String text) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        if (text == null) {
            return fields;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** multipart/form-data: each part by name, with its file name when it has one. */
    private static Map<String, Part> multipart(HttpExchange exchange, byte[] body) {
        Map<String, Part> parts = new HashMap<String, Part>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= data.length && data[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.fileName = quoted(headers, "filename=\"");
            part.data = Arrays.copyOfRange(data, headersEnd + 4, next);
            parts.put(quoted(headers, " name=\""), part);
            at = next;
        }
        return parts;
    }

    private static String quoted(String headers, String key) {
        int start = headers.indexOf(key);
        return start < 0 ? null : headers.substring(start + key.length(), headers.indexOf('"', start + key.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(Part part) {
        return part == null ? null : new String(part.data, StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        try {
            json(exchange, status, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
