/*
 * Callback for a style choice, given the new and the previous index.
 */
package com.valrivex.loveframes.listeners;

/** Told which style was picked (selected) and which was selected before (source). */
public interface FrameSelectListener {
    void onFrameSelected(int selIndex, int srcIndex);
}
