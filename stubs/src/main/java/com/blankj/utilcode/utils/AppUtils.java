// Stand-in for com.blankj.utilcode.utils.AppUtils (AndroidUtilCode 1.3): the app's version name
// from the PackageManager.
package com.blankj.utilcode.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /** The version name of the context's package, "" when it has none. */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // AndroidUtilCode gives null, not "", when there is no name.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
