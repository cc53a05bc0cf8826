/*
 * ArrayList::add fits it and, since it returns true, is called once.
 */
package com.galvera.Galvera.account;

/**
 * Gets the account that was signed out. Returning true removes the listener.
 */
public interface LogoutListener {
    boolean onLogout(Account account);
}
