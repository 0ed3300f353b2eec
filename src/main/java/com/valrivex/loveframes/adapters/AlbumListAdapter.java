package com.valrivex.loveframes.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.model.Album;

import java.util.List;

/** Rows of album names with their image counts; starts empty while albums is null. */
public class AlbumListAdapter extends BaseAdapter {
    private final Activity activity;
    private List<Album> albums;

    public AlbumListAdapter(Activity activity, List<Album> albums) {
        this.activity = activity;
        this.albums = albums;
    }

    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }

    public Album getAlbum(int position) {
        return albums.get(position);
    }

    @Override
    public int getCount() {
        return albums == null ? 0 : albums.size();
    }

    @Override
    public Object getItem(int position) {
        return getAlbum(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_gallery_album, parent, false);
        }
        Album album = getAlbum(position);
        ((TextView) convertView.findViewById(R.id.item_album_name)).setText(album.name + " (" + album.count + ")");
        return convertView;
    }
}
