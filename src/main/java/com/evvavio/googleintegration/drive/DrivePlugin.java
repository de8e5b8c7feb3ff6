/*
 * Static JSON-string bridge over a local file handler and a Drive file handler, both rooted at
 * "<package>/files/temp". initialize must run first. It always builds localFileHandler, but builds
 * googleFileHandler only after a successful Google login. createFile, removeFile and sync skip
 * Drive while that handler is null, but requestFiles and downloadFiles call it directly, so they
 * need a successful login. Asynchronous Drive results come back through the two native callbacks,
 * tagged with the caller's id. uninitialize logs out and empties the local folder.
 */
package com.evvavio.googleintegration.drive;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.drive.Drive;
import com.evvavio.googleintegration.drive.FileHandling.GoogleFileHandler;
import com.evvavio.googleintegration.drive.FileHandling.LocalFileHandler;
import com.evvavio.googleintegration.drive.FileHandling.SyncableRepository;
import com.evvavio.googleintegration.sso.GoogleAuth;
import com.evvavio.plotagonactivities.EvvavioMainActivityWrapper;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class DrivePlugin
{
    /**
     * Stays null unless initialize gets a successful login.
     */
    private static GoogleFileHandler googleFileHandler;
    private static LocalFileHandler localFileHandler;
    private static GoogleAuth googleAuth;

    private static final String TAG = "GOOGLE-TEST";
    /**
     * Compared against the lower-cased flavor, so "Production" also matches. Any other flavor
     * selects the staging client id and app name.
     */
    private static final String PRODUCTION = "production";

    private static final String APP_NAME_PRODUCTION = "Demo Studio";
    private static final String APP_NAME_STAGING = "Demo Studio Staging";

    private static final String CLIENT_ID_STAGING = "YOUR_STAGING_CLIENT_ID.apps.googleusercontent.com";
    private static final String CLIENT_ID_PRODUCTION = "YOUR_PRODUCTION_CLIENT_ID.apps.googleusercontent.com";

    @SuppressWarnings("UnusedParameters")
    public static String initialize(String flavor)
    {
        String tempFolderName = "/temp";

        Activity activity = EvvavioMainActivityWrapper.getInstance();
        // For package "com.x" this gives "com.x/files/temp". BaseFileHandler then prefixes it with
        // external storage plus "/android/data/".
        String folderToWatch = activity.getPackageName() + "/files" + tempFolderName;
        String clientId = (flavor.toLowerCase().equals(PRODUCTION) ? CLIENT_ID_PRODUCTION : CLIENT_ID_STAGING);
        String appName = (flavor.toLowerCase().equals(PRODUCTION) ? APP_NAME_PRODUCTION : APP_NAME_STAGING);
        localFileHandler = new LocalFileHandler(folderToWatch);
        googleAuth = new GoogleAuth();
        // The scopes are passed as a JSON array string. The result's idToken is reported whether
        // or not the login succeeded.
        GoogleAuth.SyncLoginResult syncLoginResult = googleAuth.loginSync(clientId, getDriveScopesAsJson());

        if (syncLoginResult.isSuccess())
        {
            googleFileHandler = new GoogleFileHandler(folderToWatch, activity, syncLoginResult.getApiClient(), appName, syncLoginResult.getAccountName());
        }

        JSONObject json = new JSONObject();

        try
        {
            json.put("success", syncLoginResult.isSuccess() ? "true" : "false");
            json.put("idToken", syncLoginResult.getIdToken());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Requests both the app-folder scope and the per-file scope.
     */
    private static String getDriveScopesAsJson()
    {
        JSONArray scopes = new JSONArray();
        scopes.put(Drive.SCOPE_APPFOLDER); //AppFolder
        scopes.put(Drive.SCOPE_FILE);

        return scopes.toString();
    }

    /**
     * For {"a","b"} this gives ["a","b"], the format the native callbacks receive.
     */
    private static String getStringArrayAsJsonString(String[] arr)
    {
        JSONArray response = new JSONArray();
        for (String element : arr)
        {
            response.put(element);
        }
        return response.toString();
    }

    /**
     * Any parse failure yields an empty array, so downloadFiles then reports an empty result.
     */
    private static String[] getStringArrayFromJson(String json)
    {
        try
        {
            JSONArray jsonArray = new JSONArray(json);
            int arrLength = jsonArray.length();
            String[] arrToReturn = new String[arrLength];
            for (int i = 0; i < arrLength; i++)
            {
                arrToReturn[i] = jsonArray.getString(i);
            }
            return arrToReturn;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return new String[0];
    }

    public static native void onGoogleDriveRequestCallback(String objectName, String fileNames);

    public static native void onGoogleDriveDownloadCallback(String objectName, String paths);

    public static void requestFiles(final String id, String folderName, String title, float timeoutSeconds)
    {
        // Asterisks are stripped, so a pattern such as "*.plot" becomes ".plot", which Drive
        // matches as a substring of the title.
        String fileName = title.replace("*", "");

        googleFileHandler.requestFiles(folderName, fileName, timeoutSeconds, new SyncableRepository.RequestFilesCallback()
        {
            @Override
            public void onResult(String[] result)
            {
                onGoogleDriveRequestCallback(id, getStringArrayAsJsonString(result));
            }
        });
    }

    public static void downloadFiles(final String id, String files, float timeoutSeconds)
    {
        // Each element is an entry in the "id%===name%===millis" form that requestFiles produced.
        String[] filesAsArray = getStringArrayFromJson(files);

        googleFileHandler.downloadFiles(filesAsArray, timeoutSeconds, new SyncableRepository.DownloadFilesCallback()
        {
            @Override
            public void onResult(String[] result)
            {
                onGoogleDriveDownloadCallback(id, getStringArrayAsJsonString(result));
            }
        });
    }

    public static String[] list(String folder, String title)
    {
        Log.d(TAG, "Listing files: " + folder + "/" + title);
        // Uses the same asterisk stripping as requestFiles, but lists only the local root folder
        // or a subfolder of it.
        String fileName = title.replace("*", "");
        List<String> files = localFileHandler.list(folder, fileName);

        return files.toArray(new String[files.size()]);
    }

    /**
     * Creates the file locally first, then on Drive when the login succeeded. The returned path is
     * the one LocalFileHandler built.
     */
    public static String createFile(String fileName)
    {
        String path = localFileHandler.create(fileName);
        if (googleFileHandler != null)
        {
            // The Drive handler gets the same relative name and looks the file up by bare name.
            // Its return value is ignored.
            googleFileHandler.create(fileName);
        }

        Log.d(TAG, "Created file at: " + path);

        return path;
    }

    public static void removeFile(String fileName)
    {
        // Removed locally first, then on Drive by file name when the login succeeded.
        localFileHandler.delete(fileName);
        if (googleFileHandler != null)
        {
            googleFileHandler.delete(fileName);
        }
    }

    /**
     * Takes a full local path and uploads that file. Without a Drive login it does nothing.
     */
    public static void sync(String fullFileToSync) throws FileNotFoundException
    {
        if (googleFileHandler != null)
        {
            googleFileHandler.sync(fullFileToSync);
        }
    }

    /**
     * Does nothing if initialize never ran. Otherwise it logs out and then deletes the whole
     * watched local folder, while googleFileHandler keeps its reference.
     */
    public static void uninitialize()
    {
        if (googleAuth != null)
        {
            googleAuth.logout();
            localFileHandler.clear();
        }
    }
}
