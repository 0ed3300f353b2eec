/*
 * Plain holder for one image bucket, filled by BitmapLoader.loadAlbums and shown in a list through
 * toString.
 */
package com.valrivex.loveframes.model;

/** One MediaStore bucket: its name, its bucket id (what BitmapLoader.loadImages queries) and image count. */
public class Album {
    public String name;
    public String bucketId;
    /**
     * Starts at 0; loadAlbums adds one for each image row of the bucket.
     */
    public int count;

    public Album(String name, String bucketId) {
        this.name = name;
        this.bucketId = bucketId;
    }

    /** The album list's row: name and image count, for example "DCIM (3)". */
    @Override
    public String toString() {
        return name + " (" + count + ")";
    }
}
