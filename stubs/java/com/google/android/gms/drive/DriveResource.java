package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Part of the Drive stand-in: a file or folder of the in-memory Drive. */
public class DriveResource {
    private static int nextId = 1;

    final DriveId driveId;
    final String title;
    final DriveFolder parent;
    final Date createdDate = new Date();
    Date modifiedDate = createdDate;
    byte[] contents = new byte[0];
    final Map<CustomPropertyKey, String> customProperties = new HashMap<>();

    DriveResource(String title, DriveFolder parent, int resourceType) {
        this.title = title;
        this.parent = parent;
        synchronized (DriveApi.RESOURCES) {
            driveId = new DriveId("drive-" + nextId++, resourceType, this);
            DriveApi.RESOURCES.add(this);
        }
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /** Removes the resource and, for a folder, everything below it. */
    public PendingResult<Status> delete(GoogleApiClient client) {
        return DriveApi.status(client, () -> DriveApi.RESOURCES.removeIf(resource -> resource.isWithin(this)));
    }

    public PendingResult<DriveApi.MetadataBufferResult> listParents(GoogleApiClient client) {
        return DriveApi.answer(client, () -> DriveResult.of(
                parent != null ? Collections.singletonList(parent) : Collections.emptyList()));
    }

    boolean isWithin(DriveResource ancestor) {
        return this == ancestor || (parent != null && parent.isWithin(ancestor));
    }
}
