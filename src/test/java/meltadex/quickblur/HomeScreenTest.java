package meltadex.quickblur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The app's start: the launcher shows its four buttons. The screen is written to
     * target/home.png, which the README's start command shows.
     */
    @Test
    public void launcherShowsTheHomeScreen() throws Exception {
        SelectActivity activity = Robolectric.buildActivity(SelectActivity.class).setup().get();
        for (int id : new int[]{R.id.linCapture, R.id.linGallery, R.id.linAlbum, R.id.linRate}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        Screens.waitFor(() -> activity.viewPager.getAdapter() != null);
        View screen = activity.getWindow().getDecorView();
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Screens.render(screen).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
