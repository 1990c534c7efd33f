/*
 * Robolectric tests of the Effects tab, locked effects, the ad that unlocks them or drops the save
 * watermark, and the lock rule of HorizontalAdapter. A dialog opened by a locked item or the
 * watermark button is answered by clicking its cardWatch view, after which the test checks the
 * gallery or the saved file again. The lock test creates and binds holders by hand, without a
 * RecyclerView, and reads the lock icon's visibility.
 */
package meltadex.quickblur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meltadex.quickblur.application.ApplicationManager;
import meltadex.quickblur.gallery.HorizontalAdapter;
import meltadex.quickblur.model.PreviewItem;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

    private static View preview(SmartProcessingActivity activity, int position) {
        RecyclerView gallery = activity.findViewById(R.id.galleryView);
        Screens.waitFor(() -> gallery.findViewHolderForAdapterPosition(position) != null);
        // Waits for the holder because the gallery is laid out asynchronously.
        return gallery.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean isGray(int color) {
        // Equal red, green and blue marks a grayscale pixel; alpha is not compared.
        return Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color);
    }

    @Test
    public void grayscaleEffectGraysTheGroundAndALockedOneOpensAfterTheAd() {
        SmartProcessingActivity activity = Screens.openEditor();
        activity.findViewById(R.id.bottomNavigationLayout).findViewWithTag("Effects").performClick();
        assertEquals(18, activity.mGalleryAdapter.getItemCount());

        preview(activity, 1).findViewById(R.id.previewEffect).performClick();
        Screens.waitFor(() -> activity.after != null);
        // (5, 5) is ground and must be gray, while (150, 120), on the figure, keeps its source
        // colour.
        assertTrue(isGray(activity.after.getPixel(5, 5)));
        assertEquals(Screens.picture().getPixel(150, 120), activity.after.getPixel(150, 120));

        View locked = preview(activity, 3);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lockImageView).getVisibility());
        Bitmap gray = activity.after;
        locked.findViewById(R.id.previewEffect).performClick();
        // A locked item only opens the ad dialog: after must stay the very same bitmap object.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.after == gray);
        ShadowDialog.getLatestDialog().findViewById(R.id.cardWatch).performClick();

        // Looked up again after the ad, so the check reads the view bound now.
        View unlocked = preview(activity, 3);
        assertEquals(View.GONE, unlocked.findViewById(R.id.lockImageView).getVisibility());
        unlocked.findViewById(R.id.previewEffect).performClick();
        Screens.waitFor(() -> activity.after != null && activity.after != gray);
    }

    @Test
    public void watchingTheAdRemovesTheWatermarkFromSaves() throws Exception {
        SmartProcessingActivity activity = Screens.openEditor();
        Bitmap source = Screens.picture();
        activity.findViewById(R.id.saveButton).performClick();
        // Before the ad, the saved file differs from the source somewhere in the bottom-right 100
        // by 60 area, where the watermark is expected.
        assertTrue(differsAtBottomRight(BitmapFactory.decodeFile(ProcessingActivity.mSavedPath), source));

        activity.findViewById(R.id.linBlink).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cardWatch).performClick();
        // After the ad the watermark button is hidden, and the next save must match the source
        // pixel for pixel in that area.
        assertEquals(View.GONE, activity.findViewById(R.id.linBlink).getVisibility());
        activity.findViewById(R.id.saveButton).performClick();
        assertFalse(differsAtBottomRight(BitmapFactory.decodeFile(ProcessingActivity.mSavedPath), source));
    }

    static boolean differsAtBottomRight(Bitmap saved, Bitmap source) {
        // Scans x 200 to 299 and y 180 to 239 of the 300 by 240 pictures and stops at the first
        // differing pixel.
        for (int y = 180; y < 240; y++) {
            for (int x = 200; x < 300; x++) {
                if (saved.getPixel(x, y) != source.getPixel(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Positions up to the free count are open, later ones locked unless unlocked by an ad or the
     * user is pro.
     */
    @Test
    public void galleryLocksPositionsPastTheFreeCountUnlessExcludedOrPro() {
        SmartProcessingActivity activity = Screens.openEditor();
        List<PreviewItem> items = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            items.add(new PreviewItem(Screens.picture(), i));
        }
        // With 2 and [4] passed to the adapter, positions 0 to 2 are open, 3 and 5 are locked and
        // 4 is open as excluded.
        assertEquals(Arrays.asList(false, false, false, true, false, true), locks(new HorizontalAdapter(activity, items, 2, Arrays.asList(4)), activity));
        ApplicationManager.getInstance(activity).setProVersion(true);
        try {
            // As pro, every position is open even with no exclusions.
            assertEquals(Arrays.asList(false, false, false, false, false, false), locks(new HorizontalAdapter(activity, items, 2, new ArrayList<Integer>()), activity));
        } finally {
            // Reset in finally, so a failed assertion does not leave the pro flag on for later
            // tests.
            ApplicationManager.getInstance(activity).setProVersion(false);
        }
    }

    private static List<Boolean> locks(HorizontalAdapter adapter, SmartProcessingActivity activity) {
        List<Boolean> locks = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each holder is created and bound by hand against a throwaway FrameLayout parent,
            // with i passed as the view type.
            HorizontalAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), i);
            adapter.onBindViewHolder(holder, i);
            locks.add(holder.lockImageView.getVisibility() == View.VISIBLE);
        }
        return locks;
    }
}
