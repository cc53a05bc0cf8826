/*
 * Holds an account's user, token and scope list, and converts it to and from one JSON object. The
 * keys "user", "access_token" and "scopes" are the same in both directions, so the output of
 * toJson, fed back to the JSON constructor, gives an equal account.
 */
package com.galvera.Galvera.account;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.model.AccountParser;

/**
 * The signed-in user with its access token and scopes; Account(JSONObject) reads what toJson gives.
 */
public final class Account {

    final AccountParser user;
    final String accessToken;
    final ArrayList scopes;

    public Account(AccountParser user, String accessToken, ArrayList scopes) {
        this.user = user;
        this.accessToken = accessToken;
        this.scopes = scopes;
    }

    public Account(JSONObject json) throws JSONException {
        // user and access_token are required, and a missing one throws JSONException out of the
        // constructor; the empty list is then filled below through the final field.
        this(new AccountParser(json.getJSONObject("user")), json.getString("access_token"), new ArrayList());
        JSONArray scopeList = json.optJSONArray("scopes");
        for (int index = 0; scopeList != null && index < scopeList.length(); index++) {
            scopes.add(scopeList.getString(index));
        }
    }

    public AccountParser getUser() {
        return user;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("user", user.toJson());
            json.put("access_token", accessToken);
            // user.toJson returns the parser's own object, so this JSON shares it with the
            // account.
            json.put("scopes", new JSONArray(scopes));
        } catch (JSONException e) {
        }
        return json;
    }
}
