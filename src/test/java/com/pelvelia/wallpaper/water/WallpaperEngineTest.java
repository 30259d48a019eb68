/*
 * Drives the wallpaper engine under Robolectric through WallpaperHost and checks two outputs. One
 * is the native calls, one per line in the file named by the WALLPAPER_JNI_LOG environment
 * variable; the other is the analytics hits logged under the tag GAv4. Preferences committed
 * before attach are what the engine reads as it starts, and later commits test how it reacts live.
 * Most tests clear the call file after attaching or showing, so the exact, ordered list compared
 * afterwards holds only the calls of the step under test.
 */
package com.pelvelia.wallpaper.water;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {
    /**
     * The texture line expected for the default background at the portrait 320x470 surface that
     * attach gives; a landscape surface swaps it to 64x44.
     */
    static final String BACKGROUND = "pushTextureForItem 0 44x64 ff1e4d8c";
    /**
     * Pushed right after the background when the engine shows or hides with the default settings.
     */
    static final List<String> PARTICLES =
            List.of("pushTextureForItem 2 16x16 ffe0a020", "pushTextureForItem 3 16x16 ffe870a8");

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** The calls that reached the native stand-in since the last clear. */
    static List<String> nativeCalls() throws Exception {
        return Files.readAllLines(Paths.get(System.getenv("WALLPAPER_JNI_LOG")));
    }

    /**
     * Truncates the file rather than deleting it, so the next readAllLines gets an empty list
     * instead of failing.
     */
    static void clearNative() throws Exception {
        Files.write(Paths.get(System.getenv("WALLPAPER_JNI_LOG")), new byte[0]);
    }

    /**
     * Tracker.send logs each hit as "Hit " plus its fields held in a TreeMap, so expected strings
     * list the keys in sorted order.
     */
    static List<String> hits() {
        List<String> hits = new ArrayList<>();
        ShadowLog.getLogsForTag("GAv4").forEach(log -> hits.add(log.msg));
        return hits;
    }

    @Before
    public void setUp() throws Exception {
        // The call file outlives a test, so each test starts from an empty log.
        clearNative();
    }

    @Test
    public void startWritesDefaultsReadsSettingsConnectsAndReportsScreen() throws Exception {
        // Written before attach so the engine starts with them: 30 reaches native code as 0.30,
        // while rain_speed and raining, never written here, show the defaults the engine stores.
        prefs.edit().putInt("water_distance", 30).putBoolean("show_particles", false).commit();
        WallpaperHost.attach();

        assertEquals(50, prefs.getInt("rain_speed", 0));
        assertTrue(prefs.getBoolean("raining", false));
        assertEquals(List.of("setDistanceFromWater 0.30", "setShowFloatingObjects false",
                "wallpaperConnect"), nativeCalls().subList(0, 3));
        assertTrue(hits().contains(
                "Hit {&cd=PebblesWallpaperService, &t=screenview, &tid=UA-XXXXXXXX-X}"));
    }

    @Test
    public void surfaceSizeCropsBackgroundToItsAspect() throws Exception {
        WallpaperHost.Attached wallpaper = WallpaperHost.attach();
        assertTrue(nativeCalls().containsAll(List.of("wallpaperSetSurfaceSize 320x470", BACKGROUND)));

        clearNative();
        // Two changes to the same landscape size, differing only in pixel format, together yield
        // one size call and one background push, with the crop swapped to 64x44.
        wallpaper.engine.onSurfaceChanged(wallpaper.engine.getSurfaceHolder(),
                PixelFormat.RGBX_8888, 470, 320);
        wallpaper.engine.onSurfaceChanged(wallpaper.engine.getSurfaceHolder(),
                PixelFormat.RGBA_8888, 470, 320);
        assertEquals(List.of("wallpaperSetSurfaceSize 470x320", "pushTextureForItem 0 64x44 ff1e4d8c"),
                nativeCalls());
    }

    @Test
    public void shownResumesWithSurfaceAndRainHiddenPausesWithout() throws Exception {
        WallpaperHost.Attached wallpaper = WallpaperHost.attach();
        clearNative();
        // Showing resumes, hands over the surface and its size, pushes the textures again in this
        // order and starts the rain timer.
        wallpaper.engine.onVisibilityChanged(true);
        assertNotNull(wallpaper.engine.getService().rainTimer);
        List<String> shown = new ArrayList<>(List.of("wallpaperSetPaused false",
                "wallpaperSetSurface surface", "wallpaperSetSurfaceSize 320x470", BACKGROUND));
        shown.addAll(PARTICLES);
        assertEquals(shown, nativeCalls());

        clearNative();
        // Hiding pauses and drops the timer, but still pushes the textures again, with no surface
        // call.
        wallpaper.engine.onVisibilityChanged(false);
        assertNull(wallpaper.engine.getService().rainTimer);
        List<String> hidden = new ArrayList<>(List.of("wallpaperSetPaused true", BACKGROUND));
        hidden.addAll(PARTICLES);
        assertEquals(hidden, nativeCalls());
        assertTrue(hits().contains("Hit {&cd=PebblesWallpaperService, &ea=Hidden, &ec=Action, "
                + "&t=event, &tid=UA-XXXXXXXX-X}"));
    }

    @Test
    public void fingerDownAndMoveTouchTheWaterButUpDoesNot() throws Exception {
        // 80 reaches wallpaperTouch as strength 0.80; ACTION_UP adds no call.
        prefs.edit().putInt("touch_strength", 80).commit();
        WallpaperHost.Attached wallpaper = WallpaperHost.attach();
        clearNative();
        wallpaper.touch(MotionEvent.ACTION_DOWN, 10, 20);
        wallpaper.touch(MotionEvent.ACTION_MOVE, 30, 40);
        wallpaper.touch(MotionEvent.ACTION_UP, 50, 60);
        assertEquals(List.of("wallpaperTouch 10.0 20.0 0.80", "wallpaperTouch 30.0 40.0 0.80"),
                nativeCalls());
    }

    @Test
    public void rainDropsOnTheSurfaceAtTheRainSpeedWhileShown() throws Exception {
        prefs.edit().putInt("rain_speed", 100).putInt("rain_strength", 70).commit();
        WallpaperHost.Attached wallpaper = WallpaperHost.attach();
        wallpaper.engine.onVisibilityChanged(true);
        clearNative();
        // The sleep is real time: drops arrive while the test thread waits, so the timer does not
        // run on it.
        Thread.sleep(900);
        wallpaper.engine.onVisibilityChanged(false);
        List<String> drops = nativeCalls();
        drops.removeIf(call -> !call.startsWith("wallpaperTouch"));
        // At half speed only the first drop, at 500 ms, would have fallen.
        assertTrue(drops.toString(), drops.size() >= 3);
        for (String drop : drops) {
            String[] args = drop.split(" ");
            // Each drop lands inside the 320x470 surface and carries strength 70 as 0.70.
            assertTrue(drop, Float.parseFloat(args[1]) < 320 && Float.parseFloat(args[2]) < 470);
            assertEquals(drops.toString(), "0.70", args[3]);
        }

        // After hiding, 100 ms more must bring no drop, which shows the timer stopped.
        clearNative();
        Thread.sleep(100);
        assertTrue(nativeCalls().isEmpty());
    }

    @Test
    public void settingsTakeEffectAtOnceAndAllButTheBackgroundAreReported() throws Exception {
        WallpaperHost.Attached wallpaper = WallpaperHost.attach();
        wallpaper.engine.onVisibilityChanged(true);
        clearNative();
        // Each setting is committed on its own while the wallpaper is shown and must act at once.
        // The calls come in this order: distance 0.30, the background again, particles off, the
        // texture for background type 1, then a touch at the new strength 0.90.
        prefs.edit().putInt("water_distance", 30).commit();
        prefs.edit().putBoolean("show_particles", false).commit();
        prefs.edit().putString("key_background_image_type", "1").commit();
        prefs.edit().putInt("touch_strength", 90).commit();
        wallpaper.touch(MotionEvent.ACTION_DOWN, 1, 2);
        assertEquals(List.of("setDistanceFromWater 0.30", BACKGROUND, "setShowFloatingObjects false",
                "pushTextureForItem 0 44x64 ffc8aa78", "wallpaperTouch 1.0 2.0 0.90"), nativeCalls());

        // Turning rain off clears the timer, and strength 70 and speed 100 are kept as the
        // fractions 0.7 and 1.0.
        prefs.edit().putBoolean("raining", false).commit();
        assertNull(wallpaper.engine.getService().rainTimer);
        prefs.edit().putInt("rain_strength", 70).commit();
        prefs.edit().putInt("rain_speed", 100).commit();
        assertEquals(0.7f, wallpaper.engine.getService().rainStrength, 0);
        assertEquals(1f, wallpaper.engine.getService().rainSpeed, 0);

        List<String> reported = new ArrayList<>();
        for (String hit : hits()) {
            if (hit.contains("&ec=Preference")) {
                // Keeps the &ea and &el values, which the sorted fields place in that order:
                // "...&ea=raining, &ec=Preference, &el=false, ..." becomes "raining=false". The
                // background change yields no entry.
                reported.add(hit.replaceAll(".*&ea=(\\w+).*&el=([^,]+).*", "$1=$2"));
            }
        }
        assertEquals(List.of("water_distance=0.3", "show_particles=false", "touch_strength=0.9",
                "raining=false", "rain_strength=0.7", "rain_speed=1.0"), reported);
    }

    @Test
    public void stopDisconnectsAndStopsListeningToSettings() throws Exception {
        WallpaperHost.Attached wallpaper = WallpaperHost.attach();
        clearNative();
        // Detaching must send wallpaperDisconnect and unregister the preference listener, so a
        // later commit no longer reaches native code.
        wallpaper.detach();
        assertTrue(nativeCalls().contains("wallpaperDisconnect"));

        clearNative();
        prefs.edit().putInt("water_distance", 10).commit();
        assertFalse(nativeCalls().contains("setDistanceFromWater 0.10"));
    }
}
