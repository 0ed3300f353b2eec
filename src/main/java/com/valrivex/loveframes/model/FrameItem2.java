/*
 * Serializable value holder for one frame entry, so it can be put into an Intent or Bundle extra.
 */
package com.valrivex.loveframes.model;

import java.io.Serializable;

/**
 * One frame, mask or icon entry. A bundled entry has only a drawable id, and its path reads
 * "offLine"; a downloaded entry has the file's path.
 */
public class FrameItem2 implements Serializable {
    /**
     * A new item counts as bundled until setPath replaces this marker with a file path.
     */
    private String path = "offLine";
    private int resId;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }
}
