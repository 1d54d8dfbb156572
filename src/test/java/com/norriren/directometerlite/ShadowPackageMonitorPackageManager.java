package com.norriren.directometerlite;

import android.app.ApplicationPackageManager;
import android.os.IRemoteCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Test-side stand-in for a part the host lacks: Robolectric 4.18.1 doesn't implement
 * PackageManager.registerPackageMonitorCallback, which android.widget.ShareActionProvider
 * calls on SDK 35. On a device the real one runs; here it does nothing.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageMonitorPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
    }
}
