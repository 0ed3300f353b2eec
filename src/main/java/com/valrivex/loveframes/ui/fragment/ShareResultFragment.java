/*
 * Shows the saved result: a thumbnail that shares the image when tapped, and the image's file
 * path. imageUri is a package-private field that must be set before the view is created; when it
 * is null, no thumbnail or path is shown and a tap shows a toast. Back removes this fragment
 * through NewPipActLoveFrames.
 */
package com.valrivex.loveframes.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.pattern.BitmapLoader;
import com.valrivex.loveframes.ui.NewPipActLoveFrames;

public class ShareResultFragment extends Fragment implements View.OnClickListener {
    /**
     * Not saved in the instance state, so a fragment re-created by the system starts with it null.
     */
    Uri imageUri;
    private String imagePath;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_editor_result_love, container, false);

        ImageButton shareImageButton = (ImageButton) v
                .findViewById(R.id.editor_share_image_button);
        shareImageButton.setOnClickListener(this);
        if (imageUri != null) {
            // The thumbnail replaces the button's image, so the image itself is the share control.
            shareImageButton.setImageBitmap(BitmapLoader.getInstance().loadThumbnail(getActivity(), imageUri, 10));
            // Resolved through BitmapLoader and kept for the text view below.
            imagePath = BitmapLoader.getInstance().getPath(getActivity(), imageUri);
            ((TextView) v.findViewById(R.id.editor_share_image_path_text_view)).setText(imagePath);
        }
        v.findViewById(R.id.editor_share_button_back).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.editor_share_button_back) {
            NewPipActLoveFrames.instance.removeFragment();
        } else if (id == R.id.editor_share_image_button) {
            try {
                if (imageUri != null) {
                    // ACTION_SEND with the URI as EXTRA_STREAM lets the user choose a receiving
                    // app for the image.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, imageUri);
                    // NEW_TASK starts the receiving app in its own task.
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(share);
                } else {
                    Toast.makeText(getActivity(), R.string.share_image_not_found, Toast.LENGTH_SHORT).show();
                }
            } catch (ActivityNotFoundException e) {

            }
        }
    }
}
