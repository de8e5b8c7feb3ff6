package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.ArrayList;
import java.util.List;

/** Part of the Drive stand-in: a folder of the in-memory Drive. */
public class DriveFolder extends DriveResource {
    DriveFolder(String title, DriveFolder parent) {
        super(title, parent, DriveId.RESOURCE_TYPE_FOLDER);
    }

    /**
     * This stub ignores the contents and the change set's custom properties, so the new file
     * starts empty. Drive stores both.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, final MetadataChangeSet changeSet, DriveContents contents) {
        return DriveApi.answer(client, () -> DriveResult.of(new DriveFile(changeSet.getTitle(), this)));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, final MetadataChangeSet changeSet) {
        return DriveApi.answer(client, () -> DriveResult.of(new DriveFolder(changeSet.getTitle(), this)));
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        return DriveApi.answer(client, () -> {
            List<DriveResource> children = new ArrayList<>();
            synchronized (DriveApi.RESOURCES) {
                for (DriveResource resource : DriveApi.RESOURCES) {
                    if (resource.parent == this) {
                        children.add(resource);
                    }
                }
            }
            return DriveResult.of(children);
        });
    }

    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }
}
