/*
 * Feeds the background picker: one icon per entry of iconIds, except position 1, which shows the
 * original bitmap. Clicks go to the ItemClickListener with the row view and its position, and the
 * caller decides what each position means.
 */
package com.valrivex.loveframes.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.listeners.ItemClickListener;

import java.util.List;

/**
 * Background choices: position 0 picks from the gallery, 1 is the original photo (shown as its
 * own thumbnail), 2 and up the bundled background whose icon sits at that index.
 */
public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.Holder> {
    private final Context context;
    private final List<Integer> iconIds;
    private final Bitmap original;
    private final ItemClickListener listener;

    public BackgroundAdapter(Context context, List<Integer> iconIds, Bitmap original, ItemClickListener listener) {
        this.context = context;
        this.iconIds = iconIds;
        this.original = original;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // iconIds needs an entry for every position, 0 and 1 included, even though position 1
        // never shows its own icon.
        return iconIds.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the parent but not attached, because RecyclerView attaches it.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.raw_background_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Position 1 is the only place the bitmap is used, and iconIds.get(1) is skipped.
        if (position == 1) {
            holder.icon.setImageBitmap(original);
        } else {
            holder.icon.setImageResource(iconIds.get(position));
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;

        Holder(final View view) {
            super(view);
            icon = view.findViewById(R.id.ivBackground);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so it matches the row's place now;
                    // it is RecyclerView.NO_POSITION while the row has no place in the adapter.
                    listener.onItemClick(view, getAdapterPosition());
                }
            });
        }
    }
}
