package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in routes of the app's backend (recommended apps, the recommend report) and of the plain
 * native-ad network behind BannerNativeAd and RecommendNativeAd.
 */
final class AppBackend {

    private AppBackend() {
    }

    static void register(StubServer server) {
        // A data file sent in four parts 100 ms apart, as a large download arrives over a slow
        // link: GET /slow/files/PATH sends stubs/data/files/PATH. A client may leave midway.
        server.route("/slow/files/", new StubServer.Route() {
            @Override
            public boolean handle(StubServer s, StubServer.Request r, HttpExchange exchange) throws IOException {
                java.io.File file = s.file("files/" + r.path.substring("/slow/files/".length()));
                if (!file.isFile()) {
                    return false;
                }
                byte[] body = java.nio.file.Files.readAllBytes(file.toPath());
                int part = (body.length + 3) / 4;
                try {
                    exchange.sendResponseHeaders(200, body.length);
                    java.io.OutputStream out = exchange.getResponseBody();
                    for (int i = 0; i < body.length; i += part) {
                        Thread.sleep(i == 0 ? 0 : 100);
                        out.write(body, i, Math.min(part, body.length - i));
                        out.flush();
                    }
                    out.close();
                } catch (IOException | InterruptedException e) {
                    // The client left midway, or the server is stopping.
                } finally {
                    exchange.close();
                }
                return true;
            }
        });
        // The recommended apps: the list in app/recommend.json, "{base}" in its urls replaced.
        server.route("/app/recommend", new StubServer.Route() {
            @Override
            public boolean handle(StubServer s, StubServer.Request r, HttpExchange exchange) throws IOException {
                s.sendJson(exchange, s.text("app/recommend.json"));
                return true;
            }
        });
        // The recommend screen's report of a shown app: answered empty, recorded like every request.
        server.route("/app/report", new StubServer.Route() {
            @Override
            public boolean handle(StubServer s, StubServer.Request r, HttpExchange exchange) throws IOException {
                s.send(exchange, 200, "text/plain", new byte[0]);
                return true;
            }
        });
        // The ad network: the plain ad of ?placement=ID from ads/native.json; an unknown one is a 404.
        server.route("/ads/native", new StubServer.Route() {
            @Override
            public boolean handle(StubServer s, StubServer.Request r, HttpExchange exchange)
                    throws IOException, JSONException {
                JSONObject ad = new JSONObject(s.text("ads/native.json"))
                        .optJSONObject(String.valueOf(r.query.get("placement")));
                if (ad == null) {
                    return false;
                }
                s.sendJson(exchange, ad.toString());
                return true;
            }
        });
    }
}
