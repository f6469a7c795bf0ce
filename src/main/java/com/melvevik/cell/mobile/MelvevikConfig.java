/*
 * Global settings held in static fields. The constants are set when the class loads.
 * SDCARD_TMP_PATH and PRODUCT_VERSION stay null until an instance is constructed with a context.
 */
package com.melvevik.cell.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

/**
 * App settings kept in statics; creating an instance fills the ones that depend on the context.
 */
public class MelvevikConfig {
    /**
     * Export formats in the order of the share dialog's grid.
     */
    public static String[] SAVE_EXTENSIONS_NAME = {"csv", "txt"};
    public static String SDCARD_TMP_PATH;
    public static String PRODUCT_VERSION;
    /**
     * Milliseconds without sensor data before the watchdog disconnects.
     */
    public static long SENSOR_DISCONNECT_TIMEOUT = 10000;

    public MelvevikConfig(Context context) {
        // Ends with '/' so a file name can be appended directly.
        SDCARD_TMP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + context.getPackageName() + "/tmp/";
        try {
            // A failed lookup leaves the version as an empty string rather than null.
            PRODUCT_VERSION = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            PRODUCT_VERSION = "";
        }
    }
}
