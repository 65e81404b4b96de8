package android.app.wallpaper;

/**
 * Robolectric 4.18's ShadowWallpaperManager names this class of API 36, which SDK 35's android-all
 * lacks: without it WallpaperManager cannot load in tests.
 */
public final class WallpaperDescription {
}
