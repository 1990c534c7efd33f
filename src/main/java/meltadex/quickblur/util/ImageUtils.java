package meltadex.quickblur.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

public class ImageUtils {

    public static Bitmap copyBitmap(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Bilinear resize as the model's own resize does it: each target pixel samples the source at
     * (x * srcW / dstW, y * srcH / dstH), blending the four neighbours.
     */
    public static Bitmap tfResizeBilinear(Bitmap bitmap, int width, int height) {
        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();
        int[] src = new int[srcW * srcH];
        int[] dst = new int[width * height];
        bitmap.getPixels(src, 0, srcW, 0, 0, srcW, srcH);
        float scaleX = (float) srcW / width;
        float scaleY = (float) srcH / height;
        for (int y = 0; y < height; y++) {
            float sy = y * scaleY;
            int y0 = (int) sy;
            int y1 = Math.min(y0 + 1, srcH - 1);
            float dy = sy - y0;
            for (int x = 0; x < width; x++) {
                float sx = x * scaleX;
                int x0 = (int) sx;
                int x1 = Math.min(x0 + 1, srcW - 1);
                float dx = sx - x0;
                int pixel = 0;
                // Blends alpha, red, green and blue one byte at a time.
                for (int shift = 0; shift < 32; shift += 8) {
                    float top = channel(src[y0 * srcW + x0], shift) * (1 - dx) + channel(src[y0 * srcW + x1], shift) * dx;
                    float bottom = channel(src[y1 * srcW + x0], shift) * (1 - dx) + channel(src[y1 * srcW + x1], shift) * dx;
                    pixel |= Math.round(top * (1 - dy) + bottom * dy) << shift;
                }
                dst[y * width + x] = pixel;
            }
        }
        return Bitmap.createBitmap(dst, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int channel(int color, int shift) {
        return (color >>> shift) & 0xFF;
    }

    /**
     * Removes the named folder under the cache directory with everything in it.
     */
    public static void deleteDirectory(Context context, String name) {
        delete(new File(context.getCacheDir(), name));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Decodes the picture at uri off the main thread, at most requestMax on a side, with pixels
     * that the CPU can read; the listener hears of it on the main thread.
     */
    public static void loadImageAsync(Context context, int requestMax, Uri uri, RequestListener<Bitmap> listener) {
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions().disallowHardwareConfig().override(requestMax, requestMax)
                        .format(DecodeFormat.PREFER_ARGB_8888))
                .listener(listener)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }
}
