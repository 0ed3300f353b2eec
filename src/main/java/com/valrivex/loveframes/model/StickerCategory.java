/*
 * Mutable holder tying a category's name and icon to its sticker list; every field stays null
 * until its setter runs.
 */
package com.valrivex.loveframes.model;

import android.graphics.drawable.Drawable;

import java.util.List;

/** A sticker category: its folder name, its icon and its stickers. */
public class StickerCategory {
    private String name;
    private Drawable icon;
    /**
     * Kept as given, so later changes to the caller's list show up here.
     */
    private List<StickerFile> stickerFiles;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public List<StickerFile> getStickerFiles() {
        return stickerFiles;
    }

    public void setStickerFiles(List<StickerFile> stickerFiles) {
        this.stickerFiles = stickerFiles;
    }
}
