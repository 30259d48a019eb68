package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this class of SDK 36, which SDK 35 lacks;
 * without it the wallpaper service cannot be bound on SDK 35.
 */
public final class WallpaperDescription {
}
