/*
 * Lists the files in the public Downloads folder whose names end with one of the given suffixes
 * and shows them in a dialog on the UI thread. The choice or a cancel goes back through
 * EvvavioMainActivityWrapper's OnResolvedCallback as a JSON string with "path" and "status". The
 * Handler is created on the calling thread, so that thread needs a Looper, and results are posted
 * back to it rather than run on the UI thread. getFilePathForFile builds a save path in the same
 * folder and reports it as a success straight away, without creating the file.
 */
package com.evvavio.androifilebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvavio.plotagonactivities.EvvavioMainActivityWrapper;

import java.io.File;
import java.io.FilenameFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class FileBrowser
{
    private static final String TAG = FileBrowser.class.getSimpleName();

    public static void showFileBrowser(final Activity activity, final String dialogTitle, final String[] fileSuffixes)
    {
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // A name is kept when it ends with any of the suffixes; an empty suffix array keeps
        // nothing. A missing or unreadable folder lists nothing, so the picker opens empty.
        File[] listedFiles = downloadDirectory.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                boolean isPlotFile = false;
                for (String fileSuffix : fileSuffixes)
                {
                    if (name.endsWith(fileSuffix))
                    {
                        isPlotFile = true;
                        break;
                    }
                }

                return isPlotFile;
            }
        });
        // listFiles gives null for a missing or unreadable folder; swapping in an empty array
        // keeps the adapter loop and the later indexing by position valid.
        final File[] plotFiles = listedFiles != null ? listedFiles : new File[0];
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, android.R.id.text1);

        // The adapter is filled in the same order as plotFiles, so a clicked row index maps
        // directly to plotFiles[i].
        for (File plotFile : plotFiles)
        {
            adapter.add(plotFile.getName());
        }

        // Bound to the caller's looper, so every callUnity result runs on the thread that opened
        // the browser.
        final Handler currentHandler = new Handler();

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(dialogTitle)
                        .setCancelable(false)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // A cancel is reported as an empty path with status "Failure".
                                callUnity(currentHandler, "", false);
                                dialogInterface.dismiss();
                            }
                        })
                        .setAdapter(adapter, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // A list item click in an AlertDialog closes it, so only Cancel
                                // needs an explicit dismiss.
                                callUnity(currentHandler, plotFiles[i].getAbsolutePath(), true);
                            }
                        })
                        .create();

                // With setCancelable(false) as well, neither the back key nor an outside touch
                // closes the dialog, so it ends only through a pick or Cancel.
                dialog.setCanceledOnTouchOutside(false);
                ListView listView = dialog.getListView();
                for (int i = 0; i < plotFiles.length; i++)
                {
                    View view = adapter.getView(i, null, listView);
                    addRippleTo(activity, view);
                }
                dialog.show();

            }
        });
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a resource id and sets it as the
     * view's background, giving touch feedback.
     */
    private static void addRippleTo(Activity activity, View view)
    {
        TypedValue outValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        view.setBackgroundResource(outValue.resourceId);
        view.setClickable(true);
    }

    /**
     * Posting defers the callback to the handler's thread instead of running it in the dialog's
     * click handler.
     */
    private static void callUnity(Handler handler, final String path, final boolean success)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                EvvavioMainActivityWrapper.getInstance().OnResolvedCallback(getJsonData(path, success));
            }
        });
    }

    /**
     * Builds, for example, {"path":"/x/a.plot","status":"Success"}. If put throws, the partly
     * filled object is still returned.
     */
    private static String getJsonData(String path, boolean success)
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("path", path);
            json.put("status", (success ? "Success" : "Failure"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * For "scene" and "plot" the path is "<Downloads>/scene.plot". It is reported synchronously on
     * the calling thread.
     */
    public static void getFilePathForFile(String fileName, String extension)
    {
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final String path = downloadDirectory.getAbsolutePath() + "/" + fileName + "." + extension;

        Log.d(TAG, "Saving plot file to: " + path);
        EvvavioMainActivityWrapper.getInstance().OnResolvedCallback(getJsonData(path, true));
    }

}
