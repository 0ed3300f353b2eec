/*
 * Shows the images of one album in a grid and sends a tapped image to NewPipActLoveFrames. The URI
 * list is loaded once in onCreate from BitmapLoader for the album, and a tap indexes that list by
 * grid position. With directPick set, a tap loads the image straight as background; otherwise it
 * animates to the preview from the tapped cell's screen position and size. On re-creation, the
 * album is rebuilt from its saved name and bucket id, and the list is loaded again.
 */
package com.valrivex.loveframes.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.adapters.ImageGridAdapter;
import com.valrivex.loveframes.model.Album;
import com.valrivex.loveframes.pattern.BitmapLoader;
import com.valrivex.loveframes.ui.NewPipActLoveFrames;

import java.util.List;

public class GalleryFragment extends Fragment implements View.OnClickListener {

    GridView imageGrid;
    private String title;
    /**
     * Filled in onCreate and indexed by grid position on tap, so the grid must show the images in
     * this order.
     */
    public List<Uri> imageUris;
    Album album;

    /**
     * Chooses between loading the tapped image as background directly and animating it into the
     * preview; it also hides the OK button.
     */
    private boolean directPick = false;

    /**
     * Fields are set directly rather than through arguments, and the saved state keeps them for a
     * fragment re-created by the system. album is read in onCreate, so it must be set before the
     * fragment is added.
     */
    public static final GalleryFragment newInstance(boolean directPick, Album album, String title) {
        GalleryFragment fragment = new GalleryFragment();
        fragment.directPick = directPick;
        fragment.album = album;
        fragment.title = title;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            directPick = savedInstanceState.getBoolean("directPick");
            title = savedInstanceState.getString("title");
            // The album is rebuilt from its name and bucket id only, the two values saved in
            // onSaveInstanceState.
            album = new Album(savedInstanceState.getString("albumName"), savedInstanceState.getString("bucketId"));
        }
        // Loaded once per creation; unlike the album list, it is not refreshed in onResume.
        imageUris = BitmapLoader.getInstance().loadImages(getActivity(), album);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_gallery_love, container, false);

        imageGrid = v.findViewById(R.id.gallery_grid);
        // The adapter receives the fragment itself rather than the list.
        imageGrid.setAdapter(new ImageGridAdapter(this));
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isDirectPick()) {
                    NewPipActLoveFrames.instance.loadBackground(imageUris.get(position), null);
                } else {
                    // Filled with the image view's on-screen x and y.
                    int[] loc = new int[2];
                    view.findViewById(R.id.item_image_view).getLocationOnScreen(loc);
                    // The array order is width, height minus 30 px, x, y; for example, a 200 by
                    // 230 cell at (40, 500) gives {200, 200, 40, 500}.
                    NewPipActLoveFrames.instance.animateToPreview(imageUris.get(position), new int[]{
                            view.findViewById(R.id.item_image_view).getWidth(),
                            view.findViewById(R.id.item_image_view).getHeight() - 30,
                            loc[0],
                            loc[1]});
                }
            }
        });

        ((TextView) v.findViewById(R.id.gallery_top_text_view)).setText(title);
        v.findViewById(R.id.gallery_button_back).setOnClickListener(this);
        v.findViewById(R.id.gallery_button_ok).setOnClickListener(this);


        // Pick mode hides both the bottom placeholder and the OK button.
        if (directPick) {
            v.findViewById(R.id.gallery_bottom_placeholder).setVisibility(View.GONE);
            v.findViewById(R.id.gallery_button_ok).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.gallery_bottom_placeholder).setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("directPick", directPick);
        outState.putString("title", title);
        // album must be non-null here; it comes from newInstance or from a restored state.
        outState.putString("albumName", album.name);
        outState.putString("bucketId", album.bucketId);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.gallery_button_back) {
            // Back always defers to the activity, unlike the album screen, which branches on its
            // flag.
            NewPipActLoveFrames.instance.onBackPressed();
        } else if (id == R.id.gallery_button_ok) {
            NewPipActLoveFrames.instance.saveImage();
        }
    }

    public boolean isDirectPick() {
        return directPick;
    }
}
