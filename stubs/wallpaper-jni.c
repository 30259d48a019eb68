/*
 * Stand-in for the native water renderer, libwallpaper-jni, which is not rebuilt here: it draws
 * nothing. Each call that waterWallpaperService makes is written as one line to standard error
 * and, when the environment variable WALLPAPER_JNI_LOG names a file, appended to that file.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void logCall(const char *format, ...) {
    char line[256];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    fprintf(stderr, "wallpaper-jni: %s\n", line);
    const char *path = getenv("WALLPAPER_JNI_LOG");
    FILE *file = path ? fopen(path, "a") : NULL;
    if (file) {
        fprintf(file, "%s\n", line);
        fclose(file);
    }
}

#define METHOD(name) JNIEXPORT void JNICALL \
    Java_com_pelvelia_wallpaper_water_waterWallpaperService_##name

METHOD(wallpaperConnect)(JNIEnv *env, jobject service) {
    logCall("wallpaperConnect");
}

METHOD(wallpaperDisconnect)(JNIEnv *env, jobject service) {
    logCall("wallpaperDisconnect");
}

METHOD(wallpaperSetSurface)(JNIEnv *env, jobject service, jobject surface) {
    logCall("wallpaperSetSurface %s", surface ? "surface" : "null");
}

METHOD(wallpaperSetPaused)(JNIEnv *env, jobject service, jboolean paused) {
    logCall("wallpaperSetPaused %s", paused ? "true" : "false");
}

METHOD(wallpaperSetSurfaceSize)(JNIEnv *env, jobject service, jint width, jint height) {
    logCall("wallpaperSetSurfaceSize %dx%d", width, height);
}

METHOD(wallpaperTouch)(JNIEnv *env, jobject service, jfloat x, jfloat y, jfloat power) {
    logCall("wallpaperTouch %.1f %.1f %.2f", x, y, power);
}

METHOD(pushTextureForItem)(JNIEnv *env, jobject service, jint slot, jintArray pixels,
                           jint width, jint height) {
    jint first = 0;
    if ((*env)->GetArrayLength(env, pixels) > 0) {
        (*env)->GetIntArrayRegion(env, pixels, 0, 1, &first);
    }
    logCall("pushTextureForItem %d %dx%d %08x", slot, width, height, (unsigned) first);
}

METHOD(setDistanceFromWater)(JNIEnv *env, jobject service, jfloat distance) {
    logCall("setDistanceFromWater %.2f", distance);
}

METHOD(setShowFloatingObjects)(JNIEnv *env, jobject service, jboolean show) {
    logCall("setShowFloatingObjects %s", show ? "true" : "false");
}
