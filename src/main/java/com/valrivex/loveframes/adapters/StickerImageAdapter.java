/*
 * Feeds a grid of bundled sticker images for one pack. Each position maps to a numbered PNG under
 * that pack's asset folder, which is decoded on every getView call. Recycled row views keep their
 * ImageView in a tag holder.
 */
package com.valrivex.loveframes.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.ui.NewPipActLoveFrames;

import java.io.IOException;
import java.io.InputStream;

public class StickerImageAdapter extends BaseAdapter {
    private Context context;
    /**
     * Chooses both the item count and the asset folder, so it must be a valid index into
     * NewPipActLoveFrames.STICKER_GROUP_COUNTS.
     */
    int packIndex = 0;

    static class StickerImageHolder {
        ImageView imageView;

        StickerImageHolder() {
        }
    }

    public StickerImageAdapter(Context context, int packIndex) {
        this.packIndex = packIndex;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The pack's count comes from a shared table, not from the files present in assets;
        // positions past the last file fail to open.
        return NewPipActLoveFrames.STICKER_GROUP_COUNTS[this.packIndex];
    }

    @Override
    public Object getItem(int i) {
        // Items carry no data of their own; the position alone identifies the sticker.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int i, View view, ViewGroup viewGroup) {
        StickerImageHolder stickerImageHolder;
        // A null view means nothing can be recycled, so a row is inflated and its holder is stored
        // as the view's tag; otherwise the tagged holder is reused.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.raw_item_sticker, null);
            stickerImageHolder = new StickerImageHolder();
            stickerImageHolder.imageView = view.findViewById(R.id.item_image_view);
            view.setTag(stickerImageHolder);
        } else {
            stickerImageHolder = (StickerImageHolder) view.getTag();
        }
        // Positions are zero-based but file numbers start at 1, so packIndex 2 and position 0 open
        // "images/sticker/s2/s2_1.png".
        try (InputStream open = this.context.getAssets().open("images/sticker/s" + this.packIndex + "/s" + this.packIndex + "_" + (i + 1) + ".png")) {
            // The decode runs on the calling thread for every getView call. When opening throws,
            // the recycled ImageView keeps the bitmap it already showed.
            stickerImageHolder.imageView.setImageBitmap(BitmapFactory.decodeStream(open));
        } catch (IOException ignored) {
        }
        return view;
    }
}
