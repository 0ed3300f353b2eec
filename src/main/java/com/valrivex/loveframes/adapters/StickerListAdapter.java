/*
 * Lists the stickers of one category. When the device is online, it checks for each sticker
 * whether a downloaded copy exists in that category's folder on external storage. A row with a
 * local copy loads that file and hides its download icon. Otherwise it loads the remote path
 * through Glide and shows the icon. Tapping the icon derives the local file name by stripping the
 * category's remote prefix and enqueues a Downloader job into the same folder; its callback hides
 * the progress bar and the icon. Taps on the sticker image go to the optional StickerClickListener
 * with the row position.
 */
package com.valrivex.loveframes.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.custom.SquareImageView;
import com.valrivex.loveframes.model.StickerFile;
import com.valrivex.loveframes.util.AdConfig;
import com.valrivex.loveframes.util.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lib.downloader.Downloader;
import lib.downloader.error.DownloadError;
import lib.downloader.listener.DownloadCallback;

public class StickerListAdapter extends RecyclerView.Adapter<StickerListAdapter.StickerItemHolder> {
    /**
     * Optional; while it is null, taps on sticker images are ignored.
     */
    private StickerClickListener clickListener;
    /**
     * Picks both the remote prefix stripped from sticker paths and the local subfolder.
     */
    private String category;
    private Context context;
    private LayoutInflater inflater;
    private List<StickerFile> stickers;
    /**
     * Read once in the constructor from PreferenceStore with an empty default, so a later change
     * to the stored value does not reach an existing adapter. With the empty default, the stripped
     * prefix is just "/PIPStickers/..." with no host in front.
     */
    String baseUrl ;

    public class StickerItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SquareImageView stickerImage,downloadIcon;
        ProgressBar progressBar;

