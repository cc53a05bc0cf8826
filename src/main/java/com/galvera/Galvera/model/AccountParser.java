/*
 * Wraps one JSONObject without copying it. toJson returns that same object, and optString turns a
 * numeric id 1 into "1".
 */
package com.galvera.Galvera.model;

import org.json.JSONObject;

/**
 * The user that /me returns. Missing fields read as "".
 */
public final class AccountParser {
    final JSONObject json;

    public AccountParser(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getUsername() {
        return json.optString("username");
    }

    public JSONObject toJson() {
        return json;
    }
}
