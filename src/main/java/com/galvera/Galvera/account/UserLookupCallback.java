/*
 * Decides the next login step from the server's lookup of a device identifier. An unknown
 * identifier can trigger user creation, and CreateUserCallback then looks it up again. A found but
 * unverified user gets a password grant that uses the returned token. Every other answer ends the
 * flow by notifying the login listeners without setting an account.
 */
package com.galvera.Galvera.account;

import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.HttpMethod;
import com.galvera.Galvera.communication.api.JsonObjectCallback;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.config.ConfigStrings;

final class UserLookupCallback
        implements JsonObjectCallback {

    /**
     * False on the retry after creation, which prevents creating the same user twice.
     */
    final boolean createIfMissing;
    final String identifier;

    UserLookupCallback(boolean createIfMissing,
                       String identifier) {
        this.createIfMissing = createIfMissing;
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
        JSONObject response = (JSONObject) result;
        try {
            boolean verified;
            boolean found;
            // Absent flags count as false, so an empty response means neither found nor verified.
            if (response.has("verified") && response.getBoolean("verified")) {
                verified = true;
            } else {
                verified = false;
            }
            if (response.has("found") && response.getBoolean("found")) {
                found = true;
            } else {
                found = false;
            }

            // Unknown user: create one; known but unverified: exchange its token for an access token.
            if (!verified && !found && createIfMissing) {
                JSONObject createRequest = new JSONObject();
                try {
                    createRequest.put("identifier", identifier);
                } catch (JSONException e) {
                }
                ApiClient.request(HttpMethod.POST,
                        "/users",
                        createRequest,
                        new CreateUserCallback(identifier));
            } else if (found && !verified) {
                // getString throws if the token is missing, which ends the login through the catch
                // below.
                String token = response.getString("token");
                JSONObject grantRequest = new JSONObject();
                try {
                    grantRequest.put("grant_type", "password");
                    grantRequest.put("username", identifier);
                    // The token from the lookup serves as the password in the grant.
                    grantRequest.put("password", token);
                    grantRequest.put("client_id", ClientConfig.clientId);
                    grantRequest.put("client_secret", ClientConfig.clientSecret);
                } catch (JSONException e) {
                }
                ApiClient.request(HttpMethod.POST,
                        ConfigStrings.get("kGalveraAccessTokenURLKey"),
                        grantRequest,
                        new PasswordGrantCallback());
            } else {
                AccountManager.notifyLoginListeners(null);
            }
            return;
        } catch (Exception exception) {
            AccountManager.notifyLoginListeners(exception);
            return;
        }
    }
}
