package com.valrivex.loveframes.pattern;

import android.content.Context;
import android.net.Uri;

import java.net.URISyntaxException;

public class FilePathUtils {
    /** The file path behind a file or content uri, or null when it has none. */
    public static String getFilePath(Context context, Uri uri) throws URISyntaxException {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return ImageUriUtils.getDataColumn(context, uri, null, null);
    }
}
