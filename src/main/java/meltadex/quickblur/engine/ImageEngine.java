/*
 * Segments an image with a TensorFlow model and blends two bitmaps through the resulting mask with
 * OpenCV, returning the blended bitmap. The plain execute overload runs the model only for a new
 * input while no sticker is applied. Otherwise it reuses the cached mask and paints brush points
 * into it. The sticker overload builds a foreground and a mask by drawing the cropped segment
 * where a sticker sits, and reuses them until incrementStickerVersion is called. Both overloads
 * end in processSegmentation, which calls smooth, caches its input and mask, and refreshes the
 * trimmed segment; reset drops the sticker caches. initialize must load the shared model first, or
 * segment returns null.
 */
package meltadex.quickblur.engine;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import meltadex.quickblur.exception.ConvertMatFromBitmapException;
import meltadex.quickblur.exception.NullStickerDrawableException;
import meltadex.quickblur.model.Event;
import meltadex.quickblur.util.BitmapUtil;
import meltadex.quickblur.util.ImageUtils;
import meltadex.quickblur.util.NotificationSender;
import meltadex.quickblur.util.Pair;

import com.xiaopo.flying.sticker.Sticker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class ImageEngine {
    /**
     * Size of the fixed pool used by generatePoints, and the number of chunks it divides brush
     * points by.
     */
    public static final int THREAD_COUNT = 12;

    /**
     * Largest width or height segment accepts; runModel scales an image so its longer side equals
     * this value.
     */
    public static final int INPUT_SIZE = 513;
    private static final String MODEL_FILE = "model.pb";
    private static final String INPUT_NAME = "ImageTensor";
    private static final String OUTPUT_NAME = "SemanticPredictions";
    public static final int PEOPLE_TYPE = 15;
    public static final List<Integer> ALL_TYPES = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, PEOPLE_TYPE, 16);
    public static final List<Integer> PEOPLE_TYPES = Arrays.asList(PEOPLE_TYPE);

    /**
     * Shared by every engine instance and null until initialize runs; segment returns null while
     * it is null.
     */
    private static TensorFlowInferenceInterface sTFInterface = null;

    private BrushMode brushMode = BrushMode.BLUR;
    private int brushRadius = 14;
    private ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT);

    /**
     * Set by the latest createMask: found when any pixel got a non-zero label, small when labelled
     * pixels cover under 21% of the image.
     */
    private boolean found = false, small = false;
    private boolean stickerApplied = false;
    /**
     * Cache from the last run without a sticker: the bitmap that was blended, paired with
     * lastMaskBitmap scaled to its size.
     */
    private volatile Bitmap lastInterferenceBitmap = null;
    /**
     * Mask for the sticker path, written by processSegmentation while stickerApplied is true,
     * together with lastStickerForeground.
     */
    private volatile Bitmap lastInterferenceStickerBitmap = null;
    private volatile Bitmap lastMaskBitmap = null;
    /**
     * White-on-transparent model output from the last runModel call, at model resolution; it is
     * scaled up before the segment is cropped from it.
     */
    private volatile Bitmap lastStickerBitmap = null;
    private volatile Bitmap lastStickerForeground = null;
    /**
     * Sticker version the cached sticker foreground and mask were built for; a mismatch with
     * stickerVersion makes the sticker overload rebuild them.
     */
    private volatile int lastStickerVersion = 1;

    private volatile AtomicInteger stickerVersion = new AtomicInteger(1);
    /**
     * Masked crop of the segment, returned by getTrimmedSegment(true) until processSegmentation
     * rebuilds it or reset clears it.
     */
    private volatile Bitmap trimmedSegment = null;
    private NotificationSender mNotificationSender = null;

    public ImageEngine(NotificationSender _mNotificationSender) {
        mNotificationSender = _mNotificationSender;
    }

    /**
     * Loads the model from the app assets into the shared interface, replacing any earlier one,
     * and reports MODEL_INITIALIZED_EVENT. Returns true whenever the constructor does not throw.
     */
    public synchronized static boolean initialize(NotificationSender mSender, AssetManager assets) {
        synchronized (ImageEngine.class) {

            sTFInterface = new TensorFlowInferenceInterface(assets, MODEL_FILE);

            mSender.sendEvent(1, Event.MODEL_INITIALIZED_EVENT);

            return true;
        }
    }

    /**
     * Returns the blended bitmap for a photo without a sticker. On a run that reuses cached masks,
     * mMovedPoints is changed in place: it is grown by the brush radius, cut to points inside the
     * mask, and painted into that mask.
     */
    public Bitmap execute(Bitmap resizedOriginal, Bitmap original,
                          int blurValue, Set<PointF> mMovedPoints, ProgressCallback progressCallback) throws ConvertMatFromBitmapException {
        long startTime = System.currentTimeMillis();
        Bitmap mask = null;
        Bitmap resized = resizedOriginal;

        // A new input bitmap triggers a fresh segmentation; the same bitmap, or an applied
        // sticker, reuses cached masks.
        boolean segmentModelNeeded = shouldStartModel(resizedOriginal);
        if (segmentModelNeeded) {
            // runModel also replaces lastStickerBitmap as a side effect.
            mask = runModel(resizedOriginal, progressCallback);
            resized = resizedOriginal;

            // The old caches are recycled only after the model has run; processSegmentation then
            // installs resized and its new mask in their place.
            if(lastMaskBitmap != null && lastInterferenceBitmap != null){
                lastMaskBitmap.recycle();
                lastInterferenceBitmap.recycle();
                lastMaskBitmap = null;
                lastInterferenceBitmap = null;
            }

        } else {
            if(lastMaskBitmap != null && lastInterferenceBitmap != null) {
                mask = lastMaskBitmap;
                resized = lastInterferenceBitmap;
            }

            // Once a sticker has been applied, its caches take priority over the plain ones.
            if(stickerApplied){
                mask = lastInterferenceStickerBitmap;
                resized = lastStickerForeground;
            }

            // Brush strokes go into the cached mask itself, so they build up across runs until the
            // model runs again.
            updateMask(mask, mMovedPoints);
        }


        progressCallback.updateProgress(40);


        return processSegmentation(resized, original, blurValue, startTime, mask, progressCallback);
    }

    private boolean shouldStartModel(Bitmap resizedOriginal){
        // Any bitmap not equal to the cached input runs the model, including the first call, when
        // the cache is null and equals returns false.
        return !resizedOriginal.equals(lastInterferenceBitmap)  && !stickerApplied;
    }

    /**
     * Returns the blended bitmap with a sticker placed over the photo. Rebuilding the sticker
     * images reads lastStickerBitmap and lastInterferenceBitmap, so a plain run must have set
     * both.
     */
    public Bitmap execute(Bitmap original, Sticker sticker, Matrix mirrorMatrix, Rect trimmedImageBound,
                          int heightDiff, int widthDiff, int blurValue, Set<PointF> mPartialPoints,
                          ProgressCallback progressCallback)
            throws NullStickerDrawableException, ConvertMatFromBitmapException {
        long startTime = System.currentTimeMillis();
        Bitmap trimmedStickerImage, stickerMask;

        // Reuse holds only while the sticker version matches; brush points in mPartialPoints are
        // not painted on this path.
        if (lastStickerForeground != null && lastInterferenceStickerBitmap != null &&
                lastStickerVersion == stickerVersion.get() && original != null) {

            trimmedStickerImage = lastStickerForeground;
            stickerMask = lastInterferenceStickerBitmap;
        } else {
            // The foreground is the unmasked crop of the last input around the segment, drawn at
            // the sticker's place on a black canvas of the original's size.
            trimmedStickerImage = applySticker(getTrimmedSegment(false), original, sticker, mirrorMatrix, trimmedImageBound, heightDiff, widthDiff);
            Bitmap scaledUpStickerSegment = ImageUtils.scaleBitmap(lastStickerBitmap,
                    lastInterferenceBitmap.getWidth(), lastInterferenceBitmap.getHeight());
            // The mask is built the same way from the cropped model mask, so foreground and mask
            // line up pixel for pixel.
            stickerMask = applySticker(BitmapUtil.trim(scaledUpStickerSegment, 0).getSecond(), original, sticker,
                    mirrorMatrix, trimmedImageBound, heightDiff, widthDiff);

            // apply fine tune brush points to the sticker mask
            updateMask(stickerMask, mPartialPoints);
            lastStickerVersion = stickerVersion.get();
        }

        // Set before processSegmentation so the results land in the sticker caches; after this,
        // the plain overload skips the model until reset.
        stickerApplied = true;

        progressCallback.updateProgress(40);

        return processSegmentation(trimmedStickerImage, original, blurValue, startTime,
                stickerMask, progressCallback);
    }

    /**
     * Draws image, rotated by the sticker's angle, onto a black canvas the size of original, at
     * the sticker's bounds converted from view to image coordinates. Throws
     * NullStickerDrawableException when the sticker has no drawable.
     */
    private Bitmap applySticker(Bitmap image, Bitmap original, Sticker sticker, Matrix mirrorMatrix,
                                Rect trimmedImageBound, int heightDiff, int widthDiff)
            throws NullStickerDrawableException {
        Bitmap stickerImage = BitmapUtil.rotateBitmap(image, sticker.getCurrentAngle());

        Bitmap canvasImage = Bitmap.createBitmap(original.getWidth(), original.getHeight(),
                Bitmap.Config.ARGB_8888);
        canvasImage.eraseColor(Color.BLACK);
        RectF mappedRect = new RectF();
        mappedRect.set(trimmedImageBound);
        mirrorMatrix.mapRect(mappedRect);

        Canvas canvas = new Canvas(canvasImage);
        // Ratios turn view pixels into image pixels: an original 1000 wide shown between left 100
        // and right 600 gives widthRatio 1000 / 500 = 2.
        float widthRatio = original.getWidth() / (mappedRect.right - mappedRect.left);
        float heightRatio = original.getHeight() / (mappedRect.bottom - mappedRect.top);

        Drawable drawable = sticker.getDrawable();
        if (drawable == null) {
            throw new NullStickerDrawableException("drawable can not be null");
        }

        RectF x = sticker.getMappedBound();
        RectF stickerRectF = new RectF();
        // Top and left are offset by the mapped edge and scaled, e.g. ratio 2, mapped left 100 and
        // sticker left 200 give (200 - 100) * 2 = 200. Bottom and right subtract (diff - mapped
        // edge) instead: widthDiff 700, mapped right 600 and sticker right 400 give 800 - 200 =
        // 600.
        stickerRectF.bottom = x.bottom * heightRatio - (heightDiff - mappedRect.bottom) * heightRatio;
        stickerRectF.top = x.top * heightRatio - mappedRect.top * heightRatio;
        stickerRectF.left = x.left * widthRatio - mappedRect.left * widthRatio;
        stickerRectF.right = x.right * widthRatio - (widthDiff - mappedRect.right) * widthRatio;

        // A null source rectangle stretches the whole rotated image into stickerRectF.
        canvas.drawBitmap(stickerImage, null, stickerRectF, null);

        return canvasImage;
    }

    /**
     * Converts both bitmaps to Mats and blends them through the mask with smooth when a mask is
     * given. It then copies the result into a new bitmap with resized's size and config. Any
     * exception inside, including one from smooth, is rethrown as ConvertMatFromBitmapException.
     */
    private Bitmap processSegmentation(Bitmap resized, Bitmap original, int blurValue,
                                       long startTime, Bitmap mask, ProgressCallback progressCallback)
            throws ConvertMatFromBitmapException {
        Mat rgb = new Mat(resized.getHeight(), resized.getWidth(), CvType.CV_8UC1);
        Mat rgba = new Mat(original.getHeight(), original.getWidth(), CvType.CV_8UC1);
        Mat mask3;

        try {
            Utils.bitmapToMat(resized, rgb);
            Utils.bitmapToMat(original, rgba);

            if (mask != null) {
                // blend the resized and original images using the segmentation mask
                mask = ImageUtils.scaleBitmap(mask, resized.getWidth(), resized.getHeight());
                mask3 = new Mat(mask.getHeight(), mask.getWidth(), CvType.CV_8UC4);
                Utils.bitmapToMat(mask, mask3);
                progressCallback.updateProgress(55);
                // smooth writes the blend back into rgb; with no mask, rgb is copied out
                // unchanged.
                smooth(rgb, mask3, rgba, blurValue, progressCallback);

                mask3.release();
            }

            Bitmap output = Bitmap.createBitmap(resized.getWidth(), resized.getHeight(), resized.getConfig());
            Utils.matToBitmap(rgb, output);

            // The input, not output, is cached, so a later run blends again from the unprocessed
            // pixels; the scaled mask, brush paint included, is cached with it.
            if(!stickerApplied){
                lastInterferenceBitmap = resized;
                lastMaskBitmap = mask;
            } else {
                lastStickerForeground = resized;
                lastInterferenceStickerBitmap = mask;
            }

            mNotificationSender.sendEvent(5,
                    "processing_time", (System.currentTimeMillis() - startTime), Event.PROCESSING_FINISHED_EVENT);

            rgb.release();
            rgba.release();

            // Refreshed after every run so that getTrimmedSegment(true) reflects the latest
            // caches; the old one is dropped first, as getTrimmedSegment(true) would return it.
            trimmedSegment = null;
            trimmedSegment = getTrimmedSegment(true);

            return output;
        } catch (Exception e) {
            throw new ConvertMatFromBitmapException("could not create mat from bitmap");
        }
    }

    /**
     * Grows the brush points by brushRadius, drops those outside the mask, then paints each
     * remaining point black in BLUR mode or white in ERASER mode. In smooth, white mask pixels
     * keep the resized image and black ones take the original, so the mode picks which image shows
     * under the stroke.
     */
    private void updateMask(Bitmap mask, Set<PointF> mPartialPoints) {
        long mBeforeTime = System.currentTimeMillis();
        generatePoints(brushRadius, mPartialPoints);

        filterPoints(mPartialPoints, mask);
        long mActionTime = System.currentTimeMillis() - mBeforeTime;
        Log.i(ImageEngine.class.toString(), "generate points time " + mActionTime);

        mBeforeTime = System.currentTimeMillis();

        int color = brushMode == BrushMode.BLUR ? Color.BLACK : Color.WHITE;

        if (mPartialPoints != null && mPartialPoints.size() > 0) {
            for (Iterator<PointF> iterator =
                 mPartialPoints.iterator(); iterator.hasNext(); ) {
                PointF s = iterator.next();
                // Casting truncates, so a point at 10.7 paints pixel 10; filterPoints has already
                // kept x and y inside the bitmap.
                mask.setPixel((int) s.x, (int) s.y, color);
            }
        }

        mActionTime = System.currentTimeMillis() - mBeforeTime;
        Log.i(ImageEngine.class.toString(), "set points time " + mActionTime);
    }

    /**
     * Removes points in place through the iterator. Both bounds are exclusive, so a point with x
     * or y of 0 is dropped, as is any point at or past the width or height.
     */
    private void filterPoints(Set<PointF> pointF, Bitmap bitmap) {
        for (Iterator<PointF> iterator =
             pointF.iterator(); iterator.hasNext(); ) {

            PointF s = iterator.next();

            if (s.x >= bitmap.getWidth() || s.x <= 0 ||
                    s.y >= bitmap.getHeight() || s.y <= 0) {
                iterator.remove();
            }
        }
    }

    public boolean isFound() {
        return found;
    }

    public boolean isSmall() {
        return small;
    }

    public synchronized boolean isInitialized() {
        return sTFInterface != null;
    }

    public void setBrushMode(BrushMode mode) {
        this.brushMode = mode;
    }

    /**
     * Denoises rgb in place, then runs a bilateral filter on a three-channel copy and converts the
     * result back to four channels in rgb.
     */
    private void skinSmooth(Mat rgb) {
        Mat rgb3 = new Mat(rgb.size(), CvType.CV_8UC3);
        Mat smooth = new Mat(rgb.size(), CvType.CV_8UC3);

        Photo.fastNlMeansDenoisingColored(rgb, rgb, 4, 4, 7, 21);

        Imgproc.cvtColor(rgb, rgb3, Imgproc.COLOR_BGRA2BGR);
        Imgproc.bilateralFilter(rgb3, smooth, 8, 3.3, 3.3);
        Imgproc.cvtColor(smooth, rgb, Imgproc.COLOR_BGR2BGRA);

    }

    /**
     * Runs the model on a bitmap no larger than INPUT_SIZE on either side and returns two masks of
     * its size, white marking every pixel with a non-zero label. The first mask is white on black,
     * the second white on transparent. Returns null when the model is not loaded, the bitmap is
     * null or it is too large.
     */
    public synchronized Pair<Bitmap, Bitmap> segment(Bitmap bitmap, ProgressCallback progressCallback) {
        if (sTFInterface == null)
            return null;

        if (bitmap == null)
            return null;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        if (w > INPUT_SIZE || h > INPUT_SIZE)
            return null;

        int[] intValues = new int[w * h];
        byte[] byteValues = new byte[w * h * 3];
        int[] outputValues = new int[w * h];

        bitmap.getPixels(intValues, 0, w, 0, 0, w, h);

        // Packs each ARGB pixel into three bytes in R, G, B order, dropping alpha, to match the 1
        // x h x w x 3 feed shape.
        for (int i = 0; i < intValues.length; ++i) {
            final int val = intValues[i];

            byteValues[i * 3 + 0] = (byte) ((val >> 16) & 0xFF);
            byteValues[i * 3 + 1] = (byte) ((val >> 8) & 0xFF);
            byteValues[i * 3 + 2] = (byte) (val & 0xFF);
        }

        long mStartTime = System.currentTimeMillis();

        sTFInterface.feed(INPUT_NAME, byteValues, 1, h, w, 3);
        sTFInterface.run(new String[]{OUTPUT_NAME}, true);
        // outputValues receives one label per pixel in row-major order, which createMask reads as
        // result[y * w + x].
        sTFInterface.fetch(OUTPUT_NAME, outputValues);

        long mEndTime = System.currentTimeMillis();

        progressCallback.updateProgress(23);

        Bitmap bmResultMask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Bitmap bmReturnMask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        found = createMask(w, h, outputValues, bmResultMask, bmReturnMask);
        if (!found)
            mNotificationSender.sendEvent(7, Event.NOT_FOUND_PEOPLE_EVENT);

        progressCallback.updateProgress(38);

        Log.i(ImageEngine.class.toString(), "model processing time " + (mEndTime - mStartTime));

        return new Pair<>(bmResultMask, bmReturnMask);
    }

    /**
     * Fills both masks pixel by pixel and returns whether any label was non-zero. small uses
     * integer arithmetic: for 500 x 400, division is 21 * 200000 / 100 = 42000, so fewer than
     * 42000 labelled pixels counts as small.
     */
    private boolean createMask(int w, int h, int[] result, Bitmap bmResultMask, Bitmap bmReturnMask) {
        boolean found = false;
        int foundCount = 0;
        int y = 0;
        while (y < h) {
            int x = 0;
            while (x < w) {
                if (result[(y * w) + x] != 0) {
                    foundCount++;
                    bmReturnMask.setPixel(x, y, Color.WHITE);
                    bmResultMask.setPixel(x, y, Color.WHITE);
                    found = true;
                } else {
                    bmReturnMask.setPixel(x, y, Color.TRANSPARENT);
                    bmResultMask.setPixel(x, y, Color.BLACK);
                }
                x++;
            }
            y++;
        }

        int segmented = w * h;
        int division = 21 * segmented / 100;

        // segment is small when it covers less than 21% of the image
        this.small = foundCount < division;
        return found;
    }

    /**
     * Crops the last input to the bounding box of the segment from lastStickerBitmap, scaled to
     * that input's size; with applyMask, pixels outside the segment become transparent. Returns
     * the cached crop for applyMask when one exists, and null when either source bitmap is missing
     * or recycled.
     */
    public Bitmap getTrimmedSegment(boolean applyMask){
        if(applyMask && trimmedSegment != null){
            return trimmedSegment;
        }

        if(lastStickerBitmap == null || lastInterferenceBitmap == null ||
                lastStickerBitmap.isRecycled() || lastInterferenceBitmap.isRecycled())
            return null;

        long mBeforeTime = System.currentTimeMillis();
        Bitmap scaledUpStickerSegment = ImageUtils.scaleBitmap(lastStickerBitmap,
                lastInterferenceBitmap.getWidth(), lastInterferenceBitmap.getHeight());
        Pair<Rect, Bitmap> trimmedSegmentPair = BitmapUtil.trim(scaledUpStickerSegment, 0);
        Bitmap trimmedSegmentMask = trimmedSegmentPair.getSecond();
        Rect trimmedSegmentBoundingRect = trimmedSegmentPair.getFirst();

        long mActionTime = System.currentTimeMillis() - mBeforeTime;

        Bitmap trimmedResizedImage = Bitmap.createBitmap(
                trimmedSegmentMask.getWidth(),
                trimmedSegmentMask.getHeight(),
                Bitmap.Config.ARGB_8888
        );

        Canvas trimmedSegmentCanvas = new Canvas(trimmedResizedImage);
        // Negative offsets shift the input so the bounding box's top-left corner lands at 0,0 of
        // the crop.
        trimmedSegmentCanvas.drawBitmap(lastInterferenceBitmap, -trimmedSegmentBoundingRect.left, -trimmedSegmentBoundingRect.top,
                null);

        if (applyMask) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_IN keeps each input pixel scaled by the mask's alpha, so the transparent part of
            // the mask clears it.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            trimmedSegmentCanvas.drawBitmap(trimmedSegmentMask, 0, 0, paint);
            paint.setXfermode(null);
        }

        Log.i(ImageEngine.class.toString(), " create sticker mask " + mActionTime);

        return trimmedResizedImage;
    }

    /**
     * Scales the input so its longer side is INPUT_SIZE, e.g. 1026 x 770 gives ratio 0.5 and 513 x
     * 385, then segments it. Keeps the white-on-transparent mask in lastStickerBitmap and returns
     * the white-on-black one.
     */
    private Bitmap runModel(Bitmap resizedOriginal, ProgressCallback progressCallback) {
        float originalSizeHolder = Math.max(resizedOriginal.getWidth(),
                resizedOriginal.getHeight());
        float ratio = INPUT_SIZE / originalSizeHolder;
        int resizedW = Math.round(resizedOriginal.getWidth() * ratio);
        int resizedH = Math.round(resizedOriginal.getHeight() * ratio);
        Bitmap resizedForModel = ImageUtils.tfResizeBilinear(resizedOriginal, resizedW, resizedH);

        Pair<Bitmap, Bitmap> result = segment(resizedForModel, progressCallback);
        lastStickerBitmap = result.getSecond();
        return result.getFirst();
    }


    /**
     * Blends per pixel as resized * g + original * (1 - g), writing the result into resized. Here
     * g is the mask turned gray, cut at 0.9 and blurred. original must match the mask's size,
     * since its channels are multiplied by mask-sized Mats.
     */
    public void smooth(Mat resized, Mat mask, Mat original, int blurValue, ProgressCallback progressCallback) {

        // mask = 0..255
        // processing range = 0..1.0
        Mat roi;
        Mat fROI = new Mat(resized.size(), CvType.CV_32FC3);
        Mat fORIG = new Mat(resized.size(), CvType.CV_32FC3);
        Mat fBGR = new Mat(mask.size(), CvType.CV_32FC3);
        Mat fMASKINV;
        Mat gMask;
        Mat gMASKINV;

        //reset all pixel to 1 range(0 ... 1)
        resized.convertTo(fROI, CvType.CV_32FC3, 1 / 255.0);
        original.convertTo(fORIG, CvType.CV_32FC3, 1 / 255.0);

        // Brings the foreground to the mask's size so the per-channel products below line up.
        Imgproc.resize(fROI, fROI, mask.size());

        mask.convertTo(fBGR, CvType.CV_32FC3, 1 / 255.0);

        //create blur mask
        gMask = new Mat(fBGR.size(), CvType.CV_32FC1);
        gMASKINV = new Mat(fBGR.size(), fBGR.type());
        fMASKINV = new Mat(fBGR.size(), CvType.CV_32FC1, Scalar.all(1.0));

        Imgproc.cvtColor(fBGR, gMASKINV, Imgproc.COLOR_BGR2GRAY);
        gMASKINV.convertTo(gMask, CvType.CV_32FC1);

        progressCallback.updateProgress(67);
        Core.subtract(fMASKINV, gMask, fMASKINV);
        // Binary threshold: values above 0.9 become 1.0 and all others become 0.
        Imgproc.threshold(gMask, gMask, 0.9, 1.0, Imgproc.THRESH_BINARY);
        // Blurring the 0/1 mask softens its edge; OpenCV needs blurValue odd and positive, or zero
        // to size the kernel from sigma 11.
        Imgproc.GaussianBlur(gMask, gMask, new Size(blurValue, blurValue), 11.0);

        //combine inverted with original
        roi = new Mat(resized.size(), resized.type());
        ArrayList<Mat> rgb = new ArrayList<>();
        ArrayList<Mat> orig_c = new ArrayList<>();

        progressCallback.updateProgress(71);

        Core.split(fROI, rgb);
        Core.split(fORIG, orig_c);

        // inverse of the blurred mask
        fMASKINV.release();
        fMASKINV = new Mat(fBGR.size(), CvType.CV_32FC1, Scalar.all(1.0));

        progressCallback.updateProgress(84);
        // fMASKINV now holds 1 - g, the weight for original.
        Core.subtract(fMASKINV, gMask, fMASKINV);

        // Worked pixel: g 0.25, resized 0.8 and original 0.4 give 0.2 + 0.3 = 0.5. Only the first
        // three channels are blended.
        Core.add(rgb.get(0).mul(gMask), orig_c.get(0).mul(fMASKINV), rgb.get(0));
        Core.add(rgb.get(1).mul(gMask), orig_c.get(1).mul(fMASKINV), rgb.get(1));
        Core.add(rgb.get(2).mul(gMask), orig_c.get(2).mul(fMASKINV), rgb.get(2));

        progressCallback.updateProgress(91);
        fROI.release();
        fBGR.release();
        gMask.release();
        gMASKINV.release();
        fMASKINV.release();
        fORIG.release();

        System.gc();
        Core.merge(rgb, roi);

        // roi = 0..255 CV_8UC3
        roi.convertTo(resized, CvType.CV_8UC4, 255.0);

        roi.release();
        fMASKINV.release();
    }

    /**
     * Splits mPoints into chunks of size / THREAD_COUNT + 1 points, runs one PointGenerator per
     * chunk on the pool, waits for all, and adds what they return to mPoints. With 30 points the
     * chunks hold 3, giving 10 tasks; with fewer than 12 points, each point gets its own task. A
     * task that throws adds nothing.
     */
    public void generatePoints(int brushRadius, Set<PointF> mPoints) {
        HashSet<Future<Set<PointF>>> futureSet = new HashSet<>(THREAD_COUNT + 1);

        int partialSize = mPoints.size() / THREAD_COUNT;
        HashSet<PointF> partialSet = new HashSet<>();
        for (PointF pointF : mPoints) {
            partialSet.add(pointF);

            if (partialSet.size() > partialSize) {
                // Each task gets its own copy, since partialSet is cleared and refilled while the
                // task may still run.
                final HashSet<PointF> partialHashSet = new HashSet<>(partialSet);
                partialSet.clear();

                futureSet.add(executor.submit(new PointGenerator(partialHashSet, brushRadius)));
            }
        }

        if (partialSet.size() > 0) {
            futureSet.add(executor.submit(new PointGenerator(new HashSet<>(partialSet), brushRadius)));
        }

        // Results are merged only after the loop over mPoints has ended, since adding to the set
        // during that loop would break its iteration.
        for (Future<Set<PointF>> future : futureSet) {
            try {
                Set<PointF> pointFS = future.get();
                mPoints.addAll(pointFS);
            } catch (Exception ignored) {

            }
        }
    }

    public boolean isStickerApplied() {
        return stickerApplied;
    }

    /**
     * Makes the cached sticker foreground and mask stale, so the next sticker execute rebuilds
     * them.
     */
    public void incrementStickerVersion(){
        stickerVersion.addAndGet(1);
    }

    public void setBrushRadius(int brushRadius) {
        this.brushRadius = brushRadius;
    }

    /**
     * Recycles the trimmed segment and both sticker caches and clears stickerApplied, so the next
     * plain execute may run the model again. The plain input and mask caches and lastStickerBitmap
     * stay in place.
     */
    public void reset(){
        if(trimmedSegment != null){
            trimmedSegment.recycle();
        }

        if(lastStickerForeground != null && !lastStickerForeground.isRecycled()){
            lastStickerForeground.recycle();
            lastStickerForeground = null;
        }

        if(lastInterferenceStickerBitmap != null && !lastInterferenceStickerBitmap.isRecycled()){
            lastInterferenceStickerBitmap.recycle();
            lastInterferenceStickerBitmap = null;
        }

        trimmedSegment = null;
        stickerApplied = false;
    }

    public enum BrushMode {
        ERASER, BLUR
    }

    public interface ProgressCallback {
        public void updateProgress(final int percent);
    }
}
