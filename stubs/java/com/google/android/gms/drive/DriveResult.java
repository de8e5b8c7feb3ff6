package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

import java.util.List;

/** Part of the Drive stand-in: the one answer type behind every Drive result interface. */
final class DriveResult implements DriveApi.MetadataBufferResult, DriveApi.DriveContentsResult,
        DriveFolder.DriveFileResult, DriveFolder.DriveFolderResult {
    private final Status status;
    MetadataBuffer buffer;
    DriveContents contents;
    DriveResource resource;

    DriveResult(Status status) {
        this.status = status;
    }

    static DriveResult of(List<DriveResource> resources) {
        DriveResult result = new DriveResult(Status.RESULT_SUCCESS);
        result.buffer = new MetadataBuffer(resources);
        return result;
    }

    static DriveResult of(DriveResource resource) {
        DriveResult result = new DriveResult(Status.RESULT_SUCCESS);
        result.resource = resource;
        return result;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public MetadataBuffer getMetadataBuffer() {
        return buffer;
    }

    @Override
    public DriveContents getDriveContents() {
        return contents;
    }

    @Override
    public DriveFile getDriveFile() {
        return (DriveFile) resource;
    }

    @Override
    public DriveFolder getDriveFolder() {
        return (DriveFolder) resource;
    }
}
