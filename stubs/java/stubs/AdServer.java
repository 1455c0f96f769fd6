package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Stand-in routes of the ad SDK's ad server: session, feeds per feed name and trigger, offer pages,
 * click redirects to a market url, banner images, animation zips, videos, and the reports.
 */
final class AdServer {

    private AdServer() {
    }

    static void register(StubServer server) {
        // POST /sdk/report: the SDK's reports, one JSON object each; recorded like every request
        // (received("/sdk/report")), answered 204, or 400 when the body is not a JSON object
        server.route("/sdk/report", new StubServer.Route() {
            @Override
            public boolean handle(StubServer s, StubServer.Request r, HttpExchange exchange) throws IOException {
                if (!"POST".equals(r.method)) {
                    return false;
                }
                s.send(exchange, r.body.trim().startsWith("{") ? 204 : 400, "text/plain", new byte[0]);
                return true;
            }
        });

        // GET /sdk/session?units=U1,U2: a session for the requested units that sdk/session.json
        // serves; none of them served: 404
        server.route("/sdk/session", new StubServer.Route() {
            @Override
            public boolean handle(StubServer s, StubServer.Request r, HttpExchange exchange)
                    throws IOException, JSONException {
                JSONArray served = new JSONObject(s.text("sdk/session.json")).getJSONArray("units");
                JSONArray units = new JSONArray();
                for (String unit : r.query.getOrDefault("units", "").split(",")) {
                    for (int i = 0; i < served.length(); i++) {
                        if (served.getString(i).equals(unit)) {
                            units.put(unit);
                        }
                    }
                }
                if (units.length() == 0) {
                    return false;
                }
                s.sendJson(exchange, new JSONObject().put("session", "session-" + s.received("/sdk/session").size())
                        .put("units", units).toString());
                return true;
            }
        });

        // GET /sdk/flow?unit=U&session=S: the unit's flow page (sdk/flow.html) carrying the unit's
        // flow settings from sdk/flow.json, with the unit, the session and the url of its feed
        server.route("/sdk/flow", new StubServer.Route() {
            @Override
            public boolean handle(StubServer s, StubServer.Request r, HttpExchange exchange)
                    throws IOException, JSONException {
                String unit = r.query.getOrDefault("unit", "");
                JSONObject flow = new JSONObject(s.text("sdk/flow.json")).optJSONObject(unit);
                if (flow == null) {
                    return false;
                }
                flow.put("unit", unit).put("session", r.query.getOrDefault("session", ""))
                        .put("feed_url", s.base() + "/sdk/feed?name=" + flow.getString("feed"));
                String page = s.text("sdk/flow.html").replace("{unit}", unit).replace("{flow}", flow.toString());
                s.send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
                return true;
            }
        });

        // GET /sdk/feed?name=FEED&trigger=T: the trigger's entry of sdk/feeds/FEED.json (DEFAULT's
        // without a trigger) with its "name" and "trigger"; an unknown feed or trigger: 404
        server.route("/sdk/feed", new StubServer.Route() {
            @Override
            public boolean handle(StubServer s, StubServer.Request r, HttpExchange exchange)
                    throws IOException, JSONException {
                String name = r.query.getOrDefault("name", "");
                String trigger = r.query.getOrDefault("trigger", "DEFAULT");
                JSONObject feed = feedEntry(s, name, trigger);
                if (feed == null) {
                    return false;
                }
                s.sendJson(exchange, feed.put("name", name).put("trigger", trigger).toString());
                return true;
            }
        });

        // GET /sdk/offer?feed=FEED&trigger=T: the ad page of the trigger's feed (sdk/offer.html); it
        // gets its offers through its script bridge; an unknown feed or trigger: 404
        server.route("/sdk/offer", new StubServer.Route() {
            @Override
            public boolean handle(StubServer s, StubServer.Request r, HttpExchange exchange)
                    throws IOException, JSONException {
                String feed = r.query.getOrDefault("feed", "");
                String trigger = r.query.getOrDefault("trigger", "");
                if (feedEntry(s, feed, trigger) == null) {
                    return false;
                }
                String page = s.text("sdk/offer.html").replace("{feed}", feed).replace("{trigger}", trigger);
                s.send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
                return true;
            }
        });

        // GET /sdk/click?offer=ID: the offer's click, as a tracker would answer it: a redirect to
        // itself with hop=1, then to the offer's "target" (else market://details?id=APPID), the ad
        // with that id in any feed under sdk/feeds/; an unknown offer: 404
        server.route("/sdk/click", new StubServer.Route() {
            @Override
            public boolean handle(StubServer s, StubServer.Request r, HttpExchange exchange)
                    throws IOException, JSONException {
                String id = r.query.getOrDefault("offer", "");
                JSONObject ad = findAd(s, id);
                if (ad == null) {
                    return false;
                }
                if (!r.query.containsKey("hop")) {
                    s.redirect(exchange, s.base() + "/sdk/click?offer=" + id + "&hop=1");
                } else {
                    s.redirect(exchange, ad.has("target") ? ad.getString("target")
                            : "market://details?id=" + ad.getString("appId"));
                }
                return true;
            }
        });
    }

    // The trigger's entry of sdk/feeds/NAME.json, or null
    private static JSONObject feedEntry(StubServer s, String name, String trigger) throws IOException, JSONException {
        File file = s.file("sdk/feeds/" + (name.matches("[\\w-]+") ? name : "-") + ".json");
        return file.isFile() ? new JSONObject(s.text("sdk/feeds/" + file.getName())).optJSONObject(trigger) : null;
    }

    private static JSONObject findAd(StubServer s, String id) throws IOException, JSONException {
        File[] feeds = s.file("sdk/feeds").listFiles();
        for (int f = 0; feeds != null && f < feeds.length; f++) {
            JSONObject feed = new JSONObject(s.text("sdk/feeds/" + feeds[f].getName()));
            for (Iterator<String> triggers = feed.keys(); triggers.hasNext(); ) {
                JSONArray ads = feed.getJSONObject(triggers.next()).optJSONArray("ads");
                for (int i = 0; ads != null && i < ads.length(); i++) {
                    if (id.equals(ads.getJSONObject(i).optString("id"))) {
                        return ads.getJSONObject(i);
                    }
                }
            }
        }
        return null;
    }
}
