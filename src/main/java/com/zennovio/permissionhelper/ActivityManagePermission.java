/*
 * Base activity for screens that need runtime permissions. askCompactPermissions stores the
 * callback, answers at once when every permission is held, and otherwise asks the system for the
 * missing ones only. onRequestPermissionsResult then sorts the system's answer into one of the
 * three callbacks. A second request before the first is answered replaces the stored callback.
 */
package com.zennovio.permissionhelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and answers the caller once: granted when all are held, forever
 * denied when the system will no longer ask for one, else denied.
 */
public class ActivityManagePermission extends AppCompatActivity {
    /**
     * Request code that ties the system's answer back to a request made here.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private PermissionResult permissionResult;

    public void askCompactPermissions(String[] permissions, PermissionResult result) {
        // The callback is stored before the check so onRequestPermissionsResult can reach it
        // later.
        permissionResult = result;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            result.permissionGranted();
        } else {
            // Passing an empty array lets toArray create an array of the right size.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS || permissionResult == null) {
            return;
        }
        // Starts true only when every asked permission has a result. For example, two asked with
        // results [GRANTED, DENIED] end as false in the loop below.
        boolean granted = grantResults.length == permissions.length;
        boolean forever = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // shouldShowRequestPermissionRationale is false once the user has chosen not to be
                // asked again, so one such denial marks the whole answer as forever denied. For
                // example, one denial with a rationale and one without gives forever.
                forever |= !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
            }
        }
        // Granted wins over forever denied, which wins over a plain denial.
        if (granted) {
            permissionResult.permissionGranted();
        } else if (forever) {
            permissionResult.permissionForeverDenied();
        } else {
            permissionResult.permissionDenied();
        }
    }

    public void openSettingsApp(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Opens this app's details page in the system settings, where the user can grant a
        // permission that was denied forever.
        context.startActivity(intent);
    }
}
