/*
 * Operations shared by the local and Drive handlers: lifecycle hooks, and create, delete and
 * filtered listing of paths.
 */
package com.evvavio.googleintegration.drive.FileHandling;

import java.util.List;

interface FileRepository
{
    void connect();

    void disconnect();

    void clear();

    String create(String path);

    void delete(String path);

    List<String> list(String folderName, String title);
}
