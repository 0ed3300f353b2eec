/*
 * Mutable holder of one sticker's path string, null until setPath runs.
 */
package com.valrivex.loveframes.model;

/** One sticker: its path on the sticker server, or its downloaded file. */
public class StickerFile {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
