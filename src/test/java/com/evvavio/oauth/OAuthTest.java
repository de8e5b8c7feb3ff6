/*
 * Checks both login flows against one LoginListener, which records its calls in order in heard.
 * Apple login runs in a dialog holding a WebView, and the test steers it by calling the client's
 * shouldOverrideUrlLoading directly. Google login starts an activity for result from the main
 * activity, and the test answers that activity.
 */
package com.evvavio.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvavio.plotagonactivities.EvvavioMainActivityWrapper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
    private EvvavioMainActivityWrapper main;
    private final List<String> heard = new ArrayList<>();
    private final LoginListener listener = new LoginListener() {
        @Override
        public void onUserLoggedIn(String idToken) {
            heard.add("token " + idToken);
        }

        @Override
        public void onError(String errorMessage) {
            heard.add("error " + errorMessage);
        }
    };

    @Before
    public void setUp() {
        // Google sign-in needs a running main activity to start its intent from.
        main = Robolectric.buildActivity(EvvavioMainActivityWrapper.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private WebView appleLogin() {
        AppleAuth.login("https://appleid.example/auth", listener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The WebView is the first child of the dialog's content view.
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void appleLoginEndsOnlyAtTheCallbackUrl() {
        WebView web = appleLogin();
        assertEquals("https://appleid.example/auth", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Any other page is left to the WebView to load; the dialog stays open and nothing is
        // reported.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://appleid.example/next"));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of(), heard);
        // Once the looper runs, the callback URL closes the dialog and its id_token query
        // parameter is reported as the token.
        client.shouldOverrideUrlLoading(web, "https://app.example/oauth2callback?id_token=apple-token&code=1");
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        web = appleLogin();
        // A callback URL with error=denied and no id_token reports a fixed error message instead.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.example/oauth2callback?error=denied");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("token apple-token", "error Problems with apple sign in"), heard);
    }

    private void answerGoogleSignIn(int resultCode, Intent data) {
        GoogleAuth.login("client-id", listener);
        // Idling first lets the sign-in intent be started before it is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // This login uses request code 99.
        assertEquals(99, started.requestCode);
        shadowOf(main).receiveResult(started.intent, resultCode, data);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void googleLoginGivesTheIdTokenOrAnError() {
        answerGoogleSignIn(Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "ann@example.com")
                .putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, "google-token"));
        // A cancelled result with no data is reported as an error whose message begins with 16 and
        // a colon.
        answerGoogleSignIn(Activity.RESULT_CANCELED, null);
        assertEquals(2, heard.size());
        assertEquals("token google-token", heard.get(0));
        assertTrue(heard.get(1), heard.get(1).startsWith("error 16: "));
    }
}
