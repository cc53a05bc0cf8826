/*
 * onProgress gets the cumulative count of response bytes read, once per chunk read.
 */
package com.galvera.Galvera.communication.api;

/**
 * Gets an ApiClient answer on the main thread; a plain RequestCallback gets the response text.
 */
public interface RequestCallback {
    void onError(Exception exception);

    void onProgress(long progress);

    void onResult(Object result);
}
