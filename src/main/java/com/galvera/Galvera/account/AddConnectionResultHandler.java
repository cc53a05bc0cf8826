/*
 * Turns the result code of an ADD_CONNECTION view into one ConnectionCallback call. ViewActivity
 * ends with 0 on Back, 1 on an error redirect and 2 on success, and ViewLauncher delivers that
 * code once.
 */
package com.galvera.Galvera.account;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

/**
 * Receives the result of the ADD_CONNECTION view that ConnectionCheckCallback starts.
 */
final class AddConnectionResultHandler
        implements ActivityResultListener {

    final ConnectionCallback callback;
    final String service;

    AddConnectionResultHandler(ConnectionCallback callback, String service) {
        this.callback = callback;
        this.service = service;
    }

    @Override
    public final void onActivityResult(int resultCode, Intent intent, Bundle bundle) {
        // As in AuthResultHandler: 0 canceled, 1 failed, 2 connected, others ignored.
        switch (resultCode) {
            case 0:
                callback.onError(new Exception("Add connection canceled"));
                return;
            case 1:
                // service is used only to name the service in this message.
                callback.onError(new Exception("Adding a connection to " + service + " failed"));
                return;
            case 2:
                callback.onConnected();
                return;
            // Any other code reaches neither callback method; the intent and bundle are never
            // read.
            default:
                return;
        }
    }
}
