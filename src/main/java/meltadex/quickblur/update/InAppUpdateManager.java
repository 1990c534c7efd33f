/*
 * Configured builder-style: Builder creates Play's AppUpdateManager, and the setters store the
 * mode, resume behaviour and handler and return this. checkForAppUpdate then asks Play
 * asynchronously, and the answer decides between reporting a finished download, resuming an update
 * in progress, starting a new one or doing nothing. Failures reach the handler as an error code.
 * The update flow's result comes back to the activity under requestCode, and completeUpdate
 * installs a downloaded flexible update.
 */
package meltadex.quickblur.update;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Checks Play for an update of the app and runs the update flow in the chosen mode.
 */
public class InAppUpdateManager {
    private final Activity activity;
    private final int requestCode;
    private final AppUpdateManager appUpdateManager;
    /**
     * When true, an update the app started earlier that is still running is taken up again on the
     * next check.
     */
    private boolean resumeUpdates = true;
    private Constants.UpdateMode mode = Constants.UpdateMode.FLEXIBLE;
    private InAppUpdateHandler handler;

    private InAppUpdateManager(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.appUpdateManager = AppUpdateManagerFactory.create(activity);
    }

    public static InAppUpdateManager Builder(Activity activity, int requestCode) {
        return new InAppUpdateManager(activity, requestCode);
    }

    public InAppUpdateManager resumeUpdates(boolean resumeUpdates) {
        this.resumeUpdates = resumeUpdates;
        return this;
    }

    public InAppUpdateManager mode(Constants.UpdateMode mode) {
        this.mode = mode;
        return this;
    }

    public InAppUpdateManager snackBarMessage(String snackBarMessage) {
        return this;
    }

    public InAppUpdateManager snackBarAction(String snackBarAction) {
        return this;
    }

    public InAppUpdateManager handler(InAppUpdateHandler handler) {
        this.handler = handler;
        return this;
    }

    public void checkForAppUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo info) {
                // mode is read when Play answers, not when the check is made.
                int type = mode == Constants.UpdateMode.IMMEDIATE ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;
                // Checked first because a downloaded flexible update only needs completeUpdate, so
                // the handler is told instead of a new flow starting.
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    reportStatus(InstallStatus.DOWNLOADED);
                } else if (resumeUpdates && info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    startUpdate(info, type);
                } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(type)) {
                    startUpdate(info, type);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only InstallException carries a Play error code; any other failure is reported
                // as -1.
                reportError(e instanceof InstallException ? ((InstallException) e).getErrorCode() : -1, e);
            }
        });
    }

    public void completeUpdate() {
        appUpdateManager.completeUpdate();
    }

    private void startUpdate(AppUpdateInfo info, int type) {
        try {
            // Play shows its own update screen, and its result reaches the activity's
            // onActivityResult with this requestCode.
            appUpdateManager.startUpdateFlowForResult(info, type, activity, requestCode);
        } catch (IntentSender.SendIntentException e) {
            reportError(-1, e);
        }
    }

    private void reportStatus(int installStatus) {
        handler.onInAppUpdateStatus(new InAppUpdateStatus(installStatus));
    }

    private void reportError(int code, Throwable error) {
        // Errors are dropped when no handler was set.
        if (handler != null) {
            handler.onInAppUpdateError(code, error);
        }
    }

    public interface InAppUpdateHandler {
        void onInAppUpdateError(int code, Throwable error);

        void onInAppUpdateStatus(InAppUpdateStatus status);
    }
}
