// Replacement for the Permissions library: permissions already granted go straight to onGranted;
// otherwise PermissionsActivity asks the user for them.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE = 6739;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        PermissionHandler handler = Permissions.sHandler;
        Permissions.sHandler = null;
        finish();
        // A refusal reaches no callback in this stub, while the library passes it to the handler's
        // onDenied.
        if (granted && handler != null) {
            handler.onGranted();
        }
    }
}
