package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.HashMap;
import java.util.Map;

/** Part of the Drive stand-in: a title and custom properties to set on a file or folder. */
public class MetadataChangeSet {
    private final String title;
    private final Map<CustomPropertyKey, String> customProperties;

    private MetadataChangeSet(Builder builder) {
        title = builder.title;
        customProperties = new HashMap<>(builder.customProperties);
    }

    public String getTitle() {
        return title;
    }

    Map<CustomPropertyKey, String> getCustomProperties() {
        return customProperties;
    }

    public static class Builder {
        private String title;
        private final Map<CustomPropertyKey, String> customProperties = new HashMap<>();

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            customProperties.put(key, value);
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
