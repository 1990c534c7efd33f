/*
 * Builds one page per AppListData entry from item_promo, fills banner and icon with Glide and the
 * texts directly, and wires the button to the app's market page. Each page view is its own key:
 * instantiateItem returns it, isViewFromObject compares by identity and destroyItem removes that
 * same view from the pager.
 */
package meltadex.quickblur;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * One page per promoted app; its button opens the app's market page.
 */
public class CustomPagerAdapter extends PagerAdapter {
    private final Context mContext;
    /**
     * The caller's list is kept as it is, not copied, and getCount reads its size on each call.
     */
    private final ArrayList<AppListData> mApps;

    public CustomPagerAdapter(Context context, ArrayList<AppListData> apps) {
        mContext = context;
        mApps = apps;
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final AppListData app = mApps.get(position);
        View page = LayoutInflater.from(mContext).inflate(R.layout.item_promo, container, false);
        Glide.with(mContext).load(app.getBanner()).into((ImageView) page.findViewById(R.id.promoBanner));
        Glide.with(mContext).load(app.getIcon()).into((ImageView) page.findViewById(R.id.promoIcon));
        ((TextView) page.findViewById(R.id.promoTitle)).setText(app.getTitle());
        ((TextView) page.findViewById(R.id.promoDescription)).setText(app.getDescription());
        Button button = page.findViewById(R.id.promoButton);
        button.setText(app.getButton());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The market: scheme goes to whichever store app handles it; with none
                    // installed, startActivity throws ActivityNotFoundException and a toast shows
                    // instead.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getAppPackage())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, " unable to find market app", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The pager expects instantiateItem to add the page to the container itself before
        // returning it.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
