/*
 * Lets callers set a bitmap and visibility on either image view type.
 */
package meltadex.quickblur.gallery;

import android.graphics.Bitmap;

public interface BaseImage {
    void setImageBitmap(Bitmap bitmap);

    void setVisibility(int visibility);
}
