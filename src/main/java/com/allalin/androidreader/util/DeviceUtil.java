/*
 * Answers questions about the device: whether it has telephony and GPS, the GPU's largest texture
 * size, the total and used bytes of external storage, a random id kept per install, and fixed type
 * and model strings. getMaxTextureSize runs its GL setup only on the first call and caches the
 * result in a static field for the life of the process. askGeolocation turns a web view's location
 * request into a dialog and passes the user's choice back through the callback. getUUID also
 * stores the install date the first time it creates an id.
 */
package com.allalin.androidreader.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.GeolocationPermissions;

import com.allalin.androidreader.R;
import com.allalin.androidreader.extra.TMLog;

import java.util.UUID;

/**
 * Device capabilities and identity.
 */
public class DeviceUtil {

    /**
     * -1 means not yet queried; any result of 0 or more, including 0, is kept and returned from
     * then on.
     */
    private static int maxTextureSize = -1;

    public static boolean isTelephonyEnabled(Context c) {
        TMLog.ed(DeviceUtil.class, "isTelephonyEnabled");
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasGPSSupport(Context c) {
        TMLog.ed(DeviceUtil.class, "hasGPSSupport");
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Asks the user whether a web page's origin may use the device's location, and gives the web view the answer.
     */
    public static void askGeolocation(Context c, final String origin, final GeolocationPermissions.Callback callback) {
        TMLog.ed(DeviceUtil.class, "askGeolocation");
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // BUTTON_POSITIVE allows and the other button denies; the last argument false asks
                // the web view not to keep the answer for later requests.
                callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        new AlertDialog.Builder(c).setMessage(c.getString(R.string.geolocation_prompt, origin))
                .setPositiveButton(R.string.geolocation_allow, answer).setNegativeButton(R.string.geolocation_deny, answer).show();
    }

    /**
     * The GPU's texture size limit, asked once from a small off-screen GL context.
     */
    public static int getMaxTextureSize() {
        TMLog.ed(DeviceUtil.class, "getMaxTextureSize");
        if (maxTextureSize < 0) {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            // No window exists, so the config must support pbuffer surfaces and OpenGL ES 2; only
            // one matching config is requested.
            int[] configAttribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0);
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
            // A 1×1 pbuffer is enough to make the context current, which glGetIntegerv needs in
            // order to return a value.
            int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            int[] size = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
            // The context is released before the surface and context are destroyed and the display
            // is terminated, so no GL objects outlive the query.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
            maxTextureSize = size[0];
        }
        return maxTextureSize;
    }

    public static long getTotalDiskSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The product is taken in long, e.g. 1,000,000 blocks of 4096 bytes give 4,096,000,000
        // bytes, more than an int can hold.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    public static long getUsedDiskSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Used space is every block minus the blocks still available to apps, multiplied by the
        // block size.
        return (stat.getBlockCountLong() - stat.getAvailableBlocksLong()) * stat.getBlockSizeLong();
    }

    /**
     * A random id made on first use and kept, with the install date (seconds), in the UUID_DB
     * preferences that KioskUtil.getInstallDate reads.
     */
    public static String getUUID(Context c) {
        TMLog.ed(DeviceUtil.class, "getUUID");
        SharedPreferences prefs = c.getSharedPreferences("UUID_DB", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", "");
        // An empty string means no id is stored yet; the install date is written only together
        // with the first id, in seconds since the epoch.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).putLong("install_date", System.currentTimeMillis() / 1000).commit();
        }
        return uuid;
    }

    public static String getDeviceType() {
        return "android";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
