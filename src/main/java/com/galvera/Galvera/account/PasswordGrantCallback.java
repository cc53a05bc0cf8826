/*
 * Handles the password-grant token response started by UserLookupCallback. It reads the access
 * token and the comma-separated scopes. It then fetches the user record from "/me" with that
 * token, so that AccountFetchCallback can sign in.
 */
package com.galvera.Galvera.account;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.HttpMethod;
import com.galvera.Galvera.communication.api.JsonObjectCallback;

final class PasswordGrantCallback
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
        JSONObject response = (JSONObject) result;
        try {
            // A response without access_token or scope throws here, and the login ends with that
            // error instead of a fetch.
            String accessToken = response.getString("access_token");
            // e.g. "a,b" yields [a, b]; a single scope yields a one-element list.
            String[] scopes = response.getString("scope").split(",");
            ArrayList scopeList = new ArrayList();
            for (String scope : scopes) {
                scopeList.add(scope);
            }

            ApiClient
                    .request(HttpMethod.GET,
                            ApiClient.addQueryParameter("/me",
                                    "access_token", accessToken),
                            (HttpEntity) null,
                            new AccountFetchCallback(accessToken, scopeList));
            return;
        } catch (Exception exception) {
            AccountManager.notifyLoginListeners(exception);
        }
    }
}
