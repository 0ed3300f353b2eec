/*
 * Shows frames in a grid split into sticky-header sections, one section per inner list of Cell
 * objects. Each header is labelled by its section index. Each item loads its preview from the
 * app's assets through Universal Image Loader. A tap resolves the cell from the holder's current
 * position and hands it to NewPipActLoveFrames.instance.showMaskFragment.
 */
package com.valrivex.loveframes.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.custom.SquareImageView;
import com.valrivex.loveframes.model.Cell;
import com.valrivex.loveframes.ui.NewPipActLoveFrames;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.ImageLoader;

public class FrameGridAdapter extends StickyHeaderGridAdapter {
    /**
     * One inner list per section: the outer index picks the header text, and each inner list's
     * size is that section's item count, so no inner list may be null.
     */
    ArrayList<ArrayList<Cell>> groups;

    public static class FrameHeaderViewHolder extends HeaderViewHolder {
        TextView label;

        FrameHeaderViewHolder(View view) {
            super(view);
            this.label = view.findViewById(R.id.label);
        }
    }

    public class FrameItemViewHolder extends ItemViewHolder {
        SquareImageView preview;

        FrameItemViewHolder(View view) {
            super(view);
            this.preview = view.findViewById(R.id.ivFramePreview);
        }
    }

    public FrameGridAdapter(ArrayList<ArrayList<Cell>> arrayList) {
        this.groups = arrayList;
    }

    @Override
    public int getSectionCount() {
        return this.groups.size();
    }

    @Override
    public int getSectionItemCount(int section) {
        return this.groups.get(section).size();
    }

    /**
     * Section 0 is labelled "Magazine Pip"; any other section shows its index, so section 2 reads
     * "2 Pic pip".
     */
    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder headerViewHolder, int section) {
        ((FrameHeaderViewHolder) headerViewHolder).label.setText(section == 0 ? "Magazine Pip" : section + " Pic pip");
    }

    @Override
    public void onBindItemViewHolder(ItemViewHolder itemViewHolder, final int section, final int offset) {
        FrameItemViewHolder frameItemViewHolder = (FrameItemViewHolder) itemViewHolder;
        final Cell cell = this.groups.get(section).get(offset);
        ImageLoader.getInstance().displayImage(Uri.parse("assets://" + cell.getAssetPath()).toString(), frameItemViewHolder.preview);
        // A new listener is set on every bind, replacing the one left from the cell this recycled
        // row showed before.
        frameItemViewHolder.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tapped frame is looked up again from the holder at tap time, not taken from
                // the section and offset captured at bind time.
                int clickedSection = getAdapterPositionSection(itemViewHolder.getAdapterPosition());
                // The flat adapter position counts header rows as well, so the adapter's own
                // conversions turn it back into a section and an offset within that section.
                int clickedOffset = getItemSectionOffset(clickedSection, itemViewHolder.getAdapterPosition());
                // NewPipActLoveFrames.instance is read through a static field and must be non-null
                // whenever this grid can be tapped.
                NewPipActLoveFrames.instance.showMaskFragment(groups.get(clickedSection).get(clickedOffset));
            }
        });
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup, int i) {
        return new FrameHeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.new_pip_frame_list_header, viewGroup, false));
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int i) {
        // Header and item rows each use their own layout; the view type argument is not consulted.
        return new FrameItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.new_pip_frame_list_item, viewGroup, false));
    }
}
