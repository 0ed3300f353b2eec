/*
 * Shows the frame patterns from PatternTable.createGrid as groups under sticky headers in a
 * three-column grid handled by FrameGridAdapter. The close button hands back navigation to
 * NewPipActLoveFrames.
 */
package com.valrivex.loveframes.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.adapters.FrameGridAdapter;
import com.valrivex.loveframes.model.Cell;
import com.valrivex.loveframes.pattern.PatternTable;
import com.valrivex.loveframes.ui.NewPipActLoveFrames;

import java.util.ArrayList;

public class NewFrameFragment extends Fragment implements View.OnClickListener {
    /**
     * Each inner list is one group under a header; it is replaced by a freshly built table each
     * time the view is created.
     */
    private ArrayList<ArrayList<Cell>> frameGroups = new ArrayList<>();
    private StickyHeaderGridLayoutManager layoutManager;
    private RecyclerView frameRecycler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_new_pip_frame_love, container, false);
        v.findViewById(R.id.close_new_pip_activity).setOnClickListener(this);
        frameRecycler = v.findViewById(R.id.recycler);

        // Three columns per row within each group.
        layoutManager = new StickyHeaderGridLayoutManager(3);
        // The header overlaps the row below it by the header shadow's size, so the shadow is drawn
        // over the first row.
        layoutManager.setHeaderBottomOverlapMargin(getResources().getDimensionPixelSize(R.dimen.header_shadow_size));
        frameGroups = PatternTable.createGrid();

        frameRecycler.setLayoutManager(layoutManager);
        frameRecycler.setAdapter(new FrameGridAdapter(frameGroups));

        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_new_pip_activity) {
            // Closing uses the activity's own back handling instead of removing this fragment
            // directly.
            NewPipActLoveFrames.instance.onBackPressed();
        }
    }
}
