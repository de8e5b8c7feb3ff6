package com.google.android.gms.drive;

/** Part of the Drive stand-in: the id of a file or folder of the in-memory Drive. */
public class DriveId {
    public static final int RESOURCE_TYPE_FILE = 0;
    public static final int RESOURCE_TYPE_FOLDER = 1;
    private static final String PREFIX = "DriveId:";

    private final String resourceId;
    private final int resourceType;
    private final DriveResource resource;

    DriveId(String resourceId, int resourceType, DriveResource resource) {
        this.resourceId = resourceId;
        this.resourceType = resourceType;
        this.resource = resource;
    }

    /**
     * This stub decodes only the ids of resources it still holds, so a deleted resource's id
     * throws. Drive decodes any well-formed string.
     */
    public static DriveId decodeFromString(String encoded) {
        synchronized (DriveApi.RESOURCES) {
            for (DriveResource resource : DriveApi.RESOURCES) {
                if (resource.driveId.encodeToString().equals(encoded)) {
                    return resource.driveId;
                }
            }
        }
        throw new IllegalArgumentException("Invalid DriveId: " + encoded);
    }

    public String encodeToString() {
        return PREFIX + resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public int getResourceType() {
        return resourceType;
    }

    public DriveFile asDriveFile() {
        return (DriveFile) resource;
    }

    public DriveFolder asDriveFolder() {
        return (DriveFolder) resource;
    }
}
