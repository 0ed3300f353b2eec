/*
 * Crops one image to a square inside CropImageActLoveFrames and returns the result as a cache-file
 * URI. onViewCreated picks the source: saved state, then the activity's cropUri, then the launcher
 * background drawable. Done runs the chain showProgress, cropToBitmap, cropListener, prepareSave
 * to the fixed cache file, then saveListener, which removes the dialog and hands the URI to the
 * activity. onActivityResult swaps in a newly picked image for request codes 10011 and 10012. The
 * instance is retained across configuration changes, and the crop frame and source URI are also
 * written to the saved state.
 */
package com.valrivex.loveframes.ui.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.util.AdConfig;
import com.valrivex.loveframes.cropimgViewLove.CropImageView;
import com.valrivex.loveframes.cropimgViewLove.CropLoadRequest;
import com.valrivex.loveframes.cropimgViewLove.CropSaveRequest;
import com.valrivex.loveframes.cropimgViewLove.callback.BitmapCropListener;
import com.valrivex.loveframes.cropimgViewLove.callback.CropLoadListener;
import com.valrivex.loveframes.cropimgViewLove.callback.CropSaveListener;
import com.valrivex.loveframes.cropimgViewLove.util.PickResultParser;
import com.valrivex.loveframes.ui.CropImageActLoveFrames;

import java.io.File;

public class CropFragment extends Fragment {
    private CropImageView cropImageView;
    /**
     * Only the save step reads this; the output file name does not depend on it.
     */
    private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
    /**
     * Frame passed to each load request; null when nothing was restored or a new image was just
     * picked.
     */
    private RectF cropRect = null;
    /**
     * Image being cropped; startCrop crops from this URI, so it must be set before Done is
     * pressed.
     */
    private Uri sourceUri = null;

    /**
     * Shared by the four buttons wired in bindViews. The cancel branch casts the host, so this
     * fragment works only inside CropImageActLoveFrames.
     */
    private final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.buttonCancel:
                    ((CropImageActLoveFrames) getActivity()).cancelCrop();
                    return;
                case R.id.buttonDone:
                    startCrop();
                    return;
                case R.id.buttonRotateLeft:
                    cropImageView.rotate(CropImageView.RotateDirection.ROTATE_M90D);
                    return;
                case R.id.buttonRotateRight:
                    cropImageView.rotate(CropImageView.RotateDirection.ROTATE_90D);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Load results are ignored; no progress dialog is tied to loading, so a failed load leaves the
     * view as it was.
     */
    private final CropLoadListener loadListener = new CropLoadListener() {
        @Override
        public void onLoadComplete() {

        }

        @Override
        public void onLoadFailed(Throwable e) {

        }
    };

    private final BitmapCropListener cropListener = new BitmapCropListener() {
        @Override
        public void onBitmapCropped(Bitmap bitmap) {
            // Called after a successful crop. The bitmap is saved in outputFormat to the cache
            // file, and saveListener finishes the flow; once the screen is gone nothing is saved.
            if (!isAdded()) {
                return;
            }
            CropSaveRequest saveRequest = cropImageView.prepareSave(bitmap);
            saveRequest.setOutputFormat(outputFormat);
            saveRequest.saveTo(getOutputUri(), saveListener);
        }

        @Override
        public void onCropFailed(Throwable th) {
            // A failed crop only removes the dialog, and the activity receives no result.
            dismissProgress();
        }
    };
    private final CropSaveListener saveListener = new CropSaveListener() {
        @Override
        public void onSaveComplete(Uri uri) {
            // Both outcomes remove the dialog shown by startCrop; only success passes the URI to
            // the activity, if the fragment is still in it.
            dismissProgress();
            if (isAdded()) {
                ((CropImageActLoveFrames) getActivity()).setCroppedResult(uri);
            }
        }

        @Override
        public void onSaveFailed(Throwable th) {
            dismissProgress();
        }
    };

    /**
     * Each crop writes the same file name in the cache directory, so a new crop overwrites the
     * previous result.
     */
    public static Uri getCacheCropUri(Context context) {
        return Uri.fromFile(new File(context.getCacheDir(), "cropped"));
    }

    public static CropFragment newInstance() {
        CropFragment cropFragment = new CropFragment();
        cropFragment.setArguments(new Bundle());
        return cropFragment;
    }

    /**
     * The format argument is not read, so every format maps to the same cache file.
     */
    public static Uri getOutputUri(Context context, Bitmap.CompressFormat compressFormat) {
        return getCacheCropUri(context);
    }

    private void bindViews(View view) {
        this.cropImageView = view.findViewById(R.id.cropImageView);
        view.findViewById(R.id.buttonCancel).setOnClickListener(this.buttonListener);
        view.findViewById(R.id.buttonRotateLeft).setOnClickListener(this.buttonListener);
        view.findViewById(R.id.buttonRotateRight).setOnClickListener(this.buttonListener);
        view.findViewById(R.id.buttonDone).setOnClickListener(this.buttonListener);
        // The banner is looked up in the same layout as the crop view.
        loadAd(view.findViewById(R.id.adView));
    }

