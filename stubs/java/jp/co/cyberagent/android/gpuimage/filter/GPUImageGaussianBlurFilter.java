// Renderer stand-in for GPUImage (no OpenGL here): filters run on the CPU; the Gaussian blur and
// the grayscale filter do their work, any other filter hands back a copy of the picture.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;

public class GPUImageGaussianBlurFilter extends GPUImageFilter {
    private float blurSize = 1f;

    public void setBlurSize(float blurSize) {
        this.blurSize = blurSize;
    }

    /**
     * Three box blurs of radius 2 * blurSize px, which come close to a Gaussian.
     */
    @Override
    public Bitmap apply(Bitmap bitmap) {
        int radius = Math.round(blurSize * 2);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 3 && radius > 0; pass++) {
            boxBlur(pixels, buffer, width, height, radius, 1, width);
            boxBlur(buffer, pixels, height, width, radius, width, 1);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each line of length n over a window of 2 * radius + 1, clamped at the ends; step is
     * the distance between neighbours along a line and lineStep between lines.
     */
    private static void boxBlur(int[] src, int[] dst, int n, int lines, int radius, int step, int lineStep) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++) {
                add(sum, src[base + Math.min(Math.max(i, 0), n - 1) * step], 1);
            }
            for (int i = 0; i < n; i++) {
                dst[base + i * step] = (sum[0] / window) << 24 | (sum[1] / window) << 16 | (sum[2] / window) << 8 | sum[3] / window;
                add(sum, src[base + Math.min(i + radius + 1, n - 1) * step], 1);
                add(sum, src[base + Math.max(i - radius, 0) * step], -1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * ((color >> 16) & 0xFF);
        sum[2] += sign * ((color >> 8) & 0xFF);
        sum[3] += sign * (color & 0xFF);
    }
}
