/*
 * Builds request URLs and runs each request on a new thread over HttpURLConnection, then posts its
 * progress, result or error to the main looper. Callers pass either a full URL or an API path;
 * request resolves paths against the kGalveraAPIURLKey config string, and send picks the result
 * type from the callback's interface.
 */
package com.galvera.Galvera.communication.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.config.ConfigStrings;

/**
 * Sends requests off the main thread and answers on the main looper. A url starting with "/" is an
 * API path: it gets the API URL and, when it has none, the signed-in account's access token.
 */
public final class ApiClient {

    public static String appendPath(String url, String path) {
        // Joins with exactly one slash: appendPath("a//", "/b") gives "a/b", and an empty path
        // gives "a/".
        return url.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }

    public static String addQueryParameter(String url, String name, String value) {
        try {
            // The value is form-encoded but the name is not, and a second call uses "&": ("p",
            // "n", "a b") gives "p?n=a+b", then ("p?n=a+b", "m", "c") gives "p?n=a+b&m=c".
            return url + (url.contains("?") ? "&" : "?") + name + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            // Not reached in practice, since every Java platform must support UTF-8.
            throw new IllegalStateException(e);
        }
    }

    public static void request(HttpMethod method, String url, JSONObject json, RequestCallback callback) {
        request(method, url, new StringEntity(json.toString(), ContentType.APPLICATION_JSON), callback);
    }

    public static void request(HttpMethod method, String url, HttpEntity entity, RequestCallback callback) {
        if (url.startsWith("/")) {
            if (AccountManager.isLoggedIn() && !url.contains("access_token=")) {
                // The token goes onto the path before the base is prepended, so "/me" with token t
                // becomes base + "/me?access_token=t"; a path that already carries access_token=
                // keeps its own.
                url = addQueryParameter(url, "access_token", AccountManager.getAccount().getAccessToken());
            }
            url = appendPath(ConfigStrings.get("kGalveraAPIURLKey"), url);
        }
        // The lambda needs an effectively final copy, because url is reassigned above.
        final String target = url;
        new Thread(() -> {
            try {
                Object result = send(method, target, entity, callback);
                // Every callback call is posted, so it runs on the main thread, after request has
                // returned.
                post(() -> callback.onResult(result));
            } catch (Exception exception) {
                post(() -> callback.onError(exception));
            }
        }).start();
    }

    // Status 400 and up is an error; the body is parsed for the callback's type, plain text otherwise.
    private static Object send(HttpMethod method, String url, HttpEntity entity, RequestCallback callback)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());
        if (entity != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            entity.writeTo(connection.getOutputStream());
        }
        int status = connection.getResponseCode();
        // An error status reads the error stream, which can be null; the loop then reads nothing
        // and the body stays empty.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; in != null && (count = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, count);
            long read = body.size();
            // read is the byte count so far, copied for the lambda; these posts go to the main
            // looper before the result, so onProgress calls come before onResult.
            post(() -> callback.onProgress(read));
        }
        String text = body.toString("UTF-8");
        if (status >= 400) {
            // Thrown after the body is read, so the message carries it, as in "HTTP 401: {}";
            // request hands it to onError.
            throw new IOException("HTTP " + status + ": " + text);
        }
        if (callback instanceof JsonArrayCallback) {
            return new JSONArray(text);
        }
        // A body that does not parse throws JSONException, which also reaches onError.
        return callback instanceof JsonObjectCallback ? new JSONObject(text) : text;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
