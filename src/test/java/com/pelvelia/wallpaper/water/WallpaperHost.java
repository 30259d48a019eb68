/*
 * Plays the system's side of a live wallpaper. attach builds the service, binds it with the
 * wallpaper service intent and calls IWallpaperService.attach with a connection whose attachEngine
 * callback keeps the engine wrapper. Because that wrapper arrives through the callback, attach
 * idles the main looper before reading the wrapper's mEngine field by reflection. The returned
 * Attached holds the binder, token, wrapper and engine, and its touch and detach also idle the
 * looper, so callers can check results right away. Both test classes use attach, and run builds a
 * manual session on it.
 */
package com.pelvelia.wallpaper.water;

import android.app.Activity;
import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android system's part for the wallpaper under Robolectric: binds the service, attaches
 * an engine at the device's size, shows it, relays the touches of the system property "touches"
 * ("x,y:x,y:..."), lets it rain a few seconds, hides and detaches it, then opens the settings
 * activity that the wallpaper's description names and prints its entries.
 * Run: mvn test -Dtest=WallpaperHost -Dtouches=100,200:150,250
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    /** The wallpaper as the system holds it: the service's binder, the token and the engine. */
    static final class Attached {
        IWallpaperService service;
        /**
         * The window token given to attach; detach must pass the same Binder to reach this
         * wallpaper.
         */
        final IBinder token = new Binder();
        /**
         * Null until attachEngine is called back.
         */
        IWallpaperEngine wrapper;
        waterWallpaperService.WallpaperEngine engine;

        void touch(int action, float x, float y) throws Exception {
            // downTime and eventTime are 0; dispatchPointer hands the event to the engine, and
            // idling runs what it queued on the main looper.
            wrapper.dispatchPointer(MotionEvent.obtain(0, 0, action, x, y, 0));
            shadowOf(getMainLooper()).idle();
        }

        void detach() throws Exception {
            service.detach(token);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Binds the wallpaper service and attaches an engine at the device's size. */
    static Attached attach() throws Exception {
        // The surface size comes from the display metrics, which the engine tests see as 320x470.
        DisplayMetrics display =
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Attached attached = new Attached();
        IBinder binder = Robolectric.buildService(waterWallpaperService.class).create().get()
                .onBind(new Intent(WallpaperService.SERVICE_INTERFACE));
        attached.service = IWallpaperService.Stub.asInterface(binder);
        // Only attachEngine matters here; the other callbacks ignore their input, and setWallpaper
        // returns null.
        attached.service.attach(new IWallpaperConnection.Stub() {
            @Override
            public void attachEngine(IWallpaperEngine engine, int displayId) {
                attached.wrapper = engine;
            }

            @Override
            public void engineShown(IWallpaperEngine engine) {
            }

            @Override
            public ParcelFileDescriptor setWallpaper(String name) {
                return null;
            }

            @Override
            public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
            }

            @Override
            public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors,
                                                      int displayId) {
            }
        }, attached.token, WindowManager.LayoutParams.TYPE_WALLPAPER, false, display.widthPixels,
                display.heightPixels, new Rect(), 0, 1, null);
        shadowOf(getMainLooper()).idle();
        // mEngine belongs to the framework's wrapper and is not part of IWallpaperEngine, so it is
        // read by reflection and taken as the app's engine class.
        attached.engine = ReflectionHelpers.getField(attached.wrapper, "mEngine");
        return attached;
    }

    @Test
    public void run() throws Exception {
        // Streams all Log output, analytics hits included, to the console.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Attached attached = attach();
        attached.engine.onVisibilityChanged(true);
        // For "100,200:150,250" this sends DOWN at 100,200, MOVE at 150,250, then UP at that last
        // point. An empty property splits into one empty string, which is skipped, so nothing is
        // touched; a trailing colon leaves the last element empty, so no UP is sent.
        String[] points = System.getProperty("touches", "").split(":");
        for (int i = 0; i < points.length; i++) {
            if (points[i].isEmpty()) continue;
            String[] xy = points[i].split(",");
            float x = Float.parseFloat(xy[0]);
            float y = Float.parseFloat(xy[1]);
            attached.touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == points.length - 1) attached.touch(MotionEvent.ACTION_UP, x, y);
        }
        Thread.sleep(3000);
        attached.engine.onVisibilityChanged(false);
        attached.detach();

        // GET_META_DATA lets WallpaperInfo read the service's meta-data, which names the settings
        // activity; get(0) throws if the package declares no wallpaper service.
        ResolveInfo service = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA).get(0);
        WallpaperInfo info = new WallpaperInfo(context, service);
        Activity settings = Robolectric.buildActivity(
                Class.forName(info.getSettingsActivity()).asSubclass(Activity.class)).setup().get();
        PreferenceScreen screen = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        // Lists only the screen's direct children; entries inside a category are not printed.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference entry = screen.getPreference(i);
            System.out.println("Settings: " + entry.getTitle() + " | " + entry.getSummary());
        }
    }
}
