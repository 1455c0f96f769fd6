package stubs;

/**
 * Stand-in routes of the ad SDK's ad server: session, feeds per feed name and trigger, offer pages,
 * click redirects to a market url, banner images, animation zips, videos, and the reports.
 */
final class AdServer {

    private AdServer() {
    }

    static void register(StubServer server) {
    }
}
