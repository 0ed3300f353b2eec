/*
 * Uncaught-exception handler that logs the throwable, starts the launcher activity again in a
 * fresh task, finishes the held activity and kills the process.
 */
package com.valrivex.loveframes.pattern;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Catches an exception that nothing else caught, opens the app again at its launcher and ends
 * this process (through android.os.Process, never System.exit).
 */
public class CrashRestartHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;

    public CrashRestartHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("CrashRestartHandler", "Uncaught exception, restarting", throwable);
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // A package without a launcher intent gives null; the process is still ended, just without
        // a restart.
        if (intent != null) {
            // CLEAR_TASK together with NEW_TASK removes the old activity stack, so the restart
            // opens on the launcher screen alone.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
