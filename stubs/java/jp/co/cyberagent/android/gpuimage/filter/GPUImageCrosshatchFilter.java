// Renderer stand-in for GPUImage (no OpenGL here): filters run on the CPU; the Gaussian blur and
// the grayscale filter do their work, any other filter hands back a copy of the picture.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageCrosshatchFilter extends GPUImageFilter {
    private float crossHatchSpacing;
    private float lineWidth;

    public void setCrossHatchSpacing(float crossHatchSpacing) {
        this.crossHatchSpacing = crossHatchSpacing;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }
}
