/*
 * Robolectric tests of blurring: the Blur tab and its bar in the editor, the brush and eraser, the
 * Done, Close and back flow, the processing screen that blurs on opening and saves, and
 * ImageEngine on its own. Most checks compare the result with the 300 by 240 test picture: points
 * on the figure, such as (150, 120), must be unchanged, while row y = 20 of the ground must
 * differ, as summed by groundChange. Each step that starts a render waits for activity.after to be
 * set or to become a new bitmap before reading it.
 */
package meltadex.quickblur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.opencv.android.OpenCVLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import meltadex.quickblur.engine.ImageEngine;
import meltadex.quickblur.util.NotificationSender;

@RunWith(RobolectricTestRunner.class)
public class BlurTest {

    /**
     * How far the ground row y = 20, away from the figure, moved from the source.
     */
    static long groundChange(Bitmap result) {
        // Only the red channel is compared; the sum of absolute differences over 300 columns
        // ranges from 0 to 300 * 255 = 76500.
        Bitmap source = Screens.picture();
        long change = 0;
        for (int x = 0; x < 300; x++) {
            change += Math.abs(Color.red(result.getPixel(x, 20)) - Color.red(source.getPixel(x, 20)));
        }
        return change;
    }

    /**
     * Clicking the tab starts a render; the bitmap returned is whatever after holds once it is
     * non-null.
     */
    static Bitmap blur(SmartProcessingActivity activity) {
        activity.findViewById(R.id.bottomNavigationLayout).findViewWithTag("Blur").performClick();
        Screens.waitFor(() -> activity.after != null);
        return activity.after;
    }

    /**
     * Moves the blur bar to a fraction of its width and waits for the new result.
     */
    private static long blurWithBar(ProcessingActivity activity, float fraction) {
        View bar = activity.findViewById(R.id.blurBar);
        // On a 500-wide bar, fraction 0.1 puts the touch at x = 50; down, move and up all at that
        // point make a tap there.
        float x = bar.getWidth() * fraction;
        float y = bar.getHeight() / 2f;
        Screens.drag(bar, new float[]{x, y}, new float[]{x, y}, new float[]{x, y});
        Screens.waitFor(() -> activity.after != null);
        return groundChange(activity.after);
    }

    @Test
    public void blurButtonBlursTheGroundAndLeavesTheFigure() {
        SmartProcessingActivity activity = Screens.openEditor();
        Bitmap source = Screens.picture();
        Bitmap result = blur(activity);
        // (150, 120) and (154, 100) lie on the figure, so the mask must keep them exactly.
        assertEquals(source.getPixel(150, 120), result.getPixel(150, 120));
        assertEquals(source.getPixel(154, 100), result.getPixel(154, 100));
        assertTrue(groundChange(result) > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blurBarLayout).getVisibility());

