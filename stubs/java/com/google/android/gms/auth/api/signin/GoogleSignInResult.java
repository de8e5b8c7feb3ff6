package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** Stand-in for Google sign-in's result (play-services-auth needs the Play services app). */
public class GoogleSignInResult implements Result {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    @Override
    public Status getStatus() {
        // Any failure reads as CANCELED here; the library gives the actual failure status.
        return account != null ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.CANCELED);
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