    /**
     * The dialog goes up first and comes down in saveListener once the cropped bitmap is saved,
     * or in cropListener if the crop fails.
     */
    public void startCrop() {
        showProgress();
        this.cropImageView.cropToBitmap(this.sourceUri).execute(this.cropListener);
    }

    /**
     * Finds the dialog by the same "ProgressDialog" tag that showProgress adds it with. Save
     * callbacks may arrive after the state was saved, hence commitAllowingStateLoss; a detached
     * fragment returns early.
     */
    public void dismissProgress() {
        if (isAdded()) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                return;
            }
            ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag("ProgressDialog");
            if (progressDialogFragment != null) {
                FragmentTransaction ftm = getFragmentManager().beginTransaction();
                ftm.remove(progressDialogFragment);
                ftm.commitAllowingStateLoss();
            }
        }
    }

    /**
     * When AdConfig says no ads, the banner is hidden instead of loaded. The listener only logs
     * each banner event, so an ad failure does not affect cropping.
     */
    public void loadAd(AdView adView) {
        if (AdConfig.shouldShowAds(getContext())) {
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice("7B4C5B176661F1AB4268D55F5DFAC92B");
            builder.addTestDevice("16F57A66A5B2EEE6A850207082D855A8");
            adView.loadAd(builder.build());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    Log.e("ADSTAG", "Banner onAdClosed()");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Log.e("ADSTAG", "Banner onAdFailedToLoad()" + i);
                }

                @Override
                public void onAdLeftApplication() {
                    Log.e("ADSTAG", "Banner onAdLeftApplication()");
                }

                @Override
                public void onAdLoaded() {
                    Log.e("ADSTAG", "Banner onAdLoaded()");
                }

                @Override
                public void onAdOpened() {
                    Log.e("ADSTAG", "Banner onAdOpened()");
                }
            });
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Calls getFragmentManager without a null check, so it must run while the fragment is
     * attached, as it does from the Done button.
     */
    public void showProgress() {
        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance();
        FragmentTransaction ftm = getFragmentManager().beginTransaction();
        ftm.add(progressDialogFragment, "ProgressDialog");
        ftm.commitAllowingStateLoss();
    }

    /**
     * Resolves to the same cache file as getCacheCropUri for this fragment's context.
     */
    public Uri getOutputUri() {
        return getOutputUri(getContext(), this.outputFormat);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result other than RESULT_OK keeps the current image.
        if (resultCode == Activity.RESULT_OK) {
            // A new image starts with no stored frame, so the old image's frame is not applied to
            // it.
            this.cropRect = null;
            Uri uri;
            // Code 10011 takes the URI straight from the intent, 10012 goes through
            // PickResultParser, and any other code returns without changing the image.
            if (requestCode != 10011) {
                if (requestCode != 10012) {
                    return;
                }
                uri = PickResultParser.parse(getContext(), intent);
            } else {
                uri = intent.getData();
            }
            this.sourceUri = uri;
            // Same load steps as onViewCreated, now with a null frame and auto zoom.
            CropLoadRequest loadRequest = this.cropImageView.prepareLoad(this.sourceUri);
            loadRequest.setRect(this.cropRect);
            loadRequest.setAutoZoom(true);
            loadRequest.execute(this.loadListener);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The retained instance keeps sourceUri and cropRect across activity re-creation, even
        // before the bundle is read.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with no parent, so the root's layout params from the XML are not applied until
        // the view is attached.
        return layoutInflater.inflate(R.layout.frag_crop_image_pip_love, null, false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Both values come from the view rather than from the fields, so the saved frame is the
        // one currently on screen.
        bundle.putParcelable("FrameRect", this.cropImageView.getActualCropRect());
        bundle.putParcelable("SourceUri", this.cropImageView.getSourceUri());
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        bindViews(view);
        // Restored values take priority over the activity's cropUri below.
        if (bundle != null) {
            this.cropRect = bundle.getParcelable("FrameRect");
            this.sourceUri = bundle.getParcelable("SourceUri");
        }
        // Without a restored source the activity's image is cropped; without either the launcher background is shown
        if (this.sourceUri == null) {
            this.sourceUri = ((CropImageActLoveFrames) getActivity()).cropUri;
        }
        if (this.sourceUri == null) {
            this.sourceUri = getResourceUri(getContext(), R.drawable.ic_launcher_background);
            Log.e("crop", "mSourceUri = " + sourceUri);
        }
        CropLoadRequest loadRequest = this.cropImageView.prepareLoad(this.sourceUri);
        loadRequest.setRect(this.cropRect);
        loadRequest.setAutoZoom(true);
        loadRequest.execute(this.loadListener);
        // Square mode is set after the load request is issued.
        this.cropImageView.setCropMode(CropImageView.CropMode.SQUARE);

    }

    /**
     * Builds an android.resource URI from the resource's package, type and entry names, so any
     * resource id can be loaded like a content URI.
     */
    public static Uri getResourceUri(Context context, int i) {
        Resources resources = context.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + resources.getResourcePackageName(i)
                + '/' + resources.getResourceTypeName(i)
                + '/' + resources.getResourceEntryName(i));
    }
}
