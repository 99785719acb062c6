/*
 * Launches the system package installer for an APK file and checks by package name whether an app
 * is installed. install validates the file, builds a view intent whose URI form depends on the
 * platform level, and reports failures to the user through toasts. isPkgInstalled asks the package
 * manager for application info and treats a missing package as not installed.
 */
package com.quarero.dr.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class ApkUtil {
    /**
     * 安装指定APK
     */
    public static boolean install(Context context, File apk) {
        boolean result = false;

        // A missing path, a directory or a zero-length file all fail here with a toast before any
        // intent is built.
        if (apk == null || !apk.exists() || !apk.isFile() || apk.length() == 0) {
            Toast.makeText(context, "安装失败，目标文件不存在，请稍候再试！", Toast.LENGTH_LONG).show();
            return result;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FileProvider 的 authority 使用应用包名
            apkUri = FileProvider.getUriForFile(context, context.getPackageName(), apk);
            // Without this temporary read grant the installer cannot open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apkUri = Uri.fromFile(apk);
        }

        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // Required because the given context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
            // True means only that an activity was started, not that installation finished.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;

            Log.e("CarNet", "ApkUtil.java->install:" + e.getMessage());
            Toast.makeText(context, "安装失败，请尝试手动安装，程序路径：" + apk.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }

        return result;
    }

    /**
     * 判断对应包名的程序是否已安装
     */
    public static boolean isPkgInstalled(Context context, String pkgName) {
        boolean result = false;
        // Null or empty names return false without a lookup.
        if (pkgName != null && !"".equals(pkgName)) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
                if (info != null) {
                    result = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return result;
    }
}
