/*
 * Blocking and asynchronous helpers over the Drive API of a GoogleApiClient. copyFileToDrive finds
 * its target through getDriveResourceByName, which either walks and creates a folder path under
 * the app folder through getOrCreateDriveFolder or queries by title, and it then writes a local
 * file into that Drive file and commits it with custom properties. downloadFileAsync opens a file
 * read-only and hands the contents to a callback or writes them to a local path. fixAppDataFolder
 * runs a background task that creates and deletes a placeholder in the app folder through the REST
 * Drive client, and it asks for user consent and retries when authorization is needed. Methods
 * that call await block the calling thread, so they must run off the main thread.
 */
package com.evvavio.googleintegration.drive.Util;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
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
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.evvavio.plotagonactivities.EvvavioMainActivityWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class GoogleDriveUtil {
    /**
     * Besides logging, this key is used to register and unregister the activity-result listener
     * during the consent flow.
     */
    private static final String TAG = "GOOGLE-DRIVE-UTIL";

    /**
     * Receives read-only contents, which downloadFileAsync discards right after this returns, so
     * it must read them synchronously.
     */
    public interface DownloadFileCallback{
        void onResult(DriveContents driveContents);
    }
    /**
     * Called from the task's background thread, and only after the placeholder has been created
     * and deleted.
     */
    public interface FixAppDataFolderListener {
        void onAppDataFixed();
    }

    /**
     * Only the name after the last "/" of fileToSync is used to find the target, while targetFile
     * supplies the bytes; for example "dir/notes" has no dot, so it resolves to a folder, is
     * rejected by the type check below and gives false.
     */
    public static boolean copyFileToDrive(GoogleApiClient client, String fileToSync, File targetFile, Map<CustomPropertyKey, String> customProperties) {

        DriveResource targetResource = getDriveResourceByName(client, FileUtil.getFileNameFromPath(fileToSync));
        if (targetResource == null) {
            Log.d(TAG, "Trying to sync file that dosent exist: Path = " + fileToSync);
            Log.d(TAG, "Trying to sync file that dosent exist: Filename = "
                    + FileUtil.getFileNameFromPath(fileToSync));
            return false;
        }

        // only a file can be written to
        if (targetResource.getDriveId().getResourceType() != DriveId.RESOURCE_TYPE_FILE) {
            return false;
        }

        DriveFile file = targetResource.getDriveId().asDriveFile();
        // await blocks until the open completes; on failure nothing has been opened, so there is
        // nothing to discard.
        DriveApi.DriveContentsResult driveContentsResult = file.open(client, DriveFile.MODE_WRITE_ONLY, null).await();
        if (!driveContentsResult.getStatus().isSuccess()) {
            return false;
        }

        DriveContents driveContents = driveContentsResult.getDriveContents();
        try {
            FileInputStream stream = new FileInputStream(targetFile);
            // writeToOutputStream closes the Drive output stream itself before the commit below.
            FileUtil.writeToOutputStream(stream, driveContents.getOutputStream());
        } catch (FileNotFoundException e) {
            // Nothing is committed, so the Drive file keeps its contents.
            e.printStackTrace();
            driveContents.discard(client);
            return false;
        }

        MetadataChangeSet metadataChangeSet;

        MetadataChangeSet.Builder builder = new MetadataChangeSet.Builder();
        // An empty map builds an empty change set, and the commit still writes the new contents.
        for (Map.Entry<CustomPropertyKey, String> entry : customProperties.entrySet()) {
            builder.setCustomProperty(entry.getKey(), entry.getValue());
        }
        metadataChangeSet = builder.build();

        // The sync succeeded only when the commit did.
        com.google.android.gms.common.api.Status status = driveContents.commit(client,
                metadataChangeSet).await();
        Log.d(TAG, "COMMIT : " + status.getStatus().toString());

        return status.isSuccess();
    }

    /**
     * Builds "/" plus the titles of the parents listed for the given resource, skipping empty
     * titles and those starting with "app" in any case; for example parents "AppData" and "Docs"
     * with title "a.txt" give "/Docs/a.txt". A null buffer gives just "/" without the title.
     */
    public static String getRelativePathForFile(GoogleApiClient client, String fileTitle, DriveFile parent) {
        DriveApi.MetadataBufferResult result = parent.listParents(client).await();
        MetadataBuffer buffer = result.getMetadataBuffer();
        if (buffer == null) {
            return "/";
        }
        String path = "/";
        for (Metadata metadata : buffer) {
            if (metadata.getTitle().isEmpty() || metadata.getTitle().toLowerCase().startsWith("app")) {
                continue;
            }
            path += metadata.getTitle() + "/";
        }
        buffer.release();
        path += fileTitle;
        return path;
    }

    /**
     * Dot-less names are treated as folder paths under the app folder and are created if missing.
     * Other names match titles equal to them, and the first non-folder hit is returned.
     */
    public static DriveResource getDriveResourceByName(GoogleApiClient client, String name) {
        DriveResource resultResource;
        if (FileUtil.isFolder(name)) {
            // A leading or doubled slash yields empty segments, which getOrCreateDriveFolder
            // skips.
            String[] folders = name.split("/");

            resultResource = getOrCreateDriveFolder(client, Drive.DriveApi.getAppFolder(client), folders);
        } else {
            Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, name)).build();
            DriveApi.MetadataBufferResult result = Drive.DriveApi.query(client, query).await();
            MetadataBuffer metadataBuffer = result.getMetadataBuffer();

            resultResource = getDriveFileFromBuffer(metadataBuffer);
            // The DriveFile has already been taken from the buffer, so the buffer can be released
            // here.
            if (metadataBuffer != null) {
                metadataBuffer.release();
            }
        }
        return resultResource;
    }

    /**
     * Consumes one name per recursive call, matching child titles case-insensitively. For {"",
     * "a", "b"} it skips "", then finds or creates "a" and then "b" inside it. A non-folder child
     * with a matching title is ignored and a folder is created beside it. If creation fails, the
     * current parent is returned instead of null, so callers get the deepest folder reached.
     */
    public static DriveFolder getOrCreateDriveFolder(GoogleApiClient client, DriveFolder parentFolder, String... names) {

        if (names.length == 0) {
            return parentFolder;
        }

        String currentFolder = names[0];
        String[] remainingList = Arrays.copyOfRange(names, 1, names.length);

        if (currentFolder.isEmpty()) {
            return getOrCreateDriveFolder(client, parentFolder, remainingList);
        }

        DriveApi.MetadataBufferResult query = parentFolder.listChildren(client).await();
        MetadataBuffer metadataBuffer = query.getMetadataBuffer();

        DriveFolder result = null;
        for (Metadata metadata : metadataBuffer) {
            if (metadata.getTitle().toLowerCase().equals(currentFolder.toLowerCase())) {
                if (metadata.isFolder()) {
                    result = metadata.getDriveId().asDriveFolder();

                    // Released before recursing, because the loop is left at this point and the
                    // buffer would otherwise stay open.
                    metadataBuffer.release();
                    return getOrCreateDriveFolder(client, result, remainingList);
                }
            }
        }

        DriveFolder.DriveFolderResult createResult = parentFolder.createFolder(client, new MetadataChangeSet.Builder().setTitle(currentFolder).build()).await();
        metadataBuffer.release();

        if (createResult.getStatus().isSuccess()) {
            result = createResult.getDriveFolder();
            return getOrCreateDriveFolder(client, result, remainingList);
        } else {
            return parentFolder;
        }
    }

    /**
     * Passed to startActivityForResult and checked by the result listener, so both must use the
     * same value.
     */
    private static final int COMPLETE_AUTHORIZATION_REQUEST_CODE = 5;

    /**
     * Returns at once; all network work runs on the AsyncTask.
     */
    public static void fixAppDataFolder(Activity activity, String appName, DriveFolder appDataFolder, String accountName, FixAppDataFolderListener listener) {
        new FixAppFolderTask(activity, appDataFolder, accountName, appName, listener).execute();
    }

    /**
     * Does not block; if the open fails it returns without calling the callback. With a callback,
     * path is only used for the log and may be null; without one, the contents are written to
     * path.
     */
    public static void downloadFileAsync(final GoogleApiClient client, final DriveFile file, final String path, final DownloadFileCallback callback) {
        file.open(client, DriveFile.MODE_READ_ONLY, null).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(DriveApi.DriveContentsResult result) {
                if (!result.getStatus().isSuccess()) {
                    return;
                }
                DriveContents driveContents = result.getDriveContents();
                if (callback != null) {
                    callback.onResult(driveContents);
                } else {
                    try {
                        FileUtil.writeToOutputStream(driveContents.getInputStream(), new FileOutputStream(new File(path)));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        driveContents.discard(client);
                        return;
                    }
                }
                Log.d(TAG, "downloadAsync: File downloaded async: " + (path != null ? FileUtil.getFileNameFromPath(path) : ""));
                driveContents.discard(client);
            }
        });
    }

    /**
     * Holds everything needed to run the fix again from the consent listener, which calls
     * fixAppDataFolder with these same fields.
     */
    private static class FixAppFolderTask extends AsyncTask<Void, Void, Void> {

        private final Activity activity;
        private final DriveFolder appFolder;
        private final String accountName;
        private final String appName;
        private final FixAppDataFolderListener listener;

        FixAppFolderTask(Activity activity, DriveFolder appFolder, String accountName, String appName, FixAppDataFolderListener fixAppDataFolderListener) {
            this.activity = activity;
            this.appFolder = appFolder;
            this.accountName = accountName;
            this.appName = appName;
            listener = fixAppDataFolderListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String[] scopes = new String[]{
                    "https://www.googleapis.com/auth/drive.appdata",
                    "https://www.googleapis.com/auth/drive.file"
            };
            // Exponential back-off makes the credential retry token requests that fail transiently
            // instead of failing on the first attempt.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Arrays.asList(scopes)).setBackOff(new ExponentialBackOff());

            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            // The account is chosen by name, so the token is requested for that signed-in account.
            credential.setSelectedAccount(new Account(accountName, "com.google"));
            com.google.api.services.drive.Drive service = new com.google.api.services.drive.Drive.Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName(appName)
                    .build();

            // The parent is the app folder's resource ID, which links the GMS DriveFolder to the
            // REST API's notion of that folder.
            com.google.api.services.drive.model.File placeholderFile = new com.google.api.services.drive.model.File();
            placeholderFile.setName("fixAppDataFolder")
                    .setMimeType("text/plain")
                    .setParents(Collections.singletonList(appFolder.getDriveId().getResourceId()));
            try {
                // Requesting only the "id" field keeps the response down to what the delete needs.
                com.google.api.services.drive.model.File file = service.files().create(placeholderFile).setFields("id").execute();
                service.files().delete(file.getId()).execute();

                listener.onAppDataFixed();
            } catch (UserRecoverableAuthIOException e) {

                // The listener is registered under TAG before the consent screen opens, so the
                // result is caught. It retries the whole fix only when consent was given, then
                // unregisters itself.
                EvvavioMainActivityWrapper.getInstance().registerOnResultListener(TAG, new EvvavioMainActivityWrapper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        if (requestCode == COMPLETE_AUTHORIZATION_REQUEST_CODE) {
                            if (resultCode == Activity.RESULT_OK) {
                                fixAppDataFolder(activity, appName, appFolder, accountName, listener);
                            }
                            EvvavioMainActivityWrapper.getInstance().unregisterOnResultListener(TAG);
                        }
                    }
                });
                // Opening the consent screen ends this task; a retry starts a fresh task from the
                // listener.
                activity.startActivityForResult(e.getIntent(), COMPLETE_AUTHORIZATION_REQUEST_CODE);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Returns the first entry that is not a folder; a null buffer or one that holds only folders
     * gives null.
     */
    private static DriveFile getDriveFileFromBuffer(MetadataBuffer buffer) {
        if (buffer != null) {
            for (Metadata metadata : buffer) {
                if (!metadata.isFolder()) {
                    return metadata.getDriveId().asDriveFile();
                }
            }
        }
        return null;
    }

}
