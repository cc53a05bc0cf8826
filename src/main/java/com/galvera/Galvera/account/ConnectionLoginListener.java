/*
 * Links a sign-in to a connection check. Both methods return true, so the listener is removed
 * after its first event and reruns the check at most once.
 */
package com.galvera.Galvera.account;

/**
 * Waits for the sign-in that checkServiceConnection starts when signed out, then runs the check
 * again. A sign-in error goes to the connection callback.
 */
final class ConnectionLoginListener
        implements LoginListener {

    final ConnectionCallback callback;
    final String service;

    /**
     * Takes service first, unlike AddConnectionResultHandler, which takes the callback first.
     */
    ConnectionLoginListener(String service, ConnectionCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final boolean onLogin(Account account) {
        AccountManager.checkServiceConnection(service, callback);
        return true;
    }

    @Override
    public final boolean onError(Exception exception) {
        callback.onError(exception);
        return true;
    }
}
