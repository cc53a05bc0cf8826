/*
 * A static holder: getContext returns null until setContext runs, and ViewLauncher and DeviceInfo
 * need it set.
 */
package com.galvera.Galvera.communication;

import android.content.Context;

/**
 * Holds the context that the app hands in once.
 */
public final class ContextProvider {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context newContext) {
        context = newContext;
    }
}
