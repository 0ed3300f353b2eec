/*
 * Shows the gallery fragment's imageUris as a grid of centre-cropped thumbnails loaded by Glide.
 * ArrayAdapter keeps the fragment's list itself, so changes to that list show once the adapter is
 * notified.
 */
package com.valrivex.loveframes.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.ui.fragment.GalleryFragment;

/** Thumbnails of the fragment's imageUris, in their order, each in R.id.item_image_view. */
public class ImageGridAdapter extends ArrayAdapter<Uri> {
    private final GalleryFragment fragment;

    public ImageGridAdapter(GalleryFragment fragment) {
        super(fragment.requireContext(), R.layout.item_gallery_image, fragment.imageUris);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused, and each bind starts a new Glide load into the same
        // ImageView.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_gallery_image, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.item_image_view);
        // Glide.with(fragment) ties the load to the fragment's lifecycle.
        Glide.with(fragment).load(getItem(position)).centerCrop().into(imageView);
        return convertView;
    }
}
