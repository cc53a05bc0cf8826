/*
 * Holds the one signed-in account in a static field and drives login, logout and persistence
 * around it. Login either launches an auth view or looks up the device identifier on the server.
 * Asynchronous callbacks then end the flow through setAccount or notifyLoginListeners, which
 * informs the registered listeners and prunes them. The account is kept as JSON in private shared
 * preferences and restored by loadAccount.
 */
package com.galvera.Galvera.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.ContextProvider;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.HttpMethod;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.config.ConfigStrings;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.ViewType;

public final class AccountManager {
    /**
     * Null means signed out; isLoggedIn and both login entry points test it.
     */
    static Account account = null;
    /**
     * Listeners waiting for a login outcome; each stays registered until one of its handlers
     * returns true or it is removed.
     */
    private static ArrayList loginListeners;
    private static ArrayList logoutListeners;

    static {
        loginListeners = new ArrayList();
        logoutListeners = new ArrayList();
    }

    // Reports a login (or, when exception is set, an error) to the listeners; a listener returning true is removed.
    static void notifyLoginListeners(Exception exception) {
        synchronized (loginListeners) {
            ListIterator iterator = loginListeners.listIterator();
            while (iterator.hasNext()) {
                LoginListener listener = (LoginListener) iterator.next();
                // A non-null exception goes only to onError; null means success, and onLogin then
                // receives whatever account is current.
                if (exception != null) {
                    if (listener.onError(exception)) {
                        iterator.remove();
                    }
                    continue;
                }
                if (listener.onLogin(account)) {
                    iterator.remove();
                }
            }
        }
    }

    public static void addLoginListener(LoginListener listener) {
        loginListeners.add(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    /**
     * When already signed in, the listener is answered at once and never registered; otherwise it
     * waits while the auth view runs and AuthResultHandler finishes the flow.
     */
    public static void authenticate(LoginListener listener) {
        if (account != null) {
            listener.onLogin(account);
        } else {
            addLoginListener(listener);
            Intent intent = ViewLauncher.createIntent(ViewType.AUTH);
            intent.putExtra("client_secret", ClientConfig.clientSecret);
            intent.putExtra("client_id", ClientConfig.clientId);
            intent.putExtra("redirect_uri", ClientConfig.redirectUri);
            ViewLauncher.startForResult(intent, new AuthResultHandler());
        }
    }

    /**
     * When signed out, defers to authenticate with a ConnectionLoginListener carrying the same
     * service and callback; otherwise ConnectionCheckCallback inspects the user's connections.
     */
    public static void checkServiceConnection(String service,
                                              ConnectionCallback callback) {
        if (!isLoggedIn()) {
            authenticate(new ConnectionLoginListener(service, callback));
            return;
        }
        ApiClient.request(HttpMethod.GET, "/me/connections", (HttpEntity) null,
                new ConnectionCheckCallback(service, callback));
    }

    public static Account getAccount() {
        return account;
    }

    public static boolean isLoggedIn() {
        return account != null;
    }

    public static void loadAccount() {
        // A missing key gives "", which counts as signed out, the same
        // value saveAccount writes after logout.
        String data = ContextProvider.getContext().getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE).getString("data", "");
        // Stored data that is not valid JSON leaves the user signed out instead of failing.
        if (data != null && data.length() != 0) {
            try {
                account = new Account(new JSONObject(data));
                // Restoring a saved account counts as a login, so waiting listeners receive it.
                notifyLoginListeners(null);
                return;
            } catch (JSONException e) {
            }
            account = null;
            return;
        }
    }

    /**
     * Calls the verified endpoint under the configured API base, with the identifier as a query
     * parameter; UserLookupCallback then creates the user, requests a token or ends the flow.
     */
    static void lookupUser(String identifier, boolean createIfMissing) {
        String url = ApiClient.addQueryParameter(ApiClient.appendPath(ConfigStrings.get("kGalveraAppAPIURLKey"), "verified"), "identifier", identifier);
        ApiClient.request(HttpMethod.GET, url, (HttpEntity) null,
                new UserLookupCallback(createIfMissing, identifier));
    }

    /**
     * Device-identifier login; createIfMissing lets an unknown device get a new user.
     */
    public static void login(boolean createIfMissing, LoginListener listener) {
        if (account != null) {
            listener.onLogin(account);
        } else {
            addLoginListener(listener);
            lookupUser(DeviceInfo.getIdentifier(), createIfMissing);
        }
    }

    /**
     * The signed-out state is saved before listeners run, so each sees isLoggedIn false yet still
     * gets the dropped account.
     */
    public static void logout() {
        Account previousAccount = account;
        account = null;
        saveAccount();
        CookieManager.getInstance().removeAllCookie();
        synchronized (logoutListeners) {
            ListIterator iterator = logoutListeners.listIterator();
            while (iterator.hasNext()) {
                LogoutListener listener = (LogoutListener) iterator.next();
                if (listener.onLogout(previousAccount)) {
                    iterator.remove();
                }
            }
        }
    }

    public static void removeLoginListener(LoginListener listener) {
        loginListeners.remove(listener);
    }

    public static void removeLogoutListener(LogoutListener listener) {
        logoutListeners.remove(listener);
    }

    /**
     * The response goes to VerificationResetCallback, not to the login listeners.
     */
    public static void requestPasswordReset() {
        String identifier = DeviceInfo.getIdentifier();
        String url = ApiClient.addQueryParameter(ApiClient.appendPath(ConfigStrings.get("kGalveraAppAPIURLKey"), "connect/verify/reset"), "identifier", identifier);
        ApiClient.request(HttpMethod.GET, url, (HttpEntity) null, new VerificationResetCallback());
    }

    /**
     * Same request as lookupUser for this device, but VerifiedUserCallback handles the answer.
     */
    public static void lookupVerifiedUser() {
        String identifier = DeviceInfo.getIdentifier();
        String url = ApiClient.addQueryParameter(ApiClient.appendPath(ConfigStrings.get("kGalveraAppAPIURLKey"), "verified"), "identifier", identifier);
        ApiClient.request(HttpMethod.GET, url, (HttpEntity) null, new VerifiedUserCallback());
    }

    /**
     * Writes "" when signed out, under the key loadAccount reads; commit writes synchronously.
     */
    public static void saveAccount() {
        String data = "";
        if (isLoggedIn()) {
            data = account.toJson().toString();
        }
        SharedPreferences.Editor editor = ContextProvider.getContext().getSharedPreferences(
                "EpAccountPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putString("data", data);
        editor.commit();
    }

    /**
     * Replaces any current account without a logout, so logout listeners are not called.
     */
    public static void setAccount(Account newAccount) {
        account = newAccount;
        notifyLoginListeners(null);
        saveAccount();
    }
}
