/*
 * A static map from key to string. get returns null for an unset key, and ApiClient and
 * ViewActivity read their URL keys from it.
 */
package com.galvera.Galvera.config;

import java.util.HashMap;

/**
 * The server URLs by key, set by the app; there is no built-in host.
 */
public final class ConfigStrings {
    private static final HashMap strings = new HashMap();

    public static String get(String key) {
        return (String) strings.get(key);
    }

    public static void set(String key, String value) {
        strings.put(key, value);
    }
}
