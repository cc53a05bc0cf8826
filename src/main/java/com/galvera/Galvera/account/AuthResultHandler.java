/*
 * Handles the result of the auth view started by AccountManager.authenticate. Cancel and failure
 * codes become errors for the login listeners. Success parses the token response and fetches the
 * user record with that token.
 */
package com.galvera.Galvera.account;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.HttpMethod;

final class AuthResultHandler
        implements ActivityResultListener {

    @Override
    public final void onActivityResult(int resultCode, Intent intent, Bundle bundle) {
        // Codes 0 and 1 are errors; any code other than 0, 1 or 2 is ignored and leaves the
        // listeners waiting.
        switch (resultCode) {
            case 0:
                AccountManager.notifyLoginListeners(new Exception("Auth canceled"));
                return;
            case 1:
                AccountManager.notifyLoginListeners(new Exception("Auth failed, invalid clientId/secret/redirectUri?"));
                return;
            case 2: {
                String data = bundle.getString("data");
                try {
                    JSONObject response = new JSONObject(data);
                    String accessToken = response.getString("access_token");
                    // The scope field is comma-separated, e.g. "read,write" becomes [read, write].
                    String[] scopes = response.getString("scope").split(",");
                    ArrayList scopeList = new ArrayList();
                    for (String scope : scopes) {
                        scopeList.add(scope);
                    }
                    ApiClient.request(HttpMethod.GET,
                            ApiClient.addQueryParameter("/me", "access_token", accessToken),
                            (HttpEntity) null,
                            new AccountFetchCallback(accessToken, scopeList));
                    return;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    AccountManager.notifyLoginListeners(exception);
                }
                return;
            }
            default:
                return;
        }
    }
}
