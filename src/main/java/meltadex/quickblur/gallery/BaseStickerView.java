/*
 * Sticker canvas usable wherever a BaseImage is expected. The constructors only forward to
 * StickerView. setVisibility is met by the inherited View method, and only the bitmap call is
 * redirected.
 */
package meltadex.quickblur.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import meltadex.quickblur.R;

import com.xiaopo.flying.sticker.StickerView;

public class BaseStickerView extends StickerView implements BaseImage {
    public BaseStickerView(Context context) {
        super(context);
    }

    public BaseStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseStickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        ImageView imageView = findViewById(R.id.stickerViewBackground);
        imageView.setImageBitmap(bitmap);
    }
}
