/*
 * Null-checks the uri, then hands it to the shared BitmapLoader's getPath for a file or _data
 * lookup.
 */
package com.valrivex.loveframes.pattern;

import android.content.Context;
import android.net.Uri;

import java.net.URISyntaxException;

public class FilePathUtils {
    /** The file path behind a file or content uri, or null when it has none. */
    public static String getFilePath(Context context, Uri uri) throws URISyntaxException {
        return uri == null ? null : BitmapLoader.getInstance().getPath(context, uri);
    }
}
