/*
 * Takes a photo path from the intent or, failing that, from ProcessingActivity.mSavedPath, shows
 * the photo and shares it as a PNG through the app's FileProvider. With neither path set, the
 * screen closes at once.
 */
package meltadex.quickblur;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shows a saved photo, the one of the "path" extra or else the one saved last, and shares it.
 */
public class ShareBlurActivity extends AppCompatActivity {
    public static final String EXTRA_PATH = "path";
    private File mPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_blur);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        // A path from the album wins; otherwise the photo saved last is shown.
        if (path == null) {
            path = ProcessingActivity.mSavedPath;
        }
        if (path == null) {
            finish();
            return;
        }
        mPhoto = new File(path);
        ((ImageView) findViewById(R.id.sharedImage)).setImageURI(Uri.fromFile(mPhoto));
    }

    public void sharePhotoClick(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        // The authority must match the FileProvider declared as the package name plus ".provider";
        // the read flag lets the receiving app open this content Uri.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", mPhoto));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, null));
    }
}
