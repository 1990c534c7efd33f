package meltadex.quickblur;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a test picture, the editor opened as the home screen opens it, waiting for
 * the app's background work, and touches on views.
 */
final class Screens {
    static final int FIGURE = Color.rgb(240, 200, 160);
    static final int FIGURE_STRIPE = Color.rgb(200, 240, 160);

    private Screens() {
    }

    /**
     * A bright striped figure in the middle of a dark striped ground; the stripes let a blur show.
     */
    static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 300; x++) {
                boolean stripe = x / 4 % 2 == 0;
                boolean figure = isFigure(x, y);
                bitmap.setPixel(x, y, figure ? (stripe ? FIGURE : FIGURE_STRIPE)
                        : (stripe ? Color.rgb(80, 20, 20) : Color.rgb(20, 20, 80)));
            }
        }
        return bitmap;
    }

    static boolean isFigure(int x, int y) {
        return x >= 60 && x < 240 && y >= 30 && y < 210;
    }

    /**
     * The editor as SelectActivity opens it after cropping, on the test picture.
     */
    static SmartProcessingActivity openEditor() {
        forgetFileProviderRoots();
        Tool.imgBitmap = picture();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartProcessingActivity.class)
                .putExtra("mShowedAtThisSession", false);
        ActivityController<SmartProcessingActivity> controller = Robolectric.buildActivity(SmartProcessingActivity.class, intent).setup();
        final SmartProcessingActivity activity = controller.get();
        waitFor(() -> activity.before != null);
        return activity;
    }

    /**
     * FileProvider caches its roots in a static, and every Robolectric test has folders of its own.
     */
    static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            SystemClock.sleep(0);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A press, moves through the points, and a release, each followed by a frame drawn.
     */
    static void drag(View view, float[]... points) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i * 10, action, points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
