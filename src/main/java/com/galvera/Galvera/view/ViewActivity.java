/*
 * Builds the start URL from the launch extras, shows it in a WebView and watches navigation for
 * the redirect_uri. At that point AUTH trades the code for a token through ApiClient, while
 * ADD_CONNECTION ends at once. Every path ends in finishWithResult, which hands the code to
 * ViewLauncher under the launch's request number and closes the activity.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.HttpMethod;
import com.galvera.Galvera.communication.api.RequestCallback;
import com.galvera.Galvera.config.ConfigStrings;

/**
 * The AUTH and ADD_CONNECTION web view. At the redirect_uri it ends with 2, or 1 on failure; Back gives 0.
 */
public final class ViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        final String redirectUri = extras.getString("redirect_uri");
        // Any type other than AUTH, including a missing one, takes the ADD_CONNECTION branch.
        final boolean auth = ViewType.AUTH.name().equals(extras.getString("type"));
        String url = auth
                ? ApiClient.addQueryParameter(ConfigStrings.get("kGalveraAuthorizeURLKey"), "client_id", extras.getString("client_id"))
                : ApiClient.appendPath(ConfigStrings.get("kGalveraAppAPIURLKey"), "connect/" + extras.getString("service"));
        url = ApiClient.addQueryParameter(url, "redirect_uri", redirectUri);
        url = auth ? ApiClient.addQueryParameter(url, "response_type", "code")
                : ApiClient.addQueryParameter(url, "access_token", AccountManager.getAccount().getAccessToken());
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URLs starting with redirect_uri are handled here; returning false lets the
                // WebView load every other page itself.
                if (!url.startsWith(redirectUri)) {
                    return false;
                }
                Uri uri = Uri.parse(url);
                // An error parameter wins over a code, for both types.
                if (uri.getQueryParameter("error") != null) {
                    finishWithResult(1, null);
                } else if (auth) {
                    exchangeCode(uri.getQueryParameter("code"), extras);
                } else {
                    finishWithResult(2, null);
                }
                // Returning true keeps the WebView from loading the redirect URL itself.
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(url);
    }

    // Trades the code for the token response, which AuthResultHandler reads from bundle "data".
    private void exchangeCode(String code, Bundle extras) {
        JSONObject grantRequest = new JSONObject();
        try {
            grantRequest.put("grant_type", "authorization_code");
            grantRequest.put("code", code);
            // A key missing from the extras is put as null, which JSONObject.put treats as
            // removing it.
            for (String key : new String[] {"client_id", "client_secret", "redirect_uri"}) {
                grantRequest.put(key, extras.getString(key));
            }
        } catch (JSONException e) {
        }
        // A plain RequestCallback, so onResult gets the response text as a String, and the cast
        // below holds.
        ApiClient.request(HttpMethod.POST, ConfigStrings.get("kGalveraAccessTokenURLKey"), grantRequest,
                new RequestCallback() {
                    @Override
                    public void onError(Exception exception) {
                        // Any transport failure or HTTP status of 400 or more reports code 1.
                        finishWithResult(1, null);
                    }

                    @Override
                    public void onProgress(long progress) {
                    }

                    @Override
                    public void onResult(Object result) {
                        Bundle bundle = new Bundle();
                        bundle.putString("data", (String) result);
                        finishWithResult(2, bundle);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        finishWithResult(0, null);
    }

    private void finishWithResult(int resultCode, Bundle bundle) {
        // A missing request extra reads 0, which ViewLauncher never registers, so the result is
        // dropped.
        ViewLauncher.deliverResult(getIntent().getIntExtra("request", 0), resultCode, getIntent(), bundle);
        finish();
    }
}
