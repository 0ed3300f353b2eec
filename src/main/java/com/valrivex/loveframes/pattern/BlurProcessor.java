/*
 * Copies the source's pixels into an int array and runs a horizontal then a vertical box average
 * three times. It then builds a new ARGB_8888 bitmap from the result. setRadius must come before
 * blur, and the source itself is never changed.
 */
package com.valrivex.loveframes.pattern;

import android.graphics.Bitmap;

/** Blurs a bitmap with three box passes each way, close to a Gaussian blur of the radius. */
public class BlurProcessor {
    private final Bitmap source;
    private int radius = 1;

    public BlurProcessor(Bitmap source) {
        this.source = source;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /** A blurred copy of the source. */
    public Bitmap blur() {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            // Rows first (h lines of w pixels, step 1), then columns (w lines of h pixels, step
            // w). Each pass writes the other buffer, so the window never reads already averaged
            // values, and after three rounds the result is back in pixels.
            boxPass(pixels, tmp, h, w, w, 1);
            boxPass(tmp, pixels, w, h, 1, w);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** Averages each pixel of every line over radius pixels each side, edges repeated. */
    private void boxPass(int[] in, int[] out, int lines, int len, int lineStep, int step) {
        int div = 2 * radius + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            // Running sums for alpha, red, green and blue. With radius 1, the first pixel's window
            // is p0, p0, p1, divided by 3.
            int[] sum = new int[4];
            for (int k = -radius; k <= radius; k++) {
                add(sum, in[base + clamp(k, len) * step], 1);
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
                // The window slides by adding the pixel entering on the right and removing the one
                // leaving on the left.
                add(sum, in[base + clamp(i + radius + 1, len) * step], 1);
                add(sum, in[base + clamp(i - radius, len) * step], -1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        for (int c = 0; c < 4; c++) {
            sum[c] += sign * (color >>> (24 - 8 * c) & 0xff);
        }
    }

    private static int clamp(int i, int len) {
        return Math.max(0, Math.min(len - 1, i));
    }
}
