/*
 * Builds a picture-in-picture photo editor screen. A photo passed in the intent is squared and
 * copied three times: one copy feeds the back layer, one the movable overlay, and one is kept as
 * the original background. LoadFrameTask cuts the frame's opaque area out of the processed photo
 * for backFrameView, scales the overlay into movView and shows the frame in mainFrameView. It
 * leaves frameBitmap set, and background changes and newly picked photos rebuild the back layer
 * from it, so they need a finished load first. Stickers come from fourteen parallel category
 * arrays, read from downloaded files online and from files found on storage offline. Saving draws
 * stickerView into a JPEG and then opens the share screen.
 */
package com.valrivex.loveframes.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.StickerViewPIP.DrawableSticker;
import com.valrivex.loveframes.StickerViewPIP.StickerItem;
import com.valrivex.loveframes.StickerViewPIP.StickerView;
import com.valrivex.loveframes.adapters.BackgroundAdapter;
import com.valrivex.loveframes.adapters.FilterStyleAdapter;
import com.valrivex.loveframes.adapters.StickerCategoryAdapter;
import com.valrivex.loveframes.adapters.StickerListAdapter;
import com.valrivex.loveframes.listeners.FrameSelectListener;
import com.valrivex.loveframes.listeners.ItemClickListener;
import com.valrivex.loveframes.util.AdConfig;
import com.valrivex.loveframes.util.EventTracker;
import com.valrivex.loveframes.custom.CustomTextViewLove;
import com.valrivex.loveframes.custom.PipTouchListener;
import com.valrivex.loveframes.custom.TintableImageView;
import com.valrivex.loveframes.model.FrameItem2;
import com.valrivex.loveframes.model.StickerCategory;
import com.valrivex.loveframes.model.StickerFile;
import com.valrivex.loveframes.pattern.BitmapLoader;
import com.valrivex.loveframes.pattern.CrashRestartHandler;
import com.valrivex.loveframes.pattern.StringUtils;
import com.wang.avi.AVLoadingIndicatorView;

