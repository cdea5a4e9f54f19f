/*
 * Base for EasyPermissions permission and rationale callbacks: it leaves
 * onRequestPermissionsResult empty and makes subclasses implement onAppSettingsResult, which takes
 * a request code, a result code and an Intent.
 */
package com.tencent.nikke;

import android.content.Intent;

import pub.devrel.easypermissions.EasyPermissions;

abstract class APermissionCallbacks implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public abstract void onAppSettingsResult(int requestCode, int resultCode, Intent data);
}
