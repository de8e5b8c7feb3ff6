/*
 * Keeps the app's Drive app folder and the local root in step. It creates and deletes Drive files
 * by bare name, queries titles, downloads files that are newer, and uploads local files tagged
 * with their last-modified millis. requestFiles encodes each hit as "driveId%===title%===millis".
 * downloadFiles parses that form and compares the millis against the local file's lastModified, so
 * both sides use epoch milliseconds. Most Drive calls block on await, which Play services forbids
 * on the main thread, so these methods must run on a background thread.
 */
package com.evvavio.googleintegration.drive.FileHandling;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.evvavio.googleintegration.drive.Util.FileUtil;
import com.evvavio.googleintegration.drive.Util.GoogleDriveUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GoogleFileHandler extends BaseFileHandler implements SyncableRepository
{
    private static final String TAG = GoogleFileHandler.class.getSimpleName();
    /**
     * 60,000 ms, the minimum gap between two Drive sync requests.
     */
    private static final long ONE_MINUTE_IN_MILLIS = 1 * 60 * 1000;
    /**
     * Joins the fields of a requestFiles entry. downloadFiles splits on it as a regex, and these
     * characters have no special meaning there, so the split is literal.
     */
    private static final String SEPARATOR = "%===";

    private final Activity activity;
    private final GoogleApiClient apiClient;
    private final String accountName;
    private final String appName;
    /**
     * Holds the local lastModified millis that sync writes. requestFiles reads it back in
     * preference to Drive's own modified date.
     */
    private static final CustomPropertyKey MODIFIED_MILLIS_KEY = new CustomPropertyKey("MODIFIED_KEY", 0);

    /**
     * Starts one minute in the past so that the first tryRequestSync fires at once: at time t the
     * difference is exactly 60,000, which passes the >= check.
     */
    private long lastRequestedSync = new Date().getTime() - ONE_MINUTE_IN_MILLIS;

    public GoogleFileHandler(String folderToWatch, Activity activity, GoogleApiClient apiClient, String appName, String accountName)
    {
        super(folderToWatch);
        this.activity = activity;
        this.apiClient = apiClient;
        this.accountName = accountName;
        this.appName = appName;
    }

    @Override
    public String create(final String path)
    {
        // The existing-file check uses only the last path segment, so a file with the same name in
        // another Drive folder counts as already created.
        String fileName = FileUtil.getFileNameFromPath(path);
        DriveResource currentResource = GoogleDriveUtil.getDriveResourceByName(apiClient, fileName);

        if (currentResource == null)
        {
            // create new contents resource
            MetadataChangeSet changeSet =
                    new MetadataChangeSet.Builder()
                            .setTitle(fileName)
                            .build();

            String parentPath = FileUtil.getFileParentPath(path);
            // For "a/b/f.plot" the parent "a/b" is split into ["a","b"], and those folders are
            // found or created in turn under the app folder.
            DriveFolder parentFolder = GoogleDriveUtil.getOrCreateDriveFolder(apiClient, Drive.DriveApi.getAppFolder(apiClient), parentPath.split("/"));

            // For a folder path, only the folder chain is created and no file is added.
            if (parentFolder != null && !FileUtil.isFolder(path))
            {
                DriveFolder.DriveFileResult fileResult = parentFolder.createFile(apiClient, changeSet, null).await();

                if (fileResult.getStatus().isSuccess())
                {
                    Log.d(TAG, "File created: " + changeSet.getTitle());
                }
                else if (fileResult.getStatus().getStatusCode() == 1502)
                {
                    // On this specific status code, the app data folder is repaired. Once that is
                    // done, create is retried and the local copy at root+path is uploaded.
                    GoogleDriveUtil.fixAppDataFolder(activity, appName, parentFolder, accountName, new GoogleDriveUtil.FixAppDataFolderListener()
                    {
                        @Override
                        public void onAppDataFixed()
                        {
                            create(path);
                            sync(getFullPath() + path);
                        }
                    });
                }
            }
        }
        else
        {
            Log.d(TAG, "File already created");
        }

        // Returns the input path unchanged whatever happened on Drive.
        return path;
    }

    @Override
    public void delete(String path)
    {
        String fileName = FileUtil.getFileNameFromPath(path);
        DriveResource currentResource = GoogleDriveUtil.getDriveResourceByName(apiClient, fileName);

        if (currentResource != null)
        {
            // Blocks until Drive confirms the delete of the first resource found with that name.
            currentResource.delete(apiClient).await();

            Log.d(TAG, "Deleted file on Drive: " + fileName);
        }
    }

    /**
     * Always empty. Drive listings come through requestFiles instead.
     */
    @Override
    public List<String> list(String folderName, String title)
    {
        // Drive files are fetched through requestFiles instead
        return Collections.emptyList();
    }

    @Override
    public void requestFiles(String folderName, String title, float seconds, final RequestFilesCallback callback)
    {
        // Results come newest-created first. The title filter matches substrings, so ".plot"
        // matches every title containing it.
        SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.CREATED_DATE).build();
        Filter titleFilter = Filters.contains(SearchableField.TITLE, title);

        Filter folderFilter = null;

        // A folder filter is added only when a folder with that name exists. An unknown folder
        // name therefore searches every matching title, not none.
        if (folderName != null && !folderName.isEmpty())
        {
            DriveResource parent = GoogleDriveUtil.getDriveResourceByName(apiClient, folderName);
            folderFilter = parent != null ? Filters.in(SearchableField.PARENTS, parent.getDriveId()) : null;
        }

        Query.Builder qb = new Query.Builder()
                .addFilter(titleFilter)
                .setSortOrder(sortOrder);

        if (folderFilter != null)
        {
            qb.addFilter(folderFilter);
        }

        Query query = qb.build();
        // Asks Drive to refresh its local cache before the query, at most once a minute.
        tryRequestSync();

        // The cast drops the fraction, so a timeout of 2.9 seconds waits 2.
        DriveApi.MetadataBufferResult result = Drive.DriveApi.query(apiClient, query).await(((long) seconds), TimeUnit.SECONDS);
        MetadataBuffer dataBuffer = result.getMetadataBuffer();
        List<String> files = new ArrayList<>();

        if (dataBuffer != null)
        {
            for (Metadata dataResource : dataBuffer)
            {
                // Data we want to send to the client
                String fileName = dataResource.getTitle();

                Map<CustomPropertyKey, String> metaDataMap = dataResource.getCustomProperties();
                // Prefers the millis stored by sync and falls back to Drive's modified date, so
                // every entry carries a number.
                String lastSynchedMillis = metaDataMap.get(MODIFIED_MILLIS_KEY);

                if (lastSynchedMillis == null)
                {
                    lastSynchedMillis = String.valueOf(dataResource.getModifiedDate().getTime());
                }

                // For example "<encoded id>%===scene.plot%===12345".
                files.add(dataResource.getDriveId().encodeToString() + SEPARATOR + fileName + SEPARATOR + lastSynchedMillis);
            }

            // Released only after the strings are copied out, and before the callback runs.
            dataBuffer.release();
            callback.onResult(files.toArray(new String[files.size()]));
        }
        else
        {
            Log.d(TAG, "Buffer is null, returning empty list: " + apiClient.isConnected());
            callback.onResult(new String[]{});
        }
    }

    @Override
    public void downloadFiles(final String[] files, float seconds, final DownloadFilesCallback callback)
    {
        // With no entries, the callback fires here and the loop below does nothing, so there is
        // still only one callback.
        if (files.length == 0)
        {
            callback.onResult(new String[]{});
        }

        final List<String> localFilePaths = new ArrayList<>();
        final AtomicBoolean stillRunning = new AtomicBoolean(true);
        // Counts the entries still to finish. Every branch below decrements it once, and whichever
        // reaches zero delivers the collected paths. stillRunning stops a second delivery.
        final AtomicInteger runsLeft = new AtomicInteger(files.length);

        for (String file : files)
        {
            // Expects exactly the three-field form requestFiles builds. The third field is parsed
            // as epoch milliseconds.
            String[] parts = file.split(SEPARATOR);
            String id = parts[0];
            final String name = parts[1];
            final Long syncedMillis = Long.parseLong(parts[2]);
            DriveId driveId = DriveId.decodeFromString(id);

            // Check so file is not a folder
            if (driveId.getResourceType() == DriveId.RESOURCE_TYPE_FILE)
            {
                final DriveFile driveFile = driveId.asDriveFile();
                // The relative path follows the file's Drive folder chain and is appended to the
                // local root.
                String relativeDrivePath = GoogleDriveUtil.getRelativePathForFile(apiClient, name, driveFile);
                final String filePath = getFullPath() + relativeDrivePath;
                // Canonical paths keep writes inside the root. With root "/r", a relative path
                // "/a/../../x" resolves to "/x" and is skipped, finishing without a path.
                if (!isWithinFullPath(filePath))
                {
                    Log.w(TAG, "list: Skipping file outside local folder: " + name);
                    if (runsLeft.decrementAndGet() == 0 && stillRunning.get())
                    {
                        stillRunning.set(false);

                        callback.onResult(localFilePaths.toArray(new String[localFilePaths.size()]));
                    }
                    continue;
                }
                File localFile = new File(filePath);
                // Downloads when the local copy is missing or older. With local 1000 and synced
                // 2000 it downloads; with local 3000 it reuses the existing file.
                if (!localFile.exists() || localFile.lastModified() < syncedMillis)
                {
                    // Use the API to request the contents
                    GoogleDriveUtil.downloadFileAsync(apiClient, driveFile, filePath, new GoogleDriveUtil.DownloadFileCallback()
                    {
                        @Override
                        public void onResult(DriveContents driveContents)
                        {

                            try
                            {
                                // Creates the file if needed, then overwrites it with the
                                // downloaded stream.
                                File newFile = new File(filePath);
                                if (!newFile.exists())
                                {
                                    FileUtil.createFile(filePath);
                                }
                                // retrieve contents from InputStream
                                //noinspection ResultOfMethodCallIgnored
                                FileUtil.writeToOutputStream(driveContents.getInputStream(), new FileOutputStream(newFile));
                                localFilePaths.add(filePath);
                            }
                            catch (FileNotFoundException e)
                            {
                                // The entry still counts as finished, without its path.
                                e.printStackTrace();
                            }

                            if (runsLeft.decrementAndGet() == 0 && stillRunning.get())
                            {
                                stillRunning.set(false);

                                callback.onResult(localFilePaths.toArray(new String[localFilePaths.size()]));
                            }

                        }
                    });
                }
                else
                {
                    // An up-to-date local copy still counts as a result path.
                    Log.d(TAG, "list: File already exists locally: " + name);
                    localFilePaths.add(filePath);
                    if (runsLeft.decrementAndGet() == 0 && stillRunning.get())
                    {
                        stillRunning.set(false);

                        callback.onResult(localFilePaths.toArray(new String[localFilePaths.size()]));
                    }
                }
            }
            // A folder has nothing to download; it finishes at once without a path.
            else if (runsLeft.decrementAndGet() == 0 && stillRunning.get())
            {
                stillRunning.set(false);

                callback.onResult(localFilePaths.toArray(new String[localFilePaths.size()]));
            }
        }
    }

    @Override
    public boolean sync(final String fullFileToSync)
    {
        // File.lastModified is 0 for a missing file, so that case uploads a millis of "0".
        File fileToCopy = new File(fullFileToSync);
        Map<CustomPropertyKey, String> metaData = new HashMap<>();
        metaData.put(MODIFIED_MILLIS_KEY, String.valueOf(fileToCopy.lastModified()));

        return GoogleDriveUtil.copyFileToDrive(apiClient, fullFileToSync, fileToCopy, metaData);
    }

    /**
     * Comparing against base plus a separator keeps "/r2/x" from counting as inside "/r". An
     * IOException treats the path as outside, so the entry is skipped.
     */
    private boolean isWithinFullPath(String filePath)
    {
        try
        {
            String base = new File(getFullPath()).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * The timestamp is updated before the request, so a failed request still waits a full minute
     * before the next try.
     */
    private void tryRequestSync()
    {
        long currentTime = new Date().getTime();
        if (currentTime - lastRequestedSync >= ONE_MINUTE_IN_MILLIS)
        {
            lastRequestedSync = currentTime;
            requestSync();
        }
    }

    private void requestSync()
    {
        // The result is only logged; the query that follows does not wait for it.
        PendingResult<Status> sync = Drive.DriveApi.requestSync(apiClient);
        sync.setResultCallback(new ResultCallback<Status>()
        {
            @Override
            public void onResult(Status status)
            {
                Log.d(TAG, "onResult: Requested sync");
            }
        });
    }
}
