/*
 * Attaches three corner icons to a BaseStickerView and routes two of them to caller callbacks.
 * Top-left deletes the current sticker, bottom-right zooms it, and top-right signals done. The
 * constructor runs init straight away, so the view is configured as soon as the manager exists.
 */
package meltadex.quickblur.gallery;

import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import meltadex.quickblur.R;

import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.FlipHorizontallyEvent;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import java.util.Arrays;

public class StickerManager {

    private BaseStickerView mBaseStickerView;

    /**
     * Calling init again builds new icons and replaces the icon list through setIcons.
     */
    public StickerManager(BaseStickerView view, StickerCallback deleteCallback, StickerCallback doneCallback) {
        mBaseStickerView = view;
        init(deleteCallback, doneCallback);
    }

    /**
     * Set sticker settings
     *
     * @param deleteCallback listener of the delete icon
     * @param doneCallback listener of the done icon
     */
    public void init(final StickerCallback deleteCallback, final StickerCallback
            doneCallback) {
        // All icon drawables are resolved from the sticker view's own context.
        BitmapStickerIcon deleteIcon = new BitmapStickerIcon(
                ContextCompat.getDrawable(mBaseStickerView.getContext(), R.drawable.ic_close),
                BitmapStickerIcon.LEFT_TOP);
        deleteIcon.setIconEvent(new DeleteIconEvent() {
            @Override
            public void onActionUp(StickerView stickerView, MotionEvent event) {
                // The callback runs before removeCurrentSticker, so it is notified while the
                // sticker is still present.
                deleteCallback.onActionUp();
                stickerView.removeCurrentSticker();
            }

            // Down and move events are ignored, so only releasing the icon triggers deletion.
            @Override
            public void onActionDown(StickerView stickerView, MotionEvent event) {

            }

            @Override
            public void onActionMove(StickerView stickerView, MotionEvent event) {

            }
        });

        BitmapStickerIcon zoomIcon = new BitmapStickerIcon(
                ContextCompat.getDrawable(mBaseStickerView.getContext(), R.drawable.ic_scale),
                BitmapStickerIcon.RIGHT_BOTOM);
        // Uses the library's stock zoom behaviour, with no callback.
        zoomIcon.setIconEvent(new ZoomIconEvent());

        BitmapStickerIcon done = new BitmapStickerIcon(
                ContextCompat.getDrawable(mBaseStickerView.getContext(), R.drawable.ic_ok),
                BitmapStickerIcon.RIGHT_TOP
        );
        // onActionUp is replaced without calling super, so releasing this icon only notifies
        // doneCallback.
        done.setIconEvent(new FlipHorizontallyEvent() {
            @Override
            public void onActionUp(StickerView stickerView, MotionEvent event) {
                doneCallback.onActionUp();
            }

            @Override
            public void onActionDown(StickerView stickerView, MotionEvent event) {

            }

            @Override
            public void onActionMove(StickerView stickerView, MotionEvent event) {
            }
        });
        done.dynamic();

        // Icons are placed by the corner each one was built with, not by their order in this list.
        mBaseStickerView.setIcons(Arrays.asList(deleteIcon, zoomIcon, done));

        // Leaves the view unlocked so stickers and their icons keep receiving touches.
        mBaseStickerView.setLocked(false);
        mBaseStickerView.setConstrained(true);
    }

    /**
     * Notification with no arguments, fired when an icon is released.
     */
    public interface StickerCallback {
        void onActionUp();

    }
}
