/*
 * Shows a list of FrameItem2 thumbnails through Glide and draws a border on the row at
 * selectedIndex. Each thumbnail is loaded from the item's path, or from its resource id when the
 * path is "offLine". A tap does not move the selection by itself. It reports the tapped position
 * and the current selectedIndex to the FrameSelectListener. The border moves only when
 * changeSelection or setSelectedIndex is called and the affected rows are rebound.
 */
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
import com.valrivex.loveframes.listeners.FrameSelectListener;
import com.valrivex.loveframes.model.FrameItem2;

import java.util.ArrayList;

public class FilterStyleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * The row whose border is visible; it starts at the first row. The field is public, so other
     * code can write it directly, but that does not rebind any row.
     */
    public int selectedIndex = 0;
    ArrayList<FrameItem2> items = new ArrayList<>();
    /**
     * Called without a null check on every tap, so it must be non-null.
     */
    private FrameSelectListener listener;

    class FilterStyleViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView selectionBorder;

        FilterStyleViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.img_filter);
            this.title = view.findViewById(R.id.tv_filter);
            this.selectionBorder = view.findViewById(R.id.selectedBorder);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the row is
                    // being removed or the data has just changed, and it is passed on unchanged.
                    // The second argument is the selection before the tap, so the listener gets
                    // both positions that changeSelection needs.
                    listener.onFrameSelected(getAdapterPosition(), selectedIndex);
                }
            });
        }
    }

    public FilterStyleAdapter(Context context, ArrayList<FrameItem2> arrayList, FrameSelectListener frameSelectListener) {
        this.context = context;
        this.listener = frameSelectListener;
        // The list is kept by reference, so the caller's later edits show up only after a notify
        // call.
        this.items = arrayList;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        FilterStyleViewHolder filterStyleViewHolder = (FilterStyleViewHolder) viewHolder;
        // Rebinding is the only way the border moves, so a row shows a stale border until it is
        // notified after selectedIndex changes.
        filterStyleViewHolder.selectionBorder.setVisibility(i == this.selectedIndex ? View.VISIBLE : View.GONE);
        // A URL of "offLine" in any letter case means the thumbnail comes from the item's resource
        // id instead of the URL. getPath() must never return null here.
        if (!this.items.get(i).getPath().equalsIgnoreCase("offLine")) {
            Glide.with(this.context).asBitmap().load(this.items.get(i).getPath()).into(filterStyleViewHolder.thumbnail);
            return;
        }
        Glide.with(this.context).asBitmap().load(this.items.get(i).getResId()).into(filterStyleViewHolder.thumbnail);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new FilterStyleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_pip_style_item_row, viewGroup, false));
    }

    /**
     * selectedIndex takes newIndex, and both positions are passed on, old first.
     */
    public void changeSelection(int oldIndex, int newIndex) {
        // Example: with selectedIndex at 2, changeSelection(2, 5) rebinds row 2, which now hides
        // its border because 2 != 5, and row 5, which shows it.
        this.selectedIndex = newIndex;
        notifyItemChanged(oldIndex);
        notifyItemChanged(this.selectedIndex);
    }

    /**
     * Only the new index is passed to notifyItemChanged(...) here, so the caller must handle the previously
     * selected row.
     */
    public void setSelectedIndex(int i) {
        this.selectedIndex = i;
        notifyItemChanged(i);
        notifyItemChanged(this.selectedIndex);
    }
}
