package stubs;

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
            public boolean handle(StubServer s, StubServer.Request r, com.sun.net.httpserver.HttpExchange exchange)
                    throws java.io.IOException {
                if (!"POST".equals(r.method)) {
                    return false;
                }
                s.send(exchange, r.body.trim().startsWith("{") ? 204 : 400, "text/plain", new byte[0]);
                return true;
            }
        });
    }
}
