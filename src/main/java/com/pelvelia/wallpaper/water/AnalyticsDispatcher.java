/*
 * Wraps one Google Analytics tracker in a single-instance enum, so any code can report screen
 * views, preference changes and actions without passing a tracker around. start must run before
 * any track method, because mTracker stays null until start builds the tracker from the context.
 */
package com.pelvelia.wallpaper.water;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public enum  AnalyticsDispatcher {
    INSTANCE;

    private Tracker mTracker;

    public static void start(Context context){

        INSTANCE.mTracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
    }

    public final void trackScreen(String screen) {
        // The "&cd" screen-name field is set on the tracker itself, so it also carries into later
        // hits.
        mTracker.set("&cd", screen);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    public final void trackPreference(String preference, String value) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Preference")
                .setAction(preference)
                .set("&el",value)
                .build());
    }
    public final void trackAction(String action) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction(action)
                .build());
    }

}
