/*
 * Chains a password reset to a new device lookup. An error goes to the login listeners, and a
 * success calls AccountManager.lookupUser with this device's ANDROID_ID and false, without reading
 * the response body or the progress.
 */
package com.galvera.Galvera.account;

import com.galvera.Galvera.communication.api.JsonObjectCallback;
import com.galvera.Galvera.device.DeviceInfo;

/**
 * After a reset, looks the device user up again without creating: it signs in by the password grant.
 */
final class VerificationResetCallback
        implements JsonObjectCallback {

    @Override
    public final void onError(Exception exception) {
        AccountManager.notifyLoginListeners(exception);
    }

    @Override
    public final void onProgress(long progress) {
    }

    @Override
    public final void onResult(Object result) {
        AccountManager.lookupUser(DeviceInfo.getIdentifier(), false);
    }
}
