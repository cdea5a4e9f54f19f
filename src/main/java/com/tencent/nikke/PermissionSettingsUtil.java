/*
 * Opens this app's permission settings, choosing a manufacturer-specific screen from
 * Build.MANUFACTURER and falling back to the standard app details page. OpenPermissionSettings
 * dispatches to one handler per manufacturer name. An exception from a handler, such as
 * ActivityNotFoundException when a component is absent, is caught there and triggers the fallback.
 * OpenSettingsFromSafeManager launches a named package's launcher activity and returns false
 * instead of throwing. GetMIUIVersion reads a system property through a shell command so
 * HandleXiaomi can pick between two activity classes.
 */
package com.tencent.nikke;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

class PermissionSettingsUtil
{

    /**
     * 跳转到权限设置界面
     */
    public static void OpenPermissionSettings()
    {
        // Lowercasing makes the match case-insensitive; a manufacturer name not listed goes
        // straight to the app details page.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        try
        {
            //打开相应品牌的权限设置，如果以下列，无法打开，就自动到应用详情
            switch (manufacturer) {
                case "huawei":
                case "honor":
                    HandleHuawei();
                    break;

                case "vivo":
                    HandleVivo();
                    break;

                case "oppo":
                    HandleOppo();
                    break;

                case "coolpad":
                    HandleCoolpad();
                    break;

                case "meizu":
                    HandleMeizu();
                    break;

                case "xiaomi":
                case "redmi":
                    HandleXiaomi();
                    break;

                case "samsung":
                    HandleSamsung();
                    break;

                case "sony":
                    HandleSony();
                    break;

                case "lg":
                    HandleLg();
                    break;

                case "qiku":
                case "360":
                    Handle360();
                    break;
                default:
                    OpenAppDetailSettings();
                    break;
            }
        }
        catch (Exception e)
        {
            // The fallback call is outside any try, so if the app details page also fails to
            // start, that exception reaches the caller.
            Log.e("Nikke",
                    String.format("[OpenPermissionSettings] Machine type %s System Version %s If an error occurs when you jump to the permission setting screen, you will be redirected to the APP details screen。",
                            manufacturer, Build.VERSION.SDK_INT));
            OpenAppDetailSettings();
        }
    }

    /**
     * 获取权限集中管理页面
     */
    public static void OpenAppDetailSettings()
    {
        // Builds a "package:<this app's package>" Uri so the system details page opens on this
        // app.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));
        UnityPlayer.currentActivity.startActivity(intent);
    }

    private static void HandleHuawei()
    {
        // The explicit component picks the target activity; if it is not installed, startActivity
        // throws and OpenPermissionSettings falls back.
        Intent intent = new Intent(UnityPlayer.currentActivity.getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
        UnityPlayer.currentActivity.startActivity(intent);
    }

    private static void HandleVivo()
    {
        // Where the manager app is missing, the app details page opens instead.
        if (!OpenSettingsFromSafeManager("com.bairenkeji.icaller"))
            OpenAppDetailSettings();
    }

    private static void HandleOppo()
    {
        // When the launcher lookup fails, a second explicit component is tried; an exception from
        // it propagates to OpenPermissionSettings.
        if(!OpenSettingsFromSafeManager("com.coloros.safecenter"))
        {
            String packageName = UnityPlayer.currentActivity.getPackageName();
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("packageName", packageName).setComponent(new ComponentName("com.coloros.securitypermission", "com.coloros.securitypermission.permission.PermissionAppAllPermissionActivity"));
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    private static void HandleCoolpad()
    {
        if (!OpenSettingsFromSafeManager("com.yulong.android.security:remote"))
            OpenAppDetailSettings();
    }

    private static void HandleMeizu()
    {
        // An implicit action intent; with no matching activity, startActivity throws and the
        // caller falls back.
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", UnityPlayer.currentActivity.getPackageName());
        UnityPlayer.currentActivity.startActivity(intent);
    }

    private static void HandleXiaomi()
    {
        Intent intent = new Intent();
        // rom is null when the property read fails, and "V6".equals(null) is false, so an unknown
        // version takes the else branch.
        String rom = GetMIUIVersion();
        if ("V6".equals(rom) || "V7".equals(rom))
        {
            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", UnityPlayer.currentActivity.getPackageName());
        }
        else
        {
            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", UnityPlayer.currentActivity.getPackageName());
        }
        UnityPlayer.currentActivity.startActivity(intent);
    }

    private static void HandleSamsung()
    {
        // No manufacturer-specific screen is used here; it goes straight to the standard details
        // page.
        OpenAppDetailSettings();
    }

    private static void HandleSony()
    {
        String packageName = UnityPlayer.currentActivity.getPackageName();
        Intent intent = new Intent(packageName);
        intent.setComponent(new ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity"));
        UnityPlayer.currentActivity.startActivity(intent);
    }

    private static void HandleLg()
    {
        Intent intent = new Intent(UnityPlayer.currentActivity.getPackageName());
        ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.Settings$AccessLockSummaryActivity");
        intent.setComponent(comp);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    private static void Handle360()
    {
        Intent intent = new Intent("android.intent.action.MAIN").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("packageName", UnityPlayer.currentActivity.getPackageName()).setComponent(new ComponentName("com.qihoo360.mobilesafe", "com.qihoo360.mobilesafe.ui.index.AppEnterActivity"));
        UnityPlayer.currentActivity.startActivity(intent);
    }


    /**
     * 打开android safe 相应的设置界面
     */
    private static boolean OpenSettingsFromSafeManager(String packageName)
    {
        try
        {
            PackageInfo packageinfo;

            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // the catch turns into false.
            packageinfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);

            if(packageinfo == null)
                throw new PackageManager.NameNotFoundException();

            Intent resolveIntent = new Intent(Intent.ACTION_MAIN,null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(packageinfo.packageName);

            List<ResolveInfo> resolveInfoList = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(resolveIntent, 0);

            // Only the first launcher activity is used; an empty list makes next() throw
            // NoSuchElementException, which also results in false.
            ResolveInfo resolveinfo = resolveInfoList.iterator().next();
            if (resolveinfo != null)
            {
                packageName = resolveinfo.activityInfo.packageName;
                String className = resolveinfo.activityInfo.name;

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                ComponentName componentName = new ComponentName(packageName, className);
                intent.setComponent(componentName);
                UnityPlayer.currentActivity.startActivity(intent);
            }

            return true;
        }
        catch (Exception e)
        {
            // This catch also covers a failed startActivity, so the caller sees false rather than
            // an exception.
            Log.e("Nikke",
                    String.format("[StartApplicationWithPackageName] Machine type %s System Version %s The permission screen cannot be opened, and an error message is displayed：%s。",
                            Build.MANUFACTURER, Build.VERSION.SDK_INT, e.getMessage()));
            return false;
        }
    }

    /**
     * 获取小米版本号
     */
    private static String GetMIUIVersion()
    {
        String line;
        BufferedReader input = null;
        try
        {
            // Runs getprop and keeps only its first output line, for example "V7"; readLine
            // returns null when the command prints nothing.
            Process p = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        }
        catch (IOException ex)
        {
            // An IOException while starting the command or reading its output returns null, which
            // HandleXiaomi treats as a version other than V6 or V7.
            Log.e("Nikke", "Failed to obtain the MIUI version. Procedure");
            return null;
        }
        finally
        {
            try
            {
                if (input != null)
                    input.close();
            }
            catch (IOException e)
            {
            }
        }
        return line;
    }
}
