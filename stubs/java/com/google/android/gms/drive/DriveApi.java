package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Stand-in for the Google Drive Android API's entry point. The Drive lives in memory: an app
 * folder and the folders and files made under it, in creation order. Every call answers at once
 * through a PendingResult, and fails with a non-success Status when the client is not connected.
 */
public class DriveApi {
    static final List<DriveResource> RESOURCES = new ArrayList<>();
    private static final DriveFolder APP_FOLDER = new DriveFolder("AppData", null);

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return APP_FOLDER;
    }

    /** Resources under the app folder that match every filter; newest first with a sort order. */
    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, final Query query) {
        return answer(client, () -> {
            List<DriveResource> matches = new ArrayList<>();
            synchronized (RESOURCES) {
                for (DriveResource resource : RESOURCES) {
                    if (resource != APP_FOLDER && matchesAll(query.getFilters(), new Metadata(resource))) {
                        matches.add(resource);
                    }
                }
            }
            if (query.getSortOrder() != null) {
                Collections.reverse(matches);
            }
            return DriveResult.of(matches);
        });
    }

    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return status(client, () -> { });
    }

    private static boolean matchesAll(List<Filter> filters, Metadata metadata) {
        for (Filter filter : filters) {
            if (!filter.matches(metadata)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    static <R extends Result> PendingResult<R> answer(GoogleApiClient client, Supplier<DriveResult> work) {
        DriveResult result = client.isConnected() ? work.get() : new DriveResult(notConnected());
        return new PendingResult<>((R) result);
    }

    static PendingResult<Status> status(GoogleApiClient client, Runnable work) {
        if (!client.isConnected()) {
            return new PendingResult<>(notConnected());
        }
        synchronized (RESOURCES) {
            work.run();
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private static Status notConnected() {
        return new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "GoogleApiClient is not connected");
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }
}
