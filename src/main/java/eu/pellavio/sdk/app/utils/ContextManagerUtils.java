/*
 * Queries device state through a Context: whether a network connection is up, and which component
 * sits on top of the foremost running task. The connectivity check returns false before touching
 * ConnectivityManager when either required permission is missing, and logs which one.
 */
package eu.pellavio.sdk.app.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.pellavio.sdk.utils.SBLogger;

import java.util.List;

public final class ContextManagerUtils {

    public static boolean internetConnectionIsAvailable(Context ctx)
    {
        // Check for INTERNET permission:
        if (ctx.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED)
        {
            SBLogger.e("internetConnectionIsAvailable returns false caused by missing permission: android.permission.INTERNET");
            return false;
        }
        else if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED)
        {
            SBLogger.e("internetConnectionIsAvailable returns false caused by missing permission: android.permission.ACCESS_NETWORK_STATE");
            return false;
        }

        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null means no default network; a network that exists but is still connecting also counts
        // as unavailable.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    public static String getDisplayedPackageName(Context ctx)
    {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // On Android 5.0 and later this list holds only the caller's own tasks; an empty list
        // makes get(0) throw.
        List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(1);
        ComponentName componentInfo = task.get(0).topActivity;
        // Gives the top activity as "package/class".
        return componentInfo.flattenToString();
    }

}
