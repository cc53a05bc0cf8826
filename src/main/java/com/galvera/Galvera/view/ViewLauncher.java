/*
 * Keeps a static map from request number to listener, with numbers starting at 1. startForResult
 * registers the listener under the next number and puts that number into the intent; deliverResult
 * removes it before calling it, so each listener gets at most one result.
 */
package com.galvera.Galvera.view;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.ContextProvider;

/**
 * Starts ViewActivity from the app context and hands its result to the listener of that launch.
 */
public final class ViewLauncher {
    private static final HashMap listeners = new HashMap();
    private static int lastRequest = 0;

    public static Intent createIntent(ViewType type) {
        Intent intent = new Intent(ContextProvider.getContext(), ViewActivity.class);
        intent.putExtra("type", type.name());
        // Needed because the activity is started from the context that ContextProvider holds, not
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void startForResult(Intent intent, ActivityResultListener listener) {
        lastRequest++;
        listeners.put(lastRequest, listener);
        intent.putExtra("request", lastRequest);
        ContextProvider.getContext().startActivity(intent);
    }

    static void deliverResult(int request, int resultCode, Intent intent, Bundle bundle) {
        ActivityResultListener listener = (ActivityResultListener) listeners.remove(request);
        if (listener != null) {
            listener.onActivityResult(resultCode, intent, bundle);
        }
    }
}
