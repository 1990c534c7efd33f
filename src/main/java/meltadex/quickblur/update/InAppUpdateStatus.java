/*
 * Wraps one InstallStatus code handed to the update handler; isDownloaded tells whether the update
 * is ready for completeUpdate.
 */
package meltadex.quickblur.update;

import com.google.android.play.core.install.model.InstallStatus;

/**
 * The install state that Play reported last.
 */
public class InAppUpdateStatus {
    private final int installStatus;

    public InAppUpdateStatus(int installStatus) {
        this.installStatus = installStatus;
    }

    public boolean isDownloaded() {
        return installStatus == InstallStatus.DOWNLOADED;
    }
}
