package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's back-end servers, which can't be reached from here (not the real
 * service). A small HTTP server on the JDK's com.sun.net.httpserver: it keeps its state in memory
 * and computes each answer from the request, that state and the data files in stubs/data/.
 *
 * Start: {@code StubServer s = StubServer.start(0);} (0 = a free port), then
 * {@code System.setProperty("server.url", s.url())}: the app's Volley queue then sends every
 * request to it, whatever host the code names. Tests use com.brineno.app.charge.StubServerRule.
 * Answers are routed by path only (the host is ignored).
 *
 * Areas: each area adds its endpoints in its own class stubs/XxxEndpoints.java with
 * {@code static void register(StubServer s)} (calling {@code s.on(path, handler)}), plus one line
 * in {@link #registerAll()}. A handler returns a JSONObject/JSONArray/String (sent as JSON text,
 * HTTP 200) or a {@link Reply}. Handlers run one at a time.
 *
 * Shared state: {@link #issueToken(String)}/{@link #user(Req)} (bearer tokens of signed-in users and
 * guests) and {@link #table(String)} (named lists of JSON records, e.g. "orders": each order has
 * "id", "kind" ("film", "topup", ...), "user", "paid" (false until a test marks it paid) and the
 * fields of its kind; a film order has "name", "amount", "refId", "date", "filmId", "filmFileId").
 * Files: GET /files/NAME serves stubs/data/files/NAME (or a file added with {@link #addFile});
 * {@link Req#fileUrl(String)} builds its URL from the request's own Host.
 */
public class StubServer {

    /** A request: method, path, Host, headers, and the parameters of the query, form or JSON body. */
    public static class Req {
        public String method;
        public String path;
        public String host;
        public String body;
        public final Map<String, String> params = new HashMap<>();
        HttpExchange exchange;

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String fallback) {
            String value = params.get(name);
            return value == null ? fallback : value;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The token of an "Authorization: Bearer TOKEN" header, or null. */
        public String bearer() {
            String value = header("Authorization");
            return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : null;
        }

        /** http://HOST of this request, as the client reached the server. */
        public String baseUrl() {
            return "http://" + host;
        }

        public String fileUrl(String name) {
            return baseUrl() + "/files/" + name;
        }
    }

    /** A reply with its own status code and content type. */
    public static class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** errorMessage for an unknown bearer token; equals the app's string undefined_user. */
    public static final String UNDEFINED_USER = "کاربر تعریف نشده";

    /** {"status":"Error","errorMessage":message}. */
    public static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "Error").put("errorMessage", message);
    }

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** Where stubs/data is: the system property stubs.data, else ./stubs/data. */
    public static final Path DATA = Paths.get(System.getProperty("stubs.data", "stubs/data"));

    private final HttpServer server;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<JSONObject>> tables = new HashMap<>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        registerAll();
    }

    /** The registration list: one line per area. */
    private void registerAll() {
        NetEndpoints.register(this);
        BillEndpoints.register(this);
        FilmEndpoints.register(this);
        GatewayEndpoints.register(this);
        OrderEndpoints.register(this);
        AccountEndpoints.register(this);
    }

    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(port);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL, e.g. http://localhost:41234, to put in the system property server.url. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort();
    }

    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public synchronized void addFile(String name, byte[] content) {
        files.put(name, content);
    }

    /** A new bearer token for the user (a cellphone number, or "guest"). */
    public synchronized String issueToken(String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    /** The user of the request's bearer token, or null when the token is missing or unknown. */
    public synchronized String user(Req req) {
        String token = req.bearer();
        return token == null ? null : tokens.get(token);
    }

    /** A named list of records, created empty on first use. Lock the server to change it. */
    public synchronized List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** A data file of stubs/data as text. */
    public static String data(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = parse(exchange);
            if (req.path.startsWith("/files/")) {
                reply = file(req.path.substring("/files/".length()));
            } else {
                Handler handler = handlers.get(req.path);
                if (handler == null) {
                    reply = Reply.json(404, new JSONObject().put("status", "Error").put("errorMessage", "unknown path " + req.path));
                } else {
                    Object result;
                    synchronized (this) {
                        result = handler.handle(req);
                    }
                    reply = result instanceof Reply ? (Reply) result : Reply.json(200, result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Sent in pieces, so a client sees a download's progress and can stop it.
            for (int i = 0; i < reply.body.length; i += 8192) {
                out.write(reply.body, i, Math.min(8192, reply.body.length - i));
                out.flush();
                if (reply.body.length > 8192) {
                    sleep();
                }
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The file NAME of stubs/data/files (or added with addFile), or a 404 reply. */
    public Reply file(String name) throws IOException {
        byte[] content;
        synchronized (this) {
            content = files.get(name);
        }
        Path path = DATA.resolve("files").resolve(name).normalize();
        if (content == null && path.startsWith(DATA.resolve("files")) && Files.isRegularFile(path)) {
            content = Files.readAllBytes(path);
        }
        if (content == null) {
            return new Reply(404, "text/plain; charset=utf-8", ("no file " + name).getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, "application/octet-stream", content);
    }

    private static Req parse(HttpExchange exchange) throws IOException, JSONException {
        Req req = new Req();
        req.exchange = exchange;
        req.method = exchange.getRequestMethod();
        req.path = exchange.getRequestURI().getPath();
        req.host = exchange.getRequestHeaders().getFirst("Host");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(buffer);
        }
        req.body = buffer.toString(StandardCharsets.UTF_8);
        addForm(req.params, exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (req.body.trim().startsWith("{") && (type == null || type.contains("json"))) {
            JSONObject json = new JSONObject(req.body);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                req.params.put(key, json.get(key).toString());
            }
        } else {
            addForm(req.params, req.body);
        }
        return req;
    }

    private static void addForm(Map<String, String> params, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            String key = at < 0 ? pair : pair.substring(0, at);
            String value = at < 0 ? "" : pair.substring(at + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Runs the stand-in alone: java stubs.StubServer [port]. */
    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server at " + stub.url());
    }
}
