/*
 * Hosts a settings screen whose fragment loads the preference XML, looks up the rain theme list,
 * the rain switch and two slider preferences, and reads two preset arrays. Three click handlers
 * open the store page, a share chooser and a publisher search, each logging an analytics action.
 * Between onResume and onPause the fragment listens for preference changes and keeps the theme
 * list and the sliders consistent: picking a theme copies its preset into the sliders, and moving
 * a slider away from the preset changes the theme.
 */
package com.pelvelia.wallpaper.water.prefs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.pelvelia.wallpaper.pebbles.R;
import com.pelvelia.wallpaper.water.AnalyticsDispatcher;

public final class WallpaperPreferenceActivity extends PreferenceActivity {
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsDispatcher.start(getApplicationContext());

        // Replacing android.R.id.content puts the fragment in the activity's root view instead of
        // the default header list.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new MyPreferenceFragment()).commit();
    }

    /**
     * Kept static so the framework can recreate the fragment through its no-argument constructor.
     */
    public static final class MyPreferenceFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private ListPreference rainThemePref;

        private SwitchPreference rainSwitchPreference;
        private WallpaperSliderPreference rain_speed;
        private WallpaperSliderPreference rain_strength;
        /**
         * Parallel preset arrays: the theme value, parsed as an int, indexes both to give that
         * theme's speed and weight.
         */
        private int[] rain_speeds;
        private int[] rain_weights;

        private SharedPreferences sharedPreferences;


        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AnalyticsDispatcher.INSTANCE.trackScreen("Preferences");

            // Must run before any findPreference call below, which would otherwise find nothing.
            addPreferencesFromResource(R.xml.preferences);

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Keys and types must match the XML, or these casts throw ClassCastException.
            rainThemePref = (ListPreference) findPreference("rain_theme");
            rainSwitchPreference = (SwitchPreference) findPreference("raining");

            rain_speed = (WallpaperSliderPreference) findPreference("rain_speed");
            rain_strength = (WallpaperSliderPreference) findPreference("rain_strength");


            rain_speeds = getResources().getIntArray(R.array.rain_speeds);
            rain_weights = getResources().getIntArray(R.array.rain_weights);

            // Captured so the anonymous listeners below can reach the fragment without a qualified
            // this.
            final MyPreferenceFragment fragment = this;


            findPreference("rate").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            String appPackageName = fragment.getActivity().getPackageName();
                            // The market: scheme is tried first; if no app handles it,
                            // startActivity throws ActivityNotFoundException and the web store
                            // page opens instead.
                            try {
                                fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + appPackageName)));
                            }
                            catch (ActivityNotFoundException anfe) {
                                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "https://play.google.com/store/apps/details?id=" +
                                                appPackageName)));
                            }
                            AnalyticsDispatcher.INSTANCE.trackAction("Rate");

                            // Returning true marks the click as handled.
                            return true;
                        }
                    });


            findPreference("share").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            String appPackageName = fragment.getActivity().getPackageName();

                            String link = "https://play.google.com/store/apps/details?id=" +
                                    appPackageName;

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");

                            sendIntent.putExtra(Intent.EXTRA_TEXT,
                                    "Hey, checkout how amazing is this wallpaper.. " + link);
                            // createChooser makes the system show an app picker titled with the
                            // given text instead of opening a default app.
                            fragment.startActivity(
                                    Intent.createChooser(sendIntent, "Pebbles"));
                            AnalyticsDispatcher.INSTANCE.trackAction("Share");

                            return true;
                        }
                    });


            findPreference("developerApps").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {

                            // Same fallback as the rate handler: the store app's search first,
                            // then the web search.
                            try {
                                fragment.startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                "market://search?q=pub:Jane Example")));
                            }
                            catch (ActivityNotFoundException anfe) {
                                fragment.startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                "http://play.google.com/store/search?q=pub:Jane Example")));
                            }
                            AnalyticsDispatcher.INSTANCE.trackAction("OtherApps");

                            return true;
                        }
                    });

        }


        @Override
        public final void onResume() {
            super.onResume();
            // Registered only while the screen is visible; onPause removes it.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }


        @Override
        public final void onPause() {
            super.onPause();
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }


        @Override
        public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                                    final String key) {
            // ListPreference.setValue and SwitchPreference.setChecked persist their values and
            // notify listeners, so unregistering here keeps the writes below from calling this
            // method again; registration is restored at the end.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

            Preference pref = findPreference(key);

            int currentFlow;
            // Keys not listed here change nothing beyond the re-registration.
            switch (key) {
                case "rain_theme":
                    // The stored value is used as an array index, so it must be a valid index into
                    // both preset arrays: for example "2" sets the sliders to rain_speeds[2] and
                    // rain_weights[2].
                    currentFlow = Integer.parseInt(rainThemePref.getValue());
                    rain_speed.setValue(rain_speeds[currentFlow]);
                    rain_strength.setValue(rain_weights[currentFlow]);

                    // Choosing a theme also turns rain on if it was off.
                    if (!rainSwitchPreference.isChecked())
                        rainSwitchPreference.setChecked(true);
                    // The summary is logged as the chosen label.
                    AnalyticsDispatcher.INSTANCE.trackPreference(key, pref.getSummary().toString());
                    break;

                case "rain_speed":    //Fall Through
                case "rain_strength":
                    // Both sliders are compared with the selected theme's preset. For example,
                    // with theme "1" and a speed no longer equal to rain_speeds[1], the list is
                    // set to value "4". When the sliders still match, the theme is left alone.
                    boolean matchesTheme = true;
                    currentFlow = Integer.parseInt(rainThemePref.getValue());
                    if (rain_speeds[currentFlow] != rain_speed.getValue() ||
                            rain_weights[currentFlow] != rain_strength.getValue())
                        matchesTheme = false;

                    // Values no longer match the selected theme's preset
                    if (!matchesTheme)
                        rainThemePref.setValue("4");
                    break;

                // This key is only logged; no other preference is changed.
                case "key_background_image_type":
                    AnalyticsDispatcher.INSTANCE.trackPreference(key, pref.getSummary().toString());
                    break;
            }
            // Re-registered even when no case matched, so the listener stays active until onPause.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }
}
