/*
 * Once the server creates a user for the identifier, repeats the lookup with creation turned off,
 * so a second miss cannot create another user; creation errors end the login.
 */
package com.galvera.Galvera.account;

import com.galvera.Galvera.communication.api.JsonObjectCallback;

final class CreateUserCallback
        implements JsonObjectCallback {

    final String identifier;

    CreateUserCallback(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public final void onError(Exception exception) {
        AccountManager.notifyLoginListeners(exception);
    }

    @Override
    public final void onProgress(long progress) {
    }

    @Override
    public final void onResult(Object result) {
        AccountManager.lookupUser(identifier, false);
    }
}
