/*
 * Starts the sticker server, builds SplashActivity, advances the main looper by one second and
 * builds MainActLoveFrames from the intent the splash started. It then prints each visible Button
 * under the decor view and draws that view into a bitmap, sized by the w360dp-h720dp qualifiers.
 * Finally it writes the bitmap as a PNG and stops the server.
 */
package com.valrivex.loveframes;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valrivex.loveframes.ui.MainActLoveFrames;
import com.valrivex.loveframes.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stickerserver.StickerServer;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): launches SplashActivity with the sticker server stand-in
 * running, follows it to the main screen, prints that screen's buttons and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        StickerServer.start();
        System.out.println("Sticker server stand-in: http://127.0.0.1:" + StickerServer.PORT + "/PIPStickers/");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets posted and delayed work within that second run before getNextStartedActivity reads
        // the intent the splash started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        MainActLoveFrames main = Robolectric.buildActivity(MainActLoveFrames.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        View root = main.getWindow().getDecorView();
        System.out.println("Main screen buttons:");
        printButtons(root);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the main screen: target/main-screen.png");
        StickerServer.stop();
    }

    private static void printButtons(View view) {
        // Only a visible Button is printed; any other ViewGroup is searched child by child, depth
        // first.
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
