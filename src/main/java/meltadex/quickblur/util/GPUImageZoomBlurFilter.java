/*
 * Runs a GPUImage fragment shader that blurs each pixel along the line to blurCenter, more
 * strongly the farther the pixel lies from that centre. The Java side keeps blurCenter and
 * blurSize in fields and looks up their uniform locations in onInit, once the program is linked.
 * onInitialized then pushes both values again, so values set before initialisation still reach the
 * shader.
 */
package meltadex.quickblur.util;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Zoom blur: each pixel averages nine samples along the line towards the blur centre, spaced by
 * blurSize texels.
 */
public class GPUImageZoomBlurFilter extends GPUImageFilter {
    /**
     * The offset is a hundredth of the vector to the centre times blurSize, in texture
     * coordinates. A pixel at (0, 0.5), with the centre at (0.5, 0.5) and blurSize 1, samples from
     * x = -0.02 to 0.02, while the centre pixel itself stays sharp. The weights add up to 0.18 + 2
     * × (0.15 + 0.12 + 0.09 + 0.05) = 1, so brightness is kept.
     */
    public static final String ZOOM_BLUR_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp vec2 blurCenter;\n"
            + "uniform highp float blurSize;\n"
            + "void main() {\n"
            + "    highp vec2 samplingOffset = 1.0 / 100.0 * (blurCenter - textureCoordinate) * blurSize;\n"
            + "    lowp vec4 fragmentColor = texture2D(inputImageTexture, textureCoordinate) * 0.18;\n"
            + "    fragmentColor += texture2D(inputImageTexture, textureCoordinate + samplingOffset) * 0.15;\n"
            + "    fragmentColor += texture2D(inputImageTexture, textureCoordinate + (2.0 * samplingOffset)) * 0.12;\n"
            + "    fragmentColor += texture2D(inputImageTexture, textureCoordinate + (3.0 * samplingOffset)) * 0.09;\n"
            + "    fragmentColor += texture2D(inputImageTexture, textureCoordinate + (4.0 * samplingOffset)) * 0.05;\n"
            + "    fragmentColor += texture2D(inputImageTexture, textureCoordinate - samplingOffset) * 0.15;\n"
            + "    fragmentColor += texture2D(inputImageTexture, textureCoordinate - (2.0 * samplingOffset)) * 0.12;\n"
            + "    fragmentColor += texture2D(inputImageTexture, textureCoordinate - (3.0 * samplingOffset)) * 0.09;\n"
            + "    fragmentColor += texture2D(inputImageTexture, textureCoordinate - (4.0 * samplingOffset)) * 0.05;\n"
            + "    gl_FragColor = fragmentColor;\n"
            + "}\n";

    private PointF blurCenter;
    private int blurCenterLocation;
    private float blurSize;
    private int blurSizeLocation;

    public GPUImageZoomBlurFilter() {
        // The middle of the picture in texture coordinates, at size 1.
        this(new PointF(0.5f, 0.5f), 1.0f);
    }

    public GPUImageZoomBlurFilter(PointF blurCenter, float blurSize) {
        super(NO_FILTER_VERTEX_SHADER, ZOOM_BLUR_FRAGMENT_SHADER);
        this.blurCenter = blurCenter;
        this.blurSize = blurSize;
    }

    @Override
    public void onInit() {
        super.onInit();
        blurCenterLocation = GLES20.glGetUniformLocation(getProgram(), "blurCenter");
        blurSizeLocation = GLES20.glGetUniformLocation(getProgram(), "blurSize");
    }

    /**
     * The uniform locations exist only now, so the values set before are handed on again.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        setBlurCenter(blurCenter);
        setBlurSize(blurSize);
    }

    public void setBlurCenter(PointF blurCenter) {
        this.blurCenter = blurCenter;
        setPoint(blurCenterLocation, blurCenter);
    }

    public void setBlurSize(float blurSize) {
        this.blurSize = blurSize;
        setFloat(blurSizeLocation, blurSize);
    }
}
