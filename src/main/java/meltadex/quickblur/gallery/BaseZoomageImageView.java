/*
 * Zoomable image view marked as a BaseImage. Both interface methods are met by inherited view
 * methods, so the constructors only forward to ZoomageView.
 */
package meltadex.quickblur.gallery;

import android.content.Context;
import android.util.AttributeSet;

import com.jsibbold.zoomage.ZoomageView;

public class BaseZoomageImageView extends ZoomageView implements BaseImage {
    public BaseZoomageImageView(Context context) {
        super(context);
    }

    public BaseZoomageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseZoomageImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
