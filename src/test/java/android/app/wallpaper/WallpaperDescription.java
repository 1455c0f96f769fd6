package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its methods, so under
 * SDK 35 (which lacks it) WallpaperManager cannot load. This empty class lets it load; nothing
 * calls it under SDK 35.
 */
public final class WallpaperDescription {
}
