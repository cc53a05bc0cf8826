/*
 * Reads only the verified flag of a JSONObject response and reports to the login listeners,
 * passing null on success; request errors are forwarded unchanged.
 */
package com.galvera.Galvera.account;

import org.json.JSONObject;

import com.galvera.Galvera.communication.api.JsonObjectCallback;

/**
 * Reports a verified device user to the login listeners as a login, anything else as an error.
 */
final class VerifiedUserCallback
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
        // optBoolean gives false when the key is missing or is not a boolean, so such a response
        // counts as unverified.
        if (((JSONObject) result).optBoolean("verified")) {
            AccountManager.notifyLoginListeners(null);
        } else {
            AccountManager.notifyLoginListeners(new Exception("User is not verified"));
        }
    }
}
