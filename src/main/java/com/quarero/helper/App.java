/*
 * The application class. In onCreate it stores itself in the static field app and then runs
 * PluginHelper.init. Code that needs an application context reaches it through App.app, which is
 * null until onCreate has run.
 */
package com.quarero.helper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quarero.dr.eyes.BootActivity;

public class App extends Application {
    private static final String TAG = "App";
    /**
     * Assigned in onCreate.
     */
    public static App app;

    private void restartApp() {
        Intent startAppActivityIntent = new Intent(app, BootActivity.class);
        PendingIntent restartIntent = PendingIntent.getActivity(
                app, 123456, startAppActivityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager mgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come before PluginHelper.init, because init hands App.app to Utils,
        // MediaDataAccess, HttpGetProfileV3 and LocalBroadcastManager.
        app = this;
        PluginHelper.init();
        Log.d(TAG, "App is Ready!");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "App is Gone");
    }
}
