// Replacement for the ImagePicker library (gallery only): the picked picture reaches onPickImage
// as a file Uri, copied into the cache first when it is not a file.
package com.linchaolong.android.imagepicker.cropper;

public class CropImage {
    public static class ActivityBuilder {
    }
}
