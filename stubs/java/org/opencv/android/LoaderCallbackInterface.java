// Replacement for the org.opencv.android glue of the OpenCV Android SDK: it loads the desktop
// OpenCV of org.openpnp:opencv and converts between Bitmap and Mat for real.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 255;

    void onManagerConnected(int status);
}
