package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Google sign-in's client (play-services-auth needs the Play services app). */
public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut();
        // Complete at once here; the library's sign-out task completes later.
        return Tasks.forResult(null);
    }

    public Intent getSignInIntent() {
        return GoogleSignIn.signInIntent(options);
    }
}
