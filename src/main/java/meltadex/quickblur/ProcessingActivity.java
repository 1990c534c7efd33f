/*
 * Blurs a picture behind the user's chosen subject, then lets the user save, view or share the
 * result. Glide loads the source into `before`, scaled to a device-dependent bound. GPUImage makes
 * a fully Gaussian-blurred copy at the seek bar's level. ExecuteSegmentation passes both bitmaps
 * to ImageEngine on a background thread, and its result becomes `after`. Save and share read
 * `after` and the shared `watermarkEnabled` flag. A rewarded ad can clear that flag, and an
 * interstitial ad sits between the save dialog and ShareBlurActivity. Each seek bar release starts
 * the whole blur and segmentation chain again from `before`.
 */
package meltadex.quickblur;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import meltadex.quickblur.application.ApplicationManager;
import meltadex.quickblur.engine.ImageEngine;
import meltadex.quickblur.exception.ConvertMatFromBitmapException;
import meltadex.quickblur.gallery.BaseImage;
import meltadex.quickblur.gallery.BaseZoomageImageView;
import meltadex.quickblur.model.Event;
import meltadex.quickblur.util.BitmapUtil;
import meltadex.quickblur.util.DeviceHelper;
import meltadex.quickblur.util.NotificationSender;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.white.progressview.HorizontalProgressView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class ProcessingActivity extends AppCompatActivity {

    /**
     * Result of the last finished engine run. It is set only through setAfter from
     * ExecuteSegmentation.onPostExecute, and clearOldState recycles and nulls it at the start of
     * each run, so save and share test it before use.
     */
    protected volatile Bitmap after = null;
    /**
     * Source bitmap from Glide, at most requestMax pixels on each side. Every re-blur starts from
     * it, never from `after`.
     */
    protected volatile Bitmap before = null;
    protected BaseZoomageImageView mBaseImageView = null;
    protected SeekBar mBlurBar = null;
    protected LinearLayout mBlurBarLayout = null;
    protected ImageView mFirstImageView = null;
    protected ImageEngine mImageEngine = null;
    /**
     * Read from the "countLaunch" preference in onCreate.
     */
    protected volatile int mLaunchCount = 0;
    protected NotificationSender mNotificationSender = null;
    /**
     * Number of engine runs that returned a bitmap. It goes back to the caller as the
     * "mProcessingCount" result extra.
     */
    protected volatile int mProcessingCount = 0;
    protected HorizontalProgressView mProgressBar = null;
    protected LinearLayout mProgressBarLayout = null;
    protected ImageView mSaveImageView = null;
    protected ImageView mSecondImageView = null;
    protected ImageView mShareImageView = null;
    /**
     * Taken from the launching intent's extras and returned unchanged in the result intent.
     */
    protected volatile boolean mShowedAtThisSession = false;
    protected SharedPreferences prefs = null;
    /**
     * Fallback bound only; initImage replaces it with DeviceHelper.calculateRequestMax before the
     * image loads.
     */
    protected int requestMax = 1120;
    /**
     * Starts true. The rewarded ad's earned-reward callback sets it false, and the "keep" card
     * sets it true again. saveClick and shareImageAsync read it to choose whether text is drawn on
     * the bitmap they output.
     */
    protected volatile boolean watermarkEnabled = true;
    CardView cardKeep, cardWatch;
    ImageView imgBlur;
    Dialog saveDialog, waterDialog;
    TextView txtWatermark;
    Animation animBlink;
    LinearLayout linBlink, lin1, lin2;
    Button btnView;
    /**
     * Latest ExecuteSegmentation started by startProcessingAsync.
     */
    protected AsyncTask currentThread;

    /**
     * Save button tag after clearOldState resets it for a new run.
     */
    public static final String FREE_TAG = "free";
    /**
     * Save button tag after a successful save.
     */
    public static final String LOCK_TAG = "lock";

    /**
     * Static, so one value is shared by every instance and outlives this one. saveClick sets it,
     * and clearOldState clears it on every new run. showImageClick checks it, and showImage needs
     * it non-null.
     */
    public static String mSavedPath;

    /**
     * Null until an ad loads, after a load failure, and once an ad has been shown, so callers must
     * check it before showing.
     */
    public RewardedAd mRewardedAd;

    private InterstitialAd mInterstitialAd;

    /**
     * Receives the result of asynchronous OpenCV init. SUCCESS is only logged, and any other
     * status is left to the base class.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i("OpenCV", "OpenCV loaded successfully");
                } break;
                default: {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume. It first tries the library bundled in the app, and only if that
        // fails falls back to async init through the manager.
        if (!OpenCVLoader.initDebug()) {
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
            // Calling the callback directly makes both paths end in the same handler.
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    private void loadVideoAd() {

        loadRewardVideoAd();
    }

    /**
     * Loads one rewarded ad into mRewardedAd. Once a shown ad is dismissed it loads the next one,
     * so an ad is normally ready for the next watch request. A load failure leaves the field null,
     * and the watch card then shows a toast and calls this again.
     */
    void loadRewardVideoAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(this, getString(R.string.ad_reward_id), adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                // Set the ad reference to null so you don't show the ad a second time.
                                mRewardedAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                // Set the ad reference to null so you don't show the ad a second time.
                                mRewardedAd = null;
                                loadRewardVideoAd();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        mRewardedAd = null;
                    }
                });

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // getExtras() is dereferenced directly, so the launching intent must carry extras. A
        // missing key yields false.
        mShowedAtThisSession = getIntent().getExtras().getBoolean("mShowedAtThisSession");
        mNotificationSender = new NotificationSender(this);
        mBaseImageView = findViewById(R.id.baseImage);
        mFirstImageView = findViewById(R.id.firstImage);
        mSecondImageView = findViewById(R.id.secondImage);
        mShareImageView = findViewById(R.id.shareButton);
        txtWatermark = findViewById(R.id.txtWatermark);
        linBlink = findViewById(R.id.linBlink);
        animBlink = AnimationUtils.loadAnimation(this, R.anim.blink);
        linBlink.startAnimation(animBlink);

        loadVideoAd();

        mSaveImageView = findViewById(R.id.saveButton);
        mBlurBar = findViewById(R.id.blurBar);
        mProgressBar = findViewById(R.id.progressBar);
        mBlurBarLayout = findViewById(R.id.blurBarLayout);
        mProgressBarLayout = findViewById(R.id.progressBarLayout);
        // The engine gets the same NotificationSender, so its events go out through the same
        // channel as this activity's.
        mImageEngine = new ImageEngine(mNotificationSender);
        // The listener only reacts when a drag is released, so each release starts one run.
        mBlurBar.setOnSeekBarChangeListener(makeBarListener());
        prefs = getSharedPreferences("meltadex.quickblur", MODE_PRIVATE);
        // The Glide callbacks write `before` and call into the views found above, so every view
        // and the engine must exist before this starts.
        initImage();
        mLaunchCount = prefs.getInt("countLaunch", 0);


        // Registers with the shared ApplicationManager what shareClick and showImageClick end up
        // doing. Sharing uses both layouts, so the blur bar hides during the share and returns
        // afterwards.
        ApplicationManager.getInstance(this).setShareAdsListener(new ApplicationManager.AdsListener() {
            @Override
            public void handle() {
                shareImageAsync(mProgressBarLayout, mBlurBarLayout);
            }
        });

        ApplicationManager.getInstance(this).setShowSavedAdsListener(new ApplicationManager.AdsListener() {
            @Override
            public void handle() {
                showImage(ProcessingActivity.this);

            }
        });

        setWaterDialog();
        setSaveDialog();

        // The card listeners are set again each time the dialog opens. Each call replaces the
        // previous listener, so handlers do not pile up.
        linBlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waterDialog.show();
                cardKeep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        waterDialog.dismiss();
                        watermarkEnabled = true;
                    }
                });

                cardWatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        waterDialog.dismiss();
                        // Tool.isWatermark is set before the ad is checked, so it is set even when
                        // no ad is ready.
                        Tool.isWatermark = true;

                        // With no ad ready, the watermark stays on, the user sees a toast and a
                        // new load starts.
                        if (mRewardedAd != null) {
                            mRewardedAd.show(ProcessingActivity.this, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {


                                    // The blink animation is cleared before hiding, so the hidden
                                    // view is not left animating. Only this callback turns the
                                    // watermark off.
                                    linBlink.clearAnimation();
                                    linBlink.setVisibility(View.GONE);
                                    txtWatermark.setVisibility(View.GONE);
                                    watermarkEnabled = false;//true by default
                                    Toast.makeText(ProcessingActivity.this, "Watermark removed", Toast.LENGTH_SHORT).show();


                                }
                            });
                        } else {
                            Toast.makeText(ProcessingActivity.this, "Unknown Error Occured.Try Again Later", Toast.LENGTH_SHORT).show();
                            loadRewardVideoAd();
                        }
                    }
                });

            }
        });


    }

    /**
     * Starts loading one interstitial and builds the save dialog. Its button always reaches
     * ShareBlurActivity: through the ad's dismiss or failed-to-show callback when an ad is loaded,
     * or directly otherwise.
     */
    private void setSaveDialog() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.ad_interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;

                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {

                        // CLEAR_TOP reuses an existing ShareBlurActivity in the task instead of
                        // stacking another.
                        startActivity(new Intent(ProcessingActivity.this, ShareBlurActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));


                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show: the share screen opens
                        // all the same, and the ad is not tried again.
                        Log.d("TAG", "The ad failed to show.");
                        mInterstitialAd = null;
                        onAdDismissedFullScreenContent();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });


            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                mInterstitialAd = null;
            }
        });


        // Not cancelable, so the "view" button is the only way out of this dialog.
        saveDialog = new Dialog(this, R.style.Theme_Dialog);
        saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        saveDialog.setCancelable(false);
        saveDialog.setContentView(R.layout.save_dialog);

        imgBlur = saveDialog.findViewById(R.id.imgBlur);
        btnView = saveDialog.findViewById(R.id.btnView);
        lin1 = saveDialog.findViewById(R.id.lin1);
        lin2 = saveDialog.findViewById(R.id.lin2);


        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                saveDialog.dismiss();

                // The ad is null if it never loaded, failed to load, or was already shown. Each of
                // those cases goes straight to the share screen.
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(ProcessingActivity.this);
                } else {
                    startActivity(new Intent(ProcessingActivity.this, ShareBlurActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }


            }
        });


    }

    /**
     * Built once. Its card click handlers are attached each time linBlink opens it.
     */
    private void setWaterDialog() {
        waterDialog = new Dialog(this, R.style.Theme_Dialog);
        waterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waterDialog.setCancelable(true);
        waterDialog.setContentView(R.layout.watermark_dialog);

        cardKeep = waterDialog.findViewById(R.id.cardKeep);
        cardWatch = waterDialog.findViewById(R.id.cardWatch);
    }

    public void setContentView() {
        setContentView(R.layout.activity_processing);
    }

    public void backClick(View view) {
        finishAndCommitState();
    }

    @Override
    public void onBackPressed() {
        finishAndCommitState();
    }

    /**
     * Reports the back event, then returns RESULT_OK with the current session flag and run count.
     */
    public void finishAndCommitState() {
        mNotificationSender.sendEvent(27, Event.USER_BACK_TO_SELECT_EVENT);
        System.gc();
        finishWithState(RESULT_OK);
    }

    /**
     * Does nothing while no result exists, for example while a run is in progress, because
     * clearOldState nulls `after`.
     */
    public void saveClick(View view) throws IOException {
        if (after != null) {
            Bitmap afterToSave;
            if (watermarkEnabled) {
                // With the watermark on, the bitmap that gets written is the one
                // drawTextToRightBottom returns, with fixed text at size 36, white, and offsets 5
                // and 5.
                afterToSave = BitmapUtil.drawTextToRightBottom(this, after, "#Blurish", 36, Color.WHITE, 5, 5);
            } else {
                afterToSave = after;
            }
            final String savePath = BitmapUtil.writeBitmapIntoDevice(afterToSave);
            // Registers the new file with the media store so galleries list it. The null MIME type
            // lets the scanner infer it from the file.
            MediaScannerConnection.scanFile(this, new String[]{savePath}, new String[]{null}, null);
            mSaveImageView.setImageResource(R.drawable.done);
            // LOCK marks the saved state until the next run's clearOldState sets FREE again.
            mSaveImageView.setTag(LOCK_TAG);
            mSavedPath = savePath;
            mNotificationSender.sendEvent(9, Event.SAVED_PHOTO_EVENT);
            saveDialog.show();


            // After 4000 ms the save dialog switches from lin1 to lin2 and shows the saved file. It
            // takes this save's path, as a new run clears mSavedPath.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    imgBlur.setImageURI(Uri.fromFile(new File(savePath)));
                    lin1.setVisibility(View.GONE);
                    lin2.setVisibility(View.VISIBLE);

                }
            }, 4000);
        }
    }

    public void shareClick(View view) {
        ApplicationManager.getInstance(view.getContext()).showAdsAndShareClick();
    }

    /**
     * Acts only after a save in the current run, because each new run nulls mSavedPath.
     */
    public void showImageClick(View view) {
        if (mSavedPath != null) {
            ApplicationManager.getInstance(view.getContext()).showAdsAndShowImageClick();
        }
    }

    /**
     * Tapping a thumbnail selects it. The first shows `before` and the second `after` in the large
     * view, and the tapped one gets the highlight and full opacity.
     */
    public void previewImageClick(View view) {
        if (view.getId() == R.id.firstImage) {
            makeActiveSecondPreviewImage(mFirstImageView, mSecondImageView, 1.0f, 0.7f, before);
        }
        if (view.getId() == R.id.secondImage) {
            makeActiveSecondPreviewImage(mSecondImageView, mFirstImageView, 0.7f, 1.0f, after);
        }
    }

    /**
     * `first` gets the highlight shape. The alphas always apply to mFirstImageView and
     * mSecondImageView in that order, whichever view is `first`. That is why the second-image call
     * passes 0.7 and 1.0.
     */
    public void makeActiveSecondPreviewImage(ImageView first, ImageView second, float firstAlf, float secondAlf, Bitmap bitmap) {
        first.setBackground(getResources().getDrawable(R.drawable.shape));
        second.setBackground(null);
        changeAlfaForPreview(firstAlf, secondAlf);
        getBaseImageView().setImageBitmap(bitmap);
    }

    private void changeAlfaForPreview(float firstAlpha, float secondAlpha) {
        this.mFirstImageView.setAlpha(firstAlpha);
        this.mSecondImageView.setAlpha(secondAlpha);
    }

    /**
     * Loads Tool.imgBitmap as ARGB_8888, bounded by a requestMax by requestMax box. Hardware
     * bitmaps are disallowed because their pixels cannot be read from software, and GPUImage and
     * the engine need that. A failed load ends the activity with RESULT_CANCELED.
     */
    private void initImage() {
        requestMax = DeviceHelper.calculateRequestMax(this);
        Glide.with(this).
                asBitmap().
                apply(new RequestOptions().disallowHardwareConfig()).
                load(Tool.imgBitmap).
                apply(new RequestOptions().override(requestMax, requestMax).format(DecodeFormat.PREFER_ARGB_8888)).
                listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        finishWithState(RESULT_CANCELED);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        before = resource;
                        afterInitImagePostProcessing();
                        // Returning true tells Glide this listener handled the resource, so no
                        // target is notified.
                        return true;
                    }
                }).submit();
    }

    /**
     * Every exit path goes through here, so the caller always receives both extras.
     */
    public void finishWithState(int result) {
        Intent intent = new Intent();
        intent.putExtra("mShowedAtThisSession", mShowedAtThisSession);
        intent.putExtra("mProcessingCount", mProcessingCount);
        setResult(result, intent);
        finish();
    }

    /**
     * Starts the first blur once the source exists.
     */
    public void afterInitImagePostProcessing() {
        if (before != null) {
            startProcessingAsyncBlur(before);
        }
    }

    public void shareImageAsync() {
        shareImageAsync(mProgressBarLayout, null);
    }

    /**
     * Shows the progress bar and hides the blur bar (skipped when blurBarLayout is null, as in the
     * one-argument overload). The task starts only if `after` exists and is not recycled.
     */
    public void shareImageAsync(LinearLayout progressBarLayout, LinearLayout blurBarLayout) {

        prepareInterfaceAfterShare(progressBarLayout, View.VISIBLE, blurBarLayout, View.GONE);
        if (after != null && !after.isRecycled()) {
            Bitmap toSave;
            if (watermarkEnabled) {
                // Share uses a different stamp from save: BitmapUtil.mark with "#meltadex_app" and
                // 150.
                toSave = BitmapUtil.mark(this, after, "#meltadex_app", 150, true);
            } else {
                toSave = after;
            }
            new ExecuteSharing(new WeakReference<>(this), progressBarLayout, blurBarLayout).execute(toSave);
        }
    }

    /**
     * Null-tolerant setter for two layouts. The blur paths reuse it with the roles swapped,
     * passing the blur bar first.
     */
    public void prepareInterfaceAfterShare(LinearLayout progressBarLayout, int progressBarVisibility, LinearLayout blurBarLayout, int blurBarVisibility) {
        if (progressBarLayout != null) {
            progressBarLayout.setVisibility(progressBarVisibility);
        }
        if (blurBarLayout != null) {
            blurBarLayout.setVisibility(blurBarVisibility);
        }
    }

    public void startProcessingAsyncBlur(@NonNull Bitmap bitmap) {
        startProcessingAsyncBlur(bitmap, new HashSet<PointF>());
    }

    /**
     * The blur size is progress divided by 10 in integer math. For example, 37 gives 3 and any
     * value below 10 gives 0.
     */
    public void startProcessingAsyncBlur(@NonNull Bitmap bitmap, Set<PointF> overwritedPoints) {
        if (bitmap != null) {
            int currentValue = mBlurBar.getProgress();
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setImage(bitmap);
            GPUImageGaussianBlurFilter blurFilter = new GPUImageGaussianBlurFilter();
            blurFilter.setBlurSize(currentValue / 10);
            gpuImage.setFilter(blurFilter);
            // The whole image is blurred here. The engine then receives both the original and this
            // blurred copy.
            Bitmap secondBitmap = gpuImage.getBitmapWithFilterApplied();
            startProcessingAsync(bitmap, secondBitmap, overwritedPoints);

        }
    }

    public void startProcessingAsync(@NonNull Bitmap first, @NonNull Bitmap second, Set<PointF> overwritedPoints) {
        AssetManager assets = this.getAssets();
        // The large view is switched to `first` before clearOldState recycles the old result, so a
        // recycled bitmap is never left on screen.
        prepareInterfaceBeforeBlurring(first);
        clearOldState();
        // Weak references keep the running task from holding the activity, engine or sender alive.
        // The raw seek bar value is passed, and the task makes it odd.
        currentThread = new ProcessingActivity.ExecuteSegmentation(new WeakReference<>(this.mImageEngine),
                this.mBlurBar.getProgress(),
                new WeakReference<>(this.mNotificationSender),
                assets,
                overwritedPoints,
                new WeakReference<>(this)).execute(first, second);
    }

    /**
     * Resets per-run state: recycles the previous result and unlocks the save button. It also
     * clears the static saved path, so "show image" waits for a new save.
     */
    public void clearOldState() {
        if (after != null) {
            after.recycle();
            after = null;
            System.gc();
        }
        mSavedPath = null;
        mSaveImageView.setImageResource(R.drawable.icon_save);
        mSaveImageView.setTag(FREE_TAG);
    }

    /**
     * The FileProvider authority is the package name plus ".provider", which must match a declared
     * provider. The read grant lets the viewer open the file.
     */
    public void showImage(Context context) {
        mNotificationSender.sendEvent(19, Event.SHOW_IMAGE_EVENT);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(mSavedPath)), "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Shows the result in the large view and the second thumbnail, highlights that thumbnail, and
     * swaps the progress bar for the blur bar.
     */
    public void prepareInterfaceAfterBlurring(Bitmap bitmap) {
        getBaseImageView().setImageBitmap(bitmap);
        mSecondImageView.setImageBitmap(bitmap);
        mFirstImageView.setBackground(null);
        mSecondImageView.setBackground(getResources().getDrawable(R.drawable.shape));
        prepareInterfaceAfterShare(mProgressBarLayout, View.GONE, mBlurBarLayout, View.VISIBLE);
        changeAlfaForPreview(0.7f, 1.0f);
    }

    public void prepareInterfaceBeforeBlurring(@NonNull Bitmap bitmap) {
        getBaseImageView().setImageBitmap(bitmap);
        mFirstImageView.setImageBitmap(bitmap);
        mFirstImageView.setBackground(getResources().getDrawable(R.drawable.shape));
        mSecondImageView.setImageBitmap(null);
        mSecondImageView.setBackground(null);
        prepareInterfaceAfterShare(mBlurBarLayout, View.GONE, mProgressBarLayout, View.VISIBLE);
        changeAlfaForPreview(1.0f, 0.7f);
    }

    /**
     * Only onStopTrackingTouch acts, and it restarts the chain from `before` at the new level.
     */
    private SeekBar.OnSeekBarChangeListener makeBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (before != null) {
                    startProcessingAsyncBlur(before);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        };
    }

    /**
     * Exposes the zoomable view through its BaseImage type, which is the only type the preview
     * code uses.
     */
    public BaseImage getBaseImageView() {
        return mBaseImageView;
    }

    /**
     * Called from both tasks' main-thread callbacks.
     */
    public void setProcessingProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void setAfter(@NonNull Bitmap after) {
        this.after = after;
    }

    public void incrementProcessingCount() {
        this.mProcessingCount++;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs ImageEngine off the main thread. bitmaps[0] is the original and bitmaps[1] the fully
     * blurred copy. Progress is published from the engine callback, and the result goes back into
     * the activity in onPostExecute.
     */
    private static class ExecuteSegmentation extends AsyncTask<Bitmap, Integer, Bitmap> {
        private int progress;
        private WeakReference<ProcessingActivity> reference;
        private AssetManager assetManager;
        private WeakReference<ImageEngine> mImageEngine;
        private WeakReference<NotificationSender> mNotificationSender;
        private Set<PointF> overridePoints;

        public ExecuteSegmentation(WeakReference<ImageEngine> mImageEngine, int progress, WeakReference<NotificationSender> mNotificationSender, AssetManager assetManager, Set<PointF> overridePoints, WeakReference<ProcessingActivity> reference) {
            this.mImageEngine = mImageEngine;
            this.progress = progress;
            this.mNotificationSender = mNotificationSender;
            this.assetManager = assetManager;
            this.overridePoints = overridePoints;
            this.reference = reference;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // This runs on the main thread, so updating the view here is allowed. The activity may
            // be gone by now.
            ProcessingActivity mainActivity = reference.get();
            if (mainActivity != null)
                mainActivity.setProcessingProgress(values[0]);
        }

        @Override
        public Bitmap doInBackground(Bitmap... bitmaps) {
            // The engine is initialized lazily on its first run, through a static call that uses
            // the assets.
            if (!this.mImageEngine.get().isInitialized()) {
                ImageEngine.initialize(this.mNotificationSender.get(), this.assetManager);
            }
            // The engine expects an odd blur value
            int newProgress = this.progress;
            // Even values are raised by one, so 20 becomes 21, while 21 stays 21.
            if (this.progress % 2 == 0) {
                newProgress++;
            }

            this.mNotificationSender.get().sendEvent(6, Event.START_PROCESSING_EVENT);
            // Shows an early value before the engine reports its own progress.
            publishProgress(11);

            Bitmap result;

            try {
                result = mImageEngine.get().execute(bitmaps[0], bitmaps[1], newProgress, overridePoints, new ImageEngine.ProgressCallback() {
                    @Override
                    public void updateProgress(int currentProgress) {
                        publishProgress(currentProgress);
                    }
                });

            } catch (ConvertMatFromBitmapException e) {
                // On conversion failure the task reports the event and stores a failure flag in
                // the same preferences file, under SelectActivity's key. It then returns null, so
                // onPostExecute cancels the activity.
                mNotificationSender.get().sendEvent(49, Event.SOMETHING_WENT_WRONG_EVENT);
                mNotificationSender.get().getContext().getSharedPreferences("meltadex.quickblur", MODE_PRIVATE).edit().putBoolean(SelectActivity.PROCESSING_FAILED_KEY, true).apply();
                result = null;
            }

            return result;

        }

        @Override
        public void onPostExecute(Bitmap bmResult) {
            // Nothing is done if the activity is gone by the time the task finishes.
            ProcessingActivity mainActivity = this.reference.get();
            if (mainActivity == null) {
                return;
            }
            if (bmResult == null) {
                mainActivity.finishWithState(RESULT_CANCELED);
            } else {
                // Progress shows 100 while the result is stored and displayed, then resets to 0
                // for the next run.
                mainActivity.setProcessingProgress(100);
                mainActivity.setAfter(bmResult);
                mainActivity.prepareInterfaceAfterBlurring(bmResult);
                mainActivity.incrementProcessingCount();
                mainActivity.setProcessingProgress(0);
            }
        }
    }

    /**
     * Writes the bitmap into the activity's cache directory and turns the returned Uri into an
     * ACTION_SEND intent. Progress shows fixed values of 14 and 81 around the write.
     */
    private static class ExecuteSharing extends AsyncTask<Bitmap, Integer, Uri> {

        private LinearLayout mBlurBarLayout;
        private LinearLayout mProgressBarLayout;
        private WeakReference<ProcessingActivity> reference;


        public ExecuteSharing(WeakReference<ProcessingActivity> reference, LinearLayout mProgressBarLayout, LinearLayout mBlurBarLayout) {
            this.reference = reference;
            this.mProgressBarLayout = mProgressBarLayout;
            this.mBlurBarLayout = mBlurBarLayout;
        }

        @Override
        public Uri doInBackground(Bitmap... bitmaps) {
            Uri uriResult;
            publishProgress(14);
            ProcessingActivity mainActivity = this.reference.get();
            // The image is saved under the app's cache directory, and BitmapUtil.saveImage returns
            // the Uri used for the share intent.
            uriResult = BitmapUtil.saveImage(bitmaps[0], mainActivity.getCacheDir(), mainActivity);
            publishProgress(81);
            return uriResult;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            ProcessingActivity processingActivity = this.reference.get();
            if (processingActivity != null)
                processingActivity.setProcessingProgress(values[0]);
        }

        @Override
        public void onPostExecute(Uri uri) {
            // If the uri is null, or the activity is gone, no share intent is sent and the layouts
            // are left as they are.
            ProcessingActivity processingActivity = this.reference.get();
            if (uri != null && processingActivity != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Declares the shared stream as PNG, and the read grant above lets the receiving
                // app open it.
                shareIntent.setType("image/png");
                processingActivity.startActivity(shareIntent);
                processingActivity.prepareInterfaceAfterShare(this.mProgressBarLayout, View.GONE, this.mBlurBarLayout, View.VISIBLE);
                processingActivity.setProcessingProgress(0);
            }
        }
    }

}
