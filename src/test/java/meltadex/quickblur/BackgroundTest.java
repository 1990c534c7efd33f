/*
 * Robolectric tests of the editor's background tab: choosing a picture fetched from the server,
 * then moving the cut-out person and committing, and choosing a picture through a system picker.
 * Shared helpers open the editor on that tab and click a gallery item once its view holder exists.
 * Results are read from the activity's after bitmap, which each step waits to be set or replaced
 * before checking pixels.
 */
package meltadex.quickblur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import meltadex.quickblur.util.YandexImageLoader;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Opens the editor and switches its bottom navigation to the tab tagged Background.
     */
    private static SmartProcessingActivity openBackgrounds() {
        SmartProcessingActivity activity = Screens.openEditor();
        activity.findViewById(R.id.bottomNavigationLayout).findViewWithTag("Background").performClick();
        return activity;
    }

    private static void tap(SmartProcessingActivity activity, int position) {
        RecyclerView gallery = activity.findViewById(R.id.galleryView);
        // The gallery fills asynchronously, so waiting for the holder keeps the click from being
        // made on a null holder.
        Screens.waitFor(() -> gallery.findViewHolderForAdapterPosition(position) != null);
        gallery.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.previewEffect).performClick();
    }

    /**
     * The mean x of the pixels that are not the background's colour: the figure's. Some of the
     * server's pictures are as red as the figure, so its colour can't tell them apart.
     */
    private static float figureX(Bitmap bitmap, int background) {
        // Every second row is sampled, which halves the pixel reads without changing which columns
        // count; a figure spanning x = 160 to 200 gives a mean near 180.
        long sum = 0;
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != background) {
                    sum += x;
                    count++;
                }
            }
        }
        // If every sampled pixel matched the background, count would be 0 and the float division
        // would give NaN, which fails the > 170 check.
        return (float) sum / count;
    }

    @Test
    public void serverBackgroundReplacesTheGroundAndTheMovedPersonStaysWhereLeft() {
        SmartProcessingActivity activity = openBackgrounds();
        // With FIRST_POSITION = 2 slots for the original and the picker, the other six items are
        // server previews.
        Screens.waitFor(() -> activity.mGalleryAdapter.getItemCount() == 8);
        // Previews are listed as they arrive, so position 2 holds any of the server's pictures.
        tap(activity, 2);
        // getRealPosition maps the shown slot back to the loader's position; minus FIRST_POSITION
        // it is the index in the list, so real position 5 reads 3.png.
        int picture = activity.mGalleryAdapter.getRealPosition(2) - YandexImageLoader.FIRST_POSITION;
        int background = BitmapFactory.decodeFile("stubs/server/www/backgrounds/" + picture + ".png").getPixel(0, 0);
        Screens.waitFor(() -> activity.after != null);
        // (5, 5) lies in the ground and must take the chosen picture's colour, while (150, 120),
        // on the figure, must keep the source's.
        assertEquals(background, activity.after.getPixel(5, 5));
        assertEquals(Screens.picture().getPixel(150, 120), activity.after.getPixel(150, 120));

        // The cut-out person is now a sticker in the middle of the view: drag it to the right.
        View stickers = activity.findViewById(R.id.baseStickerView);
        assertEquals(View.VISIBLE, stickers.getVisibility());
        // Starts at the centre of the sticker view, where the cut-out is placed, and moves 60
        // pixels right in two steps, holding at the end.
        float x = stickers.getWidth() / 2f;
        float y = stickers.getHeight() / 2f;
        Screens.drag(stickers, new float[]{x, y}, new float[]{x + 30, y}, new float[]{x + 60, y}, new float[]{x + 60, y});
        // Kept so the wait below can tell the committed render apart from the one already shown.
        Bitmap first = activity.after;
        ViewGroup actionBar = activity.findViewById(R.id.processingActionLayout);
        // Child 2 of the action bar is the same button that commits a result in BlurTest.
        actionBar.getChildAt(2).performClick();
        Screens.waitFor(() -> activity.after != null && activity.after != first);
        // A mean x above 170 shows the figure ended right of where it started, so the drag
        // survived the commit; the ground at (5, 5) must still be the background.
        assertTrue(figureX(activity.after, background) > 170);
        assertEquals(background, activity.after.getPixel(5, 5));
    }

    @Test
    public void pickedPictureBecomesTheBackground() throws Exception {
        SmartProcessingActivity activity = openBackgrounds();
        // Registering an activity for this intent lets the editor's request for an image resolve
        // under Robolectric.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.gallery";
        picker.activityInfo.name = "Picker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, picker);
        // Position 1 is the picker slot, ahead of the server backgrounds.
        tap(activity, 1);

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // A plain yellow picture saved as lossless PNG makes the expected ground colour exact.
        Bitmap yellow = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        yellow.eraseColor(Color.YELLOW);
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            yellow.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picker request with a file URI, as a picker returning one file would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screens.waitFor(() -> activity.after != null);
        assertEquals(Color.YELLOW, activity.after.getPixel(5, 5));
    }
}
