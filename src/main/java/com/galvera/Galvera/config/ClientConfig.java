/*
 * Plain static fields that stay null until assigned; nothing here checks them.
 */
package com.galvera.Galvera.config;

/**
 * The app's OAuth client, set by the app before it signs in.
 */
public final class ClientConfig {
    public static String clientId;
    public static String clientSecret;
    public static String redirectUri;
}
