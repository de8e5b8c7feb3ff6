/*
 * Callbacks that receive either the signed-in ID token or an error message.
 */
package com.evvavio.oauth;

interface LoginListener {
    void onUserLoggedIn(String idToken);

    void onError(String errorMessage);
}
