/*
 * Lists the files of the saved-photos folder, sorts them newest first and shows them as square
 * thumbnails in a grid. mPhotos is filled once in onCreate and then read by both the adapter and
 * the click listener, so a grid position is always an index into that sorted list. Tapping a cell
 * hands that file's absolute path to the share screen.
 */
package meltadex.quickblur;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import meltadex.quickblur.util.BitmapUtil;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The photos that the app saved, newest first; a tap opens one in ShareBlurActivity.
 */
public class AlbumActivity extends AppCompatActivity {
    /**
     * Filled and sorted only in onCreate, so photos saved later appear only when the screen is
     * created again.
     */
    private final List<File> mPhotos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        GridView grid = findViewById(R.id.albumGrid);
        // listFiles returns null when the folder doesn't exist or can't be read, which leaves the
        // grid empty.
        File[] files = BitmapUtil.savedPhotosFolder().listFiles();
        if (files != null) {
            mPhotos.addAll(Arrays.asList(files));
        }
        // File names carry the save time, so they order photos saved within the same second.
        Collections.sort(mPhotos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are swapped so that the larger modification time, the newer photo,
                // sorts first.
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mPhotos.size();
            }

            @Override
            public Object getItem(int position) {
                return mPhotos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused, and Glide drops any load still pending on that view,
                // so a scrolled cell doesn't end up showing an older picture.
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(AlbumActivity.this);
                // The grid fills the screen's width, which is known before GridView measures cell 0.
                int size = getResources().getDisplayMetrics().widthPixels / 3;
                // On a 1080-pixel-wide screen every cell is 360 by 360; CENTER_CROP fills the
                // square and cuts off the longer side of the photo.
                view.setLayoutParams(new GridView.LayoutParams(size, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(AlbumActivity.this).load(mPhotos.get(position)).into(view);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ShareBlurActivity reads this path under EXTRA_PATH and shows that file instead
                // of the one saved last.
                startActivity(new Intent(AlbumActivity.this, ShareBlurActivity.class)
                        .putExtra(ShareBlurActivity.EXTRA_PATH, mPhotos.get(position).getAbsolutePath()));
            }
        });
    }
}
