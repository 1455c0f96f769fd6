package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the servers this project talks to and cannot have: the app's backend, the plain
 * native-ad network and the ad SDK's ad server. One small HTTP server on loopback, started
 * in-process by the tests, the start command and the SDK example. It serves what the data files
 * under stubs/data hold, shaped by each request, and records every request it receives.
 *
 * Routes: GET /files/PATH serves stubs/data/files/PATH as it is; the other routes are added by
 * the route classes beside this one. In JSON data, "{base}" stands for this server's address.
 */
public final class StubServer {

    /** The port that the main code's settings (R.string.server_url, the SDK's meta-data) name. */
    public static final int PORT = 18089;

    /** One received request. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Request(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** Answers one route; returns false to fall through to a 404. Data it cannot read or parse gives a 500. */
    public interface Route {
        boolean handle(StubServer server, Request request, HttpExchange exchange) throws IOException, JSONException;
    }

    private static StubServer instance;

    private final HttpServer server;
    private final File data;
    private final Map<String, Route> routes = new TreeMap<String, Route>(Collections.reverseOrder());
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, String> instead = Collections.synchronizedMap(new TreeMap<String, String>());

    private StubServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        route("/files/", new Route() {
            @Override
            public boolean handle(StubServer s, Request r, HttpExchange exchange) throws IOException {
                File file = s.file("files/" + r.path.substring("/files/".length()));
                if (!file.isFile()) {
                    return false;
                }
                s.send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                return true;
            }
        });
        AppBackend.register(this);
        AdServer.register(this);
        server.start();
    }

    /** Starts the server once per process; later calls return the running one. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer(new File(System.getProperty("stubs.data", "stubs/data")));
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server could not start on port " + PORT, e);
            }
        }
        return instance;
    }

    public String base() {
        return "http://localhost:" + PORT;
    }

    /** Adds a route for every path that starts with prefix; the longest prefix wins. */
    public void route(String prefix, Route route) {
        routes.put(prefix, route);
    }

    /** The requests received so far whose path starts with prefix, oldest first. */
    public List<Request> received(String prefix) {
        List<Request> result = new ArrayList<Request>();
        synchronized (received) {
            for (Request r : received) {
                if (r.path.startsWith(prefix)) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    /** Forgets the received requests. */
    public void clearReceived() {
        received.clear();
    }

    /**
     * Serves the data file other wherever relative is asked for (null: relative again), so that a
     * test can choose which data set a route serves.
     */
    public void serveInstead(String relative, String other) {
        if (other == null) {
            instead.remove(relative);
        } else {
            instead.put(relative, other);
        }
    }

    /** A file under the data folder (the one serveInstead put in its place, if any). */
    public File file(String relative) {
        String other = instead.get(relative);
        return new File(data, other != null ? other : relative);
    }

    /** A data file's text with "{base}" replaced by this server's address. */
    public String text(String relative) throws IOException {
        return new String(Files.readAllBytes(file(relative).toPath()), StandardCharsets.UTF_8)
                .replace("{base}", base());
    }

    public void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    public void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    public void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    parseQuery(exchange.getRequestURI().getRawQuery()), readBody(exchange.getRequestBody()));
            received.add(request);
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                if (request.path.startsWith(e.getKey()) && e.getValue().handle(this, request, exchange)) {
                    return;
                }
            }
            send(exchange, 404, "text/plain", ("no " + request.path).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Parses a query or form body; later values of a repeated key win. */
    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }
}
