/*
 * Immutable pair of a preview bitmap and its position. HorizontalAdapter draws the bitmap and
 * returns the position through getRealPosition.
 */
package meltadex.quickblur.model;

import android.graphics.Bitmap;

public class PreviewItem {
    private final Bitmap bitmap;
    private final int position;

    public PreviewItem(Bitmap bitmap, int position) {
        this.bitmap = bitmap;
        this.position = position;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getPosition() {
        return position;
    }
}
