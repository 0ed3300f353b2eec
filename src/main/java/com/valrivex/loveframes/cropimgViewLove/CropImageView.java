/*
 * Loads an image off the main thread, shows it fitted and rotated in the view, and lets the user
 * move and resize a square crop frame over it. load decodes on a single background thread and
 * hands the bitmap back through the main Handler, where the frame is set and the matrix rebuilt.
 * matrix maps bitmap coordinates to the view. Drawing and touch work in view coordinates, and
 * every change is mapped back into frame through the inverse, so frame stays in bitmap pixels.
 * getActualCropRect scales it up by sampleSize to source pixels.
 */
package com.valrivex.loveframes.cropimgViewLove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.valrivex.loveframes.cropimgViewLove.callback.CropLoadListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image with a square crop frame that the user drags (inside the frame) and resizes (at
 * a corner). The frame is kept in the loaded bitmap's own, unrotated coordinates, so rotating or
 * resizing the view keeps it on the same part of the picture.
 */
public class CropImageView extends ImageView {
    /**
     * There is only one mode, and setCropMode ignores its argument.
     */
    public enum CropMode { SQUARE }

    public enum RotateDirection {
        /**
         * ROTATE_M90D is stored as 270 so the sum in rotate stays positive and % 360 keeps angle
         * within 0..270.
         */
        ROTATE_90D(90), ROTATE_M90D(270);

        final int degrees;

        RotateDirection(int degrees) {
            this.degrees = degrees;
        }
    }

    /** Longest side of the bitmap kept for display; larger images are sampled down. */
    private static final int MAX_VIEW_SIDE = 2048;
    /** Longest side decoded when cropping. */
    static final int MAX_CROP_SIDE = 4096;
    /**
     * A single daemon thread runs loads one after another and does not keep the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "crop-worker");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * This Handler on the main looper brings decode results back to the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * grabbed holds NONE, MOVE or a corner index 0..3; the negative values keep clear of the
     * corners.
     */
    private static final int NONE = -2;
    private static final int MOVE = -1;

    private Bitmap bitmap;
    /**
     * This is the factor the shown bitmap was sampled down by; frame times sampleSize gives source
     * pixels.
     */
    private int sampleSize = 1;
    private Uri sourceUri;
    private int angle;
    /**
     * When false, updateMatrix never scales the image above its own size.
     */
    private boolean autoZoom;
    /** The crop frame in bitmap coordinates. */
    private final RectF frame = new RectF();
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private int grabbed = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /** Square is the one mode: the frame is made square again. */
    public void setCropMode(CropMode cropMode) {
        setFrame(frame);
        invalidate();
    }

    public CropLoadRequest prepareLoad(Uri uri) {
        return new CropLoadRequest(this, uri);
    }

    public CropRequest cropToBitmap(Uri uri) {
        return new CropRequest(this, uri);
    }

    public CropSaveRequest prepareSave(Bitmap bitmap) {
        return new CropSaveRequest(getContext(), bitmap);
    }

    public void rotate(RotateDirection direction) {
        // Example: angle 90 turned by ROTATE_M90D gives (90 + 270) % 360 = 0. The frame stays in
        // bitmap coordinates, so only the matrix changes.
        angle = (angle + direction.degrees) % 360;
        updateMatrix();
    }

