/*
 * Immutable pointer to one collage layout; both asset paths are built from the same pack and index
 * pair.
 */
package com.valrivex.loveframes.model;

/**
 * One collage layout: its pack (10 for the magazine group, otherwise the layout has pack + 1
 * photos) and its index within the pack. Its assets live under images/mask/.
 */
public class Cell {
    public final int pack;
    public final int index;

    public Cell(int pack, int index) {
        this.pack = pack;
        this.index = index;
    }

    /** The frame drawn over the layout's pieces. */
    public String getPath() {
        // Pack 2, index 1 gives images/mask/2_1.png; the preview path adds _preview before .png.
        return "images/mask/" + pack + "_" + index + ".png";
    }

    /** The layout's preview picture. */
    public String getAssetPath() {
        return "images/mask/" + pack + "_" + index + "_preview.png";
    }
}
