/*
 * Decides from the user's list of connections whether the given service is already linked. A match
 * reports success to the caller. Otherwise the add-connection view opens, and
 * AddConnectionResultHandler handles its result.
 */
package com.galvera.Galvera.account;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.api.JsonArrayCallback;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.ViewType;

final class ConnectionCheckCallback
        implements JsonArrayCallback {

    final ConnectionCallback callback;
    final String service;

    ConnectionCheckCallback(String service, ConnectionCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void onError(Exception exception) {
        callback.onError(exception);
    }

    @Override
    public final void onProgress(long progress) {
    }

    @Override
    public final void onResult(Object result) {
        JSONArray connections = (JSONArray) result;
        boolean connected = false;
        int i = 0;
        // Stops at the first entry whose service name matches case-insensitively, e.g. "Mail"
        // matches "mail". Non-object entries and entries without a service field are skipped, and
        // an empty array means not connected.
        do {
            if (i >= connections.length()) {
                break;
            }
            JSONObject connection = connections.optJSONObject(i);
            if (connection != null && connection.has("service")) {
                try {
                    if (connection.getString("service").equalsIgnoreCase(service)) {
                        connected = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            i++;
        } while (true);

        if (connected) {
            callback.onConnected();
        } else {
            // Not connected yet: open the view that adds the connection.
            Intent intent = ViewLauncher.createIntent(ViewType.ADD_CONNECTION);
            // The service name goes to the view and to the result handler, so both work on the
            // same connection.
            intent.putExtra("service", service);
            intent.putExtra("redirect_uri", "x-galvera://connection");
            ViewLauncher.startForResult(intent, new AddConnectionResultHandler(callback, service));
        }
    }
}
