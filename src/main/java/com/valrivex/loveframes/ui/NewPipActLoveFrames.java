/*
 * Runs a picture-in-picture frame editor. The user picks a mask layout and fills its slots with
 * photos from album fragments, then decorates a square canvas with a blurred background, stickers
 * and a text watermark before saving and sharing. Slot state lives in the parallel slotBitmaps and
 * slotUris arrays, indexed like the preview strip children and the CutImageView pieces in
 * cutContainer, so pickers, drag-and-drop and deletion all work through those indices. onCreate
 * must run initViews before the setup methods, which fill containers that initViews looks up, and
 * fragments call back through the static instance and public methods such as showMaskFragment,
 * animateToPreview and loadBackground. Saving renders the editor view into a 1024-pixel bitmap,
 * writes it on a background thread and hands the resulting URI to the share screen.
 */
package com.valrivex.loveframes.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Selection;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.adapters.StickerCategoryAdapter;
import com.valrivex.loveframes.adapters.StickerImageAdapter;
import com.valrivex.loveframes.adapters.StickerListAdapter;
import com.valrivex.loveframes.util.AdConfig;
import com.valrivex.loveframes.util.PreferenceStore;
import com.valrivex.loveframes.custom.CutImageView;
import com.valrivex.loveframes.custom.StickerView;
import com.valrivex.loveframes.listeners.ItemClickListener;
import com.valrivex.loveframes.model.Cell;
import com.valrivex.loveframes.model.StickerCategory;
import com.valrivex.loveframes.model.StickerFile;
import com.valrivex.loveframes.pattern.BitmapLoader;
import com.valrivex.loveframes.pattern.BlurProcessor;
import com.valrivex.loveframes.pattern.PatternTable;
import com.valrivex.loveframes.pattern.UiUtils;
import com.valrivex.loveframes.ui.fragment.AlbumFragment;
import com.valrivex.loveframes.ui.fragment.GalleryFragment;
import com.valrivex.loveframes.ui.fragment.NewFrameFragment;
import com.valrivex.loveframes.ui.fragment.ShareResultFragment;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NewPipActLoveFrames extends FragmentActivity implements View.OnClickListener {
    /**
     * Decoded once in onCreate from a drawable resource and kept static, so other classes can read
     * it without holding this activity.
     */
    public static Bitmap EMPTY_IMAGE_BITMAP = null;
    /**
     * Set in onCreate and cleared in onDestroy; the adapters, sticker views and background tasks
     * created here reach the live activity through it, so it reads null once the activity is
     * destroyed.
     */
    public static NewPipActLoveFrames instance = null;
    /**
     * Built in initViews and passed to the image loader in animateToPreview and applySlotImage, so
     * those loads share the same stub images and caching settings.
     */
    public static DisplayImageOptions displayImageOptions = null;
    /**
     * Screen width in pixels; the editor canvas is a square of this size, and cut piece bounds,
     * mask layout and the pop menu clamp are all scaled by it.
     */
    public static int canvasSize = 0;
    /**
     * Screen height in pixels, used to keep the pop menu's bottom edge on screen.
     */
    public static int screenHeight = 0;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_CODE = 10011;
    /**
     * Font asset names under "fonts/", loaded from a string array before initViews, which needs
     * the first entry for the watermark typeface.
     */
    public String[] fontFileNames = null;
    /**
     * Color strings passed to Color.parseColor, one swatch button per entry.
     */
    public String[] fontColors = null;
    private View topMenuView;
    private View bottomMenuView;
    public View popMenuView;
    private View editorImageView;
    public RelativeLayout editorView;
    public RelativeLayout cutContainer;
    private ImageView bgImageView;
    private ImageView fgImageView;
    /**
     * Decoded photo per slot; index i is the same slot as slotUris[i], preview child i and cut
     * piece i. The nine entries cap how many slots any mask can use.
     */
    public Bitmap[] slotBitmaps = {null, null, null, null, null, null, null, null, null};
    /**
     * Source URI per slot; a non-null entry is what marks a slot as filled for counting, saving
     * and showing its delete button.
     */
    public Uri[] slotUris = {null, null, null, null, null, null, null, null, null};
    /**
     * The cut piece being dragged; moveDragImage and swapSlots skip it when hit-testing, and
     * hideDragViews resets it to null.
     */
    public ImageView selectedSlotView;
    private ImageButton changeFgButton;
    private ImageButton changeBgButton;
    public ImageView dragImageView;
    public ImageView dragShadowImageView;
    /**
     * Last cut piece the drag shadow was placed over; moveDragImage changes it only when the touch
     * point hits a piece.
     */
    public ImageView dragTargetView;
    private TextView countTextView;
    private ImageView animImageView;
    /**
     * Size of the pop menu background drawable, read in initViews and used by the clamp in
     * showPopMenu.
     */
    int popMenuWidth;
    int popMenuHeight;
    public Animation slideUpAnimation;
    public Animation slideDownAnimation;
    private ImageButton textButton;
    private HorizontalScrollView fgScrollView;
    private LinearLayout fgContainer;
    private HorizontalScrollView bgScrollView;
    private LinearLayout bgContainer;
    private View stickerRootView;
    private GridView stickerGridView;
    private HorizontalScrollView stickerGroupScrollView;
    private LinearLayout stickerGroupContainer;
    private View textRootView;
    private HorizontalScrollView textColorScrollView;
    private HorizontalScrollView textFontScrollView;
    private LinearLayout textColorContainer;
    private LinearLayout textFontContainer;
    private TextView watermarkTextView;
    /**
     * Mask layout in use: pack gives the slot count (pack + 1, or a single slot when pack is 10),
     * and pack with index selects the mask, preview and holder assets.
     */
    public Cell selectedMask;
    /**
     * Stays true until saveImage first commits the slots; onBackPressed then uses it to choose
     * between closing the album picker and returning to the frame chooser.
     */
    public boolean isPreviewEmpty = true;
    public boolean needsRefresh = false;
    private HorizontalScrollView previewScrollView;
    private LinearLayout previewContainer;
    private ImageButton selectedTabButton = null;
    private ImageButton selectedStickerGroupButton = null;
    private TextView titleTextView;
    private Bitmap backgroundBitmap;
    /**
     * Double-tap state for the watermark, driven by its click listener in initViews.
     */
    private int tapCount;
    private long lastTapTime;
    private EditText editText;
    /**
     * Font picked in the open text panel; it is copied into fontIndex only when OK commits the
     * edit, so Back discards it.
     */
    private int tempFontIndex = 0;
    private int fontIndex = 0;
    private Button selectedFontButton = null;
    /**
     * Y-axis rotation of the editor image, toggled between 0 and 180 degrees to mirror it.
     */
    private float flipRotation = 0;
    private ProgressWheel progressWheel;
    /**
     * Preview slot the next picked photo fills; set by populatePreviews and selectItemPreview and
     * read by applySlotImage and getPreviewRect.
     */
    private int selectedSlot = 0;
    public FrameLayout fragmentContainer;
    public Fragment currentFragment;
    private View galleryMenuView;
    /**
     * Number of slots in the current mask, set by populatePreviews.
     */
    int slotCount = 0;
    /**
     * Only the length is read here, as the number of bundled sticker group buttons.
     */
    public static final int[] STICKER_GROUP_COUNTS = {20, 9, 18};

    /**
     * Uses add rather than replace because the container is still empty; called once at the end of
     * onCreate.
     */
    private void showMainFragment() {
        Fragment homeFragment = new NewFrameFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_fragment_container, homeFragment);
        transaction.commit();
        currentFragment = homeFragment;
    }

    /**
     * Counts filled slots among the first slotCount entries and shows "filled/total"; two URIs in
     * a four-slot mask read "2/4".
     */
    private void updateImageCount() {
        int i = 0;
        for (int i2 = 0; i2 < slotCount; i2++) {
            if (slotUris[i2] != null) {
                i += 1;
            }
        }
        countTextView.setText(i + "/" + slotCount);
    }

    /**
     * Returns false without asking below API 23, or when the permission is granted. Otherwise it asks
     * for write access and returns true. The answer arrives in onRequestPermissionsResult, which
     * finishes the activity on denial.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, EXTERNAL_STORAGE_PERMISSION_CODE);
        return true;
    }

    /**
     * Categories shown by the category strip; an entry is rebuilt in place each time it is
     * selected.
     */
    ArrayList<StickerCategory> stickerCategories = new ArrayList<>();
    /**
     * Sticker count per category, parallel to the name, folder, prefix and icon arrays filled by
     * buildStickerCategories.
     */
    Integer[] stickerCounts = new Integer[0];

    /**
     * Returns to the frame chooser: the pop and gallery menus hide, the fragment container shows,
     * and a new NewFrameFragment replaces its content. executePendingTransactions runs the replace
     * at once so currentFragment matches what is on screen.
     */
    public void showHomeFragment() {
        popMenuView.setVisibility(View.GONE);
        galleryMenuView.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
        Fragment homeFragment = new NewFrameFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_container, homeFragment);
        transaction.commit();
        getSupportFragmentManager().beginTransaction().addToBackStack(null);
        currentFragment = homeFragment;
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Sticker server prefix read from PreferenceStore in setupStickerGroups; every remote sticker
     * path starts with it.
     */
    public static String baseUrl = "";
    StickerCategoryAdapter categoryAdapter;
    /**
     * Remote-form paths for the selected category in list order; the online click handler indexes
     * it by adapter position.
     */
    public ArrayList<String> stickerPaths;
    StickerListAdapter stickerAdapter;
    String stickerCategoryName = "";

    /**
     * Starts the share screen with the saved image's URI as a string extra; imageUri must not be
     * null, since toString is called on it.
     */
    public void shareImage(Uri imageUri) {
        Intent in = new Intent(this, ShareLoveFramesAct.class);
        in.putExtra("uriImage", imageUri.toString());
        startActivity(in);
    }

    /**
     * Opens the album picker to fill slots starting at slotIndex; the preview strip is rebuilt
     * with that slot selected before the album fragment replaces the container content.
     */
    public void openChangeFragment(int slotIndex) {
        popMenuView.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
        galleryMenuView.setVisibility(View.VISIBLE);
        populatePreviews(slotIndex);

        Fragment albumFragment = AlbumFragment.newInstance(false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_container, albumFragment);
        transaction.commit();
        currentFragment = albumFragment;
        getSupportFragmentManager().executePendingTransactions();

        // Stickers lose their active state so their handles are not shown during picking.
        deselectAllPreviews();
    }

    /**
     * Display names per category, in the same order as stickerFolders, stickerFilePrefixes,
     * categoryIconIds and stickerCounts.
     */
    String[] stickerCategoryNames = new String[0];

    String[] stickerFolders = new String[0];
    String[] stickerFilePrefixes = new String[0];
    Integer[] categoryIconIds = new Integer[0];
    List<StickerFile> stickerItems = new ArrayList<>();

    /**
     * Rebuilds category selectedIndex and points the sticker grid at it. stickerPaths always
     * receives the remote paths. The category's file list holds those same URLs when online;
     * offline it holds only the absolute paths of files already present in the app's sticker
     * folder.
     */
    public void selectStickerCategory(int selectedIndex) {
        stickerCategoryName = stickerCategories.get(selectedIndex).getName();
        stickerPaths = new ArrayList<>();
        // Remote paths are baseUrl + folder + prefix + number + ".png", numbered from 1; Comic
        // sticker 3 is baseUrl + "/PIPStickers/cosmic/comic_3.png".
        for (int i = 1; i <= stickerCounts[selectedIndex]; i++) {
            stickerPaths.add(baseUrl + stickerFolders[selectedIndex] + stickerFilePrefixes[selectedIndex] + i + ".png");
        }

        StickerCategory category;
        // Connectivity decides whether the grid lists remote URLs or local copies.
        if (AdConfig.isOnline(this)) {
            ArrayList<StickerFile> files = new ArrayList<>();
            category = new StickerCategory();
            for (int i = 1; i <= stickerCounts[selectedIndex]; i++) {
                StickerFile item = new StickerFile();
                item.setPath(baseUrl + stickerFolders[selectedIndex] + stickerFilePrefixes[selectedIndex] + i + ".png");
                files.add(item);
            }
            category.setStickerFiles(files);
            category.setIcon(getResources().getDrawable(categoryIconIds[selectedIndex]));
            category.setName(stickerCategoryNames[selectedIndex]);
        } else {
            // Offline: only stickers already saved on the device are listed
            ArrayList<String> paths = new ArrayList<>();
            ArrayList<StickerFile> files = new ArrayList<>();
            category = new StickerCategory();

            for (int j = 0; j < stickerPaths.size(); j++) {
                // The local file name drops the folder and keeps ".png", as the download saves it.
                // For the example above, the name looked up is "comic_3.png".
                String name = stickerPaths.get(j).replace(baseUrl + stickerFolders[selectedIndex], "");
                // Local copies sit in a subfolder named after the category, inside the app sticker
                // folder on external storage.
                File stickerFile = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_sticker) + "/" + stickerCategoryName, name);
                boolean downloaded = stickerFile.exists();
                String path = stickerFile.getAbsolutePath();
                if (downloaded) {
                    paths.add(path);
                    StickerFile item = new StickerFile();
                    item.setPath(path);
                    files.add(item);
                }
            }
            // The toast appears only when no sticker of this category is on the device, which
            // leaves the grid empty.
            if (paths.size() == 0) {
                Toast.makeText(this, getString(R.string.txt_no_internet_connection), Toast.LENGTH_SHORT).show();
            }

            category.setStickerFiles(files);
            category.setIcon(getResources().getDrawable(categoryIconIds[selectedIndex]));
            category.setName(stickerCategoryNames[selectedIndex]);
        }
        // Storing the rebuilt entry keeps the list the category adapter holds in step with what
        // the grid shows.
        stickerCategories.set(selectedIndex, category);
        // Cleared so that holders bound to the previous category's images are not reused for the
        // new one.
        stickerRecyclerView.getRecycledViewPool().clear();
        stickerAdapter.updateData(stickerCategories.get(selectedIndex).getStickerFiles(), stickerCategoryName);
    }

    /**
     * Takes down whatever fragment is showing and hides every overlay tied to it. Failures from
     * the transaction or the back stack are swallowed, so the view cleanup below still runs.
     */
    public void removeFragment() {
        try {
            if (currentFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(currentFragment);
                transaction.commit();
            }
            // Cleared even when nothing was removed, so onBackPressed treats the editor as the
            // visible screen.
            currentFragment = null;
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception ignored) {
        }

        // removeAllViews drops any view still attached to the container after the fragment goes.
        fragmentContainer.removeAllViews();
        fragmentContainer.setVisibility(View.GONE);
        galleryMenuView.setVisibility(View.GONE);
        popMenuView.setVisibility(View.GONE);
    }

    /**
     * Sets every StickerView child of the editor inactive; other children fail the type check and
     * are left alone.
     */
    public void deselectAllPreviews() {
        try {
            // The scan runs only when the editor holds more than two children; the sticker
            // handlers append stickers to it.
            if (editorView != null && editorView.getChildCount() > 2) {
                for (int i = 0; i < editorView.getChildCount(); i++)
                    if (editorView.getChildAt(i) instanceof StickerView) {
                        StickerView stickerView = (StickerView) editorView.getChildAt(i);
                        stickerView.setActive(false);
                    }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows the slot menu near the touch point and tags it with slotIndex, which the Change and
     * Delete handlers read back.
     */
    public void showPopMenu(View imageView, int slotIndex, Point pt) {
        deselectAllPreviews();
        popMenuView.setVisibility(View.VISIBLE);
        popMenuView.setTag(slotIndex);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The left margin is clamped so the menu plus a band of canvasSize * 90 / 480 stays on the
        // canvas; with a 1080-pixel canvas and a 300-pixel menu the left is at most 1080 - 300 -
        // 202 = 578. The top is clamped so the menu's bottom stays above the screen height.
        layoutParams.setMargins(Math.min(imageView.getLeft() + pt.x, canvasSize - popMenuWidth - (canvasSize * 90 / 480)), Math.min(imageView.getTop() + pt.y, screenHeight - popMenuHeight), 0, 0);
        popMenuView.setLayoutParams(layoutParams);
    }

    /**
     * Indexes past the existing cut pieces are ignored, so callers can clear all nine slots while
     * the mask has fewer pieces.
     */
    public void setSlotBitmap(Bitmap bitmap, int index) {
        if (index < cutContainer.getChildCount()) {
            ((CutImageView) cutContainer.getChildAt(index)).setImageBitmap(bitmap);
        }
    }

    /**
     * Commits the picked photos to the editor. At least one of the mask's slots must have a URI;
     * otherwise a toast is shown and nothing changes.
     */
    public void saveImage() {
        boolean requiresNewFragment = false;

        // Same slot-count rule as populatePreviews: pack 10 has one slot and pack 2 has three, so
        // slots 0 to 2 are checked.
        int maxRequiredIndex = selectedMask.pack == 10 ? 1 : selectedMask.pack + 1;
        for (int i = 0; i < maxRequiredIndex; i++) {
            if (slotUris[i] != null) {
                requiresNewFragment = true;
                break;
            }
        }
        if (!requiresNewFragment) {
            Toast.makeText(this, R.string.error_no_image_selected, Toast.LENGTH_LONG).show();
            return;
        }
        isPreviewEmpty = false;
        animImageView.setVisibility(View.GONE);
        topMenuView.setVisibility(View.VISIBLE);
        previewContainer.removeAllViews();
        removeFragment();
        // The blurred background is made from slot 0's photo only when none is loaded yet; a
        // background already chosen is kept. If slot 0 is empty the task gets a null URI and
        // changes nothing.
        if (backgroundBitmap == null) {
            new BackgroundLoadTask(slotUris[0], null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Rebuilds the cut pieces so they take the current slot bitmaps.
        buildCutPieces();
    }

    /**
     * Renders the editor view into a new ARGB bitmap of the requested size by scaling the canvas
     * by output size over view size; a 1080-pixel editor drawn at 1024 uses a ratio of about 0.948
     * on each axis. SaveImageTask recycles the bitmap once it is written.
     */
    public Bitmap captureEditor(int outputWidth, int outputHeight) {
        editorView.invalidate();
        float widthRatio = (float) outputWidth / editorView.getWidth();
        float heightRatio = (float) outputHeight / editorView.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(widthRatio, heightRatio);
        editorView.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the selected slot's preview image as [width, height, screenX, screenY], the same
     * layout animateToPreview expects for dragRect, so the flying image can be aimed at it. It
     * needs a preview child at selectedSlot.
     */
    public int[] getPreviewRect() {
        int[] parentLocation = new int[2];
        previewContainer.getChildAt(selectedSlot).findViewById(R.id.item_preview_image_view).getLocationOnScreen(parentLocation);
        return new int[]{
                previewContainer.getChildAt(selectedSlot).findViewById(R.id.item_preview_image_view).getWidth(),
                previewContainer.getChildAt(selectedSlot).findViewById(R.id.item_preview_image_view).getHeight(),
                parentLocation[0],
                parentLocation[1]
        };
    }

    /**
     * Looks up views and wires listeners. It needs setContentView and fontFileNames first, and the
     * setup methods called after it in onCreate fill the containers found here.
     */
    private void initViews() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_stub);
        builder.showImageForEmptyUri(R.drawable.ic_stub);
        builder.showImageOnFail(R.drawable.ic_stub);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        // RGB_565 stores two bytes per pixel instead of four, halving memory for cached thumbnails
        // but dropping alpha.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        displayImageOptions = builder.build();

        titleTextView = findViewById(R.id.main_top_text_view);
        topMenuView = findViewById(R.id.main_top_menu);
        bottomMenuView = findViewById(R.id.main_bottom_menu);
        popMenuView = findViewById(R.id.main_pop_menu);
        dragImageView = findViewById(R.id.main_drag_image_view);
        dragShadowImageView = findViewById(R.id.main_drag_shadow_image_view);
        fragmentContainer = findViewById(R.id.main_fragment_container);

        fgScrollView = findViewById(R.id.main_fg_image_scroll_view);
        fgContainer = findViewById(R.id.main_fg_image_scroll_container_view);
        bgScrollView = findViewById(R.id.main_bg_image_scroll_view);
        bgContainer = findViewById(R.id.main_bg_image_scroll_container_view);
        stickerRootView = findViewById(R.id.main_sticker_root_view);
        stickerGridView = findViewById(R.id.editor_sticker_grid_view);
        stickerGroupScrollView = findViewById(R.id.editor_sticker_group_scroll_view);
        stickerGroupContainer = findViewById(R.id.editor_sticker_group_scroll_container_view);
        textRootView = findViewById(R.id.main_text_root_view);
        textColorScrollView = findViewById(R.id.editor_text_color_scroll_view);
        textColorContainer = findViewById(R.id.editor_text_color_scroll_container_view);
        textFontScrollView = findViewById(R.id.editor_text_font_scroll_view);
        textFontContainer = findViewById(R.id.editor_text_font_scroll_container_view);
        watermarkTextView = findViewById(R.id.editor_watermark_text_view);
        // The watermark starts in the first font, matching the initial fontIndex of 0.
        watermarkTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFileNames[0]));
        // A double tap on the watermark opens the text editor
        watermarkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap records its time. A second tap opens the text panel only if it
                // comes within 500 ms, and either way the counter resets, so the next tap counts
                // as a first again. Taps at 0 and 300 ms open the editor; taps at 0 and 700 ms
                // only reset.
                if (tapCount == 0) {
                    lastTapTime = System.currentTimeMillis();
                    tapCount += 1;
                } else {
                    if (tapCount == 1 && System.currentTimeMillis() - lastTapTime < 500) {
                        // performClick runs the button_text branch of onClick, which copies the
                        // watermark into the edit box before focus and the keyboard are requested.
                        textButton.performClick();
                        editText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                    tapCount = 0;
                    lastTapTime = 0;
                }
            }
        });
        editText = findViewById(R.id.editor_edit_text);
        // Done only hides the keyboard; the text stays in the edit box until OK copies it to the
        // watermark.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // The popup background is decoded only for its size.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_popup_menu_bg);
        popMenuWidth = bitmap.getWidth();
        popMenuHeight = bitmap.getHeight();

        progressWheel = findViewById(R.id.main_blur_progress_wheel);
        // The wheel starts idle; the background and save tasks spin it while they run.
        progressWheel.stopSpinning();

        galleryMenuView = findViewById(R.id.gallery_menu_view);

        previewContainer = findViewById(R.id.preview_image_scroll_container_view);
        countTextView = findViewById(R.id.preview_image_text_view);
        previewScrollView = findViewById(R.id.preview_image_scroll_view);
        animImageView = findViewById(R.id.gallery_animation_image_view);

        findViewById(R.id.close_new_pip_activity).setOnClickListener(this);

        findViewById(R.id.main_button_clear).setOnClickListener(this);
        findViewById(R.id.main_button_save).setOnClickListener(this);

        changeFgButton = findViewById(R.id.button_change_fg);
        // The foreground tab starts selected, so selectBgFgTab restores it until the user picks
        // the background tab.
        changeFgButton.setSelected(true);
        selectedTabButton = changeFgButton;
        changeFgButton.setOnClickListener(this);
        changeBgButton = findViewById(R.id.button_change_bg);
        changeBgButton.setOnClickListener(this);
        findViewById(R.id.button_sticker).setOnClickListener(this);
        findViewById(R.id.button_flip).setOnClickListener(this);
        textButton = findViewById(R.id.button_text);
        textButton.setOnClickListener(this);
        findViewById(R.id.button_sticker_back).setOnClickListener(this);
        findViewById(R.id.button_sticker_ok).setOnClickListener(this);
        findViewById(R.id.button_text_back).setOnClickListener(this);
        findViewById(R.id.button_text_ok).setOnClickListener(this);
        findViewById(R.id.main_popup_button_edit).setOnClickListener(this);
        findViewById(R.id.main_popup_button_change).setOnClickListener(this);
        findViewById(R.id.main_popup_button_delete).setOnClickListener(this);
        findViewById(R.id.main_popup_button_cancel).setOnClickListener(this);
        findViewById(R.id.preview_image_count_view).setOnClickListener(this);
    }

    /**
     * Adds fourteen background buttons, each a square of widthPixels * 90 / 480, or 202 pixels on
     * a 1080-pixel screen. A button whose preview asset fails to open is still added, without an
     * image.
     */
    private void setupBackgroundList() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((UiUtils.getDisplayMetrics(this).widthPixels * 90 / 480), (UiUtils.getDisplayMetrics(this).widthPixels * 90 / 480));
        for (int i = 1; i <= 14; i++) {
            ImageButton btn = new ImageButton(this);
            try {
                btn.setImageBitmap(BitmapFactory.decodeStream(getAssets().open("images/bg/bg_" + i + "_preview.png")));
            } catch (IOException e) {
                e.printStackTrace();
            }
            bgContainer.addView(btn);
            bgScrollView.scrollTo(0, 0);
            btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            btn.setBackgroundDrawable(null);
            btn.setLayoutParams(layoutParams);
            btn.setTag(i);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deselectAllPreviews();
                    // The tag holds the 1-based entry number used in the bg_N asset names.
                    int index = (int) v.getTag();
                    if (index == 1) {
                        // The first background entry opens the album picker
                        Fragment albumFragment = AlbumFragment.newInstance(true);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.main_fragment_container, albumFragment);
                        transaction.commit();
                        currentFragment = albumFragment;
                        getSupportFragmentManager().executePendingTransactions();
                        popMenuView.setVisibility(View.GONE);
                        fragmentContainer.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            // Decodes the full asset on the UI thread and hands the bitmap to
                            // loadBackground, which blurs it in the background and closes any open
                            // fragment.
                            loadBackground(null, BitmapFactory.decodeStream(getAssets().open("images/bg/bg_" + index + ".jpg")));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds one color swatch per fontColors entry, each widthPixels * 60 / 480 wide, or 135 pixels
     * on a 1080-pixel screen. Color.parseColor throws IllegalArgumentException for a string it
     * cannot parse, both here and on click.
     */
    private void setupColorList() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((UiUtils.getDisplayMetrics(this).widthPixels * 60 / 480), LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < fontColors.length; i++) {
            Button btn = new Button(this);
            textColorContainer.addView(btn);
            textColorScrollView.scrollTo(0, 0);
            btn.setBackgroundColor(Color.parseColor(fontColors[i]));
            btn.setLayoutParams(layoutParams);
            btn.setTag(i);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The color applies only to the edit box; OK later copies it to the watermark.
                    editText.setTextColor(Color.parseColor(fontColors[(int) v.getTag()]));
                }
            });
        }
    }

    /**
     * Finds the editor views and forces the editor image, background and foreground views to
     * canvasSize squares, so mask fractions map to the same pixels on all three.
     */
    private void resizeEditorViews() {
        editorView = findViewById(R.id.main_editor_view);
        editorImageView = findViewById(R.id.editor_image_view);
        cutContainer = findViewById(R.id.editor_cut_image_container);
        bgImageView = findViewById(R.id.editor_bg_image_view);
        fgImageView = findViewById(R.id.editor_fg_image_view);
        ViewGroup.LayoutParams layoutParams = editorImageView.getLayoutParams();
        layoutParams.width = canvasSize;
        layoutParams.height = canvasSize;
        editorImageView.setLayoutParams(layoutParams);

        layoutParams = bgImageView.getLayoutParams();
        layoutParams.width = canvasSize;
        layoutParams.height = canvasSize;
        bgImageView.setLayoutParams(layoutParams);

        layoutParams = fgImageView.getLayoutParams();
        layoutParams.width = canvasSize;
        layoutParams.height = canvasSize;
        fgImageView.setLayoutParams(layoutParams);
    }

    /**
     * Highlights the button whose tag equals the committed fontIndex and makes it
     * selectedFontButton, so reopening the text panel shows the saved font rather than an
     * unconfirmed pick.
     */
    private void updateFontSelection() {
        for (int i = 0; i < textFontContainer.getChildCount(); i++) {
            Button btn = (Button) textFontContainer.getChildAt(i);
            int tag = (int) btn.getTag();
            if (tag == fontIndex) {
                btn.setTextColor(getResources().getColor(R.color.font_button_color_selected));
                selectedFontButton = btn;
            } else {
                btn.setTextColor(getResources().getColor(R.color.font_button_color));
            }
        }
    }

    /**
     * Adds one sample button per font asset, each showing the app name in that typeface; button 0
     * starts highlighted to match fontIndex 0.
     */
    private void setupFontList() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < fontFileNames.length; i++) {
            Button btn = new Button(this);
            textFontContainer.addView(btn);
            textFontScrollView.scrollTo(0, 0);
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFileNames[i]);
            btn.setTextSize(20);
            Resources resources = getResources();
            if (i == 0) {
                btn.setTextColor(resources.getColor(R.color.font_button_color_selected));
                selectedFontButton = btn;
            } else {
                btn.setTextColor(resources.getColor(R.color.font_button_color));
            }
            btn.setTypeface(typeface);
            btn.setText(R.string.app_name);
            btn.setLayoutParams(layoutParams);
            btn.setTag(i);
            btn.setBackgroundDrawable(null);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button btn = (Button) v;
                    int index = (int) v.getTag();
                    // Only the temporary index changes; the watermark keeps its font until OK.
                    tempFontIndex = index;
                    selectedFontButton.setTextColor(getResources().getColor(R.color.font_button_color));
                    selectedFontButton = btn;
                    selectedFontButton.setTextColor(getResources().getColor(R.color.font_button_color_selected));
                    editText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFileNames[index]));
                }
            });
        }
    }

    /**
     * Rebuilds the editor's photo pieces for selectedMask. The foreground overlay shows the mask
     * image; then each cell bound from PatternTable gets one CutImageView holding that cell's mask
     * image and slot i's bitmap, placed by fractions of canvasSize. Pieces are added in index
     * order and tagged with i, which swapSlots and setSlotBitmap rely on.
     */
    private void buildCutPieces() {
        popMenuView.setVisibility(View.GONE);
        Bitmap bitmap = BitmapLoader.getInstance().loadAssetBitmap(this, selectedMask.getPath());
        fgImageView.setImageBitmap(bitmap);
        cutContainer.removeAllViews();
        RelativeLayout.LayoutParams layoutParams;

        float[][] coords = PatternTable.getCellBounds(selectedMask);
        for (int i = 0; i < coords.length; i++) {
            CutImageView imageView = new CutImageView(this);
            imageView.setTag(i);
            // Mask asset names are pack_index_cell.png, so a pack 10 mask loads "10_" files here.
            bitmap = BitmapLoader.getInstance().loadAssetBitmap(this, "images/mask/" + selectedMask.pack + "_" + selectedMask.index + "_" + i + ".png");
            imageView.setMaskBitmap(bitmap);
            bitmap = slotBitmaps[i];
            imageView.setImageBitmap(bitmap);
            // Bounds are [left, top, width, height] as fractions of the canvas; on a 1080-pixel
            // canvas, {0.5, 0, 0.5, 1} gives a 540 by 1080 piece with left margin 540 and top 0.
            layoutParams = new RelativeLayout.LayoutParams((int)(canvasSize * coords[i][2]), (int)(canvasSize * coords[i][3]));
            layoutParams.leftMargin = (int)(canvasSize * coords[i][0]);
            layoutParams.topMargin = (int)(canvasSize * coords[i][1]);
            Log.e("PPPPP","Left Margin : "+(int)(canvasSize * coords[i][0]) +" -> Right Margin : "+(int)(canvasSize * coords[i][1]));
            cutContainer.addView(imageView, layoutParams);
        }
    }

    /**
     * Fills the foreground strip with one button per mask. Row 0 of PatternTable.cellCounts lists
     * the single-slot masks as Cell(10, i); each later row p lists Cell(p - 1, i), so row 3 gives
     * the three-slot masks of pack 2. A button whose preview asset fails to open is not added.
     */
    private void setupMaskList() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((UiUtils.getDisplayMetrics(this).widthPixels * 90 / 480), (UiUtils.getDisplayMetrics(this).widthPixels * 90 / 480));
        for (int pack = 0; pack < PatternTable.cellCounts.length; pack++) {
            if (pack == 0) {
                for (int i = 0; i < PatternTable.cellCounts[pack]; i++) {
                    ImageButton bImg = new ImageButton(this);
                    try {
                        bImg.setImageBitmap(BitmapFactory.decodeStream(getAssets().open("images/mask/10_" + i + "_preview.png")));
                        fgContainer.addView(bImg);
                        fgScrollView.scrollTo(0, 0);
                        bImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        bImg.setBackgroundDrawable(null);
                        bImg.setLayoutParams(layoutParams);
                        bImg.setTag(new Cell(10, i));
                        bImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clicking sets the mask and rebuilds the pieces at once, keeping
                                // the slots' current bitmaps.
                                selectedMask = (Cell) v.getTag();
                                deselectAllPreviews();
                                buildCutPieces();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                for (int i = 0; i < PatternTable.cellCounts[pack]; i++) {
                    ImageButton bImg = new ImageButton(this);
                    try {
                        bImg.setImageBitmap(BitmapFactory.decodeStream(getAssets().open("images/mask/" + (pack - 1) + "_" + i + "_preview.png")));
                        fgContainer.addView(bImg);
                        fgScrollView.scrollTo(0, 0);
                        bImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        bImg.setBackgroundDrawable(null);
                        bImg.setLayoutParams(layoutParams);
                        bImg.setTag(new Cell(pack - 1, i));
                        bImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedMask = (Cell) v.getTag();
                                deselectAllPreviews();
                                buildCutPieces();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Restores the foreground or background strip according to the tab chosen last; used when
     * leaving the sticker and text panels. If selectedTabButton is neither, nothing changes.
     */
    private void selectBgFgTab() {
        if (selectedTabButton == changeFgButton) {
            popMenuView.setVisibility(View.GONE);
            changeBgButton.setSelected(false);
            changeFgButton.setSelected(true);
            selectedTabButton = changeFgButton;
            fgScrollView.setVisibility(View.VISIBLE);
            bgScrollView.setVisibility(View.INVISIBLE);
        } else if (selectedTabButton == changeBgButton) {
            popMenuView.setVisibility(View.GONE);
            changeFgButton.setSelected(false);
            changeBgButton.setSelected(true);
            selectedTabButton = changeBgButton;
            fgScrollView.setVisibility(View.INVISIBLE);
            bgScrollView.setVisibility(View.VISIBLE);
        }
    }

    LinearLayout categoryPanel;
    RecyclerView categoryRecyclerView;
    /**
     * Builds the bundled sticker group buttons and the server sticker category panel. baseUrl is
     * read from preferences before setupStickerGrid, because the category paths built there start
     * with it.
     */
    private void setupStickerGroups() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UiUtils.getDisplayMetrics(this).widthPixels * 80 / 480, LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = UiUtils.getDisplayMetrics(this).widthPixels * 5 / 480;
        layoutParams.setMargins(margin, 0, margin, 0);
        for (int i = 0; i < STICKER_GROUP_COUNTS.length; i++) {
            ImageButton btn = new ImageButton(this);
            try {
                // Each group button shows the group's first sticker, sN_1.png in folder sN.
                btn.setImageBitmap(BitmapFactory.decodeStream(getAssets().open("images/sticker/s" + i + "/s" + i + "_1.png")));
            } catch (IOException e) {
                e.printStackTrace();
            }
            stickerGroupContainer.addView(btn);
            stickerGroupScrollView.scrollTo(0, 0);
            btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_selected_strip));
            btn.setLayoutParams(layoutParams);
            btn.setTag(i);
            // Group 0 is the default, so the sticker button's performClick always has a target.
            if (i == 0) {
                selectedStickerGroupButton = btn;
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedStickerGroupButton.setSelected(false);
                    selectedStickerGroupButton = (ImageButton) v;
                    selectedStickerGroupButton.setSelected(true);
                    int tag = (int) v.getTag();
                    // Selecting a group swaps the grid adapter to that group's bundled images.
                    stickerGridView.setAdapter(new StickerImageAdapter(instance, tag));
                }
            });
        }
        // A bundled sticker is added to the editor the way a server sticker is.
        stickerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid position p maps to asset sN_(p+1).png in the selected group, since asset
                // numbering starts at 1.
                int group = (int) selectedStickerGroupButton.getTag();
                deselectAllPreviews();
                editorView.addView(new StickerView(instance, BitmapLoader.getInstance().loadAssetBitmap(instance, "images/sticker/s" + group + "/s" + group + "_" + (position + 1) + ".png")));
                // After adding, the last tab strip and the bottom menu return and the sticker
                // panel hides.
                selectBgFgTab();
                bottomMenuView.setVisibility(View.VISIBLE);
                stickerRootView.setVisibility(View.INVISIBLE);
            }
        });

        categoryPanel = findViewById(R.id.linThirdDivisionOption);
        categoryPanel.setVisibility(View.VISIBLE);
        baseUrl = PreferenceStore.getInstance().getString("baseUrl", "");

        categoryRecyclerView = findViewById(R.id.recyclerStickerCategory);

        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        setupStickerGrid();
    }

    RecyclerView stickerRecyclerView;

    /**
     * Sets up the four-column sticker grid and the category strip. Picking a category rebuilds it
     * with selectStickerCategory and slides the grid panel in; picking a sticker slides the panel
     * out and adds the sticker to the editor. Category 0 is selected at the end so the grid starts
     * filled.
     */
    private void setupStickerGrid() {
        stickerRecyclerView = findViewById(R.id.recyclerSticker);
        stickerRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));

        stickerCategories = buildStickerCategories();

        categoryAdapter = new StickerCategoryAdapter(this, stickerCategories, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectStickerCategory(position);
                animatePanel(categoryPanel, stickerRecyclerView, true);
            }
        });

        categoryRecyclerView.setAdapter(categoryAdapter);

        stickerAdapter = new StickerListAdapter(this, stickerItems, stickerCategoryName);
        stickerAdapter.setClickListener(new StickerListAdapter.StickerClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                animatePanel(categoryPanel, stickerRecyclerView, false);
                // Incremented on every pick from the server sticker list.
                stickerAddCount++;
                String fileName = null;
                // Connectivity is checked again at click time to choose how the sticker file is
                // found.
                if (AdConfig.isOnline(NewPipActLoveFrames.this)) {
                    // Online: the sticker is read from its downloaded copy on the device
                    if (stickerCategoryName.equalsIgnoreCase("Love"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/sticker_love/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("Birthday"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/sticker_Birthday/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("Cartoon"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/sticker_cartton/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("Festival"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/sticker_festival/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("Comic"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/cosmic/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("Decorative"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/decorative/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("Emoji"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/sticker_emoji/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("Food"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/food/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("Glasses"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/glasses/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("Magic"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/magic/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("Panda"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/panda/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("PopArt"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/popart/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("Socialize"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/socialize/", "");
                    else if (stickerCategoryName.equalsIgnoreCase("Space"))
                        fileName = stickerPaths.get(position).replace(baseUrl + "/PIPStickers/space/", "");
                    // Each name branch strips baseUrl and that category's folder, leaving prefix +
                    // number + ".png"; the fourteen names match the names and folders set in
                    // buildStickerCategories. The file is then looked for in the category's
                    // subfolder.
                    File stickerFile = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_sticker) + "/" + stickerCategoryName, fileName);
                    // A sticker not yet on the device is not added; a toast says it has not
                    // loaded.
                    if (!stickerFile.exists()) {
                        Toast.makeText(NewPipActLoveFrames.this, getString(R.string.txt_image_is_not_load_yet), Toast.LENGTH_SHORT).show();
                    } else {
                        String path = stickerFile.getAbsolutePath();
                        Uri uri;
                        // Below API 26 a file URI is used directly; from API 26 the path is
                        // wrapped by the app's FileProvider so the content resolver reads it as a
                        // content URI.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                            uri = Uri.fromFile(new File(path));
                        else
                            uri = FileProvider.getUriForFile(NewPipActLoveFrames.this, "com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.provider", new File(path));
                        // try-with-resources closes the stream once the drawable is decoded.
                        try (InputStream is = getContentResolver().openInputStream(uri)) {
                            Drawable d = Drawable.createFromStream(is, uri.toString());
                            deselectAllPreviews();
                            // The decoded drawable is cast to BitmapDrawable to get its bitmap.
                            editorView.addView(new StickerView(instance, ((BitmapDrawable) d).getBitmap()));
                            selectBgFgTab();
                            bottomMenuView.setVisibility(View.VISIBLE);
                            stickerRootView.setVisibility(View.INVISIBLE);
                        } catch (IOException e) {
                            Toast.makeText(NewPipActLoveFrames.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Offline the grid holds the local absolute paths set by
                    // selectStickerCategory, so the path comes from the adapter item at position
                    // rather than from stickerPaths, whose positions follow the full remote list.
                    String path = stickerCategoryName.equalsIgnoreCase("Love") || stickerCategoryName.equalsIgnoreCase("Birthday") || stickerCategoryName.equalsIgnoreCase("Cartoon") ||
                            stickerCategoryName.equalsIgnoreCase("Festival") || stickerCategoryName.equalsIgnoreCase("Comic") || stickerCategoryName.equalsIgnoreCase("Decorative") ||
                            stickerCategoryName.equalsIgnoreCase("Emoji") || stickerCategoryName.equalsIgnoreCase("Food") || stickerCategoryName.equalsIgnoreCase("Glasses") ||
                            stickerCategoryName.equalsIgnoreCase("Magic") || stickerCategoryName.equalsIgnoreCase("Panda") || stickerCategoryName.equalsIgnoreCase("PopArt") ||
                            stickerCategoryName.equalsIgnoreCase("Socialize") || stickerCategoryName.equalsIgnoreCase("Space")
                            ? ((StickerFile) stickerAdapter.getStickers().get(position)).getPath() : fileName;

                    // Offline paths are read through a plain file URI on every API level.
                    Uri uri = Uri.fromFile(new File(path));
                    try (InputStream is = getContentResolver().openInputStream(uri)) {
                        Drawable d = Drawable.createFromStream(is, uri.toString());
                        deselectAllPreviews();
                        editorView.addView(new StickerView(instance, ((BitmapDrawable) d).getBitmap()));
                        selectBgFgTab();
                        bottomMenuView.setVisibility(View.VISIBLE);
                        stickerRootView.setVisibility(View.INVISIBLE);
                    } catch (IOException e) {
                        Toast.makeText(NewPipActLoveFrames.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        stickerRecyclerView.setAdapter(stickerAdapter);
        selectStickerCategory(0);

        animatePanel(categoryPanel, stickerRecyclerView, true);
    }

    /**
     * Empties one slot: the bitmap is recycled only when the slot has a URI, with any error
     * ignored, then both arrays and the cut piece are cleared. System.gc is only a hint to collect
     * the freed memory.
     */
    private void clearSlot(int index) {
        if (slotUris[index] != null) {
            try {
                slotBitmaps[index].recycle();
            } catch (Throwable ignored) {
            }
        }
        slotBitmaps[index] = null;
        slotUris[index] = null;
        setSlotBitmap(null, index);
        System.gc();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode >= 8192 && requestCode < 8192 + slotUris.length) {
                if (data == null || data.getData() == null) {
                    UiUtils.showCenteredToast(this, "Save image error, please check your SD card and try again!");
                    return;
                }
            }
        }
    }

    /**
     * Back closes the innermost open layer: the sticker panel, then the text panel (dropping
     * unsaved text edits), then the current fragment. From a gallery fragment it returns to the
     * album picker with the same direct-pick flag; from the frame chooser it finishes the
     * activity; from the album picker it goes to the editor once slots were committed, otherwise
     * to the frame chooser.
     */
    @Override
    public void onBackPressed() {
        if (stickerRootView.getVisibility() == View.VISIBLE) {
            selectBgFgTab();
            bottomMenuView.setVisibility(View.VISIBLE);
            stickerRootView.setVisibility(View.INVISIBLE);
        } else if (textRootView.getVisibility() == View.VISIBLE) {
            // Running the Done action hides the keyboard through the edit box's listener.
            editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
            selectBgFgTab();
            bottomMenuView.setVisibility(View.VISIBLE);
            watermarkTextView.setVisibility(View.VISIBLE);
            textRootView.setVisibility(View.INVISIBLE);
        } else if (currentFragment != null) {
            if (currentFragment.getClass().equals(ShareResultFragment.class)) {
                removeFragment();
            } else if (!currentFragment.getClass().equals(AlbumFragment.class)) {
                if (currentFragment.getClass().equals(GalleryFragment.class)) {
                    Fragment albumFragment = AlbumFragment.newInstance(((GalleryFragment) currentFragment).isDirectPick());
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_fragment_container, albumFragment);
                    transaction.commit();
                    currentFragment = albumFragment;
                    getSupportFragmentManager().executePendingTransactions();
                    topMenuView.setVisibility(View.VISIBLE);
                } else if (currentFragment.getClass().equals(NewFrameFragment.class)) {
                    finish();
                } else {
                    removeFragment();
                }
            } else if (!isPreviewEmpty) {
                removeFragment();
            } else {
                showHomeFragment();
            }
        } else {
            showHomeFragment();
        }
    }

    /**
     * Shows only a toast.
     */
    public void onButtonDrawerMenu(View view) {
        Toast.makeText(instance, "OpenDrawer", Toast.LENGTH_SHORT).show();
    }

    /**
     * One dispatcher for the buttons wired in initViews, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.close_new_pip_activity) {
            onBackPressed();
        } else if (id == R.id.preview_image_count_view) {
            // The count view commits the picked photos to the editor.
            saveImage();
        } else if (id == R.id.button_change_fg) {
            popMenuView.setVisibility(View.GONE);
            changeBgButton.setSelected(false);
            changeFgButton.setSelected(true);
            selectedTabButton = changeFgButton;
            fgScrollView.setVisibility(View.VISIBLE);
            bgScrollView.setVisibility(View.INVISIBLE);
            deselectAllPreviews();
        } else if (id == R.id.button_change_bg) {
            popMenuView.setVisibility(View.GONE);
            changeFgButton.setSelected(false);
            changeBgButton.setSelected(true);
            selectedTabButton = changeBgButton;
            fgScrollView.setVisibility(View.INVISIBLE);
            bgScrollView.setVisibility(View.VISIBLE);
            deselectAllPreviews();
        } else if (id == R.id.button_sticker) {
            // The sticker panel takes the bottom menu's place; INVISIBLE keeps the hidden views'
            // layout space.
            popMenuView.setVisibility(View.INVISIBLE);
            fgScrollView.setVisibility(View.INVISIBLE);
            bgScrollView.setVisibility(View.INVISIBLE);
            bottomMenuView.setVisibility(View.INVISIBLE);
            textRootView.setVisibility(View.INVISIBLE);
            stickerRootView.setVisibility(View.VISIBLE);
            // Re-clicking the current group refreshes the grid with that group's adapter.
            selectedStickerGroupButton.performClick();
            deselectAllPreviews();
        } else if (id == R.id.button_flip) {
            deselectAllPreviews();
            // Each press toggles between 0 and 180 degrees, mirroring the editor image
            // horizontally; two presses restore it.
            flipRotation = (flipRotation == 0 ? 180 : 0);
            editorImageView.setRotationY(flipRotation);
            editorImageView.refreshDrawableState();
            editorImageView.invalidate();

        } else if (id == R.id.button_text) {
            deselectAllPreviews();
            popMenuView.setVisibility(View.INVISIBLE);
            watermarkTextView.setVisibility(View.INVISIBLE);
            fgScrollView.setVisibility(View.INVISIBLE);
            bgScrollView.setVisibility(View.INVISIBLE);
            bottomMenuView.setVisibility(View.INVISIBLE);
            stickerRootView.setVisibility(View.INVISIBLE);
            textRootView.setVisibility(View.VISIBLE);
            // The edit box starts from the watermark's current text, color and typeface, and
            // tempFontIndex from the committed font, so Back can drop any change.
            editText.setText(watermarkTextView.getText());
            editText.setTextColor(watermarkTextView.getCurrentTextColor());
            editText.setTypeface(watermarkTextView.getTypeface());
            // Puts the cursor after the last character.
            Selection.setSelection(editText.getText(), editText.getText().length());
            tempFontIndex = fontIndex;

            updateFontSelection();
        } else if (id == R.id.main_popup_button_edit) {
            onPopMenuButtonEdit(v);
        } else if (id == R.id.main_popup_button_change) {
            onPopMenuButtonChange(v);
        } else if (id == R.id.main_popup_button_delete) {
            onPopMenuButtonDelete(v);
        } else if (id == R.id.main_popup_button_cancel) {
            onPopMenuButtonCancel(v);
        } else if (id == R.id.button_sticker_back || id == R.id.button_sticker_ok) {
            selectBgFgTab();
            bottomMenuView.setVisibility(View.VISIBLE);
            stickerRootView.setVisibility(View.INVISIBLE);
        } else if (id == R.id.button_text_back) {
            editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
            selectBgFgTab();
            bottomMenuView.setVisibility(View.VISIBLE);
            watermarkTextView.setVisibility(View.VISIBLE);
            textRootView.setVisibility(View.INVISIBLE);
        } else if (id == R.id.button_text_ok) {
            editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
            selectBgFgTab();
            bottomMenuView.setVisibility(View.VISIBLE);
            // OK commits the font index, text, typeface and color to the watermark.
            fontIndex = tempFontIndex;
            watermarkTextView.setText(editText.getText());
            watermarkTextView.setTypeface(editText.getTypeface());
            watermarkTextView.setTextColor(editText.getCurrentTextColor());
            watermarkTextView.setVisibility(View.VISIBLE);
            textRootView.setVisibility(View.INVISIBLE);
        } else if (id == R.id.main_button_clear) {
            // Clear recycles and drops every slot bitmap and URI, then rebuilds the preview strip
            // with slot 0 selected. If any step throws, the strip is left as it was.
            try {
                for (int i = 0; i < slotBitmaps.length; i++) {
                    setSlotBitmap(null, i);
                    if (slotBitmaps[i] != null) {
                        slotBitmaps[i].recycle();
                    }
                    slotBitmaps[i] = null;
                    slotUris[i] = null;
                }
            } catch (Throwable ignored) {
                return;
            }
            populatePreviews(0);
        } else if (id == R.id.main_button_save) {
            // Requests the storage permission if needed; the capture below still runs in the same
            // click.
            checkStoragePermission();
            popMenuView.setVisibility(View.GONE);
            deselectAllPreviews();
            // The editor is captured at 1024 by 1024 on the UI thread, and SaveImageTask writes it
            // in the background.
            new SaveImageTask(captureEditor(1024, 1024)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Order matters: static sizes and fonts are set before the layout is inflated and the views
     * initialized, and initViews must precede the setup methods that fill the containers it finds.
     * The frame chooser fragment is added last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Setting the class loader lets the saved bundle unparcel this app's classes.
            savedInstanceState.setClassLoader(NewPipActLoveFrames.class.getClassLoader());
        }
        instance = this;
        EMPTY_IMAGE_BITMAP = BitmapFactory.decodeResource(getResources(), R.drawable.ic_empty_image);
        canvasSize = UiUtils.getDisplayMetrics(this).widthPixels;
        screenHeight = UiUtils.getDisplayMetrics(this).heightPixels;
        setContentView(R.layout.act_new_pip_love);
        fontFileNames = getResources().getStringArray(R.array.font_file_name);
        fontColors = getResources().getStringArray(R.array.font_color);
        initViews();

        resizeEditorViews();
        setupMaskList();
        setupBackgroundList();
        setupStickerGroups();
        setupColorList();
        setupFontList();
        showMainFragment();
    }

    @Override
    protected void onDestroy() {
        // Cleared so callbacks that run later see null rather than a destroyed activity.
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onPopMenuButtonCancel(View v) {
        popMenuView.setVisibility(View.GONE);
    }

    /**
     * Reads the slot index that showPopMenu stored as the menu's tag and opens the picker for it
     * when it is one of the nine slots.
     */
    public void onPopMenuButtonChange(View v) {
        popMenuView.setVisibility(View.GONE);
        int clicked_pos = (int) popMenuView.getTag();
        if (clicked_pos >= 0 && clicked_pos < slotBitmaps.length) {
            openChangeFragment(clicked_pos);
        }
    }

    /**
     * Clears the tagged slot's cut piece, bitmap and URI without recycling the bitmap; the preview
     * strip is left unchanged.
     */
    public void onPopMenuButtonDelete(View v) {
        popMenuView.setVisibility(View.GONE);
        int clicked_pos = (int) popMenuView.getTag();
        if (clicked_pos >= 0 && clicked_pos < slotBitmaps.length) {
            setSlotBitmap(null, clicked_pos);
            slotBitmaps[clicked_pos] = null;
            slotUris[clicked_pos] = null;
        }
    }

    /**
     * Only hides the menu and shows a toast.
     */
    public void onPopMenuButtonEdit(View v) {
        popMenuView.setVisibility(View.GONE);
        Toast.makeText(instance, "Edit Image with AdobeCreative", Toast.LENGTH_SHORT).show();
    }

    /**
     * A denial or an empty result, such as from a cancelled prompt, finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_CODE:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission is checked on every resume, so a revoked permission prompts again.
        checkStoragePermission();

        if (needsRefresh) {
            needsRefresh = false;
        }
    }

    /**
     * Sets the chosen mask and opens the album picker; openChangeFragment then rebuilds the
     * preview strip for that mask with slot 0 selected and replaces the album fragment once more.
     */
    public void showMaskFragment(Cell mask) {
        this.selectedMask = mask;
        galleryMenuView.setVisibility(View.GONE);

        Fragment albumFragment = AlbumFragment.newInstance(false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_container, albumFragment);
        transaction.commit();
        currentFragment = albumFragment;
        getSupportFragmentManager().executePendingTransactions();

        openChangeFragment(0);
    }

    /**
     * Rebuilds the preview strip for selectedMask: one inflated item per slot, tagged with its
     * index, showing the slot's holder image and, for filled slots, its photo and delete button.
     * Pack 3 gives four items, and with two URIs set the count reads "2/4".
     */
    @SuppressLint("InflateParams")
    public void populatePreviews(int selectedIndex) {
        previewContainer.removeAllViews();
        slotCount = selectedMask.pack == 10 ? 1 : selectedMask.pack + 1;
        selectedSlot = selectedIndex;
        int filledCount = 0;
        for (int i = 0; i < slotCount; i++) {
            View previewView = LayoutInflater.from(this).inflate(R.layout.raw_item_preview_in_scroll, null, false);
            previewView.setTag(i);
            previewView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItemPreview(v);
                }
            });
            ImageView imageView = previewView.findViewById(R.id.item_preview_holder);
            // Only the item at selectedIndex starts selected.
            imageView.setSelected(selectedIndex == i);

            try {
                // Holder assets use pack 0 for single-slot pack 10 masks.
                imageView.setImageBitmap(BitmapFactory.decodeStream(getAssets().open("images/grid_holder/" + (selectedMask.pack == 10 ? 0 : selectedMask.pack) + "_" + selectedMask.index + "_" + i + ".png")));
            } catch (IOException e) {
                e.printStackTrace();
            }

            final ImageView deleteButton = previewView.findViewById(R.id.item_preview_delete_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item view's tag gives the slot to clear; afterwards that item becomes
                    // the selected target for the next pick.
                    View parentView = (View) v.getParent();
                    ((ImageView) parentView.findViewById(R.id.item_preview_image_view)).setImageBitmap(null);
                    clearSlot((int) parentView.getTag());
                    updateImageCount();
                    v.setVisibility(View.INVISIBLE);
                    selectItemPreview(parentView);
                }
            });

            // Only slots with a URI show their photo and delete button and add to the filled
            // count.
            if (slotUris[i] != null) {
                ImageLoader.getInstance().displayImage(slotUris[i].toString(), (ImageView) previewView.findViewById(R.id.item_preview_image_view));
                deleteButton.setVisibility(View.VISIBLE);
                filledCount += 1;
            }
            previewContainer.addView(previewView);
        }
        countTextView.setText(filledCount + "/" + slotCount);
        Log.d("filledImageCount = ", filledCount + "");
    }

    /**
     * Clears the selected state on every holder, then selects the given item and makes its tag the
     * slot the next photo fills.
     */
    public void selectItemPreview(View parentView) {
        for (int i = 0; i < previewContainer.getChildCount(); i++) {
            previewContainer.getChildAt(i).findViewById(R.id.item_preview_holder).setSelected(false);
        }
        selectedSlot = (int) parentView.getTag();
        ImageView imageView = parentView.findViewById(R.id.item_preview_holder);
        imageView.setSelected(true);
    }

    /**
     * With collapse true the panel shows and slides up, and the list returns to its first item;
     * with false it slides down and is set GONE only when the animation ends, so it stays visible
     * during the slide.
     */
    public void animatePanel(LinearLayout panel, RecyclerView recyclerView, boolean collapse) {
        if (collapse) {
            panel.setVisibility(View.VISIBLE);
            slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.anim_slide_up);
            panel.startAnimation(slideUpAnimation);
            recyclerView.scrollToPosition(0);
        } else {
            slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.anim_slide_down);
            panel.startAnimation(slideDownAnimation);

            slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    panel.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Moves the drag image by the given deltas and hit-tests the touch's raw screen point against
     * each cut piece except the dragged one. The first hit becomes dragTargetView and gets the
     * shadow sized and placed over it; with no hit the shadow hides and dragTargetView keeps its
     * last value.
     */
    public void moveDragImage(int width, int height, MotionEvent event) {
        dragImageView.setX(dragImageView.getX() + width);
        dragImageView.setY(dragImageView.getY() + height);

        int childCount = cutContainer.getChildCount();
        Point pt = new Point((int) event.getRawX(), (int) event.getRawY());
        for (int c = 0; c < childCount; c++) {
            ImageView iv = (CutImageView) cutContainer.getChildAt(c);
            if (iv != selectedSlotView && UiUtils.isPointInView(iv, pt)) {
                dragTargetView = iv;
                dragShadowImageView.setVisibility(View.INVISIBLE);
                int[] loc = new int[2];
                iv.getLocationOnScreen(loc);
                ViewGroup.LayoutParams layoutParams = dragShadowImageView.getLayoutParams();
                layoutParams.width = iv.getWidth();
                layoutParams.height = iv.getHeight();
                dragShadowImageView.setLayoutParams(layoutParams);
                dragShadowImageView.setX(loc[0]);
                dragShadowImageView.setY(loc[1]);
                dragShadowImageView.setVisibility(View.VISIBLE);
                return;
            }
        }
        dragShadowImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Plays the fly-in from the picked image to the selected preview, then applies the photo to
     * the slot; with a null dragRect the photo is applied at once.
     */
    public void animateToPreview(Uri uri, int[] dragRect) {
        View v = previewContainer.getChildAt(selectedSlot);
        Rect rect = new Rect();
        previewScrollView.getHitRect(rect);
        // If the selected preview is scrolled out of view, the strip scrolls to its end.
        if (v != null && !v.getLocalVisibleRect(rect)) {
            previewScrollView.scrollTo(previewScrollView.getWidth(), 0);
        }
        if (dragRect != null) {
            ImageLoader.getInstance().displayImage(uri.toString(), animImageView, displayImageOptions);
            ViewGroup.LayoutParams layoutParams = animImageView.getLayoutParams();
            layoutParams.width = dragRect[0];
            layoutParams.height = dragRect[1];
            animImageView.setLayoutParams(layoutParams);
            animImageView.setX(dragRect[2]);
            animImageView.setY(dragRect[3]);
            animImageView.setVisibility(View.VISIBLE);

            // Duration is the straight-line distance from start to target divided by 3, in
            // milliseconds; 300 pixels across and 400 down give 500 / 3, about 166 ms.
            int[] toRect = getPreviewRect();
            // scale maps the source width onto the preview width. Views scale around their center,
            // so x and y are moved back by (1 - scale) times half the size; with a 400-pixel
            // source and a 100-pixel preview, scale is 0.25 and x lands 150 pixels left of the
            // target, putting the shrunken image's left edge on it.
            float scale = 1.0f * toRect[0] / dragRect[0];
            animImageView.animate()
                    .x((float) (toRect[2] - (1.0f - scale) * dragRect[0] * 0.5))
                    .y((float) (toRect[3] - (1.0f - scale) * dragRect[1] * 0.5))
                    .scaleX(scale).scaleY(scale)
                    .setDuration((long) (Math.sqrt(Math.pow(Math.abs(animImageView.getX() - toRect[2]), 2)
                            + Math.pow(Math.abs(animImageView.getY() - toRect[3]), 2)) / 3.0))
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The slot is filled only after the animation ends.
                            applySlotImage(uri);
                        }
                    }).start();
        } else {
            applySlotImage(uri);
        }
    }

    /**
     * Stores uri in the selected slot and advances the selection. A photo already in the slot is
     * cleared first, the new bitmap is decoded synchronously, and the preview image stays hidden
     * while loading until the loader succeeds or fails.
     */
    public void applySlotImage(Uri uri) {
        titleTextView.setText(getResources().getString(R.string.title_main_top));
        topMenuView.setVisibility(View.VISIBLE);
        View holder = previewContainer.getChildAt(selectedSlot);
        if (holder != null) {
            final ImageView previewImage = holder.findViewById(R.id.item_preview_image_view);
            ImageLoader.getInstance().displayImage(uri.toString(), previewImage, displayImageOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            previewImage.setVisibility(View.VISIBLE);
                            animImageView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            previewImage.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            previewImage.setVisibility(View.VISIBLE);
                            animImageView.setVisibility(View.INVISIBLE);
                        }
                    });
            holder.findViewById(R.id.item_preview_delete_button).setVisibility(View.VISIBLE);
            if (slotUris[selectedSlot] != null) clearSlot(selectedSlot);
            slotUris[selectedSlot] = uri;
            loadSlotBitmap(selectedSlot);
            updateImageCount();
            // Move the selection to the next empty slot, wrapping around to the start
            View toView = null;
            // The search starts at the slot just filled, which is no longer empty. With three
            // slots where slot 0 is filled and slot 2 was just filled, the first loop finds
            // nothing and the wrap selects slot 1; with every slot full the selection stays.
            for (int i = selectedSlot; i < slotCount; i++) {
                if (slotUris[i] == null) {
                    toView = previewContainer.getChildAt(i);
                    break;
                }
            }
            if (toView == null) {
                for (int i = 0; i < slotCount; i++) {
                    if (slotUris[i] == null) {
                        toView = previewContainer.getChildAt(i);
                        break;
                    }
                }
            }
            if (toView != null) {
                selectItemPreview(toView);
            }
        }
    }

    /**
     * Decodes the slot's URI through BitmapLoader, passing slotCount along, and shows the result
     * on the cut piece; an empty slot clears the piece.
     */
    private void loadSlotBitmap(int index) {
        Bitmap bitmap = null;
        if (slotUris[index] != null) {
            slotBitmaps[index] = BitmapLoader.getInstance().decodeUri(getApplicationContext(), slotUris[index], slotCount);
            bitmap = slotBitmaps[index];
        }
        setSlotBitmap(bitmap, index);
    }

    /**
     * The blur runs in the background while the fragment is removed at once, so the editor shows
     * the progress wheel until the task ends.
     */
    public void loadBackground(Uri uri, Bitmap bitmap) {
        new BackgroundLoadTask(uri, bitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        removeFragment();
    }

    /**
     * On drop, swaps bitmap and URI between the dragged piece and the first other piece under the
     * raw touch point. Loop index c doubles as that piece's slot because buildCutPieces adds
     * pieces in slot order; nothing changes when no piece is hit or no drag is active.
     */
    public void swapSlots(MotionEvent ev) {
        int childCount = cutContainer.getChildCount();
        Point pt = new Point((int) ev.getRawX(), (int) ev.getRawY());
        for (int c = 0; c < childCount; c++) {
            CutImageView iv = (CutImageView) cutContainer.getChildAt(c);
            if (iv != selectedSlotView && UiUtils.isPointInView(iv, pt)) {
                if (selectedSlotView != null) {
                    int selectedIndex = (int) selectedSlotView.getTag();
                    Bitmap tempBitmap = slotBitmaps[selectedIndex];
                    Uri tempUri = slotUris[selectedIndex];
                    slotBitmaps[selectedIndex] = slotBitmaps[c];
                    slotUris[selectedIndex] = slotUris[c];
                    slotBitmaps[c] = tempBitmap;
                    slotUris[c] = tempUri;
                    iv.setImageBitmap(slotBitmaps[c]);
                    selectedSlotView.setImageBitmap(slotBitmaps[selectedIndex]);
                }
                break;
            }
        }
    }

    /**
     * Resets the drag state after a drop.
     */
    public void hideDragViews() {
        dragImageView.setVisibility(View.INVISIBLE);
        dragShadowImageView.setVisibility(View.INVISIBLE);
        selectedSlotView = null;
    }

    /**
     * Loads, prepares and blurs a background off the UI thread. A given bitmap takes precedence
     * over the URI; with neither, the task shows nothing.
     */
    private class BackgroundLoadTask extends AsyncTask<Void, Void, Bitmap> {
        Uri uri;
        Bitmap bitmap;

        public BackgroundLoadTask(Uri _uri, Bitmap _bitmap) {
            this.uri = _uri;
            this.bitmap = _bitmap;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (this.bitmap != null) {
                try {
                    // backgroundBitmap keeps the prepared, unblurred image, which saveImage checks
                    // to avoid loading slot 0 again.
                    backgroundBitmap = BitmapLoader.getInstance().prepareBitmap(this.bitmap);
                } catch (Throwable ignored) {
                }
            } else if (this.uri != null) {
                try {
                    // A decode or prepare failure ends the task with no result.
                    backgroundBitmap = BitmapLoader.getInstance().prepareBitmap(BitmapLoader.getInstance().decodeUri(instance, uri, 480 * 480));
                } catch (Throwable tr) {
                    return null;
                }
            } else {
                return null;
            }
            if (backgroundBitmap == null) return null;
            BlurProcessor blurProcessor = new BlurProcessor(backgroundBitmap);
            // The blur uses radius 20 on the prepared bitmap, and the blurred copy is what the
            // background view shows.
            blurProcessor.setRadius(20);
            return blurProcessor.blur();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result leaves the previous background in place, but the wheel is hidden
            // either way.
            if (result != null) {
                bgImageView.setImageBitmap(result);
            }
            progressWheel.setVisibility(View.GONE);
            progressWheel.stopSpinning();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressWheel.spin();
            progressWheel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the five parallel per-category arrays, all fourteen long and in the same order, and
     * builds one category per icon with its remote sticker list. A new category must extend every
     * array together, since the loop length comes from categoryIconIds.
     */
    private ArrayList<StickerCategory> buildStickerCategories() {

        stickerCategoryNames = new String[]{"Love", "Birthday", "Cartoon", "Festival", "Comic", "Decorative",
                "Emoji", "Food", "Glasses", "Magic", "Panda", "PopArt", "Socialize", "Space"};

        stickerFolders = new String[]{"/PIPStickers/sticker_love/", "/PIPStickers/sticker_Birthday/"
                , "/PIPStickers/sticker_cartton/", "/PIPStickers/sticker_festival/", "/PIPStickers/cosmic/", "/PIPStickers/decorative/"
                , "/PIPStickers/sticker_emoji/", "/PIPStickers/food/", "/PIPStickers/glasses/", "/PIPStickers/magic/"
                , "/PIPStickers/panda/", "/PIPStickers/popart/", "/PIPStickers/socialize/", "/PIPStickers/space/",
        };

        // An empty prefix gives bare numbered names, such as "5.png" for the fifth Love sticker.
        stickerFilePrefixes = new String[]{"", "", "", "", "comic_", "decorative_", "", "food_",
                "glasses_", "magic_", "panda_", "popart_", "socialize_", "space_",};

        categoryIconIds = new Integer[]{
                R.drawable.ic_category_1, R.drawable.ic_category_2, R.drawable.ic_category_3,
                R.drawable.ic_category_4, R.drawable.ic_category_5, R.drawable.ic_category_6,
                R.drawable.ic_category_7, R.drawable.ic_category_8, R.drawable.ic_category_9,
                R.drawable.ic_category_10, R.drawable.ic_category_11, R.drawable.ic_category_12,
                R.drawable.ic_category_13, R.drawable.ic_category_14
        };

        // Numbering runs from 1 to the count, so Comic yields comic_1.png through comic_8.png.
        stickerCounts = new Integer[]{116, 61, 79, 47, 8, 10, 46, 14, 6, 30, 9, 14, 13, 9};

        ArrayList<StickerCategory> categories = new ArrayList<>();

        for (int i = 0; i < categoryIconIds.length; i++) {
            StickerCategory category = new StickerCategory();
            ArrayList<StickerFile> items = buildStickerItems(i);
            category.setStickerFiles(items);
            category.setIcon(getResources().getDrawable(categoryIconIds[i]));
            category.setName(stickerCategoryNames[i]);
            categories.add(category);
        }
        return categories;
    }

    /**
     * Builds the remote file list for one category in numbering order, 116 entries for Love;
     * baseUrl must already be set.
     */
    public ArrayList<StickerFile> buildStickerItems(int category) {

        ArrayList<StickerFile> items = new ArrayList<>();
        for (int i = 1; i <= stickerCounts[category]; i++) {
            StickerFile item = new StickerFile();
            item.setPath(baseUrl + stickerFolders[category] + stickerFilePrefixes[category] + i + ".png");
            items.add(item);
        }
        return items;
    }

    /**
     * Writes a captured bitmap through BitmapLoader.saveBitmap in the background. On success it
     * opens the share screen and finishes this activity; when no URI comes back it hides the wheel
     * and shows a failure toast.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Uri> {
        String fileName;
        Bitmap bitmap;

        public SaveImageTask(Bitmap b) {
            bitmap = b;
        }

        @Override
        protected Uri doInBackground(Void... params) {

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new ByteArrayOutputStream());
            long timeMillis = System.currentTimeMillis();
            // The name is the current time in the given pattern plus ".jpg", and the same name is
            // passed as both title and file name.
            fileName = DateFormat.format("yyyy-MM-dd_kk.mm.ss", timeMillis).toString() + ".jpg";
            Uri uri = BitmapLoader.getInstance()
                    .saveBitmap(instance, getContentResolver(), fileName, timeMillis, Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder), fileName, bitmap);
            // The bitmap from captureEditor is recycled once it is written.
            bitmap.recycle();

            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);
            if (uri != null) {
                try {
                    if (uri.getPathSegments() != null) {
                        popMenuView.setVisibility(View.GONE);
                        progressWheel.setVisibility(View.GONE);
                        progressWheel.stopSpinning();
                        fragmentContainer.setVisibility(View.VISIBLE);
                        // The share screen starts only when the URI has path segments, and this
                        // activity then finishes, so Back from sharing does not return to the
                        // editor.
                        shareImage(uri);

                        finish();
                    }
                } catch (Exception e) {
                    Log.e("TAG", "Sharing Error");
                }
            } else {
                progressWheel.setVisibility(View.GONE);
                progressWheel.stopSpinning();
                Toast.makeText(instance, getString(R.string.txt_save_failed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressWheel.spin();
            progressWheel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts picks from the server sticker list.
     */
    int stickerAddCount;
}
