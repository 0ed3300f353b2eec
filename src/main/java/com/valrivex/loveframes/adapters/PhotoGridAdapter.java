/*
 * Binds the saved-photo list to a RecyclerView: entries in files are photos and null entries are
 * ad slots. getItemViewType picks the layout from that null test. onBindViewHolder either fills
 * the ad view from nativeAds or loads the file with Glide and sends its path to the listener on
 * click. The files and nativeAds lists belong to the caller and are read on each bind.
 */
package com.valrivex.loveframes.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.listeners.OnPhotoClickListener;

import java.io.File;
import java.util.List;

/**
 * My photos' grid: one cell per saved photo, and the native ad where the list holds null
 * (view type 1). The ad row stays hidden while no ad has loaded.
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PHOTO = 0;
    private static final int TYPE_AD = 1;

    private final Context context;
    private final List<File> files;
    private final OnPhotoClickListener listener;
    private final List<UnifiedNativeAd> nativeAds;

    public PhotoGridAdapter(Context context, List<File> files, OnPhotoClickListener listener,
                            List<UnifiedNativeAd> nativeAds) {
        this.context = context;
        this.files = files;
        this.listener = listener;
        this.nativeAds = nativeAds;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is an ad slot, so files may hold nulls and the photo branch never receives
        // one.
        return files.get(position) == null ? TYPE_AD : TYPE_PHOTO;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The ad layout's root must be a UnifiedNativeAdView and the photo layout's root an
        // ImageView, because onBindViewHolder casts itemView to them.
        int layout = viewType == TYPE_AD ? R.layout.item_native_ad_love : R.layout.item_my_photo_love;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty subclass is made; binding uses itemView
        // directly.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_AD) {
            UnifiedNativeAdView adView = (UnifiedNativeAdView) holder.itemView;
            if (nativeAds.isEmpty()) {
                // The ad row stays hidden while no ad is loaded; a bind after an ad arrives shows
                // it.
                adView.setVisibility(View.GONE);
                return;
            }
            // Every ad slot shows the first loaded ad.
            UnifiedNativeAd ad = nativeAds.get(0);
            TextView headline = adView.findViewById(R.id.ad_headline);
            headline.setText(ad.getHeadline());
            // The headline is registered as the ad's headline asset before setNativeAd ties the ad
            // to this view.
            adView.setHeadlineView(headline);
            adView.setNativeAd(ad);
            // The row is made visible again because a recycled holder may have been hidden before.
            adView.setVisibility(View.VISIBLE);
            return;
        }
        // The final local keeps this row's file for the click listener.
        final File file = files.get(position);
        ImageView imageView = (ImageView) holder.itemView;
        Glide.with(context).load(file).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the path string, not the File.
                listener.onPhotoClick(file.getPath());
            }
        });
    }
}
