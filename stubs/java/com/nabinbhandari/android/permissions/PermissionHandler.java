// Replacement for the Permissions library: permissions already granted go straight to onGranted;
// otherwise PermissionsActivity asks the user for them.
package com.nabinbhandari.android.permissions;

public abstract class PermissionHandler {
    public abstract void onGranted();
}
