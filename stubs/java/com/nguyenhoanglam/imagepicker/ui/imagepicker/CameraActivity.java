// Replacement for the nguyenhoanglam ImagePicker library, camera only: it captures through the
// camera intent and returns the picture as the extra "ImagePickerImages".
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;

public class CameraActivity extends Activity {
    public static final String EXTRA_IMAGES = "ImagePickerImages";
    private static final int CAPTURE_REQUEST_CODE = 1;
    private File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo goes to the app's cache in this stub, while the library saves camera shots to
        // the shared pictures folder.
        mFile = new File(new File(getCacheDir(), "camera"), "IMG_" + System.currentTimeMillis() + ".jpg");
        mFile.getParentFile().mkdirs();
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", mFile))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(capture, CAPTURE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && mFile.length() > 0) {
            ArrayList<Image> images = new ArrayList<>();
            images.add(new Image(mFile.getPath()));
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_IMAGES, images));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
