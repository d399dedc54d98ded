/*
 * Image helpers: a software blur for backgrounds, setting a bitmap as a view's background, and
 * resource lookups by name or by id through the application context. The blur scales the source to
 * the target size first, then runs a horizontal and a vertical box blur twice over an ARGB pixel
 * array, so its cost grows with width times height times the window size.
 */
package com.sollavo.v2.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import com.sollavo.core.utils.SollavoApplication;

public class ImageUtils {
    /**
     * Each sample window spans 2 * 6 + 1 = 13 pixels along one axis.
     */
    private static final int BLUR_RADIUS = 6;
    private static final int BLUR_PASSES = 2;

    /**
     * The blur is computed in plain Java, so nothing of the context is kept.
     */
    public ImageUtils(Context context) {
    }

    /**
     * The source scaled down to width x height and blurred (repeated box blur).
     */
    public Bitmap getBlurredBackground(Bitmap source, int width, int height) {
        // Scaling first keeps the blur's work tied to the output size rather than the source's;
        // filtering smooths the downscale.
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            // Repeating the horizontal and vertical pair softens the blocky look a single box blur
            // leaves.
            pixels = boxBlur(pixels, width, height, true);
            pixels = boxBlur(pixels, width, height, false);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int[] boxBlur(int[] in, int width, int height, boolean horizontal) {
        int[] out = new int[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = -BLUR_RADIUS; k <= BLUR_RADIUS; k++) {
                    int sx = horizontal ? x + k : x;
                    int sy = horizontal ? y : y + k;
                    // Samples outside the image are skipped rather than padded, so edge pixels
                    // average fewer values: at x = 0 only k = 0..6 count, seven samples. n never
                    // ends at 0, since k = 0 is always inside.
                    if (sx < 0 || sx >= width || sy < 0 || sy >= height) {
                        continue;
                    }
                    int color = in[sy * width + sx];
                    // The unsigned shift keeps alpha positive; with >> an opaque 0xff alpha would
                    // become negative.
                    a += color >>> 24;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                    n++;
                }
                // Each channel average is at most 255, so no shifted channel runs into the next
                // one.
                out[y * width + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }

    public static void setBackground(View view, Bitmap bitmap) {
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }

    /**
     * Id of the app's drawable with the given name, 0 when there is none.
     */
    public static int getResourceID(String name) {
        Context context = SollavoApplication.getAppContext();
        // The lookup is limited to drawables of the app's own package.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * android.resource://package/type/name URI of a resource.
     */
    public static Uri generateLocalUri(int resId) {
        Resources resources = SollavoApplication.getAppContext().getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                resources.getResourcePackageName(resId) + '/' +
                resources.getResourceTypeName(resId) + '/' +
                resources.getResourceEntryName(resId));
    }
}
