package meltadex.quickblur.CropMod;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import meltadex.quickblur.R;
import meltadex.quickblur.Tool;

/**
 * Crops the picture at the "path" extra. Done hands the cut to the editor through Tool.imgBitmap
 * and finishes with RESULT_OK and no data, which is how SelectActivity tells it from a capture.
 */
public class CropActivity extends AppCompatActivity {
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        mCropView = findViewById(R.id.cropView);
        String path = getIntent().getStringExtra("path");
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Toast.makeText(this, R.string.error_load_image_message, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mCropView.setBitmap(bitmap);
    }

    public void doneClick(View view) {
        Tool.imgBitmap = mCropView.getCroppedBitmap();
        setResult(RESULT_OK);
        finish();
    }
}
