/*
 * Runs the app's home screen. It offers capture, gallery, album and rate actions, rotates a strip
 * of promoted apps fetched from a remote list, and shows a native ad and an interstitial ad. A
 * photo goes through one path: the camera picker or the gallery picker yields a file path (a
 * camera image is shrunk with Compressor first), startCrop hands that path to CropActivity under
 * request code 100, and a successful crop leads to SmartProcessingActivity, behind the
 * interstitial when one is loaded. The shared field click records which button started the flow,
 * so the interstitial's dismiss callback knows which screen to open. The promo list is parsed on a
 * worker thread into the static listDataArrayList and handed to the main thread as handler message
 * 1, which then starts a Timer that pages the ViewPager.
 */
package meltadex.quickblur;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import meltadex.quickblur.CropMod.CropActivity;
import meltadex.quickblur.application.ApplicationManager;
import meltadex.quickblur.update.Constants;
import meltadex.quickblur.update.InAppUpdateManager;
import meltadex.quickblur.update.InAppUpdateStatus;
import meltadex.quickblur.util.ImageUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.linchaolong.android.imagepicker.ImagePicker;
import com.linchaolong.android.imagepicker.cropper.CropImage;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.nguyenhoanglam.imagepicker.model.Image;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class SelectActivity extends AppCompatActivity {
   public static final String PROCESSING_FAILED_KEY = "model_init_failed";
   private static final int REQ_CODE_VERSION_UPDATE = 530;
   public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
   /**
    * Static, so it is shared by every instance of this activity. callAPI clears it, a worker
    * thread fills it, and the main-thread handler and the pager adapter read it.
    */
   public static ArrayList<AppListData> listDataArrayList = new ArrayList<>();
   /**
    * Screen size in pixels, recorded by initFacebookNativeAds. Only widths is read, to scale the
    * call-to-action button in inflateAd.
    */
   static int heights;
   static int widths;
   LinearLayout adChoicesContainer;
   private LinearLayout adView;
   private InAppUpdateManager inAppUpdateManager;
   LinearLayout linAlbum;
   LinearLayout linCapture;
   LinearLayout linGallery;
   LinearLayout linRate;
   LinearLayout linTop;
   private File mFileTemp;
   /**
    * Set when the interstitial loads and cleared once it shows or fails to show. Null means each
    * flow skips the ad and opens its next screen directly.
    */
   private InterstitialAd mInterstitialAd;
   private NativeAd nativeAd;
   NativeAdLayout nativeAdContainer;
   Timer timer;
   ViewPager viewPager;
   private View mNativeAdLayout = null;
   public Uri mPhotoUri = null;
   /**
    * Volatile because the picker callback and onActivityResult write it and startCrop reads it. It
    * holds either the picked file's path or the compressed capture's path.
    */
   public volatile String mSelectedImagePath = null;
   private volatile Uri mSelectedImageUri = null;
   /**
    * Passed to SmartProcessingActivity as the extra of the same name. No code in this class
    * changes it.
    */
   private boolean mShowedAtThisSession = false;
   /**
    * onResume goes through this callback on both loader paths, so OpenCV readiness is reported in
    * one place.
    */
   private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
      public void onManagerConnected(int status) {
         // Any status other than success is passed to the base class.
         if (status != LoaderCallbackInterface.SUCCESS) {
            super.onManagerConnected(status);
         } else {
            Log.i("OpenCV", "OpenCV loaded successfully");
         }

      }
   };
   /**
    * Index of the next pager page to show. The Runnable wraps it back to 0 once it reaches the
    * list size.
    */
   int currentPage = 0;
   /**
    * The first automatic page change comes 500 ms after the pager is set up, and each later one
    * comes 3000 ms after the one before.
    */
   final long DELAY_MS = 500L;
   final long PERIOD_MS = 3000L;
   /**
    * 0 means capture or gallery, which leads to SmartProcessingActivity; 1 means album, which
    * leads to AlbumActivity. Only the interstitial's dismiss callback reads it.
    */
   public int click = 0;
   private ImagePicker imagePicker = new ImagePicker();
   private Handler handler;
   File compressedImageFile = null;

   static {
      // SmallAd() and getCode() are implemented in this library.
      System.loadLibrary("native-lib");
   }

   /**
    * The Handler is built here, so it binds to the looper of the thread that constructs the
    * activity, which is the main thread. Messages sent from callAPI's worker thread are therefore
    * handled where views may be touched.
    */
   public SelectActivity() {
      // Message 1: the promo list was loaded, so set up the auto-scrolling pager
      this.handler = new Handler(new Handler.Callback() {
         public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
               // An empty list leaves the pager with no adapter and starts no timer.
               if (SelectActivity.listDataArrayList.size() > 0) {
                  System.out.println("DATA==" + SelectActivity.listDataArrayList.size());
                  SelectActivity.this.viewPager.setAdapter(new CustomPagerAdapter(SelectActivity.this, SelectActivity.listDataArrayList));
                  SelectActivity.this.viewPager.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                  ((TabLayout)SelectActivity.this.findViewById(R.id.tab_layout)).setupWithViewPager(SelectActivity.this.viewPager, true);
                  // pageHandler is created on the main thread. The Timer's own thread only posts
                  // the Runnable to it, so setCurrentItem always runs on the main thread.
                  final Handler pageHandler = new Handler();
                  final Runnable update = new Runnable() {
                     public void run() {
                        // With 3 items, the pages shown are 0, 1, 2. currentPage then equals 3, is
                        // reset to 0, and the cycle repeats.
                        if (SelectActivity.this.currentPage == SelectActivity.listDataArrayList.size()) {
                           SelectActivity.this.currentPage = 0;
                        }

                        // Post-increment: the page at the current index is shown first, then the
                        // index advances for the next tick.
                        SelectActivity.this.viewPager.setCurrentItem(SelectActivity.this.currentPage++, true);
                     }
                  };
                  SelectActivity.this.timer = new Timer();
                  SelectActivity.this.timer.schedule(new TimerTask() {
                     public void run() {
                        pageHandler.post(update);
                     }
                  }, SelectActivity.this.DELAY_MS, SelectActivity.this.PERIOD_MS);
               }
            }

            // Returning false also lets the Handler's own handleMessage see the message.
            return false;
         }
      });
   }

   /**
    * Binds the views, starts the update check and the promo fetch, loads both ads and wires the
    * four action buttons.
    */
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      // FEATURE_NO_TITLE must be requested before setContentView.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      this.setContentView(R.layout.activity_select);
      this.linTop = this.findViewById(R.id.linTop);
      // Request code 530 identifies the update flow's activity result. IMMEDIATE mode with
      // resumeUpdates asks the update library to continue an update already in progress.
      this.inAppUpdateManager = InAppUpdateManager.Builder(this, REQ_CODE_VERSION_UPDATE).resumeUpdates(true).mode(Constants.UpdateMode.IMMEDIATE).snackBarMessage("An update has just been downloaded.").snackBarAction("RESTART").handler(new InAppUpdateManager.InAppUpdateHandler() {
         // Update errors are ignored, and the screen works as usual.
         public void onInAppUpdateError(int code, Throwable error) {
         }

         public void onInAppUpdateStatus(InAppUpdateStatus status) {
            if (status.isDownloaded()) {
               // LENGTH_INDEFINITE: the prompt stays until RESTART is tapped or it is replaced.
               Snackbar snackbar = Snackbar.make(SelectActivity.this.getWindow().getDecorView().findViewById(android.R.id.content), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE);
               snackbar.setAction("RESTART", view -> SelectActivity.this.inAppUpdateManager.completeUpdate());
               snackbar.show();
            }

         }
      });
      this.inAppUpdateManager.checkForAppUpdate();
      ApplicationManager.getInstance(this);
      this.viewPager = this.findViewById(R.id.autoPager);
      // The promo list is fetched only when Tool.isOnline reports a connection. Otherwise the
      // pager stays empty for this launch.
      if (Tool.isOnline(this)) {
         this.callAPI();
      }

      this.mNativeAdLayout = this.findViewById(R.id.nativeAdLayout);
      AdRequest request = new AdRequest.Builder().build();
      // The interstitial is loaded only here, once per onCreate. After it has shown or failed,
      // later flows in the same activity go straight to their screens.
      InterstitialAd.load(this, this.getString(R.string.ad_interstitial), request, new InterstitialAdLoadCallback() {
         public void onAdFailedToLoad(LoadAdError loadAdError) {
            SelectActivity.this.mInterstitialAd = null;
         }

         public void onAdLoaded(InterstitialAd interstitialAd) {
            SelectActivity.this.mInterstitialAd = interstitialAd;
            SelectActivity.this.mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
               // click picks the destination after the ad closes: 0 goes to
               // SmartProcessingActivity, 1 goes to AlbumActivity.
               public void onAdDismissedFullScreenContent() {
                  if (SelectActivity.this.click == 0) {
                     SelectActivity.this.startActivity(new Intent(SelectActivity.this, SmartProcessingActivity.class).putExtra("mShowedAtThisSession", SelectActivity.this.mShowedAtThisSession).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                  }

                  if (SelectActivity.this.click == 1) {
                     Intent intent = new Intent(SelectActivity.this, AlbumActivity.class);
                     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     SelectActivity.this.startActivity(intent);
                  }

               }

               public void onAdFailedToShowFullScreenContent(AdError adError) {
                  Log.d("TAG", "The ad failed to show.");
                  // The screen the ad stood before opens all the same, and the ad is not tried again.
                  SelectActivity.this.mInterstitialAd = null;
                  this.onAdDismissedFullScreenContent();
               }

               public void onAdShowedFullScreenContent() {
                  // Clearing it on show means a second crop or album tap in this activity will not
                  // try to show the used ad again.
                  SelectActivity.this.mInterstitialAd = null;
                  Log.d("TAG", "The ad was shown.");
               }
            });
         }
      });
      // Focus goes to the native ad layout and the pager is made non-focusable. The same two calls
      // are repeated after initFacebookNativeAds.
      this.mNativeAdLayout.requestFocus();
      this.viewPager.setFocusable(false);
      this.linCapture = this.findViewById(R.id.linCapture);
      this.linGallery = this.findViewById(R.id.linGallery);
      this.linAlbum = this.findViewById(R.id.linAlbum);
      this.linRate = this.findViewById(R.id.linRate);
      this.linCapture.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // Capture needs the camera permission as well as storage read and write. openCamera
            // runs only after all of them are granted.
            SelectActivity.this.checkPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHandler() {
               public void onGranted() {
                  ImageUtils.deleteDirectory(SelectActivity.this, "123");
                  // Set to 0 so that, after cropping, a dismissed interstitial opens
                  // SmartProcessingActivity.
                  SelectActivity.this.click = 0;
                  SelectActivity.this.openCamera();
               }
            });
         }
      });
      this.linGallery.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            SelectActivity.this.checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHandler() {
               public void onGranted() {
                  SelectActivity.this.click = 0;
                  SelectActivity.this.openGallery();
               }
            });
         }
      });
      this.linAlbum.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // click is set both before the permission prompt and again on grant, so it is 1
            // whenever the ad's dismiss callback runs for this flow.
            SelectActivity.this.click = 1;
            SelectActivity.this.checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHandler() {
               public void onGranted() {
                  SelectActivity.this.click = 1;
                  // When an interstitial is loaded, AlbumActivity is opened by its dismiss
                  // callback, because click is 1. Otherwise it is opened here directly.
                  if (SelectActivity.this.mInterstitialAd != null) {
                     SelectActivity.this.mInterstitialAd.show(SelectActivity.this);
                  } else {
                     Intent intent = new Intent(SelectActivity.this, AlbumActivity.class);
                     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     SelectActivity.this.startActivity(intent);
                  }

               }
            });
         }
      });
      this.linRate.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // The store page is addressed by this app's own package name.
            Uri uri = Uri.parse("market://details?id=" + SelectActivity.this.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
               // On a device with no app that handles market: URIs, this throws
               // ActivityNotFoundException. A long toast is shown instead.
               SelectActivity.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
               Toast.makeText(SelectActivity.this, " unable to find market app", Toast.LENGTH_LONG).show();
            }

         }
      });
      this.initFacebookNativeAds();
      this.viewPager.setFocusable(false);
      this.mNativeAdLayout.requestFocus();
   }

   /**
    * Uses the gallery picker with its built-in cropping turned off. onPickImage stores the path
    * and sends it to CropActivity, so onCropImage only logs.
    */
   private void openGallery() {
      this.imagePicker.setTitle("Choose Photo");
      this.imagePicker.setCropImage(false);
      this.imagePicker.startGallery(this, new ImagePicker.Callback() {
         public void cropConfig(CropImage.ActivityBuilder builder) {
         }

         public void onCropImage(Uri imageUri) {
            System.out.println("PATH== 2" + imageUri.getPath());
         }

         public void onPermissionDenied(int requestCode, String[] permissions, int[] grantResults) {
         }

         public void onPickImage(Uri imageUri) {
            System.out.println("PATH== 1" + imageUri.getPath());
            SelectActivity.this.mSelectedImagePath = imageUri.getPath();
            SelectActivity.this.startCrop();
         }
      });
   }

   /**
    * A camera-only picker under request code 100. Its result reaches onActivityResult with the
    * images in the "ImagePickerImages" extra.
    */
   private void openCamera() {
      com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker.with(this).setToolbarColor("#212121").setStatusBarColor("#000000").setToolbarTextColor("#FFFFFF").setToolbarIconColor("#FFFFFF").setProgressBarColor("#4CAF50").setBackgroundColor("#212121").setCameraOnly(true).setDoneTitle("Done").setAlwaysShowDoneButton(true).setRequestCode(100).setKeepScreenOn(true).start();
   }

   /**
    * Clears the shared list, then fetches the promo JSON. The response is parsed on a new thread,
    * and its outcome is reported to handler as message 1 (parsed), 2 (JSONException) or 3
    * (NullPointerException).
    */
   public void callAPI() {
      listDataArrayList.clear();
      // The URL is built from the two native strings placed before and after this app's package
      // name.
      StringRequest request = new StringRequest(Request.Method.GET, this.SmallAd() + this.getPackageName() + this.getCode(), new Response.Listener<String>() {
         public void onResponse(final String responseString) {
            new Thread(new Runnable() {
               public void run() {
                  try {
                     JSONObject object = new JSONObject(responseString);
                     Log.d("JSON", "JSON");
                     if (object.has("data")) {
                        // Expected shape: "data" is an array whose third element (index 2) has a
                        // "medium_ad" array. Each entry needs all six string keys, or a
                        // JSONException sends message 2, and entries added before it stay in the
                        // list.
                        JSONArray jsonArray = object.getJSONArray("data").getJSONObject(2).getJSONArray("medium_ad");

                        for(int i = 0; i < jsonArray.length(); ++i) {
                           JSONObject jsonObject = jsonArray.getJSONObject(i);
                           Log.d("JSON", "JSON");
                           String title = jsonObject.getString("title");
                           String icon = jsonObject.getString("icon");
                           String description = jsonObject.getString("description");
                           String button = jsonObject.getString("button");
                           String banner = jsonObject.getString("banner");
                           String appPackage = jsonObject.getString("app_package");
                           AppListData data = new AppListData(title, icon, description, button, banner, appPackage);
                           SelectActivity.listDataArrayList.add(data);
                        }
                     }

                     // Also sent when the response has no "data" key. The list is then empty and
                     // the handler sets nothing up.
                     SelectActivity.this.handler.sendEmptyMessage(1);
                  } catch (JSONException e) {
                     // Only message 1 is acted on by handler. Messages 2 and 3 leave the pager as
                     // it was.
                     SelectActivity.this.handler.sendEmptyMessage(2);
                     e.printStackTrace();
                  } catch (NullPointerException e) {
                     SelectActivity.this.handler.sendEmptyMessage(3);
                     e.printStackTrace();
                  }

               }
            }).start();
         }
      }, new Response.ErrorListener() {
         // Network errors are only printed. The list stays empty, so no pager is set up.
         public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
         }
      }) {
         // This request is a GET, so these params are not sent in a body.
         protected Map<String, String> getParams() {
            HashMap<String, String> map = new HashMap<>();
            Log.d("JSON", "getParams");
            return map;
         }
      };
      // Each attempt is allowed 90000 ms and there is one retry. With a multiplier of 1.0, Volley
      // grows the retry's timeout to 90000 + 90000 × 1.0 = 180000 ms.
      request.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0F));
      // A new request queue is created on each call.
      Volley.newRequestQueue(this).add(request);
   }

   /**
    * Records the screen size, inflates the native_ad_unit layout into the container and starts
    * loading the native ad. The listener fills the layout only once an ad arrives.
    */
   private void initFacebookNativeAds() {
      widths = this.getResources().getDisplayMetrics().widthPixels;
      heights = this.getResources().getDisplayMetrics().heightPixels;
      this.nativeAdContainer = this.findViewById(R.id.native_ad_container);
      this.adView = (LinearLayout)((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_unit, this.nativeAdContainer, false);
      this.nativeAdContainer.addView(this.adView);
      this.nativeAd = new NativeAd(this, this.getString(R.string.fb_native));
      NativeAdListener listener = new NativeAdListener() {
         public void onAdClicked(Ad ad) {
         }

         public void onAdLoaded(Ad ad) {
            // The identity check makes the callback act only on this activity's own NativeAd
            // instance.
            if (SelectActivity.this.nativeAd != null && SelectActivity.this.nativeAd == ad) {
               if (SelectActivity.this.adView != null) {
                  // Any earlier registration is removed before inflateAd registers the views
                  // again.
                  SelectActivity.this.nativeAd.unregisterView();
                  // The native ad takes the place of the top layout only once an ad has loaded.
                  SelectActivity.this.linTop.setVisibility(View.GONE);
                  SelectActivity.this.mNativeAdLayout.setVisibility(View.VISIBLE);
                  SelectActivity.this.inflateAd(SelectActivity.this.nativeAd, SelectActivity.this.adView);
               }

            }
         }

         public void onError(Ad ad, com.facebook.ads.AdError adError) {
         }

         public void onLoggingImpression(Ad ad) {
         }

         public void onMediaDownloaded(Ad ad) {
         }
      };
      this.nativeAd.loadAd(this.nativeAd.buildLoadAdConfig().withAdListener(listener).build());
   }

   /**
    * Shows the ad view, fills its text fields from the ad, places the ad-choices icon, sizes the
    * button and registers the clickable views with the ad.
    */
   public void inflateAd(NativeAd nativeAd, View view) {
      view.setVisibility(View.VISIBLE);
      MediaView iconView = view.findViewById(R.id.native_ad_icon);
      TextView titleView = view.findViewById(R.id.native_ad_title);
      TextView bodyView = view.findViewById(R.id.native_ad_body);
      final MediaView mediaView = view.findViewById(R.id.native_ad_media);
      TextView sponsoredLabel = view.findViewById(R.id.native_ad_sponsored_label);
      // The ad-choices container is looked up in the activity layout, not inside the passed view.
      // When it is absent, no options icon is added.
      this.adChoicesContainer = this.findViewById(R.id.ad_choices_container);
      if (this.adChoicesContainer != null) {
         AdOptionsView adOptionsView = new AdOptionsView(this, nativeAd, this.nativeAdContainer);
         adOptionsView.setIconColor(Color.WHITE);
         this.adChoicesContainer.removeAllViews();
         this.adChoicesContainer.addView(adOptionsView, 0);
      }

      // Every media event is ignored. The listener is attached with empty handlers.
      mediaView.setListener(new MediaViewListener() {
         public void onComplete(MediaView mediaView) {
         }

         public void onEnterFullscreen(MediaView mediaView) {
         }

         public void onExitFullscreen(MediaView mediaView) {
         }

         public void onFullscreenBackground(MediaView mediaView) {
         }

         public void onFullscreenForeground(MediaView mediaView) {
         }

         public void onPause(MediaView mediaView) {
         }

         public void onPlay(MediaView mediaView) {
         }

         public void onVolumeChange(MediaView mediaView, float volume) {
         }
      });
      TextView socialContext = view.findViewById(R.id.native_ad_social_context);
      Button callToAction = view.findViewById(R.id.native_ad_call_to_action);
      ViewGroup.LayoutParams layoutParams = callToAction.getLayoutParams();
      // Button size scaled from a 1080px-wide reference layout
      layoutParams.width = widths * 850 / 1080;
      // Height is derived from the width as well, to keep the 850:110 ratio. On a 720 px wide
      // screen: width = 720*850/1080 = 566 and height = 720*110/1080 = 73, because integer
      // division truncates.
      layoutParams.height = widths * 110 / 1080;
      socialContext.setText(nativeAd.getAdSocialContext());
      callToAction.setText(nativeAd.getAdCallToAction());
      boolean hasCallToAction = nativeAd.hasCallToAction();
      int visibility;
      if (hasCallToAction) {
         visibility = View.VISIBLE;
      } else {
         // INVISIBLE, so the button keeps its space in the layout when the ad has no call to
         // action.
         visibility = View.INVISIBLE;
      }

      callToAction.setVisibility(visibility);
      titleView.setText(nativeAd.getAdvertiserName());
      bodyView.setText(nativeAd.getAdBodyText());
      sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
      // Only the icon, the media and the button respond to taps. The title, body and labels do
      // not.
      ArrayList<View> clickableViews = new ArrayList<>();
      clickableViews.add(iconView);
      clickableViews.add(mediaView);
      clickableViews.add(callToAction);
      nativeAd.registerViewForInteraction(view, mediaView, iconView, clickableViews);
      // Each tag marks a view with the ad component it shows.
      NativeAdBase.NativeComponentTag.tagView(iconView, NativeAdBase.NativeComponentTag.AD_ICON);
      NativeAdBase.NativeComponentTag.tagView(titleView, NativeAdBase.NativeComponentTag.AD_TITLE);
      NativeAdBase.NativeComponentTag.tagView(bodyView, NativeAdBase.NativeComponentTag.AD_BODY);
      NativeAdBase.NativeComponentTag.tagView(socialContext, NativeAdBase.NativeComponentTag.AD_SOCIAL_CONTEXT);
      NativeAdBase.NativeComponentTag.tagView(callToAction, NativeAdBase.NativeComponentTag.AD_CALL_TO_ACTION);
   }

   /**
    * Finishes this activity directly instead of running the default back handling.
    */
   public void onBackPressed() {
      this.finish();
   }

   /**
    * Returns the text placed before the package name in the promo URL.
    */
   public native String SmallAd();

   /**
    * Passes no rationale and no options, and forwards only the grant to the caller's handler. If a
    * permission is refused, that handler's onGranted never runs.
    */
   private void checkPermissions(String[] permissions, final PermissionHandler permissionHandler) {
      Permissions.check(this, permissions, null, null, new PermissionHandler() {
         public void onGranted() {
            permissionHandler.onGranted();
         }
      });
   }

   /**
    * The gallery picker gets every result first, so its onPickImage can start cropping. Then
    * request code 100 is checked for the camera and crop steps.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      this.imagePicker.onActivityResult(this, requestCode, resultCode, data);
      // Request code 100 is shared by the camera picker and the crop screen, so the two are told
      // apart by the result Intent. A RESULT_OK with data is a new capture, and it is
      // compressed and sent to cropping. A RESULT_OK with no data is the crop step finishing.
      if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
         System.out.println("DS==10");
         // Only the first picked image is used. mSelectedImageUri is taken from the result's data
         // URI, while the path comes from the image list.
         ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
         this.mSelectedImageUri = data.getData();

         try {
            // The capture is re-encoded into a new file bounded to 1080 by 720 pixels at quality
            // 85. That file's path is what CropActivity receives.
            this.compressedImageFile = new Compressor(this).setMaxWidth(1080).setMaxHeight(720).setQuality(85).compressToFile(new File(images.get(0).getPath()));
            this.mSelectedImagePath = this.compressedImageFile.getAbsolutePath();
            this.startCrop();
         } catch (IOException e) {
            // No file to crop: the home screen stays as it was.
            e.printStackTrace();
         }
      } else if (requestCode == 100 && resultCode == RESULT_OK) {
         // If an interstitial is loaded, it is shown and its dismiss callback chooses the next
         // screen from click. Otherwise SmartProcessingActivity opens directly.
         if (this.mInterstitialAd != null) {
            this.mInterstitialAd.show(this);
         } else {
            this.startActivity(new Intent(this, SmartProcessingActivity.class).putExtra("mShowedAtThisSession", this.mShowedAtThisSession).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
         }
      }

   }

   /**
    * Sends the current mSelectedImagePath to CropActivity under request code 100. The result comes
    * back to onActivityResult.
    */
   private void startCrop() {
      Intent intent = new Intent(this, CropActivity.class);
      intent.putExtra("path", this.mSelectedImagePath);
      this.startActivityForResult(intent, 100);
   }

   /**
    * Releases the native ad and stops the pager timer.
    */
   public void onDestroy() {
      super.onDestroy();
      if (this.nativeAd != null) {
         this.nativeAd.destroy();
      }

      // The pager's timer runs on its own thread, so it would outlive the activity.
      if (this.timer != null) {
         this.timer.cancel();
      }

   }

   /**
    * OpenCV is initialised on every resume, not only at creation.
    */
   public void onResume() {
      super.onResume();
      // initDebug returns true when the OpenCV library bundled in the app loads. The callback is
      // then called directly with SUCCESS.
      if (!OpenCVLoader.initDebug()) {
         Log.d("OpenCV", "Internal OpenCV library not Found. Using OpenCV Manager for initialization");
         // Without a bundled library, loading is handed to the OpenCV Manager app, which reports
         // back through mLoaderCallback.
         OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, this.mLoaderCallback);
      } else {
         Log.d("OpenCV", "OpenCV library found inside package. Using it!");
         this.mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
      }

   }

   protected void onPause() {
      super.onPause();
   }

   /**
    * Returns the text appended after the package name in the promo URL.
    */
   public native String getCode();
}
