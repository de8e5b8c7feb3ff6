package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/** Part of the Drive stand-in: a file of the in-memory Drive. */
public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    DriveFile(String title, DriveFolder parent) {
        super(title, parent, DriveId.RESOURCE_TYPE_FILE);
    }

    /**
     * This stub ignores the listener, while Drive reports download progress to it.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, final int mode, DownloadProgressListener listener) {
        return DriveApi.answer(client, () -> {
            DriveResult result = DriveResult.of(this);
            result.contents = new DriveContents(this, mode);
            return result;
        });
    }

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
