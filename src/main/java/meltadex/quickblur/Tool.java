package meltadex.quickblur;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State that the screens hand on to each other.
 */
public class Tool {
    /**
     * The picture that the editor opens; the crop screen sets it.
     */
    public static Bitmap imgBitmap;
    public static boolean isWatermark;

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
