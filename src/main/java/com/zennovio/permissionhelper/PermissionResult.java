/*
 * Three callbacks for a permission request: granted, denied, or denied forever.
 */
package com.zennovio.permissionhelper;

public interface PermissionResult {
    void permissionGranted();

    void permissionDenied();

    void permissionForeverDenied();
}
