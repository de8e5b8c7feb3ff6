/*
 * Local-disk handler under BaseFileHandler's root. create and list take paths relative to the
 * root, while delete takes a full path and removes folders recursively. clear deletes the whole
 * root folder itself.
 */
package com.evvavio.googleintegration.drive.FileHandling;

import com.evvavio.googleintegration.drive.Util.FileUtil;

import java.io.File;
import java.util.List;

public class LocalFileHandler extends BaseFileHandler
{
    public LocalFileHandler(String folderToWatch)
    {
        super(folderToWatch);
    }

    @Override
    public String create(String path)
    {
        return FileUtil.createFile(getFullPath() + path);
    }

    @Override
    public void delete(String path)
    {
        File file = new File(path);

        // Children are deleted first because File.delete fails on a folder that is not empty.
        if (file.isDirectory())
        {
            for (File child : file.listFiles())
            {
                delete(child.getAbsolutePath());
            }
        }

        if (file.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    @Override
    public void clear()
    {
        String fullFolderPath = getFullPath();
        delete(fullFolderPath);
    }

    @Override
    public List<String> list(String folderName, String title)
    {
        String fullFolderPath = getFullPath();

        // A non-empty folderName narrows the listing to that subfolder. The title is passed to
        // FileUtil.list as the name filter.
        if (folderName != null && !folderName.isEmpty())
        {
            fullFolderPath = getFullPath() + "/" + folderName;
        }

        return FileUtil.list(fullFolderPath, title);
    }
}
