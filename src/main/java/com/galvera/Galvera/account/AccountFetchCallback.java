/*
 * Completes a login by turning the JSON user record fetched with an access token into the current
 * account; a failed fetch goes to the pending login listeners as an error.
 */
package com.galvera.Galvera.account;

import java.util.ArrayList;

import org.json.JSONObject;

import com.galvera.Galvera.model.AccountParser;
import com.galvera.Galvera.communication.api.JsonObjectCallback;

final class AccountFetchCallback
        implements JsonObjectCallback {

    /**
     * Kept from the token response so they are stored with the account built in onResult.
     */
    final String accessToken;
    final ArrayList scopes;

    AccountFetchCallback(String accessToken, ArrayList scopes) {
        this.accessToken = accessToken;
        this.scopes = scopes;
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
        // setAccount notifies listeners, then persists.
        AccountManager.setAccount(new Account(new AccountParser((JSONObject) result), accessToken, scopes));
    }
}
