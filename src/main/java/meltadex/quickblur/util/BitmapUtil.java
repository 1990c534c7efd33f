package meltadex.quickblur.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtil {
    /**
     * The folder of the shared Pictures directory that saved photos go to.
     */
    public static final String FOLDER_NAME = "QuickBlur";

    /**
     * The bounding rect of the pixels that are not the given colour, and the bitmap cut to it. A
     * bitmap that is all that colour is returned whole.
     */
    public static Pair<Rect, Bitmap> trim(Bitmap bitmap, int color) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Rect rect = new Rect(width, height, -1, -1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] != color) {
                    rect.union(x, y);
                }
            }
        }
        if (rect.right < 0) {
            rect.set(0, 0, width, height);
        } else {
            // union keeps right and bottom inclusive; a Rect's are exclusive.
            rect.right++;
            rect.bottom++;
        }
        return new Pair<>(rect, Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height()));
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap so that its longer side is maxImageSize, keeping the aspect ratio.
     */
    public static Bitmap scaleDown(Bitmap bitmap, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / bitmap.getWidth(), maxImageSize / bitmap.getHeight());
        int width = Math.max(1, Math.round(ratio * bitmap.getWidth()));
        int height = Math.max(1, Math.round(ratio * bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * Scales the source to cover newWidth x newHeight and cuts off what stands out on either side.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        float scale = Math.max((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
        float scaledWidth = scale * source.getWidth();
        float scaledHeight = scale * source.getHeight();
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        new Canvas(dest).drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return dest;
    }

    public static Bitmap drawableToBitmap(Context context, int resId) {
        return ((BitmapDrawable) ContextCompat.getDrawable(context, resId)).getBitmap();
    }

    /**
     * Draws the text at the bottom right of a copy; size and paddings are in dp.
     */
    public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text, int size, int color,
                                               int paddingRight, int paddingBottom) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size * density);
        return drawText(bitmap, text, paint, paddingRight * density, paddingBottom * density);
    }

    /**
     * The share mark: white text, a twentieth of the picture's width high, at the bottom right of
     * a copy.
     */
    public static Bitmap mark(Context context, Bitmap bitmap, String text, int alpha, boolean underline) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        paint.setUnderlineText(underline);
        paint.setTextSize(Math.max(12, bitmap.getWidth() / 20f));
        float padding = paint.getTextSize() / 2;
        return drawText(bitmap, text, paint, padding, padding);
    }

    private static Bitmap drawText(Bitmap bitmap, String text, Paint paint, float paddingRight, float paddingBottom) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, result.getWidth() - bounds.width() - paddingRight,
                result.getHeight() - paddingBottom - bounds.bottom, paint);
        return result;
    }

    /**
     * Writes a PNG into the app's folder of the shared Pictures directory and returns its path.
     */
    public static String writeBitmapIntoDevice(Bitmap bitmap) throws IOException {
        File folder = savedPhotosFolder();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("could not create " + folder);
        }
        long time = System.currentTimeMillis();
        File file = new File(folder, "blur_" + time + ".png");
        while (file.exists()) {
            file = new File(folder, "blur_" + (++time) + ".png");
        }
        writePng(bitmap, file);
        return file.getAbsolutePath();
    }

    /**
     * Pictures/QuickBlur of the shared storage, the folder that the FileProvider's external-path
     * serves.
     */
    public static File savedPhotosFolder() {
        return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), FOLDER_NAME);
    }

    /**
     * Writes a PNG under cacheDir and returns its FileProvider Uri, or null when it can't be
     * written.
     */
    public static Uri saveImage(Bitmap bitmap, File cacheDir, Context context) {
        File folder = new File(cacheDir, "images");
        folder.mkdirs();
        File file = new File(folder, "shared_image.png");
        try {
            writePng(bitmap, file);
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } catch (IOException e) {
            Log.e(BitmapUtil.class.getSimpleName(), "could not write " + file, e);
            return null;
        }
    }

    private static void writePng(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
