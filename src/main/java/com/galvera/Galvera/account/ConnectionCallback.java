/*
 * Implemented by the caller; AddConnectionResultHandler and ConnectionLoginListener forward
 * outcomes to it.
 */
package com.galvera.Galvera.account;

/**
 * Gets the outcome of AccountManager.checkServiceConnection.
 */
public interface ConnectionCallback {
    void onConnected();

    void onError(Exception exception);
}
