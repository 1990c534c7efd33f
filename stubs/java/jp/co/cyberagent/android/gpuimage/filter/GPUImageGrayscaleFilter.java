// Renderer stand-in for GPUImage (no OpenGL here): filters run on the CPU; the Gaussian blur and
// the grayscale filter do their work, any other filter hands back a copy of the picture.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class GPUImageGrayscaleFilter extends GPUImageFilter {
    @Override
    public Bitmap apply(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(gray));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
