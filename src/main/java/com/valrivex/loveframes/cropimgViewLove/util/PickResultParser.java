/*
 * Pulls the chosen image's uri out of a picker result intent. A null intent gives null, and
 * otherwise the intent's data is returned as it is, which can itself be null.
 */
package com.valrivex.loveframes.cropimgViewLove.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Reads the picked image's uri out of a picker's result. */
public class PickResultParser {

    /** The result's data uri, or null without a result. */
    public static Uri parse(Context context, Intent result) {
        return result == null ? null : result.getData();
    }
}
