package com.valrivex.loveframes.cropimgViewLove.util;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Reads the picked image's uri out of a picker's result. */
public class PickResultParser {

    /** The result's data uri, else the first uri of its clip data, else null. */
    public static Uri parse(Context context, Intent result) {
        if (result == null) {
            return null;
        }
        if (result.getData() != null) {
            return result.getData();
        }
        ClipData clip = result.getClipData();
        return clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getUri() : null;
    }
}
