/*
 * Robolectric tests of the home screen and the flows it starts: launch with the promoted apps,
 * camera capture and gallery pick through the crop screen into the editor, the crop frame, the
 * rate button, promo responses from a local HTTP server, and the first-launch flag. Started
 * activities are not run by Robolectric, so each test reads the intent the home screen started,
 * builds that activity itself and feeds its result back with receiveResult. Home screens built by
 * home() are kept in mHomes and torn down after every test, and settle gives background parsing
 * and the main looper time to finish.
 */
package meltadex.quickblur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.CameraActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import meltadex.quickblur.CropMod.CropActivity;
import meltadex.quickblur.CropMod.CropView;
import meltadex.quickblur.Splash.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Home screens that a test opened, closed after it, so that no pager timer turns in another test.
     */
    private final List<ActivityController<SelectActivity>> mHomes = new ArrayList<>();

    private SelectActivity home() {
        Screens.forgetFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mHomes.add(Robolectric.buildActivity(SelectActivity.class).setup());
        // Returns the activity of the controller just added, so closeHomes can still reach it.
        return mHomes.get(mHomes.size() - 1).get();
    }

    @After
    public void closeHomes() {
        for (ActivityController<SelectActivity> home : mHomes) {
            // Runs each screen through pause, stop and destroy, which ends its pager timer.
            home.pause().stop().destroy();
        }
    }

    private static File pictureFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG keeps the test picture's pixels exact, so crop results can be compared with it
            // pixel for pixel.
            Screens.picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static CropActivity openCrop(Intent intent) {
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        // The crop view has to be laid out before its size can map picture points.
        Screens.waitFor(() -> crop.findViewById(R.id.cropView).getWidth() > 0);
        return crop;
    }

    /**
     * Done is the second child of the crop view's parent.
     */
    private static void pressDone(CropActivity crop) {
        ((ViewGroup) crop.findViewById(R.id.cropView).getParent()).getChildAt(1).performClick();
    }

    /**
     * From the crop screen that the home screen started to the editor on the cropped picture.
     */
    private static void cropAndEdit(SelectActivity home) {
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropActivity cropActivity = openCrop(crop.intent);
        pressDone(cropActivity);
        // The crop screen's RESULT_OK and result intent are passed back to the home screen as the
        // answer to its crop request.
        assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).getResultCode());
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropActivity).getResultIntent());

        // After the crop result the home screen starts the editor without asking for a result.
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(SmartProcessingActivity.class.getName(), editor.getComponent().getClassName());
        SmartProcessingActivity activity = Robolectric.buildActivity(SmartProcessingActivity.class, editor).setup().get();
        Screens.waitFor(() -> activity.before != null);
        // Done was pressed without moving the frame, so the editor must get the full 300 by 240
        // picture.
        assertEquals(300, activity.before.getWidth());
        assertEquals(240, activity.before.getHeight());
    }

    /**
     * The app's start: the launcher shows its four buttons and the promoted apps of the stand-in
     * server. The screen is written to target/home.png, which the README's start command shows.
     */
    @Test
    public void launcherShowsTheHomeScreenWithThePromotedApps() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("meltadex.quickblur");
        // The start activity is built from the name in the launcher intent, and the cast below
        // requires it to be SelectActivity.
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(start, launcher).setup();
        SelectActivity activity = (SelectActivity) controller.get();
        for (int id : new int[]{R.id.linCapture, R.id.linGallery, R.id.linAlbum, R.id.linRate}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The native ad takes the place of the top bar once it has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.linTop).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nativeAdLayout).getVisibility());
        // The pager gets its adapter and pages only after the promo response is handled, so the
        // test waits for both.
        Screens.waitFor(() -> activity.viewPager.getAdapter() != null && activity.viewPager.getChildCount() > 0);
        assertEquals(2, activity.viewPager.getAdapter().getCount());
        View page = activity.viewPager.getChildAt(0);
        assertEquals("Placeholder App One", ((TextView) page.findViewById(R.id.promoTitle)).getText());
        Screens.waitFor(() -> ((ImageView) page.findViewById(R.id.promoBanner)).getDrawable() != null);
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            Screens.render(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Closed, the home screen turns its pager no more: a turn comes every 3 s while it runs.
        controller.pause().stop().destroy();
        // settle lets a turn already scheduled land; the page must then stay the same for 3.5 s,
        // longer than one 3 s turn.
        settle();
        int turned = activity.currentPage;
        long end = System.currentTimeMillis() + 3500;
        Screens.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(turned, activity.currentPage);
    }

    @Test
    public void captureGoesThroughTheCameraAndTheCropToTheEditor() throws Exception {
        SelectActivity home = home();
        home.findViewById(R.id.linCapture).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), picker.intent.getComponent().getClassName());

        // The camera is a device: the test plays it, writing a photo where it was asked to.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, picker.intent).setup().get();
        // The camera activity asks for ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT URI to write
        // into.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = camera.getContentResolver().openOutputStream(output)) {
            // JPEG as a camera writes it; the editor check looks only at size, so compression loss
            // does not matter.
            Screens.picture().compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // A null data intent fits a camera that wrote to EXTRA_OUTPUT; the camera activity then
        // returns its image list to the home screen.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent captured = shadowOf(camera).getResultIntent();
        shadowOf(home).receiveResult(picker.intent, shadowOf(camera).getResultCode(), captured);
        cropAndEdit(home);

        // A capture that cannot be compressed leaves the home screen as it was: here a folder
        // stands where the compressed file goes.
        ArrayList<Image> images = captured.getParcelableArrayListExtra(CameraActivity.EXTRA_IMAGES);
        // The compressed copy sits in the cache's images folder under the captured file's name, so
        // a directory there makes writing it fail.
        File compressed = new File(new File(home.getCacheDir(), "images"), new File(images.get(0).getPath()).getName());
        assertTrue(compressed.delete() && compressed.mkdir());
        // Cleared so that any started activity found afterwards can only come from the call below.
        shadowOf(home).clearNextStartedActivities();
        home.onActivityResult(100, Activity.RESULT_OK, captured);
        // No started activity means the crop screen was not opened.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void galleryPickGoesThroughTheCropToTheEditor() throws Exception {
        SelectActivity home = home();
        home.findViewById(R.id.linGallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
        // The gallery button opens a chooser; the pick is answered with a URI from the app's
        // FileProvider authority.
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        Uri picked = FileProvider.getUriForFile(home, "meltadex.quickblur.provider", pictureFile("gallery.png"));
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        cropAndEdit(home);
    }

    @Test
    public void cropFrameGivesTheSizeOfThePicture() throws Exception {
        CropActivity crop = openCrop(new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra("path", pictureFile("crop.png").getPath()));
        CropView view = crop.findViewById(R.id.cropView);
        // A 600 by 480 view gives scale 2 and zero margins, so the picture's corner (300, 240)
        // sits at (600, 480).
        float scale = Math.min(view.getWidth() / 300f, view.getHeight() / 240f);
        float left = (view.getWidth() - 300 * scale) / 2;
        float top = (view.getHeight() - 240 * scale) / 2;
        // Right bottom corner to the middle, then the frame from the middle to the left.
        Screens.drag(view, new float[]{left + 300 * scale, top + 240 * scale}, new float[]{left + 150 * scale, top + 120 * scale},
                new float[]{left + 150 * scale, top + 120 * scale});
        // The frame is grabbed inside at picture (100, 60) and dragged 50 left; the pixel check at
        // (0, 0) requires it to end at the picture's origin.
        Screens.drag(view, new float[]{left + 100 * scale, top + 60 * scale}, new float[]{left + 50 * scale, top + 60 * scale},
                new float[]{left + 50 * scale, top + 60 * scale});
        pressDone(crop);
        // The cropped picture is read back from the static Tool.imgBitmap and must be 150 by 120
        // within 2 pixels.
        assertEquals(150, Tool.imgBitmap.getWidth(), 2);
        assertEquals(120, Tool.imgBitmap.getHeight(), 2);
        assertEquals(Screens.picture().getPixel(0, 0), Tool.imgBitmap.getPixel(0, 0));
    }

    @Test
    public void rateOpensTheMarketOrSaysThereIsNone() {
        SelectActivity home = home();
        // With checkActivities on, starting an intent no activity resolves throws
        // ActivityNotFoundException, which the screen answers with the toast checked below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        home.findViewById(R.id.linRate).performClick();
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=meltadex.quickblur"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        // Registering an activity for the market URI lets the second click start it.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(market, store);
        home.findViewById(R.id.linRate).performClick();
        assertEquals(market.getData(), shadowOf(home).getNextStartedActivity().getData());
    }

    /**
     * A response without "data" fills nothing; one with an entry that lacks a key keeps the
     * entries before it, and neither sets up the carousel.
     */
    @Test
    public void promoResponsesWithoutDataOrWithAMissingKeyLeaveNoCarousel() throws Exception {
        // Held in an array so that the handler lambda reads the body the test swaps later.
        final String[] body = {"{\"other\": []}"};
        final AtomicInteger served = new AtomicInteger();
        // Port 0 lets the system choose a free loopback port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            // Counted after the exchange is closed, so a wait on served follows a complete
            // response.
            served.incrementAndGet();
        });
        server.start();
        String standIn = System.getProperty("quickblur.server");
        // The home screen is pointed at this server through the quickblur.server property, and the
        // earlier value is put back in finally.
        System.setProperty("quickblur.server", "http://localhost:" + server.getAddress().getPort());
        try {
            SelectActivity home = Robolectric.buildActivity(SelectActivity.class).setup().get();
            // The first request is made while the screen is set up.
            Screens.waitFor(() -> served.get() == 1);
            settle();
            // A body with no data key fills no entries, and the pager gets no adapter.
            assertEquals(0, SelectActivity.listDataArrayList.size());
            assertNull(home.viewPager.getAdapter());

            String app = "{\"title\": \"A\", \"icon\": \"i\", \"description\": \"d\", \"button\": \"b\", \"banner\": \"n\", \"app_package\": \"p\"}";
            // Only the third data entry holds medium_ad; its second app has nothing but a title,
            // so parsing keeps the first app and stops, leaving one entry.
            body[0] = "{\"data\": [{}, {}, {\"medium_ad\": [" + app + ", {\"title\": \"B\"}, " + app + "]}]}";
            // Asks again, so the swapped body is served as the second response.
            home.callAPI();
            Screens.waitFor(() -> served.get() == 2 && SelectActivity.listDataArrayList.size() == 1);
            settle();
            assertEquals(1, SelectActivity.listDataArrayList.size());
            assertNull(home.viewPager.getAdapter());
        } finally {
            System.setProperty("quickblur.server", standIn);
            server.stop(0);
        }
    }

    /**
     * Lets the parsing thread and the main looper finish what they were given.
     */
    private static void settle() {
        // Waits 500 ms of wall-clock time through waitFor.
        long end = System.currentTimeMillis() + 500;
        Screens.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void firstLaunchFlagIsTrueUntilSet() {
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        // A fresh preference store answers true; the false written by setFirstTimeLaunch is read
        // back through a new PrefManager, so it is stored and not only held in the object.
        assertTrue(prefs.isFirstTimeLaunch());
        prefs.setFirstTimeLaunch(false);
        assertEquals(false, new PrefManager(RuntimeEnvironment.getApplication()).isFirstTimeLaunch());
    }
}
