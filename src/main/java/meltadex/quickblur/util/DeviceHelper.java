package meltadex.quickblur.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceHelper {
    private static final int MAX_REQUEST = 1120;

    /**
     * The longest screen side, capped at 1120: a larger decode would not show more on this device
     * and costs memory in every processing step.
     */
    public static int calculateRequestMax(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(MAX_REQUEST, Math.max(metrics.widthPixels, metrics.heightPixels));
    }
}
