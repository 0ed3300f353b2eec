/*
 * Builds an ACTION_SEND intent carrying an image uri and text, and lets the user choose the
 * receiving app.
 */
package com.valrivex.loveframes.pattern;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;

public class ShareHelper {
    /** Sends the image and the text through a chooser titled share_with. */
    public static void share(Activity activity, String text, Uri imageUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Lets the receiving app read a content uri that it has no permission of its own for.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_with)));
    }
}