    /** The frame in source pixels of the unrotated image, or null while nothing is loaded. */
    public RectF getActualCropRect() {
        if (bitmap == null) {
            return null;
        }
        // Example: with sampleSize 4, a frame starting at 100 starts at 400 in the source.
        return new RectF(frame.left * sampleSize, frame.top * sampleSize,
                frame.right * sampleSize, frame.bottom * sampleSize);
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    int getAngle() {
        return angle;
    }

    /**
     * rect, if given, is in source pixels; null means the largest square that fits.
     */
    void load(final Uri uri, final RectF rect, boolean zoom, final CropLoadListener listener) {
        autoZoom = zoom;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final int[] sample = new int[1];
                Bitmap decoded = null;
                Throwable error = null;
                try {
                    // This runs on the worker thread. OutOfMemoryError is caught too, so a
                    // too-large image also ends in onLoadFailed.
                    decoded = decode(getContext(), uri, MAX_VIEW_SIDE, sample);
                } catch (Exception | OutOfMemoryError e) {
                    error = e;
                }
                final Bitmap loaded = decoded;
                final Throwable failure = error;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the previous bitmap, frame and angle stay as they were.
                        if (failure != null) {
                            Log.e("CropImageView", "Cannot load " + uri, failure);
                            listener.onLoadFailed(failure);
                            return;
                        }
                        // All state changes here on the main thread, so onDraw and touch handling
                        // never see it half set.
                        bitmap = loaded;
                        sampleSize = sample[0];
                        sourceUri = uri;
                        // A new image starts unrotated.
                        angle = 0;
                        setImageBitmap(loaded);
                        if (rect == null) {
                            setFrame(new RectF(0, 0, loaded.getWidth(), loaded.getHeight()));
                        } else {
                            // Example: a rect from 400 to 2000 with sampleSize 4 becomes 100 to
                            // 500 in bitmap pixels; setFrame then makes it square.
                            setFrame(new RectF(rect.left / sampleSize, rect.top / sampleSize,
                                    rect.right / sampleSize, rect.bottom / sampleSize));
                        }
                        // The frame is set before the matrix, so onLoadComplete runs with both
                        // ready.
                        updateMatrix();
                        listener.onLoadComplete();
                    }
                });
            }
        });
    }

    /** Decodes the uri, halving it until its longest side is at most maxSide; sample[0] gets the factor. */
    static Bitmap decode(Context context, Uri uri, int maxSide, int[] sample) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, so no pixels are decoded yet.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // A stream the decoder cannot read leaves the sizes unset, and that is taken as not an
        // image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + uri);
        }
        options.inSampleSize = 1;
        // Example: 5000 x 3000 with maxSide 2048: 5000 > 2048 gives 2, 2500 > 2048 gives 4, and
        // 1250 stops the loop, so inSampleSize is 4. The division is integer.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap decoded;
        // The stream is opened again because the first pass consumed it.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) {
            throw new IOException("Cannot decode " + uri);
        }
        // The decoder may round the sample size; the real factor follows from the sizes.
        sample[0] = Math.max(1, Math.round((float) options.outWidth / decoded.getWidth()));
        return decoded;
    }

    static void runInBackground(Runnable work) {
        WORKER.execute(work);
    }

    static void runOnMain(Runnable work) {
        MAIN.post(work);
    }

    /** Makes the frame square (the one crop mode) and keeps it inside the bitmap. */
    private void setFrame(RectF wanted) {
        if (bitmap == null) {
            return;
        }
        // The side is the smallest of the wanted rect's sides and the bitmap's sides, so the frame
        // always fits.
        float side = Math.min(Math.min(wanted.width(), wanted.height()),
                Math.min(bitmap.getWidth(), bitmap.getHeight()));
        // An empty or inverted wanted rect falls back to the bitmap's shorter side.
        if (side <= 0) {
            side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        }
        // The frame is centred on the wanted centre and then clamped into the bitmap. Example: a
        // bitmap of 800 x 600 with the whole bitmap wanted gives side 600, left = max(0, min(400 -
        // 300, 200)) = 100 and top 0, so the frame runs from 100,0 to 700,600.
        float left = Math.max(0, Math.min(wanted.centerX() - side / 2, bitmap.getWidth() - side));
        float top = Math.max(0, Math.min(wanted.centerY() - side / 2, bitmap.getHeight() - side));
        frame.set(left, top, left + side, top + side);
    }

    /** Fits the rotated bitmap into the view, centred, and shows it through that matrix. */
    private void updateMatrix() {
        matrix.reset();
        // Before layout the view has no size, so the identity matrix is used and onSizeChanged
        // calls this again later.
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float margin = 16 * density;
            // At 90 or 270 degrees the bitmap's width and height swap on screen.
            boolean turned = angle % 180 != 0;
            float width = turned ? bitmap.getHeight() : bitmap.getWidth();
            float height = turned ? bitmap.getWidth() : bitmap.getHeight();
            // Example: a 1080 x 1920 view at density 2 (margin 32) and an 800 x 600 bitmap at 90
            // degrees give min(1016 / 600, 1856 / 800) = min(1.69, 2.32) = 1.69; without autoZoom
            // this is capped at 1.
            float scale = Math.min((getWidth() - 2 * margin) / width, (getHeight() - 2 * margin) / height);
            if (!autoZoom) {
                scale = Math.min(scale, 1f);
            }
            // The post order matters: centre the bitmap on the origin, rotate and scale about that
            // point, then move it to the view's centre.
            matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            matrix.postRotate(angle);
            matrix.postScale(scale, scale);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        setImageMatrix(matrix);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The image is refitted whenever the view's size changes, and the frame, kept in bitmap
        // coordinates, follows it.
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // Frame and bitmap are mapped to view coordinates; at 0, 90, 180 or 270 degrees they stay
        // axis-aligned rects.
        RectF shown = mapped(frame);
        RectF image = mapped(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        Path shade = new Path();
        // An even-odd fill of both rects shades only the part of the image outside the frame.
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(image, Path.Direction.CW);
        shade.addRect(shown, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawPath(shade, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * density);
        canvas.drawRect(shown, paint);
        paint.setStyle(Paint.Style.FILL);
        float handle = 6 * density;
        for (int corner = 0; corner < 4; corner++) {
            canvas.drawCircle(cornerX(shown, corner), cornerY(shown, corner), handle, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        RectF shown = mapped(frame);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch inside the frame means move. The corner test that follows overrides it,
                // and a later matching corner wins over an earlier one.
                grabbed = shown.contains(x, y) ? MOVE : NONE;
                // Each corner has a 24 dp reach, larger than the 6 dp dot drawn there.
                float reach = 24 * density;
                for (int corner = 0; corner < 4; corner++) {
                    if (Math.abs(x - cornerX(shown, corner)) < reach && Math.abs(y - cornerY(shown, corner)) < reach) {
                        grabbed = corner;
                    }
                }
                lastX = x;
                lastY = y;
                // Returning false for a touch off the frame drops the rest of that gesture.
                return grabbed != NONE;
            case MotionEvent.ACTION_MOVE:
                if (grabbed == NONE) {
                    return false;
                }
                RectF image = mapped(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
                if (grabbed == MOVE) {
                    // The step is clamped so the shown frame stays inside the shown image: dx lies
                    // between the room on the left and the room on the right.
                    float dx = Math.max(image.left - shown.left, Math.min(x - lastX, image.right - shown.right));
                    float dy = Math.max(image.top - shown.top, Math.min(y - lastY, image.bottom - shown.bottom));
                    shown.offset(dx, dy);
                } else {
                    resize(shown, image, x, y);
                }
                lastX = x;
                lastY = y;
                // The work is done in view coordinates, and the inverse puts the result back into
                // bitmap coordinates, so frame stays the source of truth.
                Matrix inverse = new Matrix();
                matrix.invert(inverse);
                inverse.mapRect(frame, shown);
                invalidate();
                return true;
            default:
                // Up, cancel and any other action end the grab.
                grabbed = NONE;
                return true;
        }
    }

    /** Moves the grabbed corner towards (x, y), the opposite corner fixed, keeping a square inside the image. */
    private void resize(RectF shown, RectF image, float x, float y) {
        // The anchor is the opposite corner, (grabbed + 2) % 4 in the clockwise numbering.
        float anchorX = cornerX(shown, (grabbed + 2) % 4);
        float anchorY = cornerY(shown, (grabbed + 2) % 4);
        // Corners 1 and 2 lie on the right and corners 2 and 3 at the bottom; the signs point from
        // the anchor toward the grabbed corner.
        int signX = grabbed == 1 || grabbed == 2 ? 1 : -1;
        int signY = grabbed >= 2 ? 1 : -1;
        float most = Math.min(signX > 0 ? image.right - anchorX : anchorX - image.left,
                signY > 0 ? image.bottom - anchorY : anchorY - image.top);
        // least is 48 dp unless the room is smaller, so the minimum never exceeds most.
        float least = Math.min(48 * density, most);
        // Example: grabbed 2, anchor (100,100), image right 500 and bottom 400, density 2: most =
        // min(400, 300) = 300 and least is 96. A finger at (250,180) gives max(150, 80) = 150, so
        // the frame becomes 100,100 to 250,250.
        float side = Math.max(least, Math.min(most, Math.max(signX * (x - anchorX), signY * (y - anchorY))));
        // min and max keep left below right and top below bottom whichever way the signs point.
        shown.set(Math.min(anchorX, anchorX + signX * side), Math.min(anchorY, anchorY + signY * side),
                Math.max(anchorX, anchorX + signX * side), Math.max(anchorY, anchorY + signY * side));
    }

    private RectF mapped(RectF rect) {
        RectF out = new RectF();
        matrix.mapRect(out, rect);
        return out;
    }

    /** Corners clockwise from the top left: 0 top left, 1 top right, 2 bottom right, 3 bottom left. */
    private static float cornerX(RectF rect, int corner) {
        return corner == 1 || corner == 2 ? rect.right : rect.left;
    }

    private static float cornerY(RectF rect, int corner) {
        return corner >= 2 ? rect.bottom : rect.top;
    }
}
