package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google sign-in through a GoogleApiClient (play-services-auth needs the Play
 * services app).
 */
public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return GoogleSignIn.signInIntent((GoogleSignInOptions) client.getApiOptions(Auth.GOOGLE_SIGN_IN_API));
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = GoogleSignIn.accountFromResult(data);
        return new GoogleSignInResult(account);
    }

    /**
     * The client is ignored here; the library runs the sign-out through it.
     */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        GoogleSignIn.signOut();
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
