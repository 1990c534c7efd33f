// Replacement for the org.opencv.android glue of the OpenCV Android SDK: it loads the desktop
// OpenCV of org.openpnp:opencv and converts between Bitmap and Mat for real.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    public BaseLoaderCallback(Context context) {
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV could not be loaded, status " + status);
        }
    }
}