import lib.downloader.Downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PIPMakingLoveFramesAct extends PhotoEditorActivity implements View.OnClickListener {
    RelativeLayout pipLayout;
    /**
     * Three stacked layers: backFrameView shows the cut-out back image, movView shows the overlay
     * photo and takes touches through PipTouchListener, and mainFrameView shows the frame picture
     * on top.
     */
    ImageView backFrameView, movView, mainFrameView;
    RecyclerView pipStyleList, backChangeList;
    FilterStyleAdapter frameAdapter;
    private TabLayout tabLayout;
    LinearLayout thirdDivisionPanel;
    AppCompatImageView closeButton;
    AppCompatImageView checkMarkButton;
    View moduleTabView, stickersTabView, backChangeTabView;
    /**
     * Display density truncated to an int in onCreate, so a density of 2.75 becomes 2;
     * LoadFrameTask multiplies frame pixel sizes by it.
     */
    int screenDensity;
    /**
     * Density copied from the scaled frame bitmap in LoadFrameTask and applied to the resource
     * frame bitmap in onPostExecute, so both layers are measured alike.
     */
    int frameDensity = 0;
    /**
     * imageFrames and imageThumbs are indexed together by selectedStyle: the imageFrames entry
     * supplies the cut shape and the imageThumbs entry the visible frame. styleFrames feeds the
     * style picker list.
     */
    public ArrayList<FrameItem2> imageFrames, imageThumbs, styleFrames;
    /**
     * Index into imageFrames, imageThumbs and styleFrames; it starts from the "Style" extra and
     * changes only through selectFrame.
     */
    int selectedStyle = 0;
    Bitmap sourceBitmap = null;
    String fromScreen = "";
    /**
     * resultBitmap holds the back layer, backgroundBitmap the untouched original photo,
     * blurSourceBitmap the input to blurBitmap, and overlayBitmap the photo shown in movView.
     */
    Bitmap resultBitmap, backgroundBitmap, blurSourceBitmap, overlayBitmap;
    /**
     * frameBitmap is the scaled frame shape that every back-layer rebuild cuts with; maskBitmap is
     * dropped after each load.
     */
    Bitmap frameBitmap, frameSourceBitmap, maskBitmap;
    /**
     * savedUri is replaced only when addImageToGallery returns a non-null Uri, so a failed lookup
     * keeps the previous save's Uri for the share screen.
     */
    Uri savedUri;
    /**
     * savedFileName names the last JPEG written by this activity instance, so the next save can
     * delete it first.
     */
    String savedFileName, selectedImagePath;
    CustomTextViewLove saveButton;
    StickerView stickerView;
    StickerItem currentSticker;
    /**
     * Incremented for each sticker picked from the list and reset to zero in onStickerTouchedDown;
     * no other code here reads it.
     */
    int stickerChangeCount;
    StickerCategoryAdapter categoryAdapter;
    StickerListAdapter stickerAdapter;
    ArrayList<StickerCategory> categories;
    List<StickerFile> stickerItems = new ArrayList<>();
    RecyclerView categoryList, stickerList;
    /**
     * Remote-style paths of the category opened last, rebuilt by loadCategoryStickers; the online
     * sticker click reads it by the clicked position.
     */
    public ArrayList<String> stickerPaths;
    /**
     * Name of the category opened last; both branches of the sticker click match it
     * case-insensitively against the fourteen names and use it as the storage subfolder.
     */
    String currentCategory = "";

    /**
     * categoryNames, categoryFolders, categoryPrefixes, categoryIconIds and categoryCounts are
     * parallel arrays filled by buildCategories; every index used with one is used with the
     * others.
     */
    String[] categoryNames = new String[0];
    public String defaultImagePath;
    String[] categoryFolders = new String[0];
    String[] categoryPrefixes = new String[0];

    Integer[] categoryIconIds = new Integer[0];
    Integer[] categoryCounts = new Integer[0];
    /**
     * The two animations are reloaded on every toggleSlidePanel call, so these fields only hold
     * the latest one.
     */
    public Animation slideUpAnim, slideDownAnim;
    /**
     * Shown while a frame loads or an image saves, and hidden again in each task's onPostExecute.
     */
    public AVLoadingIndicatorView loadingIndicator;

    /**
     * Set from the result intent for request codes 1 and 2; for code 2 it is also the Uri whose
     * persistable permission is taken.
     */
    Uri pickedUri = null;

    /**
     * Starts a chooser over the gallery pick intent with request code 1, which onActivityResult
     * routes to getRealPathFromUri and then processSelectedImage.
     */
    private void openImagePicker() {
        Intent pickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickerIntent.setType("image/*");
        String pickTitle = getString(R.string.txt_select_picture);
        Intent chooser = Intent.createChooser(pickerIntent, pickTitle);
        startActivityForResult(chooser, 1);
    }

    /**
     * Fills the parallel category arrays before building anything, since buildStickerItems reads
     * them; every array must hold the same number of entries as categoryIconIds, which sets the
     * loop length.
     */
    private ArrayList<StickerCategory> buildCategories() {
        categoryNames = new String[]
                {
                        "Love", "Birthday", "Cartoon",
                        "Festival", "Comic", "Decorative",
                        "Emoji", "Food", "Glasses",
                        "Magic", "Panda", "PopArt",
                        "Socialize", "Space"
                };

        categoryFolders = new String[]{"/PIPStickers/sticker_love/", "/PIPStickers/sticker_Birthday/", "/PIPStickers/sticker_cartton/", "/PIPStickers/sticker_festival/", "/PIPStickers/cosmic/", "/PIPStickers/decorative/", "/PIPStickers/sticker_emoji/", "/PIPStickers/food/", "/PIPStickers/glasses/", "/PIPStickers/magic/", "/PIPStickers/panda/", "/PIPStickers/popart/", "/PIPStickers/socialize/", "/PIPStickers/space/"};

        categoryPrefixes = new String[]{"", "", "", "", "comic_", "decorative_", "", "food_", "glasses_", "magic_", "panda_", "popart_", "socialize_", "space_"};

        categoryIconIds = new Integer[]{R.drawable.ic_category_1, R.drawable.ic_category_2, R.drawable.ic_category_3, R.drawable.ic_category_4, R.drawable.ic_category_5, R.drawable.ic_category_6, R.drawable.ic_category_7, R.drawable.ic_category_8, R.drawable.ic_category_9, R.drawable.ic_category_10, R.drawable.ic_category_11, R.drawable.ic_category_12, R.drawable.ic_category_13, R.drawable.ic_category_14};
        // Number of stickers in each category; sticker files are numbered from 1 up to this count,
        // so Comic's 8 gives comic_1.png to comic_8.png.
        categoryCounts = new Integer[]{116, 61, 79, 47, 8, 10, 46, 14, 6, 30, 9, 14, 13, 9};

        ArrayList<StickerCategory> result = new ArrayList<>();

        // Each category gets its remote-style sticker list, its icon and its name;
        // loadCategoryStickers later replaces an entry when that category is opened.
        for (int i = 0; i < categoryIconIds.length; i++) {
            StickerCategory category = new StickerCategory();
            category.setStickerFiles(buildStickerItems(i));
            category.setIcon(getResources().getDrawable(categoryIconIds[i]));
            category.setName(categoryNames[i]);
            result.add(category);
        }

        return result;
    }

    /**
     * Adds three custom tabs in a fixed order, module, stickers and back change, so they sit at
     * positions 0, 1 and 2, which the tab listener in onCreate matches.
     */
    private void setupTabs() {
        moduleTabView = LayoutInflater.from(this).inflate(R.layout.custom_tab_love, null);
        CustomTextViewLove content = moduleTabView.findViewById(R.id.text);
        TintableImageView modulePanelImage = moduleTabView.findViewById(R.id.image);
        content.setText(getString(R.string.txt_module));
        modulePanelImage.setImageResource(R.drawable.ic_module);
        tabLayout.addTab(tabLayout.newTab().setCustomView(moduleTabView));

        stickersTabView = LayoutInflater.from(this).inflate(R.layout.custom_tab_love, null);
        content = stickersTabView.findViewById(R.id.text);
        modulePanelImage = stickersTabView.findViewById(R.id.image);
        content.setText(getString(R.string.txt_stickers));
        modulePanelImage.setImageResource(R.drawable.ic_stickers);
        tabLayout.addTab(tabLayout.newTab().setCustomView(stickersTabView));

        backChangeTabView = LayoutInflater.from(this).inflate(R.layout.custom_tab_love, null);
        content = backChangeTabView.findViewById(R.id.text);
        modulePanelImage = backChangeTabView.findViewById(R.id.image);
        content.setText(getString(R.string.txt_back_change));
        modulePanelImage.setImageResource(R.drawable.ic_backchange);
        tabLayout.addTab(tabLayout.newTab().setCustomView(backChangeTabView));
    }

    /**
     * Keeps stickers unlocked and constrained to the view. Only touch-down and delete events
     * change state here; the other callbacks only log.
     */
    private void setupStickerListener() {
        stickerView.setLocked(false);
        stickerView.setConstrained(true);
        stickerView.setStickerListener(new StickerView.StickerListener() {
            @Override
            public void onStickerClicked(StickerItem sticker) {
                Log.e("TAG", "onStickerClicked");
            }

            @Override
            public void onStickerDragFinished(StickerItem sticker) {
                Log.e("TAG", "onStickerDragFinished");
            }

            @Override
            public void onStickerTouchedDown(StickerItem sticker) {
                // Forwards to the activity method, which records the touched sticker and unlocks
                // the view after a save.
                PIPMakingLoveFramesAct.this.onStickerTouchedDown(sticker);
            }

            @Override
            public void onStickerAdded(StickerItem sticker) {
                Log.e("TAG", "onStickerAdded");
            }

            @Override
            public void onStickerDeleted(StickerItem sticker) {
                // Removes currentSticker from the view and moves the selection to the last
                // remaining sticker.
                PIPMakingLoveFramesAct.this.clearSelectedSticker();
                Log.e("TAG", "onStickerDeleted");
            }

            @Override
            public void onDoubleTapped(StickerItem sticker) {
                Log.e("TAG", "onDoubleTapped: double tap will be with two click");
            }

            @Override
            public void onStickerZoomFinished(StickerItem sticker) {
                Log.e("TAG", "onStickerZoomFinished");
            }
        });
    }

    /**
     * Needs categoryList and stickerList with layout managers already set, which onCreate does
     * first. A category click loads its stickers, then slides the panel up.
     */
    private void setupStickerLists() {
        categories = buildCategories();
        categoryAdapter = new StickerCategoryAdapter(this, categories, new ItemClickListener() {
            public void onItemClick(View view, int itemPosition) {
                loadCategoryStickers(itemPosition);
                // The panel opens with its sticker grid scrolled back to the top.
                toggleSlidePanel(thirdDivisionPanel, stickerList, true);
            }
        });
        categoryList.setAdapter(categoryAdapter);

        stickerAdapter = new StickerListAdapter(this, stickerItems, currentCategory);
        stickerAdapter.setClickListener(new StickerListAdapter.StickerClickListener() {
            @Override
            public void onItemClick(View view, int itemPosition) {
                // The panel starts sliding down before the sticker is added, so the grid closes
                // even when loading the file fails.
                toggleSlidePanel(thirdDivisionPanel, stickerList, false);
                stickerChangeCount++;
                // Online, the sticker is added from its downloaded file. The file name is the remote
                // path with baseUrl and the category folder removed, keeping the prefix and
                // ".png", e.g. "comic_3.png". currentCategory must be one of the fourteen names
                // here, otherwise fileName stays null.
                if (AdConfig.isOnline(PIPMakingLoveFramesAct.this)) {
                    String fileName = null;
                    if (currentCategory.equalsIgnoreCase("Love")) {
                        fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/sticker_love/", "");
                    } else {
                        if (currentCategory.equalsIgnoreCase("Birthday")) {
                            fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/sticker_Birthday/", "");
                        } else {
                            if (currentCategory.equalsIgnoreCase("Cartoon")) {
                                fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/sticker_cartton/", "");
                            } else {
                                if (currentCategory.equalsIgnoreCase("Festival")) {
                                    fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/sticker_festival/", "");
                                } else {
                                    if (currentCategory.equalsIgnoreCase("Comic")) {
                                        fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/cosmic/", "");
                                    } else {
                                        if (currentCategory.equalsIgnoreCase("Decorative")) {
                                            fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/decorative/", "");
                                        } else {
                                            if (currentCategory.equalsIgnoreCase("Emoji")) {
                                                fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/sticker_emoji/", "");
                                            } else {
                                                if (currentCategory.equalsIgnoreCase("Food")) {
                                                    fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/food/", "");
                                                } else {
                                                    if (currentCategory.equalsIgnoreCase("Glasses")) {
                                                        fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/glasses/", "");
                                                    } else {
                                                        if (currentCategory.equalsIgnoreCase("Magic")) {
                                                            fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/magic/", "");
                                                        } else {
                                                            if (currentCategory.equalsIgnoreCase("Panda")) {
                                                                fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/panda/", "");
                                                            } else {
                                                                if (currentCategory.equalsIgnoreCase("PopArt")) {
                                                                    fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/popart/", "");
                                                                } else {
                                                                    if (currentCategory.equalsIgnoreCase("Socialize")) {
                                                                        fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/socialize/", "");
                                                                    } else {
                                                                        if (currentCategory.equalsIgnoreCase("Space")) {
                                                                            fileName = stickerPaths.get(itemPosition).replace(baseUrl + "/PIPStickers/space/", "");
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Same folder and file name that loadCategoryStickers checks offline, so a
                    // file found here is also listed when the device is later offline.
                    File imgFile = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_sticker) + "/" + currentCategory, fileName);

                    // A sticker whose file is not yet on storage is not added; the user gets the
                    // not-loaded message instead.
                    if (imgFile.exists()) {
                        String imagePath = imgFile.getAbsolutePath();

                        Uri imageUri;
                        // Below Android O the file is read through a file Uri; from O on a
                        // FileProvider content Uri is built for the same file. Both are then
                        // opened through the content resolver.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            imageUri = Uri.fromFile(new File(imagePath));
                        } else {
                            imageUri = FileProvider.getUriForFile(PIPMakingLoveFramesAct.this, "com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.provider", new File(imagePath));
                        }

                        // The stream is closed by try-with-resources; read errors show their
                        // message and no sticker is added.
                        try (InputStream is = getContentResolver().openInputStream(imageUri)) {
                            Drawable d = Drawable.createFromStream(is, imageUri.toString());
                            stickerView.addSticker(new DrawableSticker(d));
                        } catch (IOException e) {
                            Toast.makeText(PIPMakingLoveFramesAct.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(PIPMakingLoveFramesAct.this, getString(R.string.txt_image_is_not_load_yet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Offline, itemPosition indexes the adapter's current list.
                    // loadCategoryStickers fills that list with absolute paths of files found on
                    // storage. path stays null when currentCategory matches none of the names.
                    String path = null;
                    // Offline, the adapter list holds only files found on storage, so itemPosition
                    // 0 is the first existing file, not necessarily sticker 1.
                    if (currentCategory.equalsIgnoreCase("Love") || currentCategory.equalsIgnoreCase("Birthday") || currentCategory.equalsIgnoreCase("Cartoon") || currentCategory.equalsIgnoreCase("Festival") || currentCategory.equalsIgnoreCase("Comic") || currentCategory.equalsIgnoreCase("Decorative") || currentCategory.equalsIgnoreCase("Emoji") || currentCategory.equalsIgnoreCase("Food") || currentCategory.equalsIgnoreCase("Glasses") || currentCategory.equalsIgnoreCase("Magic") || currentCategory.equalsIgnoreCase("Panda") || currentCategory.equalsIgnoreCase("PopArt") || currentCategory.equalsIgnoreCase("Socialize") || currentCategory.equalsIgnoreCase("Space")) {
                        List<StickerFile> stickers = stickerAdapter.getStickers();
                        StickerFile item = stickers.get(itemPosition);
                        path = item.getPath();
                    }
                    // The absolute storage path becomes a file Uri and is read like the online
                    // branch.
                    Uri imageUri = Uri.fromFile(new File(path));
                    try (InputStream is = getContentResolver().openInputStream(imageUri)) {
                        Drawable d = Drawable.createFromStream(is, imageUri.toString());
                        stickerView.addSticker(new DrawableSticker(d));
                    } catch (IOException e) {
                        Toast.makeText(PIPMakingLoveFramesAct.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        stickerList.setAdapter(stickerAdapter);
    }

    /**
     * Clear the currently selected sticker.
     */
    private void clearSelectedSticker() {
        // After removal the selection falls back to the last sticker still in the view, or stays
        // null when the view is empty.
        stickerView.removeSticker(currentSticker);
        currentSticker = null;

        int stickerCount = stickerView.getStickerCount();
        if (stickerCount == 0) //all stickers removed
        {
        } else {
            currentSticker = stickerView.getLastSticker();
        }
    }

    /**
     * Shows the indicator, then runs SaveImageTask, whose onPostExecute hides it again.
     */
    private void saveImage() {
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();
        new SaveImageTask().execute();
    }

    /**
     * Renders and writes the edited image off the main thread, then either opens the share screen
     * or shows the error text.
     */
    private class SaveImageTask extends AsyncTask<String, String, Exception> {
        @Override
        protected Exception doInBackground(String... strings) {
            // Output size equals stickerView's measured size, which onCreate sets square to the
            // screen width, so 1080 pixels wide gives a 1080 by 1080 image.
            Bitmap resultBmp = Bitmap.createBitmap(stickerView.getWidth(), stickerView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBmp);
            stickerView.draw(canvas);

            // Save folder under the external storage root, created along with any missing parents.
            final File dir = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The millisecond timestamp keeps successive saves apart, e.g. app_file followed by
            // the current time and ".jpg".
            String imageName = getString(R.string.app_file) + System.currentTimeMillis() + ".jpg";
            File imageFile = new File(dir, imageName);

            // Deletes the file written by this activity's previous save, so repeated saves leave
            // only the newest image in the folder.
            if (savedFileName != null) {
                File oldFile = new File(dir, savedFileName);
                if (oldFile.exists()) {
                    oldFile.delete();
                }
            }
            // Recorded before the write, so a failed write still marks this name as the one to
            // delete next time.
            savedFileName = imageName;

            // JPEG at quality 100; any exception from writing, gallery insertion or scanning is
            // returned to onPostExecute instead of thrown.
            try (OutputStream fOut = new FileOutputStream(imageFile)) {
                resultBmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();

                // Registers the written file with the gallery; a null result leaves savedUri
                // unchanged.
                Uri tempUri = addImageToGallery(imageFile.getAbsolutePath());

                if (tempUri != null) {
                    savedUri = tempUri;
                }

                // Scans the whole save folder rather than the single file.
                scanMediaFile(PIPMakingLoveFramesAct.this, dir.getAbsolutePath());
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            loadingIndicator.setVisibility(View.GONE);
            loadingIndicator.hide();
            // Success opens ShareLoveFramesAct with savedUri; failure shows the exception text and
            // stays here.
            if (e == null) {
                openShareScreen();
            } else {
                Toast.makeText(PIPMakingLoveFramesAct.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Locks stickers while rendering; nothing in the task unlocks them, so they stay
            // locked until the next sticker touch-down.
            stickerView.setLocked(true);
        }
    }

    /**
     * Builds a new frame and back layer. The shape comes from styleItem, the visible frame from
     * frameItem, and the processed photo from blurSourceBitmap.
     */
    private class LoadFrameTask extends AsyncTask<String, String, Exception> {
        /**
         * frameItem's path also acts as the source switch: "offLine" means both pictures come from
         * resources by id.
         */
        FrameItem2 frameItem, styleItem;

        public LoadFrameTask(FrameItem2 style, FrameItem2 frame) {
            styleItem = style;
            frameItem = frame;
        }

        @Override
        protected Exception doInBackground(String... strings) {
            // Drops the references to the previous bitmaps before the new ones are built; no
            // recycle call is made.
            try {
                if (resultBitmap != null) {
                    resultBitmap = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (frameBitmap != null) {
                    frameBitmap = null;
                }
            } catch (Exception e) {
            }

            try {
                if (frameSourceBitmap != null) {
                    frameSourceBitmap = null;
                }
            } catch (Exception e) {
            }

            try {
                if (maskBitmap != null) {
                    maskBitmap = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Drawable d = null;
            // Online items give the shape as a file path; "offLine" items give it as a drawable
            // resource id. Either way it must decode to a BitmapDrawable for the cast below.
            if (!frameItem.getPath().equalsIgnoreCase("offLine")) {
                d = Drawable.createFromPath(styleItem.getPath());
            } else {
                d = getResources().getDrawable(styleItem.getResId());
            }
            frameSourceBitmap = ((BitmapDrawable) d).getBitmap();

            int frameWidth, frameHeight;
            // Scales the shape by the truncated density, e.g. a 500 by 500 shape at density 2
            // becomes 1000 by 1000.
            frameWidth = Math.round(frameSourceBitmap.getWidth() * screenDensity);
            frameHeight = Math.round(frameSourceBitmap.getHeight() * screenDensity);

            frameBitmap = Bitmap.createScaledBitmap(frameSourceBitmap, frameWidth, frameHeight, false);

            int w = frameBitmap.getWidth();
            int h = frameBitmap.getHeight();

            // blurBitmap receives the frame size and its result is scaled again to exactly that
            // size, so mask and frame line up pixel for pixel.
            maskBitmap = blurBitmap(PIPMakingLoveFramesAct.this, blurSourceBitmap, w, h);
            maskBitmap = Bitmap.createScaledBitmap(maskBitmap, frameWidth, frameHeight, false);

            // The back layer is a new transparent ARGB bitmap of frame size; giving it and the
            // mask the frame's density makes all three draw at the same scale.
            resultBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);

            resultBitmap.setDensity(frameBitmap.getDensity());
            maskBitmap.setDensity(frameBitmap.getDensity());
            frameDensity = frameBitmap.getDensity();
            Canvas canvas = new Canvas(resultBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Cut the frame's opaque area out of the blurred photo
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // The mask is drawn plainly and the frame with DST_OUT, so each mask pixel keeps alpha
            // times one minus frame alpha: under an opaque frame pixel it clears, under a
            // transparent one it stays, and under alpha 128 it is about halved.
            canvas.drawBitmap(maskBitmap, 0, 0, null);
            canvas.drawBitmap(frameBitmap, 0, 0, paint);
            paint.setXfermode(null);
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            // Runs on the main thread, so the views are set here rather than in doInBackground.
            backFrameView.setImageBitmap(resultBitmap);

            // The overlay photo is filtered down or up to the frame's exact size before going into
            // the movable view.
            Bitmap scaledOverlay = Bitmap.createScaledBitmap(overlayBitmap, frameBitmap.getWidth(), frameBitmap.getHeight(), true);
            movView.setImageBitmap(scaledOverlay);

            Drawable d;
            // Online frames are loaded by Glide from the item path; resource frames get
            // frameDensity so they draw at the same scale as the back layer.
            if (!frameItem.getPath().equalsIgnoreCase("offLine")) {
                Glide.with(PIPMakingLoveFramesAct.this).asBitmap().load(frameItem.getPath()).into(mainFrameView);
            } else {
                d = getResources().getDrawable(frameItem.getResId());
                ((BitmapDrawable) d).getBitmap().setDensity(frameDensity);
                mainFrameView.setImageBitmap(((BitmapDrawable) d).getBitmap());
            }
            try {
                // maskBitmap is only needed during compositing; the back layer and the three
                // background rebuilds make their own masks.
                maskBitmap = null;
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            loadingIndicator.setVisibility(View.GONE);
            loadingIndicator.hide();
            // Clearing this re-enables frame selection in the style list listener.
            frameLoading = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingIndicator.show();
            // Set before loading starts, so taps in the style list are ignored until
            // onPostExecute.
            frameLoading = true;
        }
    }

    /**
     * Argument order matters: the first item is the shape and the second the visible frame.
     */
    private void loadFrameImage(FrameItem2 styleItem, FrameItem2 frameItem) {
        new LoadFrameTask(styleItem, frameItem).execute();
    }

    /**
     * Starts true, so frame selection stays blocked until the first LoadFrameTask started in
     * onCreate finishes.
     */
    boolean frameLoading = true;

    /**
     * Builds remote-style sticker items from the parallel arrays, e.g. index 4 gives baseUrl +
     * "/PIPStickers/cosmic/" + "comic_" + 1 + ".png" up to 8.
     */
    public ArrayList<StickerFile> buildStickerItems(int categoryIndex) {
        ArrayList<StickerFile> result = new ArrayList<>();
        for (int i = 1; i <= categoryCounts[categoryIndex]; i++) {
            StickerFile item = new StickerFile();
            item.setPath(PhotoEditorActivity.baseUrl + categoryFolders[categoryIndex] + categoryPrefixes[categoryIndex] + i + ".png");
            result.add(item);
        }
        return result;
    }

    /**
     * Showing makes the panel visible before sliding it up and resets the inner list to the top.
     * Hiding slides it down and sets it GONE only when the animation ends, so it stays visible
     * while moving.
     */
    public void toggleSlidePanel(final LinearLayout panel, RecyclerView innerList, boolean show) {
        if (show) {
            panel.setVisibility(View.VISIBLE);
            slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_up);
            panel.startAnimation(slideUpAnim);
            innerList.scrollToPosition(0);
        } else {
            slideDownAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_down);
            panel.startAnimation(slideDownAnim);
            slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    panel.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Loads the pair at selIndex and moves the adapter's highlight from srcIndex to selIndex;
     * callers check frameLoading first.
     */
    public void selectFrame(int selIndex, int srcIndex) {
        selectedStyle = selIndex;
        loadFrameImage(imageFrames.get(selectedStyle), imageThumbs.get(selectedStyle));
        frameAdapter.changeSelection(srcIndex, selIndex);
    }

    /**
     * Rebuilds only the back layer from the newly picked photo; movView keeps the earlier overlay.
     * It relies on frameBitmap from a finished LoadFrameTask.
     */
    public void processSelectedImage() {
        sourceBitmap = BitmapLoader.decodeFile(selectedImagePath);
        // extractThumbnail scales and center-crops to a square of side w, which getMinDimension
        // supplies.
        int w = getMinDimension(sourceBitmap);
        sourceBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, w, w);

        blurSourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Same cut as LoadFrameTask: the mask is drawn, then the frame's opaque area is removed
        // with DST_OUT.
        resultBitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        maskBitmap = blurBitmap(PIPMakingLoveFramesAct.this, blurSourceBitmap, frameBitmap.getWidth(), frameBitmap.getHeight());
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(maskBitmap, 0, 0, null);
        canvas.drawBitmap(frameBitmap, 0, 0, paint);
        paint.setXfermode(null);
        backFrameView.setImageBitmap(resultBitmap);
    }

    /**
     * Opens the picker at once when write access is granted; otherwise asks for it, and
     * onRequestPermissionsResult opens the picker on success.
     */
    protected void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openImagePicker();
        } else {
            // Code 1 selects the storage request, which is sent with request code 3.
            requestPermission(1);
        }
    }

    /**
     * Requires savedUri, which SaveImageTask sets before calling this; it is passed as a string
     * extra under "uriImage".
     */
    public void openShareScreen() {
        Intent shareIntent = new Intent(this, ShareLoveFramesAct.class);
        shareIntent.putExtra("uriImage", savedUri.toString());
        startActivity(shareIntent);
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * Always rebuilds stickerPaths as remote-style paths for the chosen category. Online,
     * the adapter receives those paths. Offline it receives only the absolute paths of files
     * found on storage, and the category entry is replaced with that list.
     */
    public void loadCategoryStickers(int categoryIndex) {
        // The name comes from the stored category, so it matches one of the fourteen names the
        // sticker click compares against.
        currentCategory = categories.get(categoryIndex).getName();
        // Rebuilt in both modes: online clicks use it to form file names, and offline it is the
        // list of candidates to look for.
        stickerPaths = new ArrayList<>();
        for (int i = 1; i <= categoryCounts[categoryIndex]; i++) {
            stickerPaths.add(PhotoEditorActivity.baseUrl + categoryFolders[categoryIndex] + categoryPrefixes[categoryIndex] + i + ".png");
        }
        StickerCategory category;
        ArrayList<StickerFile> items;
        // Online, the adapter gets every remote-style path for the category, whether downloaded or
        // not; the click then checks storage.
        if (AdConfig.isOnline(PIPMakingLoveFramesAct.this)) {
            items = new ArrayList<>();
            category = new StickerCategory();
            for (int i = 1; i <= categoryCounts[categoryIndex]; i++) {
                StickerFile item = new StickerFile();
                item.setPath(PhotoEditorActivity.baseUrl + categoryFolders[categoryIndex] + categoryPrefixes[categoryIndex] + i + ".png");
                items.add(item);
            }
            category.setStickerFiles(items);
            category.setIcon(getResources().getDrawable(categoryIconIds[categoryIndex]));
            category.setName(categoryNames[categoryIndex]);
        } else {
            // This local list shadows the field and only collects paths that exist on storage;
            // this.stickerPaths is the remote-style list.
            List<String> stickerPaths = new ArrayList<>();
            items = new ArrayList<>();
            category = new StickerCategory();
            for (int i = 0; i < this.stickerPaths.size(); i++) {
                // The downloaded name keeps ".png", so Love sticker 1 is checked as ".../Love/1.png"
                // and Comic sticker 3 as ".../Comic/comic_3.png".
                String name = this.stickerPaths.get(i).replace(PhotoEditorActivity.baseUrl + categoryFolders[categoryIndex], "");
                File imgFile = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_sticker) + "/" + currentCategory, name);
                if (imgFile.exists()) {
                    String imagePath = imgFile.getAbsolutePath();
                    stickerPaths.add(imagePath);

                    StickerFile item = new StickerFile();
                    item.setPath(imagePath);
                    items.add(item);
                }
            }

            // No stored files means nothing can be shown offline, so the user sees the
            // no-connection message and gets an empty grid.
            if (stickerPaths.size() == 0) {
                Toast.makeText(PIPMakingLoveFramesAct.this, getString(R.string.txt_no_internet_connection), Toast.LENGTH_SHORT).show();
            }

            category.setStickerFiles(items);
            category.setIcon(getResources().getDrawable(categoryIconIds[categoryIndex]));
            category.setName(categoryNames[categoryIndex]);
        }
        // Replaces the category built in buildCategories, so categories holds the latest list for
        // that index.
        categories.set(categoryIndex, category);
        // Clears recycled rows before the new list goes in, so rows bound to the previous category
        // are not reused.
        stickerList.getRecycledViewPool().clear();
        stickerAdapter.updateData(categories.get(categoryIndex).getStickerFiles(), currentCategory);
    }

    /**
     * Only code 1 is handled; any other code requests nothing.
     */
    public void requestPermission(int requestCode) {
        switch (requestCode) {
            case 1:
                // Result code 3 is the one onRequestPermissionsResult accepts.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results skip all processing but still reach the superclass.
        if (resultCode == RESULT_OK) {
            // The switch runs only for codes 1 and 2 with a data Uri; when data is missing,
            // selectedImagePath keeps its earlier value and is processed again below.
            if (data != null && data.getData() != null && (requestCode == 1 || requestCode == 2)) {
                Uri contentUri;
                switch (requestCode) {
                    case 1:
                        contentUri = data.getData();
                        pickedUri = contentUri;
                        // Code 1 results come from openImagePicker; the Uri is turned into a file
                        // path for BitmapLoader.
                        selectedImagePath = getRealPathFromUri(contentUri);
                        break;
                    case 2:
                        pickedUri = data.getData();
                        // Keeps only the read and write grant bits from the returned flags, the
                        // form takePersistableUriPermission takes.
                        int takeFlags = data.getFlags();
                        takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        if (pickedUri != null) {
                            getContentResolver().takePersistableUriPermission(pickedUri, takeFlags);
                            contentUri = pickedUri;
                            selectedImagePath = getRealPathFromUri(contentUri);
                        }
                        break;
                    default:
                        selectedImagePath = defaultImagePath;
                        break;
                }
            }
            // Any valid path, new or kept, rebuilds the back layer through processSelectedImage.
            if (StringUtils.isValidString(selectedImagePath)) {
                processSelectedImage();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back press never finishes directly; it opens a confirm dialog whose discard button
        // finishes with a slide transition.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.discard_dialog_view_love);
        // Dialog width is ninety percent of the screen, e.g. 1080 pixels gives 972.
        double width = (getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setLayout((int) width, LinearLayout.LayoutParams.WRAP_CONTENT);

        dialog.findViewById(R.id.tvDiscard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
                overridePendingTransition(R.anim.anim_left_to_right, R.anim.anim_right_to_left);
            }
        });
        dialog.findViewById(R.id.tvKeep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Close and check mark act the same: with the panel open, they record the current sticker
        // if none is held and slide the sticker grid away.
        switch (v.getId()) {
            case R.id.ivClose: {
                if (thirdDivisionPanel.getVisibility() == View.VISIBLE) {
                    // Fills currentSticker from the view only when nothing is held, so an earlier
                    // touched sticker is kept.
                    if (currentSticker == null)
                        currentSticker = stickerView.getCurrentSticker();
                    if (stickerList.getVisibility() == View.VISIBLE) {
                        toggleSlidePanel(thirdDivisionPanel, stickerList, false);
                        // This break leaves the switch, like the one after the block.
                        break;
                    }
                }
            }
            break;

            case R.id.ivCheckMark: {
                if (thirdDivisionPanel.getVisibility() == View.VISIBLE) {
                    if (currentSticker == null)
                        currentSticker = stickerView.getCurrentSticker();
                    if (stickerList.getVisibility() == View.VISIBLE) {
                        toggleSlidePanel(thirdDivisionPanel, stickerList, false);
                        break;
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pip_making_love);
        // Installs CrashRestartHandler for uncaught exceptions on every thread from here on.
        Thread.setDefaultUncaughtExceptionHandler(new CrashRestartHandler(this));
        Downloader.initialize(getApplicationContext());
        AdView adView = findViewById(R.id.adView);
        setupBannerAd(adView);

        loadingIndicator = findViewById(R.id.avi);
        loadingIndicator.hide();
        // Integer cast drops the fraction of the density, e.g. 3.5 becomes 3.
        screenDensity = (int) getResources().getDisplayMetrics().density;

        backFrameView = findViewById(R.id.back_frame);
        movView = findViewById(R.id.iv_mov);
        mainFrameView = findViewById(R.id.main_frame);
        pipLayout = findViewById(R.id.rel_image_pip);
        stickerView = findViewById(R.id.sticker_view);
        tabLayout = findViewById(R.id.tabs);

        setupTabs();
        tabLayout.getTabAt(0).select();

        thirdDivisionPanel = findViewById(R.id.linThirdDivisionOption);
        thirdDivisionPanel.setVisibility(View.GONE);

        closeButton = findViewById(R.id.ivClose);
        closeButton.setOnClickListener(this);

        checkMarkButton = findViewById(R.id.ivCheckMark);
        checkMarkButton.setOnClickListener(this);

        setupStickerListener();

        // Both sides take the screen width, so the frame, back layer and sticker view form one
        // square centered vertically.
        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        int w = size.x;
        int h = size.x;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        // The three views share one LayoutParams object, so they keep identical size and position.
        mainFrameView.setLayoutParams(lp);
        backFrameView.setLayoutParams(lp);
        stickerView.setLayoutParams(lp);

        imageFrames = new ArrayList<>();
        imageThumbs = new ArrayList<>();
        styleFrames = new ArrayList<>();

        // The "FromMain" extra picks which frame lists to load; each branch calls the same three
        // list methods in a different arrangement.
        if (getIntent() != null && getIntent().hasExtra("FromMain")) {
            fromScreen = getIntent().getStringExtra("FromMain");
            if (fromScreen.equalsIgnoreCase(getString(R.string.txt_pip_cam)) || fromScreen.equalsIgnoreCase(getString(R.string.txt_more_frames)) || fromScreen.equalsIgnoreCase(getString(R.string.txt_gallery))) {
                this.styleFrames = loadFrameThumbs();
                imageThumbs = loadDownloadedFrames();
                imageFrames = loadDownloadedMasks();
            } else {
                if (fromScreen.equalsIgnoreCase(getString(R.string.txt_hot_stickers))) {
                    imageFrames = loadOnlineMasks();
                    imageThumbs = loadOnlineFrames();
                    this.styleFrames = loadMaskThumbs();
                }
            }
        }

        pipStyleList = findViewById(R.id.recyclerPIPStyle);
        backChangeList = findViewById(R.id.recyclerBackChang);
        categoryList = findViewById(R.id.recyclerStickerCategory);
        categoryList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stickerList = findViewById(R.id.recyclerSticker);
        stickerList.setLayoutManager(new GridLayoutManager(this, 4));
        // Only the overlay photo takes touches; PipTouchListener handles its movement.
        movView.setOnTouchListener(new PipTouchListener());

        // Must be a valid index into imageFrames and imageThumbs, since it is used at once for the
        // first frame load.
        selectedStyle = getIntent().getIntExtra("Style", 0);
        saveButton = findViewById(R.id.iv_save);

        Uri imageUri;
        selectedImagePath = getIntent().getStringExtra("selectedImagePath");

        // The path string is also parsed as a Uri, which AdConfig.storeImageUri receives below.
        imageUri = Uri.parse(selectedImagePath);

        sourceBitmap = BitmapLoader.decodeFile(getIntent().getStringExtra("selectedImagePath"));

        // With "CropReq" present and a decoded photo, it is center-cropped to a square before the
        // copies are made.
        if (getIntent().hasExtra("CropReq") && sourceBitmap != null) {
            w = getMinDimension(sourceBitmap);
            sourceBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, w, w);
        }

        if (sourceBitmap != null) {
            // Three independent mutable copies: blur input, movable overlay, and the original kept
            // for background position 1.
            blurSourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            overlayBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            backgroundBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // Starts the first frame load; it runs while the lists below are wired, and
            // frameLoading stays true until it ends.
            loadFrameImage(imageFrames.get(selectedStyle), imageThumbs.get(selectedStyle));

            pipStyleList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            backChangeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

            AdConfig.storeImageUri(this, imageUri);
            // Background positions: 0 picks from the gallery, 1 restores the original photo, and 2
            // or higher uses the bundled image at the same index in getBackgroundIds. Positions 1 and
            // above also need frameBitmap from a finished frame load.
            BackgroundAdapter adapter = new BackgroundAdapter(this, getBgIconIds(), backgroundBitmap, new ItemClickListener() {
                public void onItemClick(View view, int itemPosition) {
                    if (itemPosition == 0) {
                        checkStoragePermission();
                    } else {
                        if (itemPosition == 1) {
                            // Position 1 restores the photo passed in, squared again, into the
                            // back layer only.
                            sourceBitmap = backgroundBitmap;
                            int w = getMinDimension(sourceBitmap);
                            sourceBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, w, w);
                            blurSourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            resultBitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            maskBitmap = blurBitmap(PIPMakingLoveFramesAct.this, blurSourceBitmap, frameBitmap.getWidth(), frameBitmap.getHeight());
                            Canvas canvas = new Canvas(resultBitmap);
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                            canvas.drawBitmap(maskBitmap, 0, 0, null);
                            canvas.drawBitmap(frameBitmap, 0, 0, paint);
                            paint.setXfermode(null);
                            backFrameView.setImageBitmap(resultBitmap);
                        } else {
                            // Bundled backgrounds must decode to BitmapDrawable; getBackgroundIds
                            // is indexed by the adapter position, so its first two entries are
                            // never used here.
                            Drawable d = getResources().getDrawable(getBackgroundIds().get(itemPosition));
                            sourceBitmap = ((BitmapDrawable) d).getBitmap();
                            int w = getMinDimension(sourceBitmap);
                            sourceBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, w, w);
                            blurSourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            resultBitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            maskBitmap = blurBitmap(PIPMakingLoveFramesAct.this, blurSourceBitmap, frameBitmap.getWidth(), frameBitmap.getHeight());
                            Canvas canvas = new Canvas(resultBitmap);
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                            canvas.drawBitmap(maskBitmap, 0, 0, null);
                            canvas.drawBitmap(frameBitmap, 0, 0, paint);
                            paint.setXfermode(null);
                            backFrameView.setImageBitmap(resultBitmap);
                        }
                    }
                }
            });
            backChangeList.setAdapter(adapter);

            frameAdapter = new FilterStyleAdapter(this, styleFrames, new FrameSelectListener() {
                @Override
                public void onFrameSelected(final int selIndex, final int srcIndex) {
                    // Ignores taps while a frame loads and taps on the style already shown.
                    if (!frameLoading && (selectedStyle != selIndex)) {
                        // selectFrame runs only from this callback, so a frame is applied when
                        // EventTracker.trackClicks calls onComplete.
                        EventTracker.trackClicks("PREF_ON_FRAME_APPLY_CLICKS", 3, new EventTracker.Callback() {
                            @Override
                            public void onComplete() {
                                selectFrame(selIndex, srcIndex);
                            }
                        });
                    }
                }
            });
            pipStyleList.setAdapter(frameAdapter);
            // Highlights and scrolls to the style the activity opened with.
            frameAdapter.setSelectedIndex(selectedStyle);
            pipStyleList.scrollToPosition(selectedStyle);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The saved toast appears as soon as the task starts, before the file is
                    // written.
                    saveImage();
                    Toast.makeText(PIPMakingLoveFramesAct.this, getString(R.string.txt_saved), Toast.LENGTH_SHORT).show();
                }
            });

            findViewById(R.id.mIvBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // Builds the categories and sets both sticker adapters; it runs only when a photo
            // decoded.
            setupStickerLists();

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Positions 0 and 1 fall through to hide backChangeList after the if chain.
                    if (tab.getPosition() == 0) {
                        pipStyleList.setVisibility(View.VISIBLE);
                        categoryList.setVisibility(View.GONE);
                    } else {
                        if (tab.getPosition() == 1) {
                            pipStyleList.setVisibility(View.GONE);
                            categoryList.setVisibility(View.VISIBLE);
                        } else {
                            // Position 2 shows backgrounds and returns before the shared hide;
                            // other positions return unchanged.
                            if (tab.getPosition() == 2) {
                                pipStyleList.setVisibility(View.GONE);
                                categoryList.setVisibility(View.GONE);
                                backChangeList.setVisibility(View.VISIBLE);
                            }
                            return;
                        }
                    }
                    backChangeList.setVisibility(View.GONE);
                }
            });
        } else {
            // Without a decoded photo nothing can be built, so the activity closes.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the bitmaps held by the three image views before the superclass tears down.
        backFrameView.setImageBitmap(null);
        mainFrameView.setImageBitmap(null);
        movView.setImageBitmap(null);
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionAccepted = false;
        // Only code 3 from requestPermission is handled; the grant is read again rather than taken
        // from grantResults.
        if (requestCode != 3) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permissionAccepted = true;
        } else {
            Toast.makeText(this, getString(R.string.media_access_denied_msg), Toast.LENGTH_SHORT).show();
        }
        if (permissionAccepted) {
            openImagePicker();
        }
    }

    public void onStickerTouchedDown(StickerItem sticker) {
        // Touching a sticker resets the pick counter and unlocks the view, undoing the lock from
        // SaveImageTask.
        stickerChangeCount = 0;
        stickerView.setLocked(false);
        currentSticker = sticker;

        // Selects the touched sticker by its index in the view.
        stickerView.selectStickerAt(stickerView.findStickerIndex(currentSticker));
        Log.e("TAG", "onStickerTouchedDown");
    }
}
