/*
 * Reads the app's own version code and version name from the package manager, and returns 0 or ""
 * when the lookup fails.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The app's own version, from the package manager.
 */
public class AppUtils {

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask for the basic info only; any failure gives null, which the public
            // methods turn into their defaults.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
