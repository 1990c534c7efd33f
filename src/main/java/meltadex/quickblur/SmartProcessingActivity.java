/*
 * Runs the editor's three actions on top of the base processing screen: blur, filter effects and
 * background replacement, chosen by mBottomMenuCurrentPosition (-1 none, 0 blur, 1 effects, 2
 * background). Work is done on the before bitmap and shown as after. Confirming an action or
 * saving copies after into before, while finishAction recycles after and returns the views to
 * plain viewing. Effects and backgrounds come from a horizontal gallery whose items past a free
 * count stay locked unless the user is pro or unlocks that position with a rewarded ad. For
 * backgrounds the image engine cuts the subject out as a sticker that the user drags over the
 * chosen background, and ExecuteChangeBackground then composes the final picture on a background
 * thread and hands it back to the activity.
 */
package meltadex.quickblur;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import meltadex.quickblur.application.ApplicationManager;
import meltadex.quickblur.engine.ImageEngine;
import meltadex.quickblur.exception.ConvertMatFromBitmapException;
import meltadex.quickblur.exception.NullStickerDrawableException;
import meltadex.quickblur.gallery.BaseImage;
import meltadex.quickblur.gallery.BaseStickerView;
import meltadex.quickblur.gallery.HorizontalAdapter;
import meltadex.quickblur.gallery.StickerManager;
import meltadex.quickblur.model.Event;
import meltadex.quickblur.model.FiltersHolder;
import meltadex.quickblur.model.PreviewItem;
import meltadex.quickblur.util.BitmapUtil;
import meltadex.quickblur.util.ImageUtils;
import meltadex.quickblur.util.NotificationSender;
import meltadex.quickblur.util.YandexImageLoader;
import meltadex.quickblur.view.ActionMode;
import meltadex.quickblur.view.BrushView;
import meltadex.quickblur.view.RewardedMode;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.Sticker;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class SmartProcessingActivity extends ProcessingActivity {
    /**
     * Unlock prompts for locked effect and background items; both are built once in onCreate and
     * reused for every locked tap.
     */
    Dialog effectDialog, bgDialog;
    /**
     * Background chosen for replacement, scaled with before's height and width; volatile so a
     * write made on one thread is visible to others. Loading a gallery or picked image recycles
     * the previous bitmap before replacing it.
     */
    public volatile Bitmap currentBackground = null;
    /**
     * Gallery positions unlocked with a rewarded ad while the background menu is open;
     * getExclusions hands out this list or mEffectsExclusion depending on the menu.
     */
    private List<Integer> mBackgroundsExclusion = new ArrayList<>();
    public HorizontalAdapter mGalleryAdapter;
    /**
     * Index of the last tapped gallery item; the brush handler and the reward callbacks read it to
     * redo or unlock that item.
     */
    public int mGalleryCurrentPosition;
    /**
     * Open action: -1 none, 0 blur, 1 effects, 2 background. Many methods branch on it, so it must
     * be set before the gallery is built or an exclusion list is chosen.
     */
    public int mBottomMenuCurrentPosition = -1;
    /**
     * Selects the view getBaseImageView returns: VIEW the plain image, BRUSH the brush view,
     * BACKGROUND the sticker view.
     */
    private ActionMode mCurrentMode = ActionMode.VIEW;
    public RewardedMode mCurrentRewardedMode = RewardedMode.GALLERY;

    private BaseStickerView mBaseStickerView;
    private LinearLayout mPreviewLayout;
    private LinearLayout mFinishActionLayout;
    private TextView mActionText;

    public LinearLayout mEffectsPreviewLayout;
    private LinearLayout mBottomNavigationLayout;
    private LinearLayout mBrushLayout;
    public BrushView mBrushView;
    private ImageView mBrushButton, mMoveButton;
    private ImageView mBlurBrushButton, mEraserBrushButton, mBarSpaceView;
    private SeekBar mBrushRadiusBar;

    /**
     * Gallery item that currently carries the highlight shape; cleared when another item is
     * picked.
     */
    private View mPreviousPreview;
    private YandexImageLoader mYandexImageLoader;
    private List<Integer> mEffectsExclusion = new ArrayList<>();

    CardView cardBKeep, cardBWatch, cardEKeep, cardEWatch;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreviewLayout = findViewById(R.id.previewLayout);
        mFinishActionLayout = findViewById(R.id.processingActionLayout);
        mActionText = findViewById(R.id.actionText);
        mBottomNavigationLayout = findViewById(R.id.bottomNavigationLayout);
        mEffectsPreviewLayout = findViewById(R.id.effectsPreviewLayout);
        mBrushView = findViewById(R.id.loupeView);
        mBrushButton = findViewById(R.id.loupeButton);
        mBrushLayout = findViewById(R.id.brushLayout);
        mBlurBrushButton = findViewById(R.id.blurBrushButton);
        mEraserBrushButton = findViewById(R.id.eraserBrushButton);
        mBarSpaceView = findViewById(R.id.barSpaceView);
        mBrushRadiusBar = findViewById(R.id.brushRadiusBar);
        mYandexImageLoader = new YandexImageLoader(this, prefs);
        mBaseStickerView = findViewById(R.id.baseStickerView);
        mMoveButton = findViewById(R.id.moveButton);
        // The first callback ends the current action, the second commits the moved sticker by
        // recomposing the background.
        new StickerManager(mBaseStickerView, new StickerManager.StickerCallback() {
            @Override
            public void onActionUp() {
                finishAction();
            }
        }, new StickerManager.StickerCallback() {
            @Override
            public void onActionUp() {
                startChangeBackgroundAfterMove();
            }
        });
        ImageUtils.deleteDirectory(this, "123");
        // These calls use the views looked up above, so they must stay after the findViewById
        // block.
        makeHandlers();
        makeListeners();
        setEffectDialog();
        setBgDialog();
    }

    private void makeListeners() {
        // The radius goes to the engine and the brush view only when the drag ends, not on each
        // progress change, so both get the same final value.
        mBrushRadiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mImageEngine.setBrushRadius(seekBar.getProgress());
                mBrushView.setmBrushRadius(seekBar.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Builds the dialog that canUse shows for a locked effect. Keep only closes it; Watch plays
     * the rewarded ad if one is loaded and, once the reward is earned, adds the current gallery
     * position to the exclusion list and rebuilds the gallery so the item shows as unlocked.
     */
    private void setEffectDialog() {
        effectDialog = new Dialog(this, R.style.Theme_Dialog);
        effectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        effectDialog.setCancelable(true);
        effectDialog.setContentView(R.layout.unlock_effect_dialog);
        cardEKeep = effectDialog.findViewById(R.id.cardKeep);
        cardEWatch = effectDialog.findViewById(R.id.cardWatch);
        cardEKeep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                effectDialog.dismiss();
            }
        });
        cardEWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                effectDialog.dismiss();
                Tool.isWatermark = false;
                // With no ad loaded the user is told to retry and a new ad is requested; nothing
                // is unlocked.
                if (mRewardedAd != null) {
                    mRewardedAd.show(SmartProcessingActivity.this, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            // getExclusions picks the list by the menu open when the reward
                            // arrives, not by which dialog was shown.
                            getExclusions().add(mGalleryCurrentPosition);
                            buildGallery(calculateFreeCount());
                            Toast.makeText(SmartProcessingActivity.this, "Congrats...Unlocked", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(SmartProcessingActivity.this, "Unknown Error Occured.Try Again Later", Toast.LENGTH_SHORT).show();
                    loadRewardVideoAd();
                }

            }
        });
    }

    /**
     * Same unlock flow as setEffectDialog, for a locked background item.
     */
    private void setBgDialog() {
        bgDialog = new Dialog(this, R.style.Theme_Dialog);
        bgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bgDialog.setCancelable(true);
        bgDialog.setContentView(R.layout.unlock_background_dialog);

        cardBKeep = bgDialog.findViewById(R.id.cardKeep);
        cardBWatch = bgDialog.findViewById(R.id.cardWatch);
        cardBKeep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bgDialog.dismiss();

            }
        });
        cardBWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bgDialog.dismiss();
                Tool.isWatermark = false;
                if (mRewardedAd != null) {
                    mRewardedAd.show(SmartProcessingActivity.this, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            getExclusions().add(mGalleryCurrentPosition);
                            buildGallery(calculateFreeCount());
                            Toast.makeText(SmartProcessingActivity.this, "Congrats...Unlocked", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(SmartProcessingActivity.this, "Unknown Error Occured.Try Again Later", Toast.LENGTH_SHORT).show();
                    loadRewardVideoAd();
                }

            }
        });

    }

    private void makeHandlers() {
        // When a brush stroke ends, the open action is redone with the stroked points as
        // overrides: blur on before, the current filter, or the current background if it still
        // exists and is not recycled. Nothing runs without before or when no action is open.
        mBrushView.setDrawFinishedHadler(new BrushView.DrawFinishedHadler() {
            @Override
            public void finish(Set<PointF> overridePoints) {
                if (before != null) {
                    if (mBottomMenuCurrentPosition == 0)
                        startProcessingAsyncBlur(before, overridePoints);
                    if (mBottomMenuCurrentPosition == 1)
                        applyFilter(mGalleryCurrentPosition, overridePoints);
                    if (mBottomMenuCurrentPosition == 2 && currentBackground != null && !currentBackground.isRecycled()) {
                        startProcessingAsync(before, currentBackground, overridePoints);
                    }
                }
            }
        });
        // With no action open, before is copied into after so there is an image to share; with an
        // action open the current result is shared, passing the layouts of that action.
        ApplicationManager.getInstance(this).setShareAdsListener(new ApplicationManager.AdsListener() {
            @Override
            public void handle() {
                if (before != null) {
                    if (mBottomMenuCurrentPosition == -1) {
                        after = ImageUtils.copyBitmap(before);
                        shareImageAsync();
                    }
                    if (mBottomMenuCurrentPosition == 0)
                        shareImageAsync(mProgressBarLayout, mBlurBarLayout);
                    if (mBottomMenuCurrentPosition == 1)
                        shareImageAsync(mProgressBarLayout, mEffectsPreviewLayout);
                    if (mBottomMenuCurrentPosition == 2)
                        shareImageAsync(mProgressBarLayout, mEffectsPreviewLayout);
                }
            }
        });
    }

    /**
     * Number of leading gallery positions that are free: 2 for effects, 4 otherwise. canUse
     * compares with <=, so positions 0 to 2 of effects and 0 to 4 of backgrounds need no unlock.
     */
    public int calculateFreeCount() {
        if (mBottomMenuCurrentPosition == 1) return 2;
        else return 4;
    }

    /**
     * Confirms the open action. In background mode the sticker placement is composed first;
     * otherwise after is copied into before so the result survives finishAction, which recycles
     * after. Example: after a blur, before becomes a copy of the blurred image and the old before
     * is recycled.
     */
    public void finishActionClick(View view) {
        if (mCurrentMode == ActionMode.BACKGROUND) {
            startChangeBackgroundAfterMove();
        } else {
            if (after != null && before != null) {
                before.recycle();
                before = ImageUtils.copyBitmap(after);
            }
            finishAction();
        }
    }

    /**
     * Discards the open action: before is left as it was and after is recycled by finishAction.
     */
    public void closeActionClick(View view) {
        finishAction();
    }

    /**
     * Handles a tap on a gallery item whose tag holds its position as a decimal string; untagged
     * views are ignored. mGalleryCurrentPosition is updated even for a locked item, which the
     * reward callback uses to know what to unlock, but canUse returns before the highlight moves,
     * so the previous item stays highlighted.
     */
    public void previewGalleryClick(View view) {
        mCurrentRewardedMode = RewardedMode.GALLERY;
        Drawable drawable = getResources().getDrawable(R.drawable.shape);
        final Object tag = view.getTag();
        if (tag == null)
            return;
        mGalleryCurrentPosition = Integer.parseInt(tag.toString());
        // The adapter's first item may carry the highlight by default; clearing it keeps the shape
        // on one item only.
        if (mGalleryAdapter != null && mGalleryAdapter.getFirstViewHolder() != null)
            mGalleryAdapter.getFirstViewHolder().getPreviewEffect().setBackground(null);
        if (mBottomMenuCurrentPosition == 1) {
            if (!canUse(view)) return;
            applyFilter(mGalleryCurrentPosition);
        }
        if (mBottomMenuCurrentPosition == 2) {
            if (!canUse(view)) return;
            changeBackground(mGalleryCurrentPosition);
        }
        view.setBackground(drawable);
        if (mPreviousPreview != null)
            mPreviousPreview.setBackground(null);
        mPreviousPreview = view;
    }

    /**
     * Toggles the move step: with the move button tagged FREE_TAG the subject is lifted into a
     * draggable sticker, otherwise the current placement is composed. Needs both a result and a
     * background.
     */
    public void moveClick(View view) {
        if (after == null || currentBackground == null) return;
        if (mMoveButton.getTag() != null && mMoveButton.getTag().equals(FREE_TAG)) {
            enableStickerPreview();
        } else
            startChangeBackgroundAfterMove();
    }

    /**
     * Asks the engine for the cut-out subject, then swaps the plain image view for the sticker
     * view, with currentBackground underneath and the subject on top. Mode BACKGROUND makes
     * getBaseImageView return the sticker view, and the move button is hidden and tagged LOCK_TAG
     * until a composition finishes. If the engine returns null nothing changes.
     */
    private void enableStickerPreview() {
        long start = System.currentTimeMillis();
        Bitmap sticker = mImageEngine.getTrimmedSegment(true);
        long currentTime = System.currentTimeMillis() - start;
        Log.i(SmartProcessingActivity.class.toString(),
                "time to get segment " + currentTime);
        if (sticker != null) {
            BitmapDrawable stickerDrawable = new BitmapDrawable(getResources(), sticker);
            mBaseImageView.setVisibility(View.GONE);
            mBrushButton.setVisibility(View.GONE);
            mBaseStickerView.setImageBitmap(currentBackground);
            mBaseStickerView.addSticker(new DrawableSticker(stickerDrawable));
            mBaseStickerView.setVisibility(View.VISIBLE);
            mMoveButton.setVisibility(View.INVISIBLE);
            mMoveButton.setTag(LOCK_TAG);
            mCurrentMode = ActionMode.BACKGROUND;
        }
    }

    /**
     * The engine's sticker version is incremented before each composition run, and the run gets an
     * empty override set, so no brush points are passed in.
     */
    public void startChangeBackgroundAfterMove() {
        if (currentBackground != null) {
            mImageEngine.incrementStickerVersion();
            startProcessingBackgroundAsync(currentBackground, new HashSet<PointF>());
        }
    }

    /**
     * Called after a composition: returns to VIEW mode, shows after, and tags the move button
     * FREE_TAG with the undo icon so the next moveClick lifts the subject again.
     */
    public void prepareInterfaceAfterMove() {
        mCurrentMode = ActionMode.VIEW;
        mMoveButton.setTag(FREE_TAG);
        mMoveButton.setImageResource(R.drawable.undo);
        mBaseImageView.setImageBitmap(after);
        mBaseImageView.setVisibility(View.VISIBLE);
        mBrushButton.setVisibility(View.VISIBLE);
        mBaseStickerView.setVisibility(View.GONE);
    }

    /**
     * Opens blur and runs it at once on before, reporting event id 40. Does nothing without
     * before.
     */
    public void blurActionClick(View view) {
        if (before != null) {
            prepareBottomBarForAction(view);
            startProcessingAsyncBlur(before);
            mBottomMenuCurrentPosition = 0;
            mNotificationSender.sendEvent(40,
                    Event.BLUR_CLICK_EVENT);
        }
    }

    /**
     * The menu is set to effects before prepareWholeInterfaceForAction, which builds the gallery
     * for whatever menu is open.
     */
    public void effectsActionClick(View view) {
        prepareBottomBarForAction(view);
        mBottomMenuCurrentPosition = 1;
        prepareWholeInterfaceForAction();
    }

    /**
     * Applies the background at a gallery position. Positions from 2 up are mapped through the
     * adapter to the loader's index and fetched; the image is center-cropped with before's height
     * and width, replaces currentBackground after the old one is recycled, and is applied by
     * executeChangeBackground.
     */
    private void changeBackground(int galleryPosition) {
        if (before == null) return;
        // Position 0 keeps the original photo, position 1 opens the picker
        if (galleryPosition == 0) {
            if (mCurrentMode == ActionMode.BACKGROUND)
                mBaseStickerView.setImageBitmap(before);
            else
                mBaseImageView.setImageBitmap(before);
            // A copy is kept so that recycling currentBackground later leaves before intact.
            currentBackground = ImageUtils.copyBitmap(before);
            return;
        }
        if (galleryPosition == 1) {
            selectPhoto();
            return;
        }
        final int realPosition = mGalleryAdapter.getRealPosition(galleryPosition);
        // Outside background mode the processing interface is shown while the image loads; in
        // background mode the sticker view stays as it is.
        if (mCurrentMode != ActionMode.BACKGROUND)
            prepareInterfaceBeforeBlurring(before);
        mYandexImageLoader.loadImage(realPosition, new YandexImageLoader.ResourceReadyCallback() {
            @Override
            public void onResourceReady(Bitmap resource, int position) {
                final Bitmap scaledBitmap = BitmapUtil.scaleCenterCrop(resource, before.getHeight(), before.getWidth());
                if (currentBackground != null) currentBackground.recycle();
                currentBackground = scaledBitmap;
                executeChangeBackground();
            }
        });
    }

    /**
     * In background mode only the picture under the sticker is swapped and nothing is composed
     * until the move is committed; otherwise the full replacement runs on before with no brush
     * overrides.
     */
    public void executeChangeBackground() {
        if (mCurrentMode == ActionMode.BACKGROUND)
            getBaseImageView().setImageBitmap(currentBackground);
        else
            startProcessingAsync(before, currentBackground, new HashSet<PointF>());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode && resultCode == RESULT_OK && data != null) {
            ImageUtils.loadImageAsync(this, requestMax, data.getData(), new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Toast.makeText(SmartProcessingActivity.this, R.string.error_load_image_message, Toast.LENGTH_LONG).show();
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    if (currentBackground != null)
                        currentBackground.recycle();
                    // Cropped with before's height and width, like gallery backgrounds in
                    // changeBackground.
                    currentBackground = BitmapUtil.scaleCenterCrop(resource, before.getHeight(), before.getWidth());
                    executeChangeBackground();
                    return false;
                }
            });
        }
    }

    /**
     * Opens the system content picker for any image type; if no app can handle the intent nothing
     * starts and no result arrives.
     */
    private void selectPhoto() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivityForResult(intent, 1);
    }

    /**
     * Shared setup for effects and background: builds the gallery for the open menu, so
     * mBottomMenuCurrentPosition must already be set, then shows the gallery and the confirm bar
     * and reports event id 41.
     */
    private void prepareWholeInterfaceForAction() {
        buildGallery(calculateFreeCount());
        mEffectsPreviewLayout.setVisibility(View.VISIBLE);
        mFinishActionLayout.setVisibility(View.VISIBLE);
        makeActiveSecondPreviewImage(mFirstImageView, mSecondImageView, 1.0f, 0.7f, before);
        mNotificationSender.sendEvent(41,
                Event.EFFECTS_CLICK_EVENT);
    }

    /**
     * Event 48 is sent in addition to the 41 that prepareWholeInterfaceForAction sends.
     */
    public void backgroundActionClick(View view) {
        prepareBottomBarForAction(view);
        mBottomMenuCurrentPosition = 2;
        prepareWholeInterfaceForAction();
        mNotificationSender.sendEvent(48,
                Event.BACKGROUND_CLICK_EVENT);
    }

    /**
     * Toggles brush mode by the tapped view's tag. Entering shows the brush view over after with
     * the brush toolbar, narrows the spacer to weight 0.08 and hides the move button. Leaving
     * restores the plain view, weight 0.55 and the move button. Needs a result to paint on.
     */
    public void brushClick(View view) {
        if (after == null) return;
        Object tag = view.getTag();
        if (tag != null && tag.equals(FREE_TAG)) {
            enableLoupeView(View.GONE, View.VISIBLE);
            mBrushLayout.setVisibility(View.VISIBLE);
            mBrushButton.setImageResource(R.drawable.done);
            mBrushButton.setTag(LOCK_TAG);
            mBarSpaceView.setLayoutParams(getLayoutParams(0.08f));
            mMoveButton.setVisibility(View.GONE);
            mCurrentMode = ActionMode.BRUSH;
        } else {
            enableLoupeView(View.VISIBLE, View.GONE);
            mBrushLayout.setVisibility(View.GONE);
            mBrushButton.setImageResource(R.drawable.brush);
            mBrushButton.setTag(FREE_TAG);
            mBarSpaceView.setLayoutParams(getLayoutParams(0.55f));
            mMoveButton.setVisibility(View.VISIBLE);
            mCurrentMode = ActionMode.VIEW;
        }
        mNotificationSender.sendEvent(44,
                Event.BRUSH_CLICK_EVENT);
    }

    /**
     * Width 0 with a weight lets the parent LinearLayout share space by weight, so the spacer's
     * width depends on its siblings' weights.
     */
    private LinearLayout.LayoutParams getLayoutParams(float weight) {
        return new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT, weight);
    }

    /**
     * Saves the shown result. finishAction sets the menu to -1, so on this path savePhoto always
     * takes its no-action branch: it copies the freshly committed before into after for the base
     * save, then clears after.
     */
    @Override
    public void saveClick(View view) {
        saveDialog.show();
        mSaveImageView.setTag(FREE_TAG);
        try {
            // The shown result becomes the original, as done does, since finishAction recycles it.
            if (after != null && before != null) {
                before.recycle();
                before = ImageUtils.copyBitmap(after);
            }
            finishAction();
            savePhoto(view);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCurrentRewardedMode = RewardedMode.SAVE;
    }

    /**
     * The base save works on after, so with no action open a copy of before is put there first and
     * dropped afterwards. Without before the activity is finished as cancelled, yet the base save
     * still runs.
     */
    public void savePhoto(View view) throws IOException {
        if (mBottomMenuCurrentPosition == -1)
            if (before != null)
                after = ImageUtils.copyBitmap(before);
            else {
                finishWithState(RESULT_CANCELED);
            }
        super.saveClick(view);
        if (mBottomMenuCurrentPosition == -1)
            after = null;
    }

    /**
     * Picks blur or eraser by the clicked button's id; other ids are ignored.
     */
    public void brushMenuClick(View view) {
        if (view.getId() == R.id.blurBrushButton)
            makeBrushModeActive(mBlurBrushButton, mEraserBrushButton, ImageEngine.BrushMode.BLUR);
        if (view.getId() == R.id.eraserBrushButton)
            makeBrushModeActive(mEraserBrushButton, mBlurBrushButton, ImageEngine.BrushMode.ERASER);
    }

    /**
     * Highlights the chosen button, clears the other and switches the engine's brush mode.
     */
    private void makeBrushModeActive(ImageView first, ImageView second, ImageEngine.BrushMode mode) {
        first.setBackground(getResources().getDrawable(R.drawable.shape));
        second.setBackground(null);
        mImageEngine.setBrushMode(mode);
    }

    /**
     * An item is usable if its position is within the free count, the user is pro, or the position
     * was unlocked; otherwise the unlock dialog for the open menu is shown. Example: in effects,
     * with a free count of 2, tapping position 3 without pro or an unlock shows effectDialog and
     * returns false.
     */
    private boolean canUse(View view) {
        boolean exclusion = mGalleryCurrentPosition <= calculateFreeCount() || ApplicationManager.isPro(view.getContext()) || getExclusions().contains(mGalleryCurrentPosition);
        if (!exclusion) {
            if (mBottomMenuCurrentPosition == 1) {
                effectDialog.show();
            }
            if (mBottomMenuCurrentPosition == 2) {
                bgDialog.show();
            }
        }

        return exclusion;
    }

    /**
     * Effects use their own list; every other menu value, including -1 and 0, falls to the
     * background list.
     */
    public List<Integer> getExclusions() {
        if (mBottomMenuCurrentPosition == 1) return mEffectsExclusion;
        else return mBackgroundsExclusion;
    }

    private void applyFilter(int position) {
        applyFilter(position, new HashSet<PointF>());
    }

    /**
     * Renders the filter at the given index onto before through GPUImage, then hands the filtered
     * image to the normal processing path along with the brush points. The index matches the
     * gallery because fillEffectsBitmap adds previews in the order getFilters returns them.
     */
    public void applyFilter(final int position, Set<PointF> overridePoints) {
        if (before != null) {
            FiltersHolder filtersHolder = new FiltersHolder();
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setImage(before);
            gpuImage.setFilter(filtersHolder.getFilters().get(position));
            startProcessingAsync(before, gpuImage.getBitmapWithFilterApplied(), overridePoints);
        }
    }

    /**
     * Leaves any action and returns the screen to viewing before. It hides the action bars,
     * recycles and clears after, sets the menu to -1 and restores the plain image view. It also
     * resets the brush and move buttons, stops a running task, drops the stickers and resets the
     * engine. Callers that want to keep the result must copy after into before first.
     */
    public void finishAction() {
        mPreviewLayout.setVisibility(View.INVISIBLE);
        mFinishActionLayout.setVisibility(View.INVISIBLE);
        mBottomNavigationLayout.setVisibility(View.VISIBLE);
        mBlurBarLayout.setVisibility(View.GONE);
        mEffectsPreviewLayout.setVisibility(View.GONE);
        if (before != null)
            mBaseImageView.setImageBitmap(before);
        if (after != null) {
            after.recycle();
            after = null;
        }
        mBottomMenuCurrentPosition = -1;
        if (mCurrentMode != ActionMode.VIEW) {
            mCurrentMode = ActionMode.VIEW;
            mBrushView.setVisibility(View.GONE);
            mBaseStickerView.setVisibility(View.GONE);
            mBaseImageView.setVisibility(View.VISIBLE);
        }
        mBrushLayout.setVisibility(View.GONE);
        mBrushButton.setVisibility(View.GONE);
        mBrushButton.setImageResource(R.drawable.brush);
        mBrushButton.setTag(FREE_TAG);
        mBarSpaceView.setLayoutParams(getLayoutParams(0.55f));
        mMoveButton.setVisibility(View.GONE);
        mProgressBarLayout.setVisibility(View.GONE);

        // A cancelled ExecuteChangeBackground calls finishAction again from onCancelled; by then
        // isCancelled is true, so that second pass issues no new cancel.
        if (currentThread != null && currentThread.getStatus() != AsyncTask.Status.FINISHED) {
            if (!currentThread.isCancelled()) {
                currentThread.cancel(true);
            }
        }
        mBaseStickerView.removeAllStickers();
        mImageEngine.reset();
    }

    /**
     * The clicked view's tag must be non-null; its text, upper-cased, becomes the action title.
     * Hides the bottom navigation and shows before as the highlighted first preview.
     */
    private void prepareBottomBarForAction(View view) {
        mFirstImageView.setImageBitmap(before);
        mFirstImageView.setBackground(getResources().getDrawable(R.drawable.shape));
        mSecondImageView.setImageBitmap(null);
        mSecondImageView.setBackground(null);
        mActionText.setText(view.getTag().toString().toUpperCase());
        mPreviewLayout.setVisibility(View.VISIBLE);
        mBottomNavigationLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back inside an action only closes it; back with no action open leaves through the base
        // class.
        if (mBottomMenuCurrentPosition != -1) {
            finishAction();
        } else {
            super.finishAndCommitState();
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_smart_processing);
    }

    @Override
    public void prepareInterfaceBeforeBlurring(Bitmap before) {
        super.prepareInterfaceBeforeBlurring(before);
        if(mBottomMenuCurrentPosition==1 || mBottomMenuCurrentPosition==2)
        mEffectsPreviewLayout.setVisibility(View.GONE);
        mFinishActionLayout.setVisibility(View.INVISIBLE);
        mBrushButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void prepareInterfaceAfterBlurring(Bitmap after) {
        super.prepareInterfaceAfterBlurring(after);

        if(mBottomMenuCurrentPosition==1 || mBottomMenuCurrentPosition==2){
        mBlurBarLayout.setVisibility(View.GONE);
        mEffectsPreviewLayout.setVisibility(View.VISIBLE);}

        mFinishActionLayout.setVisibility(View.VISIBLE);

        ActionMode mode = ActionMode.BRUSH;
        // First result in the background menu: the subject is lifted into a sticker for placement
        // unless a sticker is already applied.
        if (mBottomMenuCurrentPosition == 2 && mCurrentMode == ActionMode.VIEW && !mImageEngine.isStickerApplied()) {
            long start = System.currentTimeMillis();
            enableStickerPreview();
            long time = System.currentTimeMillis() - start;
            Log.i(SmartProcessingActivity.class.toString(), "time to get sticker " + time);
        }
        // ExecuteChangeBackground calls this while the mode is still BACKGROUND, before
        // prepareInterfaceAfterMove resets it, so this branch can match after each composition and
        // offer the move button.
        if (mBottomMenuCurrentPosition == 2 && mCurrentMode == ActionMode.BACKGROUND && mImageEngine.isStickerApplied()) {
            mMoveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterInitImagePostProcessing() {
        if (before != null) {
            getBaseImageView().setImageBitmap(before);
            mFirstImageView.setImageBitmap(before);
            mFirstImageView.setBackground(getResources().getDrawable(R.drawable.shape));
            mSecondImageView.setImageBitmap(null);
            mSecondImageView.setBackground(null);
            mProgressBarLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Puts after into both the plain view and the brush view and sets their visibilities, so
     * switching between them shows the same image. Does nothing without after.
     */
    private void enableLoupeView(int baseImageViewVisibility, int loupeViewVisibility) {
        if (after != null) {
            mBaseImageView.setVisibility(baseImageViewVisibility);
            mBaseImageView.setImageBitmap(after);
            mBrushView.setVisibility(loupeViewVisibility);
            mBrushView.setImageBitmap(after);
            mBrushView.setGravity(4);
        }
    }

    @Override
    public BaseImage getBaseImageView() {
        switch (mCurrentMode) {
            case BRUSH:
                return mBrushView;
            case VIEW:
                return mBaseImageView;
            case BACKGROUND:
                return mBaseStickerView;
        }
        return mBaseImageView;
    }

    /**
     * Replaces the gallery adapter with a fresh one over an empty list, then fills that list for
     * the open menu. The adapter is created first because both fill methods notify
     * mGalleryAdapter. Other menus leave the list empty.
     */
    public void buildGallery(int freeCount) {
        List<PreviewItem> drawableModels = new ArrayList<>();
        mGalleryAdapter = new HorizontalAdapter(this, drawableModels, freeCount, getExclusions());
        if (mBottomMenuCurrentPosition == 1)
            fillEffectsBitmap(drawableModels);
        if (mBottomMenuCurrentPosition == 2)
            fillBackgroundBitmap(drawableModels);
        RecyclerView recyclerView = findViewById(R.id.galleryView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(mGalleryAdapter);
    }

    /**
     * Position 0 is the original photo and position 1 the picker icon, matching changeBackground.
     * Loaded previews are appended as they arrive, each tagged with the loader's position, and
     * whatever adapter mGalleryAdapter holds at that moment is told to refresh.
     */
    private void fillBackgroundBitmap(final List<PreviewItem> drawableModels) {
        if (before != null) drawableModels.add(new PreviewItem(before, 0));
        drawableModels.add(new PreviewItem(BitmapUtil.drawableToBitmap(this, R.drawable.photo_library),
                1));
        mYandexImageLoader.loadPreviews(new YandexImageLoader.ResourceReadyCallback() {
            @Override
            public void onResourceReady(Bitmap resource, int position) {
                drawableModels.add(new PreviewItem(resource, position));
                if (mGalleryAdapter != null)
                    mGalleryAdapter.notifyDataSetChanged();
            }
        });
    }

    public void removeAllStickers() {
        mBaseStickerView.removeAllStickers();
    }

    /**
     * before is scaled down once (argument 240) and each filter renders one preview from it in
     * getFilters order, so list index equals filter index for applyFilter. The local before
     * shadows the field; this.before is the full-size source.
     */
    private void fillEffectsBitmap(List<PreviewItem> drawableModels) {
        FiltersHolder filtersHolder = new FiltersHolder();
        if (before != null) {
            Bitmap before = BitmapUtil.scaleDown(this.before, 240, false);
            for (GPUImageFilter filter : filtersHolder.getFilters()) {
                GPUImage gpuImage = new GPUImage(this);
                gpuImage.setImage(before);
                gpuImage.setFilter(filter);
                drawableModels.add(new PreviewItem(gpuImage.getBitmapWithFilterApplied(), 0));
            }
        }
        mGalleryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Starts composing the placed subject onto the given background. The current sticker is used,
     * or else the first one; without a sticker drawable the action just closes. The task gets the
     * plain image view's matrix and drawable bounds and the sticker view's size, which are passed
     * on to the engine with the sticker.
     */
    public void startProcessingBackgroundAsync(Bitmap bitmap, Set<PointF> overridePoints) {
        AssetManager assetManager = getAssets();
        prepareInterfaceBeforeBlurring(bitmap);
        clearOldState();

        Sticker currentSticker = mBaseStickerView.getCurrentSticker();
        if (currentSticker == null) {
            currentSticker = mBaseStickerView.getFirstSticker();
        }
        if ((currentSticker != null) && (currentSticker.getDrawable() != null)) {
            currentThread = new ExecuteChangeBackground(new WeakReference<ImageEngine>(mImageEngine),
                    assetManager, overridePoints, new WeakReference<SmartProcessingActivity>(this),
                    new WeakReference<NotificationSender>(mNotificationSender), new WeakReference<Sticker>(currentSticker),
                    new WeakReference<>(mBaseImageView.getImageMatrix()),
                    new WeakReference<>(mBaseImageView.getDrawable().getBounds()),
                    mBaseStickerView.getHeight(), mBaseStickerView.getWidth()).execute(bitmap);
        } else {
            finishAction();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private boolean shouldShowWatermarkDialog() {
        return false;
    }

    /**
     * Composes the placed subject onto a background bitmap with the image engine and delivers the
     * result to the activity. Being static and holding the activity, engine, sender, sticker,
     * matrix and bounds only weakly, a pending task does not keep them reachable; each get may
     * return null once they are collected.
     */
    private static class ExecuteChangeBackground extends AsyncTask<Bitmap, Integer, Bitmap> {
        private static final int EDGE_SMOOTH_RATIO = 25;
        private WeakReference<SmartProcessingActivity> reference;
        private WeakReference<NotificationSender> mNotificationSender;
        private WeakReference<ImageEngine> mImageEngine;
        private WeakReference<Sticker> sticker;
        private WeakReference<Matrix> matrix;
        private WeakReference<Rect> bounds;

        private AssetManager assetManager;
        private Set<PointF> overridePoints;
        private int stickerViewHeight;
        private int stickerViewWidth;

        @Override
        public Bitmap doInBackground(Bitmap... bitmaps) {
            if(!mImageEngine.get().isInitialized()){
                ImageEngine.initialize(mNotificationSender.get(), assetManager);
            }
            mNotificationSender.get().sendEvent(6,
                    Event.START_PROCESSING_EVENT);
            Bitmap resultImage = null;
            if ((sticker.get() == null)
                    || (sticker.get().getDrawable() == null)) {
                return resultImage;
            }
            // An initial progress of 11 is shown before the engine reports its own values.
            publishProgress(11);
            try {
                resultImage = mImageEngine.get().execute(bitmaps[0], sticker.get(), matrix.get(), bounds.get(),
                        stickerViewHeight, stickerViewWidth, EDGE_SMOOTH_RATIO, overridePoints,
                        new ImageEngine.ProgressCallback() {
                            @Override
                            public void updateProgress(int progress) {
                                publishProgress(progress);
                            }
                        });
            } catch (ConvertMatFromBitmapException | NullStickerDrawableException exception) {
                mNotificationSender.get().sendEvent(49,
                        Event.SOMETHING_WENT_WRONG_EVENT);
                // The failure flag is written with commit, which blocks until the write is done;
                // this runs on the background thread, so the main thread is not held.
                SharedPreferences.Editor editor =
                        mNotificationSender.get().getContext().getSharedPreferences("meltadex.quickblur",
                                Activity.MODE_PRIVATE).edit();
                editor.putBoolean(SelectActivity.PROCESSING_FAILED_KEY, true);
                editor.commit();
            }
            return resultImage;
        }


        public ExecuteChangeBackground(WeakReference<ImageEngine> imageEngine,
                                       AssetManager assetManager, Set<PointF> overridePoints,
                                       WeakReference<SmartProcessingActivity> reference,
                                       WeakReference<NotificationSender> notificationSender,
                                       WeakReference<Sticker> inputSticker, WeakReference<Matrix> stickerViewMatrix,
                                       WeakReference<Rect> segmentBounds, int stickerViewHeight, int stickerViewWidth) {
            super();
            this.mImageEngine = imageEngine;
            this.assetManager = assetManager;
            this.overridePoints = overridePoints;
            this.reference = reference;
            this.mNotificationSender = notificationSender;
            this.sticker = inputSticker;
            this.matrix = stickerViewMatrix;
            this.bounds = segmentBounds;
            this.stickerViewHeight = stickerViewHeight;
            this.stickerViewWidth = stickerViewWidth;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // The activity may be gone by now; then there is nothing to show.
            SmartProcessingActivity activity = reference.get();
            if (activity != null)
                activity.setProcessingProgress(values[0]);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            SmartProcessingActivity activity = reference.get();
            if (activity != null)
                activity.finishAction();
        }

        @Override
        public void onPostExecute(Bitmap after) {
            final SmartProcessingActivity activity = reference.get();
            if (activity == null)
                return;
            // Set to 100 before the result is checked, so the bar completes whether or not there
            // is a result.
            activity.setProcessingProgress(100);
            if (after == null) {
                activity.finishWithState(RESULT_CANCELED);
                return;
            }
            activity.setAfter(after);
            activity.prepareInterfaceAfterBlurring(after);
            activity.prepareInterfaceAfterMove();
            activity.incrementProcessingCount();
            activity.removeAllStickers();
            activity.setProcessingProgress(0);
        }
    }
}
