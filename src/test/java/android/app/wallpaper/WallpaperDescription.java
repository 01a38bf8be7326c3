/*
 * Host fix for Robolectric: its WallpaperManager shadow names this API 36 class, which SDK 35 lacks.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
