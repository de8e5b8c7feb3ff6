package com.google.android.gms.drive.metadata;

/** Part of the Drive stand-in: a custom property's key, equal by name and visibility. */
public class CustomPropertyKey {
    private final String key;
    private final int visibility;

    public CustomPropertyKey(String key, int visibility) {
        this.key = key;
        this.visibility = visibility;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CustomPropertyKey
                && ((CustomPropertyKey) other).key.equals(key)
                && ((CustomPropertyKey) other).visibility == visibility;
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + visibility;
    }
}
