// Stand-in for the Audience Network SDK (no ad network here): a native ad loads at once with
// placeholder texts, and its views are plain views.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A placeholder for the ad's picture, which no ad network sends here.
        setBackgroundColor(0xFFBDBDBD);
    }

    public void setListener(MediaViewListener listener) {
    }
}
