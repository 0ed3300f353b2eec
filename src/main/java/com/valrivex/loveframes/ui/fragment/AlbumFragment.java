/*
 * Lists the device's photo albums and opens the chosen one in a GalleryFragment that replaces this
 * fragment in the activity's main container. The adapter is created empty in onCreate and refilled
 * from BitmapLoader on every onResume, so the list follows albums added while the screen was away.
 * The finishOnBack flag is passed on to the gallery as its directPick flag, and it also decides
 * the bottom placeholder and what the back button does. All navigation goes through the static
 * NewPipActLoveFrames.instance, so that activity must be set before any click arrives.
 */
package com.valrivex.loveframes.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.adapters.AlbumListAdapter;
import com.valrivex.loveframes.pattern.BitmapLoader;
import com.valrivex.loveframes.ui.NewPipActLoveFrames;

public class AlbumFragment extends Fragment implements View.OnClickListener {
    ListView albumList = null;
    AlbumListAdapter albumAdapter = null;

    /**
     * True when this screen was opened only to pick an image; back then removes the fragment, and
     * the gallery it opens loads the tapped image straight as background.
     */
    private boolean finishOnBack = false;

    /**
     * The flag lives in the field, not in the arguments; the saved state keeps it for a fragment
     * re-created by the system.
     */
    public static final AlbumFragment newInstance(boolean finishOnBack) {
        AlbumFragment fragment = new AlbumFragment();
        fragment.finishOnBack = finishOnBack;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment re-created by the system gets its flag back from onSaveInstanceState.
        if (savedInstanceState != null) {
            finishOnBack = savedInstanceState.getBoolean("finishOnBack");
        }
        // Built with null data; it holds no albums until onResume calls setAlbums.
        albumAdapter = new AlbumListAdapter(getActivity(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_gallery_album_love, container, false);
        albumList = v.findViewById(R.id.gallery_album_list_view);

        albumList.setAdapter(albumAdapter);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The album's own name becomes the gallery's title, and finishOnBack carries over
                // as the gallery's directPick flag.
                GalleryFragment galleryFragment = GalleryFragment.newInstance(finishOnBack, albumAdapter.getAlbum(position), albumAdapter.getAlbum(position).name);
                FragmentTransaction fragmentTransaction = NewPipActLoveFrames.instance.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_fragment_container, galleryFragment);
                fragmentTransaction.commit();
                // The activity tracks the visible fragment itself; the transaction does not update
                // currentFragment.
                NewPipActLoveFrames.instance.currentFragment = galleryFragment;
            }
        });

        // The placeholder is hidden in pick mode, matching the gallery, which also hides its
        // bottom area when directPick is set.
        if (finishOnBack) {
            v.findViewById(R.id.gallery_album_bottom_placeholder).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.gallery_album_bottom_placeholder).setVisibility(View.VISIBLE);
        }

        v.findViewById(R.id.gallery_album_button_back).setOnClickListener(this);
        v.findViewById(R.id.gallery_album_button_ok).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.gallery_album_button_back) {
            // Pick mode removes this fragment; otherwise an empty preview leads home and a filled
            // one falls back to the activity's back handling.
            if (finishOnBack) {
                NewPipActLoveFrames.instance.removeFragment();
            } else if (NewPipActLoveFrames.instance.isPreviewEmpty) {
                NewPipActLoveFrames.instance.showHomeFragment();
            } else {
                NewPipActLoveFrames.instance.onBackPressed();
            }
        } else if (id == R.id.gallery_album_button_ok) {
            NewPipActLoveFrames.instance.saveImage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("finishOnBack", finishOnBack);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The albums are re-queried on each resume, then the list is redrawn.
        albumAdapter.setAlbums(BitmapLoader.getInstance().loadAlbums(getActivity()));
        albumAdapter.notifyDataSetChanged();
    }
}
