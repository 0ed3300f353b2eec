/*
 * Static helpers that read the resources' display metrics, show a short toast in the centre of the
 * screen and test a point against a view.
 */
package com.valrivex.loveframes.pattern;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/** Screen metrics, a centred toast and a hit test in screen coordinates. */
public class UiUtils {
    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static void showCenteredToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** Whether a raw screen point lies within the view's bounds on screen. */
    public static boolean isPointInView(View view, Point pt) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // Right and bottom edges are excluded: a view at (100, 200) that is 50 wide covers x from
        // 100 to 149.
        return pt.x >= loc[0] && pt.x < loc[0] + view.getWidth() && pt.y >= loc[1] && pt.y < loc[1] + view.getHeight();
    }
}
