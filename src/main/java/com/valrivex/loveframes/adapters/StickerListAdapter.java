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

/**
 * Sticker grid for one category. When online, a sticker already saved under the category's local
 * folder loads from disk. Otherwise it loads from its URL and shows a download icon that saves it
 * into that folder.
 */
public class StickerListAdapter extends RecyclerView.Adapter<StickerListAdapter.StickerItemHolder> {
    private StickerClickListener clickListener;
    private String category;
    private Context context;
    private LayoutInflater inflater;
    private List<StickerFile> stickers;
    /**
     * Read once in the constructor and defaulting to "", so a later change to the stored value is
     * not seen by this adapter.
     */
    String baseUrl ;

    /**
     * Only stickerImage gets its listener here. The download icon's listener is set on every bind
     * because it depends on the bound position.
     */
    public class StickerItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SquareImageView stickerImage,downloadIcon;
        ProgressBar progressBar;

        public StickerItemHolder(View view) {
            super(view);
            this.stickerImage = (SquareImageView) view.findViewById(R.id.ivSticker);
            this.downloadIcon= (SquareImageView) view.findViewById(R.id.ivDownload);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            this.stickerImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are dropped while no click listener is set.
            if (StickerListAdapter.this.clickListener !=null) {
                StickerListAdapter.this.clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public interface StickerClickListener {
        void onItemClick(View view, int i);
    }

    public StickerListAdapter(Context context, List<StickerFile> list, String str) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.stickers = list;
        this.category = str;
        baseUrl = PreferenceStore.getInstance().getString("baseUrl","");
    }

    public List<StickerFile> getStickers() {
        return this.stickers;
    }

    public void updateData(List<StickerFile> list, String str) {
        this.stickers.clear();
        this.stickers = list;
        this.category = str;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(StickerItemHolder stickerItemHolder, int i) {
        // Binding positions at or past the end of stickers leaves the holder as it was.
        if (i < this.stickers.size()) {
            RequestBuilder<Drawable> r;
            // Offline there is no local-file check, and the image always comes from the sticker
            // URL.
            if (AdConfig.isOnline(context)) {
                // Local file name: the sticker URL without the category's remote prefix
                String str = null;
                // Each category has its own remote folder, which is not always the category name.
                // With baseUrl B, "B/PIPStickers/food/s1.png" in Food becomes "s1.png". The
                // category must be one of these fourteen, or str stays null.
                if (this.category.equalsIgnoreCase("Love")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(baseUrl);
                    sb.append("/PIPStickers/sticker_love/");
                    str = this.stickers.get(i).getPath().replace(sb.toString(), "");
                } else if (this.category.equalsIgnoreCase("Birthday")) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(baseUrl);
                    sb2.append("/PIPStickers/sticker_Birthday/");
                    str = this.stickers.get(i).getPath().replace(sb2.toString(), "");
                } else if (this.category.equalsIgnoreCase("Cartoon")) {
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(baseUrl);
                    sb3.append("/PIPStickers/sticker_cartton/");
                    str = this.stickers.get(i).getPath().replace(sb3.toString(), "");
                } else if (this.category.equalsIgnoreCase("Festival")) {
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append(baseUrl);
                    sb4.append("/PIPStickers/sticker_festival/");
                    str = this.stickers.get(i).getPath().replace(sb4.toString(), "");
                } else if (this.category.equalsIgnoreCase("Comic")) {
                    StringBuilder sb5 = new StringBuilder();
                    sb5.append(baseUrl);
                    sb5.append("/PIPStickers/cosmic/");
                    str = this.stickers.get(i).getPath().replace(sb5.toString(), "");
                } else if (this.category.equalsIgnoreCase("Decorative")) {
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append(baseUrl);
                    sb6.append("/PIPStickers/decorative/");
                    str = this.stickers.get(i).getPath().replace(sb6.toString(), "");
                } else if (this.category.equalsIgnoreCase("Emoji")) {
                    StringBuilder sb7 = new StringBuilder();
                    sb7.append(baseUrl);
                    sb7.append("/PIPStickers/sticker_emoji/");
                    str = this.stickers.get(i).getPath().replace(sb7.toString(), "");
                } else if (this.category.equalsIgnoreCase("Food")) {
                    StringBuilder sb8 = new StringBuilder();
                    sb8.append(baseUrl);
                    sb8.append("/PIPStickers/food/");
                    str = this.stickers.get(i).getPath().replace(sb8.toString(), "");
                } else if (this.category.equalsIgnoreCase("Glasses")) {
                    StringBuilder sb9 = new StringBuilder();
                    sb9.append(baseUrl);
                    sb9.append("/PIPStickers/glasses/");
                    str = this.stickers.get(i).getPath().replace(sb9.toString(), "");
                } else if (this.category.equalsIgnoreCase("Magic")) {
                    StringBuilder sb10 = new StringBuilder();
                    sb10.append(baseUrl);
                    sb10.append("/PIPStickers/magic/");
                    str = this.stickers.get(i).getPath().replace(sb10.toString(), "");
                } else if (this.category.equalsIgnoreCase("Panda")) {
                    StringBuilder sb11 = new StringBuilder();
                    sb11.append(baseUrl);
                    sb11.append("/PIPStickers/panda/");
                    str = this.stickers.get(i).getPath().replace(sb11.toString(), "");
                } else if (this.category.equalsIgnoreCase("PopArt")) {
                    StringBuilder sb12 = new StringBuilder();
                    sb12.append(baseUrl);
                    sb12.append("/PIPStickers/popart/");
                    str = this.stickers.get(i).getPath().replace(sb12.toString(), "");
                } else if (this.category.equalsIgnoreCase("Socialize")) {
                    StringBuilder sb13 = new StringBuilder();
                    sb13.append(baseUrl);
                    sb13.append("/PIPStickers/socialize/");
                    str = this.stickers.get(i).getPath().replace(sb13.toString(), "");
                } else if (this.category.equalsIgnoreCase("Space")) {
                    StringBuilder sb14 = new StringBuilder();
                    sb14.append(baseUrl);
                    sb14.append("/PIPStickers/space/");
                    str = this.stickers.get(i).getPath().replace(sb14.toString(), "");
                }
                // Local copies live under external storage, then the app_folder_sticker string,
                // then "/" and the category name. The download handler builds the same folder.
                File folder = new File(Environment.getExternalStorageDirectory().toString() + context.getString(R.string.app_folder_sticker) +"/" + this.category);
                File file = new File(folder,  str);
                // A name that resolves outside the category folder is treated as not downloaded,
                // even if such a file exists.
                boolean exists = isInsideFolder(folder, file) && file.exists();
                String absolutePath = file.getAbsolutePath();
                if (exists) {
                    stickerItemHolder.downloadIcon.setVisibility(View.GONE);
                    r = Glide.with(this.context).load(absolutePath);
                } else {
                    stickerItemHolder.downloadIcon.setVisibility(View.VISIBLE);
                    r = Glide.with(this.context).load(this.stickers.get(i).getPath());
                    r.thumbnail(0.1f);
                }
            } else {
                r = Glide.with(this.context).load(this.stickers.get(i).getPath());
                r.thumbnail(0.1f);
            }
            r.into(stickerItemHolder.stickerImage);
            // The listener is replaced on every bind, so it always refers to the position and
            // holder of the latest bind.
            stickerItemHolder.downloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This chain must map categories exactly like the one in onBindViewHolder.
                    // Otherwise a downloaded file is saved under a name the bind step never finds,
                    // and the icon keeps showing.
                    String str2 = null;
                    if (StickerListAdapter.this.category.equalsIgnoreCase("Love")) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(baseUrl);
                        sb.append("/PIPStickers/sticker_love/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Birthday")) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(baseUrl);
                        sb2.append("/PIPStickers/sticker_Birthday/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb2.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Cartoon")) {
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append(baseUrl);
                        sb3.append("/PIPStickers/sticker_cartton/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb3.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Festival")) {
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append(baseUrl);
                        sb4.append("/PIPStickers/sticker_festival/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb4.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Comic")) {
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append(baseUrl);
                        sb5.append("/PIPStickers/cosmic/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb5.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Decorative")) {
                        StringBuilder sb6 = new StringBuilder();
                        sb6.append(baseUrl);
                        sb6.append("/PIPStickers/decorative/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb6.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Emoji")) {
                        StringBuilder sb7 = new StringBuilder();
                        sb7.append(baseUrl);
                        sb7.append("/PIPStickers/sticker_emoji/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb7.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Food")) {
                        StringBuilder sb8 = new StringBuilder();
                        sb8.append(baseUrl);
                        sb8.append("/PIPStickers/food/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb8.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Glasses")) {
                        StringBuilder sb9 = new StringBuilder();
                        sb9.append(baseUrl);
                        sb9.append("/PIPStickers/glasses/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb9.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Magic")) {
                        StringBuilder sb10 = new StringBuilder();
                        sb10.append(baseUrl);
                        sb10.append("/PIPStickers/magic/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb10.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Panda")) {
                        StringBuilder sb11 = new StringBuilder();
                        sb11.append(baseUrl);
                        sb11.append("/PIPStickers/panda/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb11.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("PopArt")) {
                        StringBuilder sb12 = new StringBuilder();
                        sb12.append(baseUrl);
                        sb12.append("/PIPStickers/popart/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb12.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Socialize")) {
                        StringBuilder sb13 = new StringBuilder();
                        sb13.append(baseUrl);
                        sb13.append("/PIPStickers/socialize/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb13.toString(), "");
                    } else if (StickerListAdapter.this.category.equalsIgnoreCase("Space")) {
                        StringBuilder sb14 = new StringBuilder();
                        sb14.append(baseUrl);
                        sb14.append("/PIPStickers/space/");
                        str2 = StickerListAdapter.this.stickers.get(i).getPath().replace(sb14.toString(), "");
                    }
                    File file = new File(Environment.getExternalStorageDirectory().toString() + context.getString(R.string.app_folder_sticker) + "/" + StickerListAdapter.this.category +"/");
                    // The category folder is created on the first download into it.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File target = new File(file, str2);
                    // Rejects names whose canonical path leaves the folder, such as ones
                    // containing ".." segments, before anything is written.
                    if (!isInsideFolder(file, target)) {
                        Log.e("Download ", "onError: invalid file name");
                        return;
                    }
                    // A file that already exists is never fetched again. The icon is hidden at
                    // once, without waiting for the download to finish.
                    if (!target.exists()) {
                        stickerItemHolder.progressBar.setVisibility(View.VISIBLE);
                        StickerListAdapter.this
                                .downloadAndShow(stickerItemHolder.progressBar,stickerItemHolder.downloadIcon,stickers.get(i).getPath(), file.getPath(), str2);
                        stickerItemHolder.downloadIcon.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public StickerItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new StickerItemHolder(this.inflater.inflate(R.layout.raw_sticker_item, viewGroup, false));
    }

    public void setClickListener(StickerClickListener stickerClickListener) {
        this.clickListener = stickerClickListener;
    }

    /**
     * True only when target's canonical path lies strictly inside folder. Canonical paths resolve
     * "." and ".." segments and symbolic links before the comparison.
     */
    private static boolean isInsideFolder(File folder, File target) {
        try {
            String base = folder.getCanonicalPath();
            String path = target.getCanonicalPath();
            // The trailing separator stops a sibling prefix from passing. With base ".../Love",
            // ".../Love2/x.png" fails while ".../Love/x.png" passes.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so callers skip or refuse it.
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return this.stickers.size();
    }


    /**
     * Argument order differs from downloadFile, where the views come last.
     */
    public void downloadAndShow(ProgressBar progressBar, ImageView imageView, String url, String parentPath, String fileName) {
        downloadFile(url, parentPath, fileName, progressBar, imageView);
    }

    /**
     * The download runs through Downloader, writing fileName inside parentPath, and reports
     * back through the callback.
     */
    public void downloadFile(String url, String parentPath, String fileName, final ProgressBar progressBar, final ImageView imageView) {
        Downloader.download(url, parentPath, fileName).build().enqueue(new
      DownloadCallback() {
        @Override
        public void onError(DownloadError error) {

            // A failed download also hides the icon. The next bind while online shows it again,
            // because the file is still missing.
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            Log.e("Download ","onError: "+error.getMessage());
        }

        @Override
        public void onComplete() {
            Log.e("Download ","onDownloadComplete: ");
            // On success both views are hidden. The saved file is used the next time this position
            // is bound.
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);

        }
    });

    }

}
