package com.valrivex.loveframes.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.listeners.OnFrameSelectedListener;
import com.valrivex.loveframes.model.FrameItem2;

import java.util.ArrayList;

/**
 * Uses the same row layout and "offLine" rule as FilterStyleAdapter, but a tap moves the selection
 * itself before the listener is told.
 */
public class StyleSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    public int selectedIndex = 0;
    ArrayList<FrameItem2> items = new ArrayList<>();
    private OnFrameSelectedListener listener;

    class StyleSelectViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView selectionBorder;

        StyleSelectViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.img_filter);
            this.title = view.findViewById(R.id.tv_filter);
            this.selectionBorder = view.findViewById(R.id.selectedBorder);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The old index must be read before selectedIndex is overwritten. Otherwise
                    // both notify calls would get the new index and the previous row would never
                    // be passed on.
                    int oldIndex = selectedIndex;
                    selectedIndex = getAdapterPosition();
                    notifyItemChanged(oldIndex);
                    notifyItemChanged(selectedIndex);
                    // Called only after selectedIndex is updated, so the listener already sees the
                    // new selection. The listener must not be null.
                    listener.onFrameSelected(getAdapterPosition());
                }
            });
        }
    }

    public StyleSelectAdapter(Context context, ArrayList<FrameItem2> arrayList, OnFrameSelectedListener onFrameSelectedListener) {
        this.context = context;
        this.listener = onFrameSelectedListener;
        this.items = arrayList;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        StyleSelectViewHolder styleSelectViewHolder = (StyleSelectViewHolder) viewHolder;
        styleSelectViewHolder.selectionBorder.setVisibility(i == this.selectedIndex ? View.VISIBLE : View.GONE);
        // A path equal to "offLine" in any case loads the bundled resource id instead. getPath()
        // must not return null.
        if (!this.items.get(i).getPath().equalsIgnoreCase("offLine")) {
            Glide.with(this.context).asBitmap().load(this.items.get(i).getPath()).into(styleSelectViewHolder.thumbnail);
            return;
        }
        Glide.with(this.context).asBitmap().load(this.items.get(i).getResId()).into(styleSelectViewHolder.thumbnail);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new StyleSelectViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_pip_style_item_row, viewGroup, false));
    }

    /**
     * Unlike a tap, this does not call the listener. The old index is notified before it is
     * overwritten, so the previously selected row loses its border too.
     */
    public void setSelectedIndex(int i) {
        notifyItemChanged(this.selectedIndex);
        this.selectedIndex = i;
        notifyItemChanged(i);
    }
}
