/*
 * Shows the splash layout for one second, then opens MainActLoveFrames with a custom transition
 * and finishes itself, so pressing back does not return to the splash.
 */
package com.valrivex.loveframes.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.pattern.CrashRestartHandler;

public class SplashActivity extends PhotoEditorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash_screen_love);

        Thread.setDefaultUncaughtExceptionHandler(
                new CrashRestartHandler(SplashActivity.this));

        // A Handler built without arguments uses the current thread's looper, here the main
        // thread, so the Runnable runs on the UI thread after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                Intent intent = new Intent(SplashActivity.this, MainActLoveFrames.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);

                // close this activity
                finish();
            }
        }, 1000L);
    }
}
