/*
 * Callback for a frame choice, given only the chosen position.
 */
package com.valrivex.loveframes.listeners;

public interface OnFrameSelectedListener {
    void onFrameSelected(int position);
}
