/*
 * Reads ANDROID_ID through ContextProvider's context, so ContextProvider.setContext must run first
 * or getIdentifier throws NullPointerException.
 */
package com.galvera.Galvera.device;

import android.provider.Settings;

import com.galvera.Galvera.communication.ContextProvider;

/**
 * Identifies this device to the server by its ANDROID_ID.
 */
public final class DeviceInfo {
    public static String getIdentifier() {
        return Settings.Secure.getString(ContextProvider.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
