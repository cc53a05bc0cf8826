/*
 * Runs AccountManager's static API end to end under Robolectric against ApiServer, started once on
 * a free local port. Listeners record their events in lists, and await pumps the main looper until
 * the expected event arrives. startedView and follow play a person's part in ViewActivity: they
 * request its page on the server and hand the redirect back.
 */
package com.galvera.Galvera.account;

import static com.galvera.Galvera.account.AccountManager.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.*;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.*;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowApplication;

import com.galvera.Galvera.communication.ContextProvider;
import com.galvera.Galvera.config.*;
import com.galvera.Galvera.view.ViewActivity;

/** Each account feature through AccountManager against the stand-in server, started in-process. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    /**
     * Static, so the server starts once for the whole class and setUp reuses it.
     */
    static String base;
    static int devices;
    /**
     * JUnit makes a new instance per test, so each test gets its own ANDROID_ID, such as
     * "device-3", that the server has no user for yet.
     */
    String device = "device-" + ++devices;

    static class Recorder extends ArrayList<Object> implements LoginListener {
        /**
         * false by default: both methods then return true, and the recorder is removed after its
         * first event.
         */
        boolean keep;

        public boolean onLogin(Account account) { add(account); return !keep; }
        public boolean onError(Exception exception) { add(exception); return !keep; }
    }

    static class Connection extends ArrayList<Object> implements ConnectionCallback {
        public void onConnected() { add("connected"); }
        public void onError(Exception exception) { add(exception); }
    }

    @Before
    public void setUp() throws Exception {
        base = base != null ? base : "http://127.0.0.1:" + stubs.ApiServer.start(0).getAddress().getPort();
        ContextProvider.setContext(getApplication());
        ConfigStrings.set("kGalveraAPIURLKey", base);
        ConfigStrings.set("kGalveraAppAPIURLKey", base);
        ConfigStrings.set("kGalveraAccessTokenURLKey", base + "/oauth/token");
        ConfigStrings.set("kGalveraAuthorizeURLKey", base + "/oauth/authorize");
        ClientConfig.clientId = "app";
        ClientConfig.clientSecret = "secret";
        ClientConfig.redirectUri = "x-galvera://auth";
        // Clears any account left signed in by an earlier test; the field is reachable because the
        // test shares AccountManager's package.
        AccountManager.account = null;
        Settings.Secure.putString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; idle runs what ApiClient posted to the
        // main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Object await(ArrayList<Object> events, int size) throws InterruptedException {
        await(() -> events.size() >= size);
        // Returns the size-th event, not the latest: await(events, 2) gives the second event even
        // if more have arrived.
        return events.get(size - 1);
    }

    static Account deviceLogin(boolean createIfMissing) throws InterruptedException {
        Recorder recorder = new Recorder();
        login(createIfMissing, recorder);
        // Casts the first event, so a login error fails the test with ClassCastException, while a
        // null account passes through.
        return (Account) await(recorder, 1);
    }

    static SharedPreferences saved() {
        return getApplication().getSharedPreferences("EpAccountPrefsFile", 0);
    }

    static ShadowApplication app() {
        return shadowOf(getApplication());
    }

    // Requests an API path without following a redirect; gives its Location.
    static String visit(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Not following the redirect keeps the Location header readable; the request is also used
        // for its effect on the server, such as linking or verifying.
        connection.setInstanceFollowRedirects(false);
        return connection.getHeaderField("Location");
    }

    static WebView startedView() throws InterruptedException {
        await(() -> app().peekNextStartedActivity() != null);
        // setup runs onCreate with the recorded intent, so the WebView has already loaded the URL
        // that ViewActivity built.
        Activity activity = Robolectric.buildActivity(ViewActivity.class, app().getNextStartedActivity()).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    // The person's part: open the loaded page, and hand its redirect back.
    static void follow(WebView view, String entered) throws Exception {
        // Drops the base from the loaded URL, appends the entered query text and sends that to the
        // server, then passes the redirect to the WebViewClient; true means the activity handled
        // it.
        String location = visit(shadowOf(view).getLastLoadedUrl().substring(base.length()) + entered);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location));
    }

    @Test
    public void deviceLoginCreatesUserAndSavesAccount() throws Exception {
        Account account = deviceLogin(true);
        assertEquals("user" + account.getUser().getId(), account.getUser().getUsername());
        assertEquals(account.toJson().toString(), saved().getString("data", null));
        assertEquals("[basic]", account.scopes.toString());
    }

    @Test
    public void deviceLoginOfKnownUnverifiedDeviceCreatesNoUser() throws Exception {
        String id = deviceLogin(true).getUser().getId();
        AccountManager.account = null;
        // With createIfMissing false, the same device must resolve to the user created first.
        assertEquals(id, deviceLogin(false).getUser().getId());
    }

    @Test
    public void keptAccountLoadsBackAndUnparsableDataSignsOut() throws Exception {
        String kept = deviceLogin(true).toJson().toString();
        AccountManager.account = null;
        loadAccount();
        assertEquals(kept, getAccount().toJson().toString());
        // Unparsable saved data must leave the manager signed out rather than throw.
        saved().edit().putString("data", "{oops").commit();
        AccountManager.account = null;
        loadAccount();
        assertFalse(isLoggedIn());
    }

    @Test
    public void logoutTellsListenersAndSavesEmpty() throws Exception {
        Account account = deviceLogin(true);
        Recorder recorder = new Recorder();
        addLogoutListener(recorder::add);
        logout();
        assertEquals(account, recorder.get(0));
        assertFalse(isLoggedIn());
        assertEquals("", saved().getString("data", null));
    }

    @Test
    public void lookupBranchesAndListenerRemoval() throws Exception {
        assertNull(deviceLogin(false)); // unknown device, nothing created: onLogin with no account
        Recorder kept = new Recorder();
        kept.keep = true;
        Recorder removed = new Recorder();
        addLoginListener(kept);
        addLoginListener(removed);
        // Calls the callbacks directly. removed keeps only the first resulting event because it
        // returns true, while kept also gets the 401 error caused by the bad token.
        new UserLookupCallback(false, device).onResult(new JSONObject("{\"found\":true}"));
        new PasswordGrantCallback().onResult(new JSONObject("{\"access_token\":\"bad\",\"scope\":\"basic\"}"));
        assertTrue(((Exception) await(kept, 2)).getMessage().contains("401"));
        removeLoginListener(kept);
        assertEquals(1, removed.size());
    }

    @Test
    public void webSignInThroughAuthView() throws Exception {
        String username = deviceLogin(true).getUser().getUsername();
        logout();
        Recorder recorder = new Recorder();
        authenticate(recorder);
        follow(startedView(), "&username=" + username);
        assertEquals(username, ((Account) await(recorder, 1)).getUser().getUsername());
        assertEquals("[basic]", getAccount().scopes.toString());
        assertEquals(getAccount().toJson().toString(), saved().getString("data", null));
    }

    @Test
    public void authenticateWhenSignedInOpensNoView() throws Exception {
        Account account = deviceLogin(true);
        Recorder recorder = new Recorder();
        authenticate(recorder);
        // Read without await: the existing account must reach the listener at once, and no view
        // may start.
        assertEquals(account, recorder.get(0));
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void authCanceledFailedAndTokenlessReachOnError() throws Exception {
        Recorder recorder = new Recorder();
        authenticate(recorder);
        ((Activity) startedView().getContext()).onBackPressed();
        authenticate(recorder);
        follow(startedView(), "&username=nobody");
        Bundle bundle = new Bundle();
        bundle.putString("data", "{\"scope\":\"basic\"}");
        addLoginListener(recorder);
        // The third outcome is a success code whose data lacks access_token. The recorder is added
        // again because it removed itself after the canceled and failed outcomes.
        new AuthResultHandler().onActivityResult(2, null, bundle);
        assertEquals("Auth canceled", ((Exception) recorder.get(0)).getMessage());
        assertTrue(((Exception) recorder.get(1)).getMessage().startsWith("Auth failed"));
        assertTrue(recorder.get(2) instanceof JSONException);
    }

    @Test
    public void linkedServiceIsConnected() throws Exception {
        // Links the service as "Music" and then checks "music", so the test expects the match to
        // ignore case and open no view.
        visit("/connect/Music?redirect_uri=x-galvera://connection&access_token=" + deviceLogin(true).getAccessToken());
        Connection connection = new Connection();
        checkServiceConnection("music", connection);
        assertEquals("connected", await(connection, 1));
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void unlinkedServiceIsAddedThroughView() throws Exception {
        // Built before the check, so the same token can read the server's list afterward.
        URL connections = new URL(base + "/me/connections?access_token=" + deviceLogin(true).getAccessToken());
        Connection connection = new Connection();
        checkServiceConnection("photos", connection);
        // Empty entered text loads the connect page unchanged, which links the service and
        // redirects.
        follow(startedView(), "");
        assertEquals("connected", await(connection, 1));
        assertEquals("[{\"service\":\"photos\"}]", new String(connections.openStream().readAllBytes()));
    }

    @Test
    public void signedOutCheckSignsInFirstThenChecksOnce() throws Exception {
        String username = deviceLogin(true).getUser().getUsername();
        logout();
        Connection connection = new Connection();
        checkServiceConnection("video", connection);
        follow(startedView(), "&username=" + username);
        // After sign-in, the rerun check opens an ADD_CONNECTION view for the same service; the
        // callback has not been called yet, and no third view starts.
        await(() -> app().peekNextStartedActivity() != null);
        assertEquals("video", app().getNextStartedActivity().getStringExtra("service"));
        assertTrue(connection.isEmpty());
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void skippedEntriesAndBackOnAddConnectionView() throws Exception {
        deviceLogin(true);
        Connection connection = new Connection();
        // Entries that are not objects or lack "service" are skipped: the first list still finds
        // music, while the second finds none and opens the view.
        new ConnectionCheckCallback("music", connection).onResult(new JSONArray("[1,{\"name\":\"music\"},{\"service\":\"music\"}]"));
        new ConnectionCheckCallback("music", connection).onResult(new JSONArray("[1,{\"name\":\"music\"}]"));
        ((Activity) startedView().getContext()).onBackPressed();
        assertEquals("connected", connection.get(0));
        assertEquals("Add connection canceled", ((Exception) connection.get(1)).getMessage());
    }

    @Test
    public void passwordResetSignsInAgainAndUnknownDeviceFails() throws Exception {
        Recorder recorder = new Recorder();
        recorder.keep = true;
        addLoginListener(recorder);
        requestPasswordReset();
        assertTrue(((Exception) await(recorder, 1)).getMessage().contains("404"));
        String id = deviceLogin(true).getUser().getId();
        logout();
        visit("/connect/verify?identifier=" + device);
        requestPasswordReset();
        // The second event is deviceLogin's own sign-in, which the kept recorder also sees; the
        // third is the sign-in after the reset.
        assertEquals(id, ((Account) await(recorder, 3)).getUser().getId());
        removeLoginListener(recorder);
    }

    @Test
    public void verifiedLookupLogsInVerifiedAndRejectsUnverified() throws Exception {
        deviceLogin(true);
        Recorder recorder = new Recorder();
        recorder.keep = true;
        addLoginListener(recorder);
        lookupVerifiedUser();
        // The device was just created and is not verified, so the lookup rejects it; after the
        // verify request it signs in.
        assertEquals("User is not verified", ((Exception) await(recorder, 1)).getMessage());
        visit("/connect/verify?identifier=" + device);
        lookupVerifiedUser();
        assertEquals(getAccount(), await(recorder, 2));
        removeLoginListener(recorder);
    }
}
