/*
 * Callback for a photo tap, given the photo's path as a string.
 */
package com.valrivex.loveframes.listeners;

public interface OnPhotoClickListener {
    void onPhotoClick(String path);
}
