/*
 * Shared base for the file handlers. It fixes the local root folder once at construction and gives
 * empty lifecycle hooks for subclasses to override.
 */
package com.evvavio.googleintegration.drive.FileHandling;

import android.os.Environment;

abstract class BaseFileHandler implements FileRepository
{
    private final String fullPath;

    BaseFileHandler(String folderToWatch)
    {
        String extraStorageDirectory = Environment.getExternalStorageDirectory().toString();
        // For "com.x/files/temp" the root is "<external storage>/android/data/com.x/files/temp",
        // with no trailing slash.
        fullPath = extraStorageDirectory + "/android/data/" + folderToWatch;
    }

    String getFullPath()
    {
        return fullPath;
    }

    @Override
    public void connect()
    {

    }

    @Override
    public void disconnect()
    {

    }

    @Override
    public void clear()
    {

    }
}
