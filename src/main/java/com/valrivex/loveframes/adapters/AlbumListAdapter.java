/*
 * Holds albums in an ArrayAdapter, which fills the row layout's text with each Album's toString;
 * setAlbums swaps the whole list.
 */
package com.valrivex.loveframes.adapters;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.model.Album;

import java.util.ArrayList;
import java.util.List;

/** Rows of albums, each shown by Album.toString; starts empty while albums is null. */
public class AlbumListAdapter extends ArrayAdapter<Album> {
    public AlbumListAdapter(Activity activity, List<Album> albums) {
        // A null list is replaced by an empty one, so the adapter always has a list to add to.
        super(activity, R.layout.item_gallery_album, albums == null ? new ArrayList<>() : albums);
    }

    public void setAlbums(List<Album> albums) {
        // Clearing first makes the new albums replace the old rows instead of joining them.
        clear();
        addAll(albums);
    }

    public Album getAlbum(int position) {
        return getItem(position);
    }
}
