/*
 * Fetches a JSON array of background file names from the server named by the background_server
 * string, saves the raw array in shared preferences, and loads each named preview through Glide as
 * a bitmap, reporting it with a gallery position offset by FIRST_POSITION. loadImage later
 * rebuilds the array from the saved copy and loads the full picture for a position, so it can only
 * find a name after loadPreviews has had a response. Both paths end in load, which hands each
 * decoded bitmap and its position to the caller's ResourceReadyCallback.
 */
package meltadex.quickblur.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import org.json.JSONArray;
import org.json.JSONException;

import meltadex.quickblur.R;

/**
 * Background pictures from the server named by the background_server setting: list.json names
 * them, preview/NAME is the small picture and NAME the full one.
 */
public class YandexImageLoader {
    /**
     * The editor's gallery holds the original photo and the picker before the backgrounds.
     */
    public static final int FIRST_POSITION = 2;
    /**
     * Preferences key of the last list response, kept as raw JSON text so that loadImage can map a
     * position back to a name without asking the server again.
     */
    private static final String LIST_KEY = "backgrounds_list";
    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final String mServer;

    public YandexImageLoader(Context context, SharedPreferences prefs) {
        mContext = context;
        mPrefs = prefs;
        // Read once and used as a plain prefix: list.json, preview/ and each name are appended
        // with no separator added.
        mServer = context.getString(R.string.background_server);
    }

    /**
     * Reads the list from the server, keeps it for loadImage, and calls back once per preview as
     * each arrives, with its position.
     */
    public void loadPreviews(final ResourceReadyCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET, mServer + "list.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Saved before parsing, so a body that fails to parse still replaces the previous
                // list, and loadImage then logs instead of loading.
                mPrefs.edit().putString(LIST_KEY, response).apply();
                try {
                    JSONArray names = new JSONArray(response);
                    for (int i = 0; i < names.length(); i++) {
                        // Name i becomes gallery position FIRST_POSITION + i, so the third name (i
                        // = 2) is reported at 4; loadImage subtracts the same offset.
                        load(mServer + "preview/" + names.getString(i), FIRST_POSITION + i, callback);
                    }
                } catch (JSONException e) {
                    Log.e(YandexImageLoader.class.getSimpleName(), "bad background list", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(YandexImageLoader.class.getSimpleName(), "could not load the background list", error);
            }
        });
        Volley.newRequestQueue(mContext).add(request);
    }

    /**
     * The full picture of the background at a position that loadPreviews handed out.
     */
    public void loadImage(int position, ResourceReadyCallback callback) {
        try {
            // Until a list has been saved the default "[]" is parsed, so getString fails for every
            // position and the JSONException is only logged; a position below FIRST_POSITION or
            // past the list ends the same way.
            JSONArray names = new JSONArray(mPrefs.getString(LIST_KEY, "[]"));
            load(mServer + names.getString(position - FIRST_POSITION), position, callback);
        } catch (JSONException e) {
            Log.e(YandexImageLoader.class.getSimpleName(), "no background at " + position, e);
        }
    }

    private void load(String url, final int position, final ResourceReadyCallback callback) {
        // Hardware bitmaps are disallowed so that the delivered bitmap's pixels can be read and
        // drawn in software.
        Glide.with(mContext)
                .asBitmap()
                .load(url)
                .apply(new RequestOptions().disallowHardwareConfig())
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The position travels with each request, so previews may finish in any
                        // order and still be reported for their own slot.
                        callback.onResourceReady(resource, position);
                    }

                    // The target holds no reference to the bitmap, so a cleared load has nothing
                    // to release here.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    /**
     * Receives each loaded bitmap together with the gallery position it belongs to.
     */
    public interface ResourceReadyCallback {
        void onResourceReady(Bitmap resource, int position);
    }
}
