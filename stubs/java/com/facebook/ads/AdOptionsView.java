// Stand-in for the Audience Network SDK (no ad network here): a native ad loads at once with
// placeholder texts, and its views are plain views.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * The ad choices mark: a small "AdChoices" label in the given colour.
 */
public class AdOptionsView extends TextView {
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout layout) {
        super(context);
        setText("AdChoices");
        setTextSize(10);
    }

    public void setIconColor(int color) {
        setTextColor(color);
    }
}
