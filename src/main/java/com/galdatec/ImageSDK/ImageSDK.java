/*
 * Runs filters on scanned-page bitmaps through one shared int buffer sized at construction. Each
 * public filter reads the bitmap into the buffer, changes the pixels there, and writes them back.
 * Because of that, the presets can chain filters: each one starts from the last one's output.
 * boxMean supplies local means for sharpening, denoising, flattening and thresholding, and map
 * applies 256-entry tables per channel.
 */
package com.galdatec.ImageSDK;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Image filters for scanned pages. Each one changes the given bitmap in place; the bitmap must be
 * mutable and of the size the SDK was made for.
 */
public class ImageSDK {
    private final int width;
    private final int height;
    /**
     * One ARGB int per pixel, row by row. It is shared by all filters, so one instance must not
     * run two filters at once.
     */
    private final int[] pixels;

    public ImageSDK(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    private void read(Bitmap bitmap) {
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    private void write(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    private static int lum(int c) {
        // Integer weights per thousand: white gives 255, and pure red gives 299 * 255 / 1000 = 76.
        return (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
    }

    /** Maps each colour channel through the table. */
    private void map(Bitmap bitmap, int[] table) {
        read(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = Color.argb(Color.alpha(c), table[Color.red(c)], table[Color.green(c)], table[Color.blue(c)]);
        }
        write(bitmap);
    }

    /** Mean of the values in the square of the given radius around each place. */
    private int[] boxMean(int[] values, int radius) {
        // Summed-area table with an extra zero row and column, so no window sum needs a bounds
        // check. Sums are long, since a large image's sum can pass the int range.
        long[] sum = new long[(width + 1) * (height + 1)];
        for (int y = 0; y < height; y++) {
            long row = 0;
            for (int x = 0; x < width; x++) {
                row += values[y * width + x];
                // Each cell holds the sum of everything above and to the left: the cell above plus
                // this row's running sum.
                sum[(y + 1) * (width + 1) + x + 1] = sum[y * (width + 1) + x + 1] + row;
            }
        }
        int[] mean = new int[values.length];
        for (int y = 0; y < height; y++) {
            // The window is clipped at the edges, so means there divide by fewer values. Radius 1
            // at a corner covers 2x2 = 4 pixels, and 9 inside the image.
            int y0 = Math.max(0, y - radius), y1 = Math.min(height, y + radius + 1);
            for (int x = 0; x < width; x++) {
                int x0 = Math.max(0, x - radius), x1 = Math.min(width, x + radius + 1);
                // Window sum from four corners of the table: bottom-right minus top-right minus
                // bottom-left plus top-left.
                long s = sum[y1 * (width + 1) + x1] - sum[y0 * (width + 1) + x1] - sum[y1 * (width + 1) + x0] + sum[y0 * (width + 1) + x0];
                mean[y * width + x] = (int) (s / ((long) (x1 - x0) * (y1 - y0)));
            }
        }
        return mean;
    }

    private int[] luminance() {
        int[] l = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++)
            l[i] = lum(pixels[i]);
        return l;
    }

    /** brightness and contrast in percent: -100 to 100. */
    public void brightnessContrast(Bitmap bitmap, int brightness, int contrast) {
        int[] table = new int[256];
        for (int v = 0; v < 256; v++)
            table[v] = clamp((v - 128) * (100 + contrast) / 100 + 128 + brightness * 255 / 100);
        map(bitmap, table);
    }

    /** Unsharp mask; amount in percent of the difference to the blurred image. */
    public void sharpen(Bitmap bitmap, int amount) {
        read(bitmap);
        int[][] channel = new int[3][pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            channel[0][i] = Color.red(pixels[i]);
            channel[1][i] = Color.green(pixels[i]);
            channel[2][i] = Color.blue(pixels[i]);
        }
        // Radius 1 gives a 3x3 blur per channel.
        int[][] blur = {boxMean(channel[0], 1), boxMean(channel[1], 1), boxMean(channel[2], 1)};
        for (int i = 0; i < pixels.length; i++) {
            int[] v = new int[3];
            for (int k = 0; k < 3; k++)
                v[k] = clamp(channel[k][i] + (channel[k][i] - blur[k][i]) * amount / 100);
            pixels[i] = Color.argb(Color.alpha(pixels[i]), v[0], v[1], v[2]);
        }
        write(bitmap);
    }

    public void grayscale(Bitmap bitmap, int mode) {
        read(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int l = lum(pixels[i]);
            pixels[i] = Color.argb(Color.alpha(pixels[i]), l, l, l);
        }
        write(bitmap);
    }

    public void invert(Bitmap bitmap) {
        int[] table = new int[256];
        for (int v = 0; v < 256; v++)
            table[v] = 255 - v;
        map(bitmap, table);
    }

    /** Evens out the lighting: each pixel is divided by the brightness around it. */
    public void flatten(Bitmap bitmap, int mode) {
        read(bitmap);
        // The window radius grows with the image: 1024x768 gives 1024 / 32 + 1 = 33, so up to
        // 67x67 pixels.
        int[] background = boxMean(luminance(), Math.max(width, height) / 32 + 1);
        for (int i = 0; i < pixels.length; i++) {
            // At least 1, so a black background can't divide by zero.
            int bg = Math.max(background[i], 1);
            int c = pixels[i];
            // Scales the pixel so its local background would reach white: a channel of 100 on a
            // background of 200 becomes 127.
            pixels[i] = Color.argb(Color.alpha(c), clamp(Color.red(c) * 255 / bg), clamp(Color.green(c) * 255 / bg),
                    clamp(Color.blue(c) * 255 / bg));
        }
        write(bitmap);
    }

    /** Flattens, then sets the white point strength below 255 and the black point at tolerance. */
    public void whiten(Bitmap bitmap, int strength, int tolerance, int mode) {
        flatten(bitmap, mode);
        int[] table = new int[256];
        for (int v = 0; v < 256; v++)
            table[v] = clamp((v - tolerance) * 255 / Math.max(1, 255 - strength - tolerance));
        map(bitmap, table);
    }

    /** Black where a pixel is darker than its surroundings by more than offset, white elsewhere. */
    public void threshold(Bitmap bitmap, int offset, int mode, int monochrome) {
        read(bitmap);
        int[] l = luminance();
        // A larger window than flatten's: 1024x768 gives a radius of 65.
        int[] mean = boxMean(l, Math.max(width, height) / 16 + 1);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = l[i] < mean[i] - offset ? Color.BLACK : Color.WHITE;
        write(bitmap);
    }

    /** Stretches each channel so that clip tenths of a percent reach black and white. */
    public void autoEnhance(Bitmap bitmap, int clip, int saturation, int mode) {
        read(bitmap);
        int[][] hist = new int[3][256];
        for (int c : pixels) {
            hist[0][Color.red(c)]++;
            hist[1][Color.green(c)]++;
            hist[2][Color.blue(c)]++;
        }
        int[][] tables = new int[3][];
        // clip is in tenths of a percent: a million pixels with clip 5 give 5000 pixels cut from
        // each end.
        long cut = (long) pixels.length * clip / 1000;
        for (int k = 0; k < 3; k++) {
            int lo = 0, hi = 255;
            long below = 0, above = 0;
            // Stops at the first value whose running count passes cut, so at most cut pixels lie
            // below lo; hi is found the same way from the top.
            while (lo < 255 && (below += hist[k][lo]) <= cut)
                lo++;
            while (hi > 0 && (above += hist[k][hi]) <= cut)
                hi--;
            tables[k] = new int[256];
            for (int v = 0; v < 256; v++)
                tables[k][v] = hi > lo ? clamp((v - lo) * 255 / (hi - lo)) : v;
        }
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = tables[0][Color.red(c)], g = tables[1][Color.green(c)], b = tables[2][Color.blue(c)];
            int l = (r + g + b) / 3;
            // Saturation scales each channel's distance from the pixel's mean. With r = 200, g =
            // 100 and b = 90, the mean is 130, and at 50 the red becomes 130 + 70 * 150 / 100 =
            // 235; 0 changes nothing.
            pixels[i] = Color.argb(Color.alpha(c), clamp(l + (r - l) * (100 + saturation) / 100),
                    clamp(l + (g - l) * (100 + saturation) / 100), clamp(l + (b - l) * (100 + saturation) / 100));
        }
        write(bitmap);
    }

    /** Replaces each channel by the mean around it where the two differ by less than strength. */
    public void denoise(Bitmap bitmap, int strength, int mode) {
        read(bitmap);
        int[][] channel = new int[3][pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            channel[0][i] = Color.red(pixels[i]);
            channel[1][i] = Color.green(pixels[i]);
            channel[2][i] = Color.blue(pixels[i]);
        }
        int[][] mean = {boxMean(channel[0], 1), boxMean(channel[1], 1), boxMean(channel[2], 1)};
        for (int i = 0; i < pixels.length; i++) {
            int[] v = new int[3];
            for (int k = 0; k < 3; k++)
                v[k] = Math.abs(channel[k][i] - mean[k][i]) < strength ? mean[k][i] : channel[k][i];
            pixels[i] = Color.argb(Color.alpha(pixels[i]), v[0], v[1], v[2]);
        }
        write(bitmap);
    }

    public void blackWhiteDocument(Bitmap bitmap) {
        flatten(bitmap, 0);
        threshold(bitmap, 10, 0, 1);
    }

    /** White background, ink colours kept and strengthened. */
    public void whiteboard(Bitmap bitmap) {
        whiten(bitmap, 40, 0, 0);
        autoEnhance(bitmap, 5, 50, 0);
    }

    /** Chalk on a board becomes black writing on white. */
    public void blackboard(Bitmap bitmap) {
        // Inverting makes light chalk dark, so the document threshold turns it into black writing.
        grayscale(bitmap, 0);
        invert(bitmap);
        blackWhiteDocument(bitmap);
    }

    /** A far or dim shot: levels, brightness and detail raised. */
    public void spyShot(Bitmap bitmap) {
        autoEnhance(bitmap, 10, 0, 0);
        brightnessContrast(bitmap, 10, 20);
        sharpen(bitmap, 150);
    }

    public void receipt(Bitmap bitmap) {
        // Denoising first keeps noise from becoming specks when the threshold turns the page black
        // and white.
        denoise(bitmap, 30, 0);
        flatten(bitmap, 0);
        threshold(bitmap, 20, 0, 1);
    }
}
