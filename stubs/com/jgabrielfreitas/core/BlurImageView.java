/*
 * Stand-in for the third-party com.jgabrielfreitas.core.BlurImageView, which no registry here
 * serves: an ImageView whose setBlur(radius) replaces its image with a box-blurred copy.
 */
package com.jgabrielfreitas.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BlurImageView extends ImageView {

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlur(int radius) {
        if (!(getDrawable() instanceof BitmapDrawable) || radius < 1) return;
        Bitmap source = ((BitmapDrawable) getDrawable()).getBitmap();
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        pixels = boxBlur(boxBlur(pixels, w, h, radius, 1, 0), w, h, radius, 0, 1);
        setImageBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
    }

    /** Averages each pixel with its radius neighbours along (dx, dy), channel by channel. */
    private static int[] boxBlur(int[] pixels, int w, int h, int radius, int dx, int dy) {
        int[] out = new int[pixels.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] sum = new int[4];
                int n = 0;
                for (int k = -radius; k <= radius; k++) {
                    int xx = x + k * dx, yy = y + k * dy;
                    if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                    int c = pixels[yy * w + xx];
                    for (int s = 0; s < 4; s++) sum[s] += c >>> (s * 8) & 255;
                    n++;
                }
                int c = 0;
                for (int s = 0; s < 4; s++) c |= sum[s] / n << (s * 8);
                out[y * w + x] = c;
            }
        }
        return out;
    }
}
