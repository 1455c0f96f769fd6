package stubs;

/**
 * Stand-in routes of the app's backend (recommended apps, the recommend report) and of the plain
 * native-ad network behind BannerNativeAd and RecommendNativeAd.
 */
final class AppBackend {

    private AppBackend() {
    }

    static void register(StubServer server) {
    }
}
