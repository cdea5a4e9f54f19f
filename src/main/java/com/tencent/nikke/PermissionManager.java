/*
 * Forwards permission results to every registered listener and wraps EasyPermissions checks
 * against the current Unity activity. Listeners are added and removed through RegisterCallback and
 * UnregisterCallback, and each on* method passes its arguments unchanged to all of them. The
 * static helpers keep no state and can be used without an instance.
 */
package com.tencent.nikke;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

class PermissionManager
{
    /**
     * Being a HashSet, it ignores duplicate registrations and gives no order of notification.
     * Registering or unregistering from inside a callback while a loop below iterates would throw
     * ConcurrentModificationException.
     */
    private HashSet<APermissionCallbacks> mPermissionHandlerSet;

    public PermissionManager()
    {
        mPermissionHandlerSet = new HashSet<APermissionCallbacks>();
    }

    public static void RequestPermissions(PermissionRequest request)
    {
        EasyPermissions.requestPermissions(request);
    }

    public static boolean HasPermissions(String... perms)
    {
        return EasyPermissions.hasPermissions(UnityPlayer.currentActivity, perms);
    }

    /**
     * True when any permission in perms was denied permanently, so asking again cannot show a
     * dialog and the user must change it in app settings.
     */
    public static boolean NeedChangeAppSettingsToRequest(List<String> perms)
    {
        return EasyPermissions.somePermissionPermanentlyDenied(UnityPlayer.currentActivity, perms);
    }

    public void RegisterCallback(APermissionCallbacks callbacks)
    {
        mPermissionHandlerSet.add(callbacks);
    }

    public void UnregisterCallback(APermissionCallbacks callbacks)
    {
        mPermissionHandlerSet.remove(callbacks);
    }

    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        for (APermissionCallbacks calllback : mPermissionHandlerSet)
            calllback.onPermissionsGranted(requestCode, perms);
    }

    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        for (APermissionCallbacks calllback : mPermissionHandlerSet)
            calllback.onPermissionsDenied(requestCode, perms);
    }

    public void onRationaleAccepted(int requestCode)
    {
        for (APermissionCallbacks calllback : mPermissionHandlerSet)
            calllback.onRationaleAccepted(requestCode);
    }

    public void onRationaleDenied(int requestCode)
    {
        for (APermissionCallbacks calllback : mPermissionHandlerSet)
            calllback.onRationaleDenied(requestCode);
    }

    public void onAppSettingsResult(int requestCode, int resultCode, Intent intent)
    {
        for (APermissionCallbacks calllback : mPermissionHandlerSet)
            calllback.onAppSettingsResult(requestCode, resultCode, intent);
    }
}
