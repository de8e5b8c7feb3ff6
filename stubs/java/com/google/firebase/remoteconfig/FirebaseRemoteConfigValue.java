package com.google.firebase.remoteconfig;

/** Stand-in for Firebase Remote Config's value: an activated parameter's value. */
public class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
