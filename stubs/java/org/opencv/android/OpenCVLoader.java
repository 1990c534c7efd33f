// Replacement for the org.opencv.android glue of the OpenCV Android SDK: it loads the desktop
// OpenCV of org.openpnp:opencv and converts between Bitmap and Mat for real.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";
    private static boolean sLoaded = false;

    public static synchronized boolean initDebug() {
        if (!sLoaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                sLoaded = true;
            } catch (Throwable e) {
                Log.e("OpenCVLoader", "could not load OpenCV", e);
            }
        }
        return sLoaded;
    }

    /**
     * There is no OpenCV Manager app here: the library is tried once more and the callback hears
     * how that went.
     */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        boolean loaded = initDebug();
        callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
