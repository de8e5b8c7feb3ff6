package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Part of the Drive stand-in: the opened contents of a file. Read-only contents read the stored
 * bytes; bytes written to write-only contents replace them on commit.
 */
public class DriveContents {
    private final DriveFile file;
    private final int mode;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    DriveContents(DriveFile file, int mode) {
        this.file = file;
        this.mode = mode;
    }

    public InputStream getInputStream() {
        return mode == DriveFile.MODE_READ_ONLY ? new ByteArrayInputStream(file.contents) : null;
    }

    public OutputStream getOutputStream() {
        return mode == DriveFile.MODE_WRITE_ONLY ? written : null;
    }

    public PendingResult<Status> commit(GoogleApiClient client, final MetadataChangeSet changeSet) {
        return DriveApi.status(client, () -> {
            file.contents = written.toByteArray();
            file.customProperties.putAll(changeSet.getCustomProperties());
            file.modifiedDate = new Date();
        });
    }

    /**
     * Does nothing in this stub, unlike Drive, where discard closes the contents so they can't be
     * used again.
     */
    public void discard(GoogleApiClient client) {
    }
}
