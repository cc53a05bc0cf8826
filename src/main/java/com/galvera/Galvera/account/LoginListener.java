/*
 * Returning false keeps the listener registered for later logins and errors.
 */
package com.galvera.Galvera.account;

/**
 * Gets login results from AccountManager. Returning true removes the listener.
 */
public interface LoginListener {
    boolean onLogin(Account account);

    boolean onError(Exception exception);
}
