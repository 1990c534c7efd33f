// Renderer stand-in for GPUImage (no OpenGL here): filters run on the CPU; the Gaussian blur and
// the grayscale filter do their work, any other filter hands back a copy of the picture.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
    }

    /**
     * Called once a GL program exists; there is none here.
     */
    public void onInit() {
    }

    public void onInitialized() {
    }

    public int getProgram() {
        return 0;
    }

    /**
     * Uniform setters: with no GL program the values have no shader to reach.
     */
    protected void setFloat(int location, float value) {
    }

    protected void setPoint(int location, PointF point) {
    }

    /**
     * The CPU rendering of this filter: a copy of the picture.
     */
    public Bitmap apply(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
