/*
 * Starts Google sign-in from the main activity and delivers the resulting ID token, or an error
 * message, to a LoginListener. On the UI thread, login signs the client out, launches the sign-in
 * intent once sign-out completes, and registers an activity-result listener under the key
 * "GoogleAuth". When a result with the matching request code arrives, handleLogin turns the task
 * into a SignInResult. notifyListener then posts that result through a Handler created on the
 * thread that called login.
 */
package com.evvavio.oauth;

import android.content.Intent;
import android.os.Handler;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.evvavio.plotagonactivities.EvvavioMainActivityWrapper;

public class GoogleAuth {

    /**
     * The same request code launches the sign-in activity and identifies its result among all the
     * results the activity forwards.
     */
    private static final int RC_SIGN_IN = 99;

    public static void login(String clientId, LoginListener listener) {
        EvvavioMainActivityWrapper mainActivityWrapper =
                EvvavioMainActivityWrapper.getInstance();
        Handler handler = new Handler();
        mainActivityWrapper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(clientId).build();

                GoogleSignInClient mGoogleSignInClient =
                        GoogleSignIn.getClient(mainActivityWrapper, gso);

                // The sign-in intent starts in onComplete, which runs whether or not sign-out
                // succeeded, so a failed sign-out still leads to the sign-in screen.
                mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        mainActivityWrapper.startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                });

                EvvavioMainActivityWrapper.ActivityResultListener activityResultListener =
                        new EvvavioMainActivityWrapper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        if (requestCode == RC_SIGN_IN) {
                            Task<GoogleSignInAccount> task =
                                    GoogleSignIn.getSignedInAccountFromIntent(data);
                            handleLogin(handler, listener, task);
                            // Results with other request codes are ignored and leave the listener
                            // registered; only the matching result removes it.
                            mainActivityWrapper.unregisterOnResultListener("GoogleAuth");
                        }
                    }
                };
                mainActivityWrapper.registerOnResultListener("GoogleAuth", activityResultListener);
            }
        });
    }

    private static void notifyListener(Handler handler, LoginListener listener, SignInResult result) {
        handler.post(() -> {
            if (result.hasError()) {
                listener.onError(result.getErrorMessage());
            } else {
                listener.onUserLoggedIn(result.getIdToken());
            }
        });
    }

    private static void handleLogin(Handler handler,
                                    LoginListener listener,
                                    Task<GoogleSignInAccount> completedTask) {
        String errorMessage;
        String idToken;

        try {
            // getResult rethrows a failed sign-in as ApiException, whose message becomes the
            // error; on success, no message is set.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            idToken = account.getIdToken();
            errorMessage = null;
        } catch (ApiException e) {
            idToken = null;
            errorMessage = e.getLocalizedMessage();
        }

        SignInResult result = new SignInResult(idToken, errorMessage);
        notifyListener(handler, listener, result);
    }

    public static class SignInResult {
        private final String idToken;
        private final String errorMessage;

        public SignInResult(String idToken, String errorMessage) {
            this.idToken = idToken;
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getIdToken() {
            return idToken;
        }

        /**
         * A result counts as failed only when an error message is present, whatever idToken holds.
         */
        public boolean hasError() {
            return errorMessage != null;
        }
    }
}
