// Replacement for the ImagePicker library (gallery only): the picked picture reaches onPickImage
// as a file Uri, copied into the cache first when it is not a file.
package com.linchaolong.android.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.linchaolong.android.imagepicker.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {
    public static final int PICK_IMAGE_REQUEST_CODE = 200;
    private String title;
    private Callback callback;

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The flag is ignored in this stub, so no crop screen opens and onCropImage is not called,
     * unlike the ImagePicker library, where true sends the picked picture to its cropper.
     */
    public void setCropImage(boolean cropImage) {
    }

    public void startGallery(Activity activity, Callback callback) {
        this.callback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, title), PICK_IMAGE_REQUEST_CODE);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE_REQUEST_CODE || callback == null || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        if (!"file".equals(uri.getScheme())) {
            File file = new File(new File(activity.getCacheDir(), "picked"), "pick_" + System.currentTimeMillis() + ".jpg");
            file.getParentFile().mkdirs();
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException | NullPointerException e) {
                Log.e("ImagePicker", "could not read " + uri, e);
                return;
            }
            uri = Uri.fromFile(file);
        }
        callback.onPickImage(uri);
    }

    public abstract static class Callback {
        public abstract void onPickImage(Uri imageUri);

        public void onCropImage(Uri imageUri) {
        }

        public void cropConfig(CropImage.ActivityBuilder builder) {
        }

        public void onPermissionDenied(int requestCode, String[] permissions, int[] grantResults) {
        }
    }
}
