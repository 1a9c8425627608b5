package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the company server: a small working replacement of the REST endpoints the app
 * calls, on 127.0.0.1. Its state lives in memory and starts from stubs/server/seed.json. The app's
 * URL string resources point here. Each area adds its endpoints to {@link #routes}.
 */
public class StandInServer {
    public static final int PORT = 18765;
    public static StandInServer running;

    /** One request as the handlers see it. */
    public static class Request {
        public String method;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> form = new LinkedHashMap<>();
        public Map<String, List<String>> headers;
        public String body;
        /** The body's bytes as sent (files keep them; body is their UTF-8 text). */
        public byte[] raw;

        /** The JSON body, or an empty object when the body is not JSON. */
        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** A handler's answer: status and body text. */
    public static class Response {
        public final int status;
        public final String body;
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** A binary body (a picture), sent instead of body when set. */
        public byte[] bytes;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public final JSONObject state;
    public final Map<String, Handler> routes = new LinkedHashMap<>();
    public final List<Request> received = new ArrayList<>();
    public HttpServer http;

    public StandInServer(JSONObject seed) {
        this.state = seed;
        LogEndpoints.register(this);
        AuthEndpoints.register(this);
        MainEndpoints.register(this);
        PushEndpoints.register(this);
        VersionEndpoints.register(this);
        CallEndpoints.register(this);
        ChatEndpoints.register(this);
        AddressBookEndpoints.register(this);
        GroupEndpoints.register(this);
        FriendEndpoints.register(this);
        StickerEndpoints.register(this);
        TeamEndpoints.register(this);
        DirectoryEndpoints.register(this);
    }

    /** Starts the server once per process (tests and the start share it), from the seed file. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            String seed = new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8);
            StandInServer server = new StandInServer(new JSONObject(seed));
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.http.createContext("/", server::serve);
            server.http.setExecutor(Executors.newCachedThreadPool());
            server.http.start();
            running = server;
        }
        return running;
    }

    /** The server's usual answer: {"code": code, "message": message, "data": data}. */
    public static Response result(String code, String message, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
            json.put("data", data == null ? "" : data.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new Response(200, json.toString());
    }

    public static Response ok(Object data) {
        return result("0", "", data);
    }

    public JSONArray table(String name) {
        JSONArray array = state.optJSONArray(name);
        if (array == null) {
            array = new JSONArray();
            try {
                state.put(name, array);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return array;
    }

    /** The first row of a seed table whose field equals the value (case-insensitive), or null. */
    public JSONObject find(String table, String field, String value) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value != null && value.equalsIgnoreCase(row.optString(field, null))) {
                return row;
            }
        }
        return null;
    }

    /** The first row of a table whose two fields equal the values (case-insensitive), or null. */
    public JSONObject find(String table, String field, String value, String field2, String value2) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optString(field).equalsIgnoreCase(value) && row.optString(field2).equalsIgnoreCase(value2)) {
                return row;
            }
        }
        return null;
    }

    /** Takes this very row out of the table. */
    public static void removeRow(JSONArray rows, JSONObject row) {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.opt(i) == row) {
                rows.remove(i);
                return;
            }
        }
    }

    /** Whether the list of ids holds the id (case-insensitive); a missing list holds none. */
    public static boolean contains(JSONArray ids, String id) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optString(i).equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /** A 200 answer whose body is the JSON text of body (an object or an array). */
    public static Response json(Object body) {
        return new Response(200, body.toString());
    }

    public void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.headers = exchange.getRequestHeaders();
            request.raw = readBytes(exchange.getRequestBody());
            request.body = new String(request.raw, StandardCharsets.UTF_8);
            parsePairs(exchange.getRequestURI().getRawQuery(), request.query);
            String type = request.header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parsePairs(request.body, request.form);
            }
            synchronized (this) {
                received.add(request);
                Handler handler = routes.containsKey(request.path) ? routes.get(request.path) : prefixRoute(request.path);
                response = handler == null ? new Response(404, "{\"message\":\"no such endpoint\"}") : handler.handle(request);
            }
        } catch (Exception e) {
            response = new Response(500, "{\"message\":\"" + e + "\"}");
        }
        byte[] bytes = response.bytes != null ? response.bytes : response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** For paths holding ids: the handler of the longest route ending in "/" that starts the path. */
    Handler prefixRoute(String path) {
        String best = null;
        for (String key : routes.keySet()) {
            if (key.endsWith("/") && path.startsWith(key) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : routes.get(best);
    }

    static String readAll(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parsePairs(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }
}
