/*
 * Opens the settings activity under Robolectric and works it as a user would, clicking rows and
 * dragging sliders. It then checks stored values, started intents and the analytics hits read
 * through WallpaperEngineTest.hits. open must run before click or slide, since both search the
 * fragment it stores. Store and web links are tested by installing one viewing app for chosen
 * schemes, and the last test also attaches a wallpaper to see a setting reach native code.
 */
package com.pelvelia.wallpaper.water;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pelvelia.wallpaper.pebbles.R;
import com.pelvelia.wallpaper.water.prefs.WallpaperPreferenceActivity;
import com.pelvelia.wallpaper.water.prefs.WallpaperSliderPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperPreferenceActivityTest {
    /**
     * Fields follow Tracker's sorted key order. The third argument is either empty or a label
     * field ending in ", ", so format(HIT, "Rate", "Action", "") gives an event with no &el.
     */
    private static final String HIT = "Hit {&cd=Preferences, &ea=%s, &ec=%s, %s&t=event, "
            + "&tid=UA-XXXXXXXX-X}";

    private final Application application = RuntimeEnvironment.getApplication();
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        // As if no wallpaper engine had started the dispatcher in this process.
        ReflectionHelpers.setField(AnalyticsDispatcher.INSTANCE, "mTracker", null);
    }

    private void open() {
        // setup runs the lifecycle through resume, so the list view exists when tests search it.
        fragment = (PreferenceFragment) Robolectric.buildActivity(WallpaperPreferenceActivity.class)
                .setup().get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the entry with the given key in the settings list, as a finger does. */
    private void click(String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by identity against the adapter's items; a key that is not in the list
            // clicks nothing and fails no check here.
            if (list.getItemAtPosition(i) == fragment.findPreference(key)) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    /** Drags the slider with the given key to the given value, as a finger does. */
    private void slide(String key, int value) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Takes the entry's order as its index among the list's laid-out children, so it relies on
        // order matching position and on the row being in view.
        int position = fragment.getPreferenceScreen().findPreference(key).getOrder();
        SeekBar seekBar = list.getChildAt(position).findViewById(R.id.seekbar);
        // Touches the point that value out of 100 marks on the track: with width 300 and padding
        // 10 on each side, 50 gives 10 + 0.5 * 280 = 150.
        float x = seekBar.getPaddingLeft() + value / 100f
                * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    private String nextStarted() {
        // Takes the oldest started activity not yet read, so each click is checked by the next
        // call.
        return shadowOf(application).getNextStartedActivity().getDataString();
    }

    @Test
    public void openShowsEverySettingAndReportsScreen() {
        open();
        for (String key : new String[]{"rain_theme", "raining", "show_particles",
                "key_background_image_type", "rate", "share", "developerApps"}) {
            assertTrue(key, fragment.findPreference(key).getTitle().length() > 0);
        }
        for (String key : new String[]{"rain_speed", "rain_strength", "touch_strength",
                "water_distance"}) {
            // With nothing stored, every slider shows the default of 50.
            assertEquals(50, ((WallpaperSliderPreference) fragment.findPreference(key)).getValue());
        }
        assertTrue(WallpaperEngineTest.hits().contains(
                "Hit {&cd=Preferences, &t=screenview, &tid=UA-XXXXXXXX-X}"));
    }

    @Test
    public void themeCopiesItsPresetsAndTurnsRainOn() {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean("raining", false).commit();
        open();
        ((ListPreference) fragment.findPreference("rain_theme")).setValue("3");
        assertEquals(95, ((WallpaperSliderPreference) fragment.findPreference("rain_speed")).getValue());
        assertEquals(90, ((WallpaperSliderPreference) fragment.findPreference("rain_strength")).getValue());
        assertTrue(((SwitchPreference) fragment.findPreference("raining")).isChecked());
        assertTrue(WallpaperEngineTest.hits().contains(
                String.format(HIT, "rain_theme", "Preference", "&el=Storm, ")));
    }

    @Test
    public void sliderTurnsThemeCustomOnlyOnceItLeavesThePreset() {
        // Changed while the screen was closed, so theme 1 (presets 50 and 50) is still chosen.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putInt("rain_speed", 40).commit();
        open();
        ListPreference theme = (ListPreference) fragment.findPreference("rain_theme");
        // 50 equals the preset, so the theme stays 1 even though the stored speed moved from 40.
        slide("rain_speed", 50);
        assertEquals(50, ((WallpaperSliderPreference) fragment.findPreference("rain_speed")).getValue());
        assertEquals("1", theme.getValue());

        // 80 differs from the strength preset of 50, so the theme becomes 4.
        slide("rain_strength", 80);
        assertEquals("4", theme.getValue());
    }

    @Test
    public void rateAndOtherAppsOpenTheStoreApp() {
        install("market");
        open();
        click("rate");
        assertEquals("market://details?id=com.pelvelia.wallpaper.pebbles", nextStarted());
        click("developerApps");
        assertEquals("market://search?q=pub:Jane Example", nextStarted());
        assertTrue(WallpaperEngineTest.hits().contains(String.format(HIT, "Rate", "Action", "")));
        assertTrue(WallpaperEngineTest.hits().contains(String.format(HIT, "OtherApps", "Action", "")));
    }

    @Test
    public void rateAndOtherAppsFallBackToTheWebWithoutStoreApp() {
        // With only http and https viewable, rate opens an https page and other apps an http one.
        install("http", "https");
        open();
        click("rate");
        assertEquals("https://play.google.com/store/apps/details?id=com.pelvelia.wallpaper.pebbles",
                nextStarted());
        click("developerApps");
        assertEquals("http://play.google.com/store/search?q=pub:Jane Example", nextStarted());
    }

    /** Installs an app that views links of the given schemes, the only one that opens links. */
    private void install(String... schemes) {
        // With activity checks on, starting an intent that no installed activity resolves fails,
        // so only the schemes given here can be opened.
        shadowOf(application).checkActivities(true);
        ComponentName app = new ComponentName("app", "App");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(app);
        for (String scheme : schemes) {
            // Each scheme gets its own VIEW filter with the DEFAULT category, which implicit
            // startActivity requires.
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            shadowOf(application.getPackageManager()).addIntentFilterForActivity(app, filter);
        }
    }

    @Test
    public void shareOffersTheLinkThroughTheChooser() {
        open();
        click("share");
        Intent chooser = shadowOf(application).getNextStartedActivity();
        // The shared intent travels inside the chooser as EXTRA_INTENT, and its text must end with
        // a space and the app's store page.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                " https://play.google.com/store/apps/details?id=com.pelvelia.wallpaper.pebbles"));
        assertTrue(WallpaperEngineTest.hits().contains(String.format(HIT, "Share", "Action", "")));
    }

    @Test
    public void backgroundChoiceIsReportedAndShownByTheRunningWallpaper() throws Exception {
        // Attached first, so a running engine is listening when the list value is stored.
        WallpaperHost.attach();
        open();
        WallpaperEngineTest.clearNative();
        ((ListPreference) fragment.findPreference("key_background_image_type")).setValue("2");
        // Runs whatever the change posted to the main looper before the checks.
        shadowOf(getMainLooper()).idle();
        assertTrue(WallpaperEngineTest.nativeCalls().contains("pushTextureForItem 0 44x64 ff3c6e3c"));
        assertTrue(WallpaperEngineTest.hits().toString().contains(
                "&ea=key_background_image_type, &ec=Preference, &el=Moss"));
    }
}
