/*
 * Asynchronous Drive-side operations. Query and download results arrive as string arrays through
 * the two callbacks, while sync uploads one local file and returns a success flag.
 */
package com.evvavio.googleintegration.drive.FileHandling;

public interface SyncableRepository
{
    void requestFiles(String folderName, String title, float seconds, final RequestFilesCallback callback);

    void downloadFiles(String[] files, float seconds, final DownloadFilesCallback callback);

    boolean sync(String path);

    interface RequestFilesCallback
    {
        void onResult(String[] result);
    }

    interface DownloadFilesCallback
    {
        void onResult(String[] result);
    }
}
