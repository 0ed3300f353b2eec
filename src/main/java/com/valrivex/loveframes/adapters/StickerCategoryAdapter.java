/*
 * Shows sticker categories in a RecyclerView, one row per StickerCategory with its name and icon,
 * and passes row taps to the ItemClickListener given at construction. The adapter holds the
 * caller's list by reference, so the row count and contents come from that list whenever
 * RecyclerView asks. onCreateViewHolder inflates a row and attaches its click handler once, and
 * onBindViewHolder only refills the text and image for a position.
 */
package com.valrivex.loveframes.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.listeners.ItemClickListener;
import com.valrivex.loveframes.model.StickerCategory;

import java.util.ArrayList;

public class StickerCategoryAdapter extends RecyclerView.Adapter<StickerCategoryAdapter.CategoryViewHolder> {

    Activity activity;
    ArrayList<StickerCategory> categories;
    ItemClickListener clickListener;


    public StickerCategoryAdapter(Activity activity, ArrayList<StickerCategory> categories, ItemClickListener clickListener) {
        this.activity = activity;
        this.categories = categories;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder categoryViewHolder, int i) {
        // Both lookups use the same position i, so the name and the icon always come from one
        // category.
        categoryViewHolder.speciesName.setText(categories.get(i).getName());
        categoryViewHolder.thumbnail.setImageDrawable(categories.get(i).getIcon());
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params resolve against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_sticker_category, parent, false);
        return new CategoryViewHolder(v);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView speciesName;
        LinearLayout mainLayout;

        public CategoryViewHolder(final View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.img_thumbnail);
            speciesName = itemView.findViewById(R.id.tv_species);
            mainLayout = itemView.findViewById(R.id.rel_main);
            speciesName.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("TAG", "clicked position:" + getLayoutPosition());
                    // getLayoutPosition is read when the click happens rather than when the holder
                    // is created, so a recycled holder reports the row it currently shows.
                    clickListener.onItemClick(itemView, getLayoutPosition());
                }
            });
        }
    }

}
