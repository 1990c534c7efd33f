/*
 * Drives the editor, home, album and share screens under Robolectric and checks what save and
 * share write and send. Each test builds its screens with the Screens helpers and clicks views. It
 * then reads the Intents Robolectric records as started and decodes the picture they point at
 * through the content resolver. The main looper runs only when a test idles it, so delayed dialog
 * changes and background work are reached with idleFor or Screens.waitFor.
 */
package meltadex.quickblur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

import meltadex.quickblur.util.BitmapUtil;

@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {

    /**
     * The stream goes through the content resolver, so the same helper reads the file: and
     * content: Uris found in the Intents; the stream is closed even when decoding fails.
     */
    private static Bitmap read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Save writes the marked photo and shows it in the dialog after 4 s; tapping it opens the file,
     * and View opens the share screen.
     */
    @Test
    public void saveWritesTheMarkedPhotoAndTheDialogShowsAndOpensIt() throws Exception {
        SmartProcessingActivity activity = Screens.openEditor();
        activity.findViewById(R.id.saveButton).performClick();
        // The file is read right after the click with no looper idling, so this relies on the save
        // having finished inside performClick and having set the static path.
        File saved = new File(ProcessingActivity.mSavedPath);
        assertTrue(saved.getParentFile().getName().equals(BitmapUtil.FOLDER_NAME));
        assertTrue(EffectsTest.differsAtBottomRight(BitmapFactory.decodeFile(saved.getPath()), Screens.picture()));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.lin2).getVisibility());
        // Robolectric's main looper is paused, so lin2 stays hidden until its clock moves on; 4 s
        // of idling runs every delayed post due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lin2).getVisibility());

        dialog.findViewById(R.id.imgBlur).performClick();
        // getNextStartedActivity removes the Intent it returns, so the later check on btnView sees
        // only the Intent that button starts.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A content Uri from the app's FileProvider, which opens only because openEditor cleared
        // the provider's cached roots.
        assertEquals("meltadex.quickblur.provider", view.getData().getAuthority());
        // 300, the width of Screens.picture.
        assertEquals(Screens.picture().getWidth(), read(view.getData()).getWidth());

        dialog.findViewById(R.id.btnView).performClick();
        assertEquals(ShareBlurActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With a blur shown, save writes the blurred photo.
        BlurTest.blur(activity);
        activity.findViewById(R.id.saveButton).performClick();
        // The second save writes to the path read here, so this decodes the blurred output, not
        // the first file.
        assertTrue(BlurTest.groundChange(BitmapFactory.decodeFile(ProcessingActivity.mSavedPath)) > 0);
    }

    @Test
    public void shareSendsTheMarkedPicture() throws Exception {
        SmartProcessingActivity activity = Screens.openEditor();
        activity.findViewById(R.id.shareButton).performClick();
        // The share picture is produced off the main thread, so waitFor polls (idling the main
        // looper every 10 ms, for up to 60 s); peek leaves the Intent for the next line to take.
        Screens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(EffectsTest.differsAtBottomRight(read(uri), Screens.picture()));
    }

    /**
     * Album, from the home screen, lists the saved photos newest first, shows each, and opens one.
     */
    @Test
    public void albumListsTheSavedPhotosNewestFirstAndOneIsShared() throws Exception {
        // This test does not go through openEditor, so it clears the cached roots itself before
        // ShareBlurActivity builds a content Uri.
        Screens.forgetFileProviderRoots();
        // Written in this order, so the grid must put newer before older.
        String older = BitmapUtil.writeBitmapIntoDevice(Screens.picture());
        String newer = BitmapUtil.writeBitmapIntoDevice(Screens.picture());
        // Granted before setup, which runs the lifecycle through onResume at once, so checks made
        // there already see the permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SelectActivity> controller = Robolectric.buildActivity(SelectActivity.class).setup();
        SelectActivity home = controller.get();
        home.findViewById(R.id.linAlbum).performClick();
        Intent album = shadowOf(home).getNextStartedActivity();
        // Closed, so that its pager timer turns in no other test.
        controller.pause().stop().destroy();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());

        // The Intent SelectActivity started is reused, so any extras it carries reach
        // AlbumActivity.
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, album).setup().get();
        GridView grid = activity.findViewById(R.id.albumGrid);
        // Exactly 2: each Robolectric test gets fresh folders, so only the two files written above
        // are there.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(new File(newer), grid.getAdapter().getItem(0));
        assertEquals(new File(older), grid.getAdapter().getItem(1));
        // Thumbnails load in the background; the wait ends once both cells exist and each
        // ImageView has a drawable.
        Screens.waitFor(() -> grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(0)).getDrawable() != null
                && ((ImageView) grid.getChildAt(1)).getDrawable() != null);
        // Position 0, the newest file; the view argument may be null here.
        grid.performItemClick(null, 0, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(newer, share.getStringExtra(ShareBlurActivity.EXTRA_PATH));
        // The share control is reached as the second child of sharedImage's parent, so this
        // depends on that layout order.
        ShareBlurActivity shareScreen = Robolectric.buildActivity(ShareBlurActivity.class, share).setup().get();
        ((ViewGroup) shareScreen.findViewById(R.id.sharedImage).getParent()).getChildAt(1).performClick();
        // The started Intent is a chooser, and the send Intent sits inside it under EXTRA_INTENT.
        Intent send = shadowOf(shareScreen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // 300 is the width of Screens.picture, so the shared file keeps the picture's full size.
        assertEquals(300, read((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getWidth());
    }
}