        public StickerItemHolder(View view) {
            super(view);
            this.stickerImage = view.findViewById(R.id.ivSticker);
            this.downloadIcon= view.findViewById(R.id.ivDownload);
            this.progressBar = view.findViewById(R.id.progressBar);
            // Only the sticker image forwards taps from here; the download icon gets its own
            // listener in onBindViewHolder.
            this.stickerImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (StickerListAdapter.this.clickListener !=null) {
                // The position is read at tap time, so it reflects moves since binding, and it can
                // be RecyclerView.NO_POSITION while the row is being removed.
                StickerListAdapter.this.clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public interface StickerClickListener {
        void onItemClick(View view, int position);
    }

    public StickerListAdapter(Context context, List<StickerFile> list, String category) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.stickers = list;
        this.category = category;
        baseUrl = PreferenceStore.getInstance().getString("baseUrl","");
    }

    public List<StickerFile> getStickers() {
        return this.stickers;
    }

    public void updateData(List<StickerFile> list, String category) {
        // clear() runs on the list held so far before the new one is taken in. The constructor and
        // getStickers share that list by reference, so the caller's list is emptied, and passing
        // that same object back here leaves the adapter empty.
        this.stickers.clear();
        this.stickers = list;
        this.category = category;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(StickerItemHolder stickerItemHolder, int position) {
        // A position at or past the list end binds nothing, so the recycled row keeps its old
        // image, icon state and icon listener.
        if (position < this.stickers.size()) {
            RequestBuilder<Drawable> request;
            // Offline, no local lookup is made and the remote path is loaded as it is. The
            // download icon keeps whatever visibility the row had from its last online bind.
            if (AdConfig.isOnline(context)) {
                // Local file name: the sticker URL without the category's remote prefix
                String fileName = null;
                // Each category has its own remote folder, which is not always the category name.
                // With baseUrl B, "B/PIPStickers/food/s1.png" in Food becomes "s1.png". The
                // category must be one of these fourteen, or fileName stays null.
                if (this.category.equalsIgnoreCase("Love")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/sticker_love/", "");
                } else if (this.category.equalsIgnoreCase("Birthday")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/sticker_Birthday/", "");
                } else if (this.category.equalsIgnoreCase("Cartoon")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/sticker_cartton/", "");
                } else if (this.category.equalsIgnoreCase("Festival")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/sticker_festival/", "");
                } else if (this.category.equalsIgnoreCase("Comic")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/cosmic/", "");
                } else if (this.category.equalsIgnoreCase("Decorative")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/decorative/", "");
                } else if (this.category.equalsIgnoreCase("Emoji")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/sticker_emoji/", "");
                } else if (this.category.equalsIgnoreCase("Food")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/food/", "");
                } else if (this.category.equalsIgnoreCase("Glasses")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/glasses/", "");
                } else if (this.category.equalsIgnoreCase("Magic")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/magic/", "");
                } else if (this.category.equalsIgnoreCase("Panda")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/panda/", "");
                } else if (this.category.equalsIgnoreCase("PopArt")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/popart/", "");
                } else if (this.category.equalsIgnoreCase("Socialize")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/socialize/", "");
                } else if (this.category.equalsIgnoreCase("Space")) {
                    fileName = this.stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/space/", "");
                }
                // External storage root + the app_folder_sticker string + "/" + category: the same
                // folder the download tap below writes into.
                File folder = new File(Environment.getExternalStorageDirectory().toString() + context.getString(R.string.app_folder_sticker) +"/" + this.category);
                File file = new File(folder,  fileName);
                // isInsideFolder is checked first, so a name that resolves outside the folder (for
                // example one containing "../") counts as not downloaded even if such a file
                // exists.
                boolean exists = isInsideFolder(folder, file) && file.exists();
                String absolutePath = file.getAbsolutePath();
                if (exists) {
                    stickerItemHolder.downloadIcon.setVisibility(View.GONE);
                    request = Glide.with(this.context).load(absolutePath);
                } else {
                    stickerItemHolder.downloadIcon.setVisibility(View.VISIBLE);
                    request = Glide.with(this.context).load(this.stickers.get(position).getPath());
                    request.thumbnail(0.1f);
                }
            } else {
                request = Glide.with(this.context).load(this.stickers.get(position).getPath());
                request.thumbnail(0.1f);
            }
            // Exactly one of the requests built above reaches this line on each bind.
            request.into(stickerItemHolder.stickerImage);
            // The handler captures this bind's position and holder but reads category and the
            // sticker list when tapped. Its prefix table repeats the one used for binding, and the
            // two must stay in step, or a downloaded file is never found as local.
            stickerItemHolder.downloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String fileName = null;
                    if (StickerListAdapter.this.category.equalsIgnoreCase("Love")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/sticker_love/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Birthday")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/sticker_Birthday/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Cartoon")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/sticker_cartton/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Festival")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/sticker_festival/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Comic")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/cosmic/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Decorative")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/decorative/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Emoji")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/sticker_emoji/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Food")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/food/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Glasses")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/glasses/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Magic")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/magic/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Panda")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/panda/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("PopArt")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/popart/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Socialize")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/socialize/", "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Space")) {
                        fileName = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/space/", "");
                    }
                    // Same folder as the bind-time lookup. The result of mkdirs() is not checked.
                    File file = new File(Environment.getExternalStorageDirectory().toString() + context.getString(R.string.app_folder_sticker) + "/" + StickerListAdapter.this.category +"/");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File target = new File(file, fileName);
                    // A fileName that resolves outside the category folder is logged, and nothing
                    // is downloaded.
                    if (!isInsideFolder(file, target)) {
                        Log.e("Download ", "onError: invalid file name");
                        return;
                    }
                    // When the file already exists, the tap does nothing.
                    if (!target.exists()) {
                        stickerItemHolder.progressBar.setVisibility(View.VISIBLE);
                        StickerListAdapter.this
                                .downloadAndShow(stickerItemHolder.progressBar,stickerItemHolder.downloadIcon,stickers.get(position).getPath(), file.getPath(), fileName);
                        // The icon is hidden right after the job is enqueued, so further taps on
                        // this row start nothing more. A rebind before the file exists shows the
                        // icon again, though.
                        stickerItemHolder.downloadIcon.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public StickerItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Uses the inflater made once from the constructor's context.
        return new StickerItemHolder(this.inflater.inflate(R.layout.raw_sticker_item, viewGroup, false));
    }

    public void setClickListener(StickerClickListener stickerClickListener) {
        this.clickListener = stickerClickListener;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links, and adds a
     * trailing separator to the folder before the prefix test. Example: folder /s/Love and target
     * /s/Lovely/a.png share the text prefix "/s/Love" but fail against "/s/Love/", so the target
     * is rejected. Any IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(File folder, File target) {
        try {
            String base = folder.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return this.stickers.size();
    }


    /**
     * Only reorders the arguments for downloadFile; the ImageView the bind code passes here is the
     * download icon, not the sticker image.
     */
    public void downloadAndShow(ProgressBar progressBar, ImageView imageView, String url, String parentPath, String fileName) {
        downloadFile(url, parentPath, fileName, progressBar, imageView);
    }

    /**
     * The download runs through Downloader, writing fileName inside parentPath, and reports
     * back through the callback.
     */
    public void downloadFile(String url, String parentPath, String fileName, final ProgressBar progressBar, final ImageView imageView) {
        // Both callbacks leave the progress bar and the icon hidden, and neither reloads the
        // sticker image. The row shows the local file only after it is bound again and finds the
        // file present.
        Downloader.download(url, parentPath, fileName).build().enqueue(new
      DownloadCallback() {
        @Override
        public void onError(DownloadError error) {

            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            Log.e("Download ","onError: "+error.getMessage());
        }

        @Override
        public void onComplete() {
            Log.e("Download ","onDownloadComplete: ");
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);

        }
    });

    }

}
