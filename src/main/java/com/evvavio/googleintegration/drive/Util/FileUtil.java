/*
 * Path and file helpers for local storage: two of them split a path at its last "/", one copies a
 * stream into another and closes both, one creates a file together with its parent directories,
 * and one lists the files in a directory whose names contain a pattern. They share no state, and
 * each method can be called alone.
 */
package com.evvavio.googleintegration.drive.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    /**
     * Returns the text after the last "/", so "a/b/c.txt" gives "c.txt" and "a/b/" gives an empty
     * string; a path with no "/" comes back unchanged.
     */
    public static String getFileNameFromPath(String localPath){
        String result = localPath;
        if(localPath.lastIndexOf("/") != -1){
            result = localPath.substring(localPath.lastIndexOf("/")+1, localPath.length());
        }
        return result;
    }

    /**
     * Keeps the trailing slash, so "a/b/c.txt" gives "a/b/"; a path with no "/" comes back
     * unchanged rather than as an empty string.
     */
    public static String getFileParentPath(String localPath){
        String result = localPath;
        if(localPath.lastIndexOf("/") != -1){
            result = localPath.substring(0, localPath.lastIndexOf("/")+1);
        }
        return result;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; a read or write error is printed and ends
     * the copy, and both streams are then still closed, output first.
     */
    public static void writeToOutputStream(InputStream in, OutputStream out){
        byte[] buffer = new byte[1024];
        int length;
        try {
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decided only by whether a dot appears anywhere in the path, so "docs" counts as a folder and
     * "v1.2/docs" does not.
     */
    public static boolean isFolder(String localPath){
        return !localPath.contains(".");
    }

    /**
     * Parent directories are made first so that createNewFile has a place to write; an existing
     * file is left as it is, and the absolute path is returned even when creation failed.
     */
    public static String createFile(String localPath){
        String parentDirectory = getFileParentPath(localPath);
        File parentFile = new File(parentDirectory);
        parentFile.mkdirs();

        File file = new File(localPath);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }

    /**
     * An empty pattern accepts every entry, otherwise the name must contain the pattern; a missing
     * directory gives an empty list, and only the absolute paths of non-directories are returned.
     */
    public static List<String> list(String localPath, final String searchPattern) {
        FileFilter matcher = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return searchPattern.isEmpty() || pathname.getName().contains(searchPattern);
            }
        };

        File dir = new File(localPath);
        List<String> files = new ArrayList<>();
        if (dir.exists()) {
            File[] listFiles = dir.listFiles(matcher);
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file.isDirectory()) {
                        // directories are skipped
                    } else
                        files.add(file.getAbsolutePath());
                }
            }
        }
        return files;
    }
}
