/*
 * Forwards each new Firebase device token to native code through deviceTokenChangedCallback, after
 * logging it.
 */
package com.evvavio.firebasemessaging;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class EvvavioFirebaseMessagingService extends FirebaseMessagingService
{

    /**
     * Loads the native library at class initialization, before any native method runs.
     */
    static
    {
        System.loadLibrary("NativeEventHandler");
    }

    @Override
    public void onNewToken(String token)
    {
        Log.d("FirebaseService", "Got device token: " + token);
        deviceTokenChangedCallback(token);
    }


    native void deviceTokenChangedCallback(final String deviceToken);
}
