/*
 * Runs a Google sign-in through the host activity and delivers the outcome either to native code
 * or to a thread blocked in loginSync. login builds a GoogleApiClient from a client id and a JSON
 * array of scope strings, then starts the sign-in intent. onActivityResult stores the account's
 * email, ID token and server auth code and connects the client, and onConnected then hands the
 * result on. Connection failures go through a resolution activity or become a cancelled sign-in.
 * The resultCallback field chooses the route: when set, the result goes to the waiting loginSync;
 * when null, JSON or an empty string goes to onLoginCompletedCallback.
 */
package com.evvavio.googleintegration.sso;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.evvavio.plotagonactivities.EvvavioMainActivityWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuth implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, EvvavioMainActivityWrapper.ActivityResultListener {
    private static final String TAG = GoogleAuth.class.getSimpleName();
    private final static String LISTENER_KEY = GoogleAuth.class.getSimpleName();

    /**
     * Passed to startActivityForResult and startResolutionForResult; onActivityResult dispatches
     * on these two codes and ignores any other code it receives.
     */
    private static final int REQUEST_CODE_SIGN_IN = 4;
    private static final int REQUEST_CODE_CONNECTION_FAILED = 8;

    private final EvvavioMainActivityWrapper activity;
    private GoogleApiClient apiClient;
    /**
     * Set by createApiClient when the scopes include the Drive app folder scope. It decides
     * whether Drive.API is added, whether a server auth code is requested, and whether onConnected
     * signs out again.
     */
    private boolean hasDrive = false;

    /**
     * Non-null only while a loginSync call is waiting.
     */
    private InternalResultCallback resultCallback;
    private String idToken;
    private String authCode;
    private String accountName;

    public GoogleAuth()
    {
        activity = EvvavioMainActivityWrapper.getInstance();
        // Registered with the shared wrapper so that the sign-in and resolution results come back
        // to onActivityResult.
        activity.registerOnResultListener(LISTENER_KEY, this);
    }

    /**
     * Creates a fresh client on every call, after disconnecting the earlier one. The sign-in
     * intent is started on the UI thread, and the flow continues in onActivityResult and ends in
     * onConnected.
     */
    public void login(String clientId, String scopesAsJson)
    {
        // The old client's callbacks also point at this object, so it is disconnected before the
        // field is replaced.
        if (apiClient != null)
        {
            apiClient.disconnect();
        }
        apiClient = createApiClient(clientId, scopesAsJson);

        // The Runnable reads the apiClient field when it runs, so if a second login replaces the
        // client first, the intent is built for the newer client.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent signIn = Auth.GoogleSignInApi.getSignInIntent(apiClient);
                activity.startActivityForResult(signIn, REQUEST_CODE_SIGN_IN);
            }
        });
    }

    /**
     * The callback stays set until loginSync has its result; later logins report through
     * onLoginCompletedCallback.
     */
    private void login(String clientId, String scopesAsJson, InternalResultCallback resultCallback)
    {
        this.resultCallback = resultCallback;
        login(clientId, scopesAsJson);
    }

    /**
     * Blocks the calling thread, checking every 500 ms, until onConnected or a failed sign-in or
     * connection adds a result. Interrupts are logged and the wait continues. Only the first
     * result is returned.
     */
    public SyncLoginResult loginSync(String clientId, String scopesAsJson)
    {
        // Added to on the UI thread while this thread polls it.
        final List<SyncLoginResult> results = Collections.synchronizedList(new ArrayList<SyncLoginResult>());
        login(clientId, scopesAsJson, new InternalResultCallback() {
            @Override
            public void onResult(SyncLoginResult result) {
                results.add(result);
            }
        });

        while (results.isEmpty())
        {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        resultCallback = null;
        return results.get(0);
    }

    public void logout()
    {
        // Does nothing when no client exists or the client is not connected, for example after a
        // failed sign-in.
        if (apiClient != null && apiClient.isConnected())
        {
            Auth.GoogleSignInApi.signOut(apiClient);
            apiClient.disconnect();
        }
    }

    private GoogleApiClient createApiClient(String clientId, String scopesAsJson)
    {
        // scopesAsJson must hold at least one scope, because an empty list makes remove(0) throw
        // IndexOutOfBoundsException. The first scope is split off because requestScopes takes one
        // Scope plus varargs: ["a","b","c"] gives scope "a" and scopeArray ["b","c"].
        List<Scope> scopes = getScopeList(scopesAsJson);
        hasDrive = scopes.contains(Drive.SCOPE_APPFOLDER);
        Scope scope = scopes.remove(0);
        Scope[] scopeArray = scopes.toArray(new Scope[]{});

        // The server auth code is only requested when the Drive app folder scope is not present.
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder()
                .requestScopes(scope, scopeArray)
                .requestProfile()
                .requestEmail()
                .requestIdToken(clientId);
        if (!hasDrive)
        {
            optionsBuilder.requestServerAuthCode(clientId);
        }
        GoogleSignInOptions options = optionsBuilder.build();

        // This object is registered for both connection callbacks, and Drive.API is added only
        // when hasDrive is true.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);

        if (hasDrive)
        {
            builder.addApi(Drive.API);
        }

        return builder.build();
    }

    /**
     * On a JSON error the stack trace is printed and the scopes parsed so far are returned; an
     * unparsable string gives an empty list.
     */
    private List<Scope> getScopeList(String scopesAsJson)
    {
        List<Scope> scopes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(scopesAsJson);
            for(int i = 0 ; i < array.length(); i++)
            {
                scopes.add(new Scope(array.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return scopes;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The sync path receives the account name and the connected client, while the native path
        // receives only the ID token and auth code as JSON.
        if (resultCallback != null)
        {
            resultCallback.onResult(new SyncLoginResult(idToken, accountName, apiClient, true));
        }
        else
        {
            String result = getLoginResultAsJson(idToken, authCode);
            onLoginCompletedCallback(result);
        }
        // Without Drive the account is signed out once the tokens have been delivered. With Drive
        // it stays signed in on the client that was returned.
        if (!hasDrive) {
            Auth.GoogleSignInApi.signOut(apiClient);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * A started resolution comes back as REQUEST_CODE_CONNECTION_FAILED and reconnects if it
     * succeeded. An error dialog, a failed resolution launch or a cancelled resolution reports a
     * failed sign-in.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Connection Failed");
        if (!connectionResult.hasResolution())
        {
            Log.d(TAG, "No resolution for connectionfailure: " + connectionResult.getErrorMessage());
            // The dialog uses request code 0, so its result is not handled here. The failure is
            // reported straight away rather than when the dialog closes.
            GoogleApiAvailability.getInstance().getErrorDialog(activity, connectionResult.getErrorCode(), 0).show();
            // Reuses the cancelled branch of onActivityResult, so every failure is reported the
            // same way: a failed SyncLoginResult or an empty string.
            onActivityResult(REQUEST_CODE_SIGN_IN, Activity.RESULT_CANCELED, null);
        }
        else
        {
            try {
                Log.d(TAG, "Trying resolution for connectionfailure: " + connectionResult.getErrorMessage());
                connectionResult.startResolutionForResult(activity, REQUEST_CODE_CONNECTION_FAILED);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Exception while starting resolution activity", e);
                onActivityResult(REQUEST_CODE_SIGN_IN, Activity.RESULT_CANCELED, null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_SIGN_IN)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // Success needs both isSuccess and a non-null account. A cancelled or unsuccessful
                // result falls through to the failure report below.
                if (result.isSuccess() && result.getSignInAccount() != null)
                {
                    GoogleSignInAccount account = result.getSignInAccount();
                    accountName = account.getEmail();
                    idToken = account.getIdToken();
                    authCode = account.getServerAuthCode(); // Will be null if hasDrive is true
                    // The early return skips the failure report; the flow continues in
                    // onConnected, or in onConnectionFailed if the connection fails.
                    apiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                    return;
                }

            }
            Log.d(TAG, "Could not sign in with google");

            if (resultCallback != null)
            {
                resultCallback.onResult(new SyncLoginResult(null, null, null, false));
            }
            else {
                // On the native path an empty string marks failure, while success sends a JSON
                // object.
                onLoginCompletedCallback("");
            }
        }
        else if (requestCode == REQUEST_CODE_CONNECTION_FAILED)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // After a successful resolution the same client is reconnected, and its token
                // fields still hold the values from the earlier sign-in.
                apiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
            else
            {
                onActivityResult(REQUEST_CODE_SIGN_IN, Activity.RESULT_CANCELED, null);
            }
        }
    }

    /**
     * Returns the object pretty-printed with an indent of 4. Android's JSONObject.put with a null
     * value removes the key, so with Drive (null authCode) the JSON holds only "idToken". If
     * serialization fails, an empty string is returned, which is the same value that marks
     * failure.
     */
    private String getLoginResultAsJson(String idToken, String authCode)
    {
        JSONObject object = new JSONObject();
        try {
            object.put("idToken", idToken);
            object.put("authCode", authCode);
            return object.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Implemented in native code through JNI. It receives the login JSON on success and an empty
     * string on failure.
     */
    public native void onLoginCompletedCallback(String information);

    /**
     * Implemented only by loginSync, which collects the results into its list.
     */
    interface InternalResultCallback
    {
        void onResult(SyncLoginResult result);
    }

    /**
     * A non-static inner class, so instances are only created by a GoogleAuth. A failed result has
     * null token, name and client.
     */
    public class SyncLoginResult
    {
        private final String idToken;
        private final String accountName;
        private final GoogleApiClient apiClient;
        private final boolean success;

        SyncLoginResult(String idToken, String accountName, GoogleApiClient apiClient, boolean success)
        {
            this.idToken = idToken;
            this.accountName = accountName;
            this.apiClient = apiClient;
            this.success = success;
        }

        public String getIdToken() {
            return idToken;
        }

        public String getAccountName() {
            return accountName;
        }

        public GoogleApiClient getApiClient() {
            return apiClient;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