        // The weaker setting must move the ground row less than the stronger one; the message
        // shows both sums on failure.
        long weak = blurWithBar(activity, 0.1f);
        long strong = blurWithBar(activity, 0.9f);
        assertTrue(weak + " < " + strong, weak < strong);
    }

    @Test
    public void brushBlursWhereDrawnAndEraserBringsTheSourceBack() {
        SmartProcessingActivity activity = Screens.openEditor();
        Bitmap source = Screens.picture();
        blur(activity);
        activity.findViewById(R.id.loupeButton).performClick();
        Screens.waitFor(() -> activity.mBrushView.getWidth() > 0);
        // The brush view shows the picture fitted to it: map picture points to the view.
        float scale = Math.min(activity.mBrushView.getWidth() / 300f, activity.mBrushView.getHeight() / 240f);
        float left = (activity.mBrushView.getWidth() - 300 * scale) / 2;
        float top = (activity.mBrushView.getHeight() - 240 * scale) / 2;
        // A short horizontal stroke across picture x = 110 to 130 at y = 80, with (120, 80) under
        // it.
        float[][] stroke = {{left + 110 * scale, top + 80 * scale}, {left + 120 * scale, top + 80 * scale},
                {left + 130 * scale, top + 80 * scale}};

        Bitmap blurred = activity.after;
        Screens.drag(activity.mBrushView, stroke);
        Screens.waitFor(() -> activity.after != null && activity.after != blurred);
        // Under the stroke the brush must change the pixel, while (190, 170), away from it, must
        // still equal the source.
        assertNotEquals(source.getPixel(120, 80), activity.after.getPixel(120, 80));
        assertEquals(source.getPixel(190, 170), activity.after.getPixel(190, 170));

        // The eraser repaints the same stroke and must bring back the source pixel at (120, 80).
        activity.findViewById(R.id.eraserBrushButton).performClick();
        Bitmap brushed = activity.after;
        Screens.drag(activity.mBrushView, stroke);
        Screens.waitFor(() -> activity.after != null && activity.after != brushed);
        assertEquals(source.getPixel(120, 80), activity.after.getPixel(120, 80));
    }

    /**
     * Done makes the result the picture to edit, Close drops a result, and back leaves the editor.
     */
    @Test
    public void doneKeepsTheResultCloseDropsItAndBackLeaves() {
        SmartProcessingActivity activity = Screens.openEditor();
        ViewGroup actionBar = activity.findViewById(R.id.processingActionLayout);
        Bitmap result = blur(activity);
        // (2, 20) is ground, so it changes when blurred; Done must copy that value into before.
        int blurredGround = result.getPixel(2, 20);
        // Child 2 commits and child 0 discards, as the assertions after each click show.
        actionBar.getChildAt(2).performClick();
        assertEquals(blurredGround, activity.before.getPixel(2, 20));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomNavigationLayout).getVisibility());

        Bitmap kept = activity.before;
        blur(activity);
        actionBar.getChildAt(0).performClick();
        // Reference equality: Close must leave before as the same bitmap object and clear after.
        assertTrue(activity.before == kept);
        assertTrue(activity.after == null);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving with back reports RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Saving shows the save dialog, which shows the saved photo 4 s later even when the blur bar
     * has started a new run in between.
     */
    @Test
    public void processingScreenBlursAsSoonAsThePictureLoads() {
        Screens.forgetFileProviderRoots();
        // Set before the activity is built, since the intent carries no picture.
        Tool.imgBitmap = Screens.picture();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProcessingActivity.class)
                .putExtra("mShowedAtThisSession", false);
        ProcessingActivity activity = Robolectric.buildActivity(ProcessingActivity.class, intent).setup().get();
        Screens.waitFor(() -> activity.after != null);
        assertEquals(Screens.picture().getPixel(150, 120), activity.after.getPixel(150, 120));
        assertTrue(groundChange(activity.after) > 0);

        activity.findViewById(R.id.saveButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        blurWithBar(activity, 0.5f);
        // Advances the main looper's clock by 4 s, so the dialog's delayed step runs without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lin2).getVisibility());
        assertTrue(((ImageView) dialog.findViewById(R.id.imgBlur)).getDrawable() != null);
    }

    /**
     * The engine runs the model once for a picture and reuses its mask; brush points outside the
     * picture are dropped; the trimmed segment is the figure's bounding box.
     */
    @Test
    public void engineReusesTheMaskKeepsPointsInsideAndTrimsToTheFigure() throws Exception {
        // OpenCV's native code is loaded before ImageEngine is set up.
        OpenCVLoader.initDebug();
        NotificationSender sender = new NotificationSender(RuntimeEnvironment.getApplication());
        // The static set-up with the app's assets has to run before an engine is constructed.
        ImageEngine.initialize(sender, RuntimeEnvironment.getApplication().getAssets());
        ImageEngine engine = new ImageEngine(sender);
        Bitmap picture = Screens.picture();
        Bitmap ground = Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888);
        final List<Integer> progress = new ArrayList<>();
        ImageEngine.ProgressCallback callback = new ImageEngine.ProgressCallback() {
            @Override
            public void updateProgress(int percent) {
                progress.add(percent);
            }
        };

        // Progress 23 appears on this first run and must be absent from the repeat below, which is
        // how the test tells that the mask was reused.
        engine.execute(picture, ground, 21, new HashSet<PointF>(), callback);
        assertTrue(progress.contains(23));
        assertTrue(engine.isFound());
        // getTrimmedSegment(false) must come out about 180 by 180, within 2 pixels each way.
        Bitmap segment = engine.getTrimmedSegment(false);
        assertEquals(180, segment.getWidth(), 2);
        assertEquals(180, segment.getHeight(), 2);

        progress.clear();
        Set<PointF> points = new HashSet<>();
        // Two points lie outside the 300 by 240 picture; after the run each point left in the set
        // must be inside, so both must have been removed.
        points.add(new PointF(-5, 10));
        points.add(new PointF(400, 10));
        points.add(new PointF(150, 120));
        Bitmap result = engine.execute(picture, ground, 21, points, callback);
        assertFalse(progress.contains(23));
        for (PointF point : points) {
            assertTrue(point.toString(), point.x > 0 && point.x < 300 && point.y > 0 && point.y < 240);
        }
        // The ground is a fresh ARGB bitmap whose pixels start at 0, so red below 10 at the
        // brushed point (150, 120) shows the ground replaced the figure there.
        assertTrue(Color.red(result.getPixel(150, 120)) < 10);

        // Another picture gets its own segment: the left top quarter holds a quarter of the figure.
        Bitmap quarter = Bitmap.createBitmap(Screens.picture(), 0, 0, 150, 120);
        engine.execute(quarter, Bitmap.createBitmap(150, 120, Bitmap.Config.ARGB_8888), 21, new HashSet<PointF>(), callback);
        // A quarter of the figure is 180 / 2 = 90 wide, within 2 pixels.
        assertEquals(90, engine.getTrimmedSegment(true).getWidth(), 2);
    }
}
