package meltadex.quickblur.util;

import android.content.Context;
import android.util.Log;

/**
 * Analytics events. The analytics service is not part of this build, so events go to the log.
 */
public class NotificationSender {
    private static final String TAG = "NotificationSender";
    private final Context mContext;

    public NotificationSender(Context context) {
        mContext = context;
    }

    public void sendEvent(int id, String name) {
        Log.i(TAG, id + " " + name);
    }

    public void sendEvent(int id, String name, long value, String valueName) {
        Log.i(TAG, id + " " + name + " " + valueName + "=" + value);
    }

    public Context getContext() {
        return mContext;
    }
}
