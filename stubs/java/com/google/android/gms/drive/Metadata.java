package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Part of the Drive stand-in: the metadata of a file or folder of the in-memory Drive. */
public class Metadata {
    private final DriveResource resource;

    Metadata(DriveResource resource) {
        this.resource = resource;
    }

    public String getTitle() {
        return resource.title;
    }

    public DriveId getDriveId() {
        return resource.driveId;
    }

    public boolean isFolder() {
        return resource instanceof DriveFolder;
    }

    public Date getModifiedDate() {
        return resource.modifiedDate;
    }

    public Map<CustomPropertyKey, String> getCustomProperties() {
        return new HashMap<>(resource.customProperties);
    }

    /** Whether the resource's parent is the folder with that id (for the PARENTS filter). */
    public boolean hasParent(DriveId folderId) {
        return resource.parent != null && resource.parent.driveId == folderId;
    }
}
