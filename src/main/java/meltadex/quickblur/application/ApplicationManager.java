/*
 * Keeps one process-wide instance holding a NotificationSender, a pro flag and four ad callbacks
 * that screens register through setters. The click methods run the matching registered callback,
 * and the share click also sends a share event. getInstance builds the instance lazily under a
 * class lock. It replaces the instance whenever none exists or the stored context is null, which
 * also drops every registered listener and the pro flag.
 */
package meltadex.quickblur.application;

import android.content.Context;

import meltadex.quickblur.model.Event;
import meltadex.quickblur.util.NotificationSender;

public class ApplicationManager {
    private Context context = null;

    public AdsListener galleryAdsListener = null;
    public AdsListener rewardedAdsListener = null;
    private AdsListener shareAdsListener = null;
    private AdsListener showSavedAdsListener = null;

    public NotificationSender mNotificationSender = null;

    /**
     * Volatile so a value set on one thread is seen by isProVersion and isPro callers on other
     * threads.
     */
    private volatile boolean mProVersion = false;

    private static ApplicationManager applicationManager = null;

    private ApplicationManager(Context c) {
        context = c;
        mNotificationSender = new NotificationSender(context);
    }

    public void showAdsAndShareClick() {
        // Requires setShareAdsListener to have run first; the listener is invoked before the share
        // event is sent.
        shareAdsListener.handle();
        mNotificationSender.sendEvent(10, Event.SHARE_PHOTO_EVENT);
    }

    public void showAdsAndShowImageClick() {
        showSavedAdsListener.handle();
    }

    public static synchronized ApplicationManager getInstance(Context c) {
        synchronized (ApplicationManager.class) {
            if(applicationManager == null || applicationManager.context == null) {
                applicationManager = new ApplicationManager(c);
            }
            return applicationManager;
        }
    }

    public void setGalleryAdsListener(AdsListener listener) {
        galleryAdsListener = listener;
    }

    public void setShareAdsListener(AdsListener listener) {
        shareAdsListener = listener;
    }

    public void setShowSavedAdsListener(AdsListener listener) {
        showSavedAdsListener = listener;
    }

    public void setRewardedAdsListener(AdsListener listener) {
        rewardedAdsListener = listener;
    }

    public void setProVersion(boolean proVersion) {
        mProVersion = proVersion;
    }

    public boolean isProVersion() {
        return mProVersion;
    }

    /**
     * Goes through getInstance, so it may create the singleton from the given context.
     */
    public static boolean isPro(Context context) {
        return getInstance(context).mProVersion;
    }

    public void setBillingCloseHandler(AdsListener listener){
    }

    public interface AdsListener {
        void handle();
    }
}
