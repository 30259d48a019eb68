/*
 * Runs a water live wallpaper whose simulation and drawing live in a native library, with this
 * class feeding that library settings, bitmaps and touches. Each engine reads user preferences
 * into the service's shared fields and decodes the background and particle images into ARGB pixel
 * arrays for native texture slots. It also forwards finger touches and timer-generated rain drops
 * as wallpaperTouch calls. The surface size must be known before images or rain can be sent, so
 * onSurfaceChanged records it first, while visibility changes pause the native side and restart
 * the rain timer. Preference edits are applied live and reported through AnalyticsDispatcher.
 */
package com.pelvelia.wallpaper.water;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pelvelia.wallpaper.pebbles.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class waterWallpaperService extends WallpaperService {

    private String TAG  = "PebblesWallpaperService";

    int bg_image_id;
    boolean particlesActive;
    float touchStrength;
    float rainStrength;
    float rainSpeed;

    /**
     * Shared by every engine and holding at most one running timer; manageRainTimer(true) replaces
     * it without cancelling, so callers stop the old timer first.
     */
    Timer rainTimer = null;

    Random random = new Random();

    static {
        // The native methods declared at the bottom resolve only after this library loads, which
        // the static block does once, when the class is first initialised.
        System.loadLibrary( "wallpaper-jni" );
    }

    final class WallpaperEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        private int mWidth;
        private int mHeight;
        private SharedPreferences mPreferences;

        /**
         * Decodes a drawable at its unscaled pixel size, optionally crops it to the surface
         * aspect, and hands the pixels to native slot painterTexDesc. It does nothing until
         * onSurfaceChanged has stored a positive width and height, which the crop ratio needs.
         */
        private void pushDataToNDKforImageAndTarget(int image_id, int painterTexDesc, boolean cropToSurface){
            if (mHeight * mWidth <= 0){
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferQualityOverSpeed = false;
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = 1;
            options.inScaled  = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bm = BitmapFactory.decodeResource(getResources(),image_id,options);

            int height = bm.getHeight();
            int width = bm.getWidth();

            // crop the texture to the screen's aspect ratio
            if (cropToSurface){
                // Keeps the full bitmap width or height and shortens the other side; getPixels
                // starts at 0,0, so the top-left part is kept. Example: a 1080x1920 surface with a
                // 2000x2000 bitmap takes the else branch, the ratio is 0.5625, width becomes 1125
                // and height stays 2000.
                if (mHeight < mWidth) {
                    float ratio = (float)mHeight/mWidth;
                    height = Math.round(width * ratio);
                }else {
                    float ratio = (float)mWidth/mHeight;
                    width = Math.round(height * ratio);
                }
            }

            // One int per pixel, with the row stride equal to the cropped width.
            int[] pixels = new int[width * height];

            bm.getPixels(pixels,0,width,0,0,width,height);
            pushTextureForItem(painterTexDesc, pixels, width, height);
        }


        /**
         * The background always goes to slot 0, cropped, and particle images go uncropped to slots
         * 2, 3 and up in array order. When isSetSizeChange is true, only the background is resent,
         * because only it depends on the surface aspect.
         */
        private void pushImageDataToNDK(boolean isSetSizeChange){
            pushDataToNDKforImageAndTarget(bg_image_id, 0, true);

            if (isSetSizeChange){
                return;
            }

            TypedArray ar = getResources().obtainTypedArray(R.array.particles_images);

            // With particles off, no particle textures are pushed, though the array is still
            // obtained and recycled.
            if (particlesActive) {
                for (int i = 0; i < ar.length(); i++) {
                    pushDataToNDKforImageAndTarget(ar.getResourceId(i, 0), i + 2, false);
                }
            }

            ar.recycle();
        }

        /**
         *  Called when the engine is created. Reads the preferences and connects to the
         *  native code.
         *
         * @param holder the surface holder
         */
        @Override
        public void onCreate(SurfaceHolder holder) {

            setTouchEventsEnabled(true);
            super.onCreate(holder);
            AnalyticsDispatcher.start(getApplicationContext());

            // Defaults are written before the read helpers run, so each lookup finds the XML
            // default rather than the fallback in code; mPreferences must be assigned before any
            // helper is called.
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getService());
            PreferenceManager.setDefaultValues(getService(), R.xml.preferences, false);
            mPreferences.registerOnSharedPreferenceChangeListener(this);

            bg_image_id = readBGImageFromPref();
            particlesActive = readParticlesStatusFromPref();
            touchStrength = readTouchStrengthFromPref();
            rainStrength = readRainStrengthFromPref();
            rainSpeed = readRainSpeedFromPref();

            // Settings reach native code before wallpaperConnect, while images wait until
            // onSurfaceChanged supplies a size.
            setDistanceFromWater(readDistanceFromWaterFromPref());
            setShowFloatingObjects(particlesActive);
            wallpaperConnect();

            AnalyticsDispatcher.INSTANCE.trackScreen(TAG);
        }

        /**
         *  Destroy the object. Facilitates proper resource management.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregistering here stops a destroyed engine from getting preference callbacks, which
            // would read the now-null mPreferences.
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
            mPreferences = null;
            wallpaperDisconnect();
        }

        /**
         * This method is called when the home screen launcher scrolls between two pages.
         *
         * @param xOffset           the pixel in x in the scroll percentage. From 0.0 to 1.0
         * @param yOffset           the pixel in y in the scroll percentage. From 0.0 to 1.0
         * @param xPixelOffset      the pixel in x
         * @param yPixelOffset      the pixel in y
         */
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int
                xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            // This stays empty for the background image, so that change is applied but not
            // reported to analytics.
            String preferenceValue = "";
            switch (key) {
                case "key_background_image_type":
                    bg_image_id = readBGImageFromPref();
                    pushImageDataToNDK(false);
                    break;
                case "show_particles":
                    particlesActive = readParticlesStatusFromPref();
                    pushImageDataToNDK(false);
                    setShowFloatingObjects(particlesActive);
                    preferenceValue = String.valueOf(particlesActive);
                    break;
                case "touch_strength":
                    touchStrength = readTouchStrengthFromPref();
                    preferenceValue = String.valueOf(touchStrength);
                    break;

                case "rain_strength":
                    rainStrength = readRainStrengthFromPref();
                    preferenceValue = String.valueOf(rainStrength);
                    break;

                case "raining":
                    // The timer is always stopped before restarting, so an older timer is not left
                    // running; when raining is false, the second call just returns.
                    manageRainTimer(false);
                    manageRainTimer(readRainingStatusFromPref());
                    preferenceValue = String.valueOf(readRainingStatusFromPref());
                    break;

                case "rain_speed":
                    rainSpeed = readRainSpeedFromPref();
                    // A new speed changes the period only by recreating the timer, and that
                    // happens only if rain is on.
                    manageRainTimer(false);
                    manageRainTimer(readRainingStatusFromPref());
                    preferenceValue = String.valueOf(rainSpeed);
                    break;

                case "water_distance":
                    setDistanceFromWater(readDistanceFromWaterFromPref());
                    preferenceValue = String.valueOf(readDistanceFromWaterFromPref());
                    break;
            }

            if (!preferenceValue.isEmpty()){
                AnalyticsDispatcher.INSTANCE.trackPreference(key,preferenceValue);
            }
        }


        /**
         * This is called when the size or format of the surface changes. Passes a new size
         * and the background image to the native code.
         *
         * @param holder the SurfaceHolder.
         */
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            super.onSurfaceChanged(holder, format, width, height);
            // Size and images are resent only when the dimensions change, so a format-only change
            // does nothing here, and only the background is re-cropped.
            if (mWidth != width || mHeight != height){
                mWidth = width;
                mHeight = height;
                wallpaperSetSurfaceSize(width, height);
                pushImageDataToNDK(true);
            }

        }

        /**
         * Callback method that is triggered when the surface is created.
         *
         * @param holder the surface holder
         */
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        /**
         * This is called immediately before a surface is being destroyed.
         *
         * @param holder the SurfaceHolder.
         */
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
        }

        /**
         * This is called whenever the visibility of the surface changes. Pause or resume rendering
         * as required.
         *
         * @param isVisible whether the wallpaper is visible or not
         */
        @Override
        public void onVisibilityChanged(boolean isVisible) {
            super.onVisibilityChanged(isVisible);

            wallpaperSetPaused(!isVisible);
            // Action names combine the state and the preview mode, for example "HiddenPreview" or
            // "Visible".
            AnalyticsDispatcher.INSTANCE.trackAction((isVisible?"Visible":"Hidden") + (isPreview()?"Preview":""));

            // The timer is stopped on every change, so a hidden wallpaper makes no rain; only a
            // visible one restarts it from the current preference.
            manageRainTimer(false);

            if (isVisible){
                // The surface and the stored size are handed to native code again each time the
                // wallpaper is shown.
                wallpaperSetSurface(getSurfaceHolder().getSurface());
                wallpaperSetSurfaceSize(mWidth,mHeight);
                manageRainTimer(readRainingStatusFromPref());
            }


            // All textures, particles included, are resent on every visibility change, whether the
            // wallpaper is shown or hidden.
            pushImageDataToNDK(false);
        }

        /**
         * Callback method that is triggered when ever there is a surface touchEvent
         *
         * @param event the event that has arrived at the surface
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
            // relay that motion event instantly to the native code.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // ACTION_DOWN and ACTION_MOVE are both relayed with the user's touch strength,
                // while up and cancel events send nothing.
                wallpaperTouch(event.getX(), event.getY(),touchStrength);
            }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                wallpaperTouch(event.getX(), event.getY(),touchStrength);
            }
            super.onTouchEvent(event);
        }


        /**
         * Starts or stops the timer that simulates rain drops by touching random points of
         * the surface. The faster the rain speed, the shorter the period.
         */
        private void manageRainTimer(boolean active){
            if (!active){
                if(rainTimer != null) {
                    rainTimer.cancel();
                    rainTimer.purge();
                    rainTimer = null;
                }
                return;
            }
            // The Timer runs tasks on its own thread, so wallpaperTouch is called off the main
            // thread, and random.nextInt needs mWidth and mHeight to be positive.
            rainTimer = new Timer();
            // The first drop falls after 500 ms, then every (1.01 − rainSpeed)·2000 ms: speed 0.5
            // gives 1020 ms, 1.0 gives 20 ms and 0.0 gives 2020 ms. The 1.01 keeps the period
            // above zero at full speed.
            rainTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    wallpaperTouch(random.nextInt(mWidth),random.nextInt(mHeight),rainStrength);
                }
            }, 500, (long) ((1.01f - rainSpeed) * 2000));
        }

        private float readRainSpeedFromPref() {
            int rs = mPreferences.getInt("rain_speed", 50);
            // Clamped to 0..1 so the rain period stays between 20 and 2020 ms; a stored 150 gives
            // 1.0 and a stored −10 gives 0.0.
            return Math.min(1.0f, Math.max(rs / 100.0f, 0.0f));
        }

        private float readRainStrengthFromPref() {
            // Stored 0–100 values are divided by 100 without clamping, so 50 becomes 0.5; the
            // touch and distance readers below do the same.
            return mPreferences.getInt("rain_strength", 50) / 100.0f;
        }

        private float readTouchStrengthFromPref() {
            return mPreferences.getInt("touch_strength", 50) / 100.0f;
        }

        private float readDistanceFromWaterFromPref() {
            return mPreferences.getInt("water_distance", 50) / 100.0f;
        }

        private int readBGImageFromPref(){
            // The preference holds an array index as a string, which is parsed and looked up in
            // background_images; a non-resource entry yields 0.
            int n = Integer.parseInt(mPreferences.getString("key_background_image_type", "0"));
            final TypedArray ar = getResources().obtainTypedArray(R.array.background_images);
            final int id = ar.getResourceId(n, 0);
            ar.recycle();
            return id;
        }

        private boolean readParticlesStatusFromPref(){
            return  mPreferences.getBoolean("show_particles",false);
        }

        private boolean readRainingStatusFromPref(){
            return  mPreferences.getBoolean("raining",false);
        }


        /**
         * Supplies the outer service as the Context for preference access.
         */
        waterWallpaperService getService() {
            return waterWallpaperService.this;
        }
    }

    /**
     * This is the overridden method from the WallpaperService basic class.
     *
     */
    @Override
    public Engine onCreateEngine() {
        // Each call makes a new engine, and all engines share the service's fields and its single
        // rain timer.
        return new WallpaperEngine();
    }

    public native void wallpaperConnect();
    public native void wallpaperDisconnect();

    public native void wallpaperSetSurface(Surface surface);
    public native void wallpaperSetPaused(boolean paused);
    public native void wallpaperSetSurfaceSize(int width, int height);
    public native void wallpaperTouch(float x, float y, float touchPower);

    /**
     * Slot 0 gets the background and slots from 2 upward get particle images, as ARGB_8888 ints
     * row by row with width times height entries.
     */
    public native void pushTextureForItem(int painterTexDesc, int[] pixels, int width, int height);
    public native void setDistanceFromWater(float v);
    public native void setShowFloatingObjects(boolean s);
}
