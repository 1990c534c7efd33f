/*
 * Feeds preview bitmaps into a RecyclerView using the item_horizontal layout. For users without
 * pro, items past the free count show a lock icon unless their position is in the exclusion list.
 * The first view holder bound at position 0 gets a highlight background and is kept for later
 * retrieval.
 */
package meltadex.quickblur.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import meltadex.quickblur.R;
import meltadex.quickblur.application.ApplicationManager;
import meltadex.quickblur.model.PreviewItem;

import java.util.List;

public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.ViewHolder> {

    private List<PreviewItem> previews;
    private boolean isPro;
    private Context context;
    private ViewHolder firstViewHolder;
    /**
     * Inclusive bound: the lock test is position > countFree. With countFree 2, positions 0, 1 and
     * 2 are free and 3 is locked unless it is excluded.
     */
    private int countFree = 2;
    private List<Integer> exclusion;

    public HorizontalAdapter(Context context, List<PreviewItem> previews, int countFree, List<Integer> exclusions) {
        this.previews = previews;
        // Pro status is read once here, so a later change is not reflected by this adapter
        // instance.
        isPro = ApplicationManager.getInstance(context).isProVersion();
        this.context = context;
        this.countFree = countFree;
        this.exclusion = exclusions;
    }

    @Override
    public HorizontalAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_horizontal,
                parent, false);

        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only reused for the same position.
        // That is why onBindViewHolder never resets lock visibility for other positions.
        return position;
    }

    @Override
    public void onBindViewHolder(HorizontalAdapter.ViewHolder holder, int position) {
        holder.previewEffect.setImageBitmap(previews.get(position).getBitmap());
        holder.previewEffect.setTag(position);
        if (!isPro) {
            // The two checks can overlap. A locked position shows the lock, then the next check
            // hides it again if the position is excluded. The lock text is hidden in every case.
            if (position > countFree) {
                holder.lockImageView.setVisibility(View.VISIBLE);
                holder.lockText.setVisibility(View.GONE);
            }
            if (position < countFree + 1 || isInTheExclusion(position)) {
                holder.lockText.setVisibility(View.GONE);
                holder.lockImageView.setVisibility(View.GONE);
            }
        }
        // Runs once: after the first bind of position 0, firstViewHolder is no longer null, so
        // later rebinds skip the background.
        if (position == 0 && firstViewHolder == null) {
            holder.previewEffect.setBackground(context.getResources().getDrawable(R.drawable.shape));
            firstViewHolder = holder;
        }
    }

    private boolean isInTheExclusion(int position) {
        return exclusion.contains(position);
    }

    @Override
    public int getItemCount() {
        return previews.size();
    }

    /**
     * Maps an adapter index to the position stored in its PreviewItem, which may differ from the
     * index.
     */
    public int getRealPosition(int position) {
        return previews.get(position).getPosition();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ViewHolder getFirstViewHolder() {
        return firstViewHolder;
    }

    /**
     * Holds the three views of item_horizontal, looked up once when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView previewEffect;
        public ImageView lockImageView;
        public TextView lockText;

        public ViewHolder(View itemView) {
            super(itemView);
            previewEffect = itemView.findViewById(R.id.previewEffect);
            lockImageView = itemView.findViewById(R.id.lockImageView);
            lockText = itemView.findViewById(R.id.proLockText);
        }

        public ImageView getPreviewEffect() {
            return previewEffect;
        }

    }
}
