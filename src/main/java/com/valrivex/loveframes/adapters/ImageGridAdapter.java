package com.valrivex.loveframes.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.ui.fragment.GalleryFragment;

/** Thumbnails of the fragment's imageUris, in their order, each in R.id.item_image_view. */
public class ImageGridAdapter extends BaseAdapter {
    private final GalleryFragment fragment;

    public ImageGridAdapter(GalleryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.imageUris == null ? 0 : fragment.imageUris.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.imageUris.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_image, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.item_image_view);
        Glide.with(fragment).load(fragment.imageUris.get(position)).centerCrop().into(imageView);
        return convertView;
    }
}
