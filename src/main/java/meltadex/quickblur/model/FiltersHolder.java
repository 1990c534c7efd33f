/*
 * Creates a fresh, fixed, ordered list of GPU image filters each time it is constructed, some with
 * tuned parameters. Callers select a filter by its index. Insertion order defines those indices,
 * so reordering or inserting here shifts every later index.
 */
package meltadex.quickblur.model;

import meltadex.quickblur.util.GPUImageZoomBlurFilter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHalftoneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelEdgeDetectionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSolarizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageThresholdEdgeDetectionFilter;

public class FiltersHolder {
    /**
     * Holds 18 filters, at indices 0 to 17, in the order added below.
     */
    private List<GPUImageFilter> filters = new ArrayList<>();

    public FiltersHolder() {
        // Index 0 is the plain GPUImageFilter, which leaves the image unchanged.
        GPUImageFilter normal = new GPUImageFilter();
        filters.add(normal);

        GPUImageFilter gray = new GPUImageGrayscaleFilter();
        filters.add(gray);

        GPUImageFilter swirl = new GPUImageSwirlFilter();
        filters.add(swirl);

        // Index 3 is the project's own zoom blur filter, with blur size 40.
        GPUImageZoomBlurFilter zoom = new GPUImageZoomBlurFilter();
        zoom.setBlurSize(40f);
        filters.add(zoom);

        GPUImageFilter sol = new GPUImageSolarizeFilter();
        filters.add(sol);

        GPUImageFilter halftone = new GPUImageHalftoneFilter();
        filters.add(halftone);

        // Index 6 uses very fine hatch spacing and line width.
        GPUImageCrosshatchFilter crosshatchFilter = new GPUImageCrosshatchFilter();
        crosshatchFilter.setCrossHatchSpacing(0.005f);
        crosshatchFilter.setLineWidth(0.003f);
        filters.add(crosshatchFilter);

        GPUImageFilter sketchFilter = new GPUImageSketchFilter();
        filters.add(sketchFilter);

        GPUImageEmbossFilter emb = new GPUImageEmbossFilter();
        emb.setIntensity(10f);
        filters.add(emb);

        // Index 9 sets saturation 6.0, far above the neutral 1.0.
        GPUImageSaturationFilter sat = new GPUImageSaturationFilter();
        sat.setSaturation(6.0f);
        filters.add(sat);

        // Index 10 is a Kuwahara filter with radius 5.
        GPUImageKuwaharaFilter kuwahara = new GPUImageKuwaharaFilter();
        kuwahara.setRadius(5);
        filters.add(kuwahara);

        GPUImageMonochromeFilter mono = new GPUImageMonochromeFilter();
        mono.setIntensity(6);
        filters.add(mono);

        // Index 12 combines blur size, edge threshold and 14 colour quantization levels.
        GPUImageSmoothToonFilter toon = new GPUImageSmoothToonFilter();
        toon.setBlurSize(0.8f);
        toon.setThreshold(0.4f);
        toon.setQuantizationLevels(14);
        filters.add(toon);

        GPUImageFilter blend = new GPUImageAlphaBlendFilter();
        filters.add(blend);

        GPUImageThresholdEdgeDetectionFilter thresholdEdge = new GPUImageThresholdEdgeDetectionFilter();
        thresholdEdge.setLineSize(1.3f);
        filters.add(thresholdEdge);

        GPUImageSobelEdgeDetectionFilter sobelEdge = new GPUImageSobelEdgeDetectionFilter();
        sobelEdge.setLineSize(2.0f);
        filters.add(sobelEdge);

        // Index 16 pixelates with a pixel size of 11.
        GPUImagePixelationFilter pixel = new GPUImagePixelationFilter();
        pixel.setPixel(11.0f);
        filters.add(pixel);

        // Index 17, the last entry, applies sepia at intensity 10.
        GPUImageSepiaToneFilter sepiaToneFilter = new GPUImageSepiaToneFilter();
        sepiaToneFilter.setIntensity(10f);
        filters.add(sepiaToneFilter);
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter this holder's filters.
     */
    public List<GPUImageFilter> getFilters() {
        return filters;
    }
}
