package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google sign-in (play-services-auth needs the Play services app). The sign-in
 * intent is answered by the sign-in screen, a host's part: RESULT_OK with the account's extras
 * (GoogleSignInAccount.EXTRA_*) signs in, with the id token and server auth code only where the
 * options asked for them. The signed-in account is kept until signOut.
 */
public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static GoogleSignInOptions requestedOptions;
    private static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = accountFromResult(data);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Sign-in was cancelled")));
        }
        return Tasks.forResult(account);
    }

    static Intent signInIntent(GoogleSignInOptions options) {
        requestedOptions = options;
        return new Intent(ACTION_SIGN_IN);
    }

    static GoogleSignInAccount accountFromResult(Intent data) {
        if (data == null || data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL) == null || requestedOptions == null) {
            return null;
        }
        signedInAccount = new GoogleSignInAccount(data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL),
                requestedOptions.idTokenClientId != null ? data.getStringExtra(GoogleSignInAccount.EXTRA_ID_TOKEN) : null,
                requestedOptions.serverClientId != null ? data.getStringExtra(GoogleSignInAccount.EXTRA_SERVER_AUTH_CODE) : null);
        return signedInAccount;
    }

    static void signOut() {
        signedInAccount = null;
    }
}
