package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Stand-in routes of the app's backend (recommended apps, the recommend report) and of the plain
 * native-ad network behind BannerNativeAd and RecommendNativeAd.
 */
final class AppBackend {

    private AppBackend() {
    }

    static void register(StubServer server) {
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
            public boolean handle(StubServer s, StubServer.Request r, HttpExchange exchange) throws IOException {
                try {
                    org.json.JSONObject ad = new org.json.JSONObject(s.text("ads/native.json"))
                            .optJSONObject(String.valueOf(r.query.get("placement")));
                    if (ad == null) {
                        return false;
                    }
                    s.sendJson(exchange, ad.toString());
                    return true;
                } catch (org.json.JSONException e) {
                    throw new IOException(e);
                }
            }
        });
    }
}
