/*
 * Static checks for the storage permissions. Each returns true when the permission is already
 * granted; otherwise it starts the system request and returns false. A caller that gets false must
 * stop and resume in onRequestPermissionsResult under the matching request code.
 */
package com.melvevik.cell.mobile.utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks; a missing permission is requested and the activity's
 * onRequestPermissionsResult gets the answer under the request code.
 */
public class DeviceManager {
    /**
     * These codes come back in onRequestPermissionsResult; ExportTest expects 6 when sharing
     * without write access.
     */
    public static final int REQUEST_WRITE_STORAGE = 6;
    public static final int REQUEST_READ_STORAGE = 7;

    public static boolean checkWriteStoragePermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE);
    }

    public static boolean checkReadStoragePermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_READ_STORAGE);
    }

    private static boolean checkPermission(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        // False means only that the request was started; the user's answer arrives later.
        return false;
    }
}
