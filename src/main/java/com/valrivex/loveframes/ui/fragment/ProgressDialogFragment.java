/*
 * Shows a spinner tinted with the accent colour in a title-less, transparent, non-cancelable
 * dialog. Cancel, outside touches and the back and search keys are all disabled, so the dialog
 * ends only when code removes it; CropFragment adds and removes it under the "ProgressDialog" tag.
 */
package com.valrivex.loveframes.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;

public class ProgressDialogFragment extends DialogFragment {
    public static ProgressDialogFragment newInstance() {
        // An empty arguments bundle is attached; no values are passed in.
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.setArguments(new Bundle());
        return progressDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without a parent; the dialog window supplies the container.
        View view = layoutInflater.inflate(R.layout.frag_progress_dialog_love, null, false);

        ((ProgressBar) view.findViewById(R.id.progress)).getIndeterminateDrawable().setColorFilter(
                getContext().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        // The no-title feature must be requested before content is set, and onCreateDialog runs
        // before that. The background is fully transparent, so only the layout shows.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Turns off cancel by the back key and outside touches; the key listener below also covers
        // search.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Swallow the back and search keys so the dialog cannot be dismissed
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes the event; any other key goes on to normal handling.
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
        return dialog;
    }
}
