/*
 * Saves an app-private image or video file into the shared MediaStore collections, or opens a
 * system chooser to share a file or text. Files are exposed through this app's FileProvider
 * authority, the package name plus .fileprovider, and the save methods read them through the
 * content resolver. Saves report success or failure straight to native code through
 * OnResolvedCallback. The share methods start the chooser with request code 1, so the wrapper
 * activity's onActivityResult reports the outcome.
 */
package com.evvavio.plotagonactivities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaShareIntents
{
    /**
     * Copies source into dst in 1024-byte chunks and returns true once the copy finishes. Any
     * exception deletes the inserted dst row, so no empty entry is left, and returns false.
     */
    private static boolean writeFile(Uri source, Uri dst, ContentResolver resolver) {
        // The streams and the descriptor are closed on every path, failures included.
        try (InputStream fin = resolver.openInputStream(source);
             AssetFileDescriptor destinationDescriptor = resolver.openAssetFileDescriptor(dst, "w");
             OutputStream fout = destinationDescriptor.createOutputStream()) {
            byte[] scratch = new byte[1024];
            int read = 0;
            while ((read = fin.read(scratch)) > 0) {
                fout.write(scratch, 0, read);
            }
            return true;
        } 
        catch (Exception e) {
            // insert can return null; in that case there is no row to delete.
            if (dst != null) {
                resolver.delete(dst, null, null); // if input file not found, delete the pending media file,
            }
            return false;
        }  
    }

    public static void SaveTextAsset(String text, String subject, String mimeType, Activity activity) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType(mimeType);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);

        // The result reaches the given activity's onActivityResult with request code 1.
        activity.startActivityForResult(Intent.createChooser(share, "Share Text"), 1);
    }

    public static void SaveImageAsset(String pathImg, String mimeType, EvvavioMainActivityWrapper main) {
    
        File mediaFile = new File(pathImg);
        // The source is a FileProvider content URI, which the resolver opens like any other
        // content URI.
        Uri source = FileProvider.getUriForFile(main, main.getApplication().getPackageName() + ".fileprovider", mediaFile);
        
        ContentResolver resolver = main.getApplicationContext().getContentResolver();
        // API 29+ names the primary external volume explicitly; older versions use the legacy
        // external content URI.
        Uri imageCollection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A pending row stays hidden from other apps while the bytes are written.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        Uri dst = resolver.insert(imageCollection, contentValues);

        // On failure, writeFile has already deleted the row.
        if(writeFile(source, dst, resolver) == false){
            main.OnResolvedCallback("{ \"status\": \"failure\" }");
            return;
        }

        // now update IS_PENDING to 0, so only then other apps can access it
        contentValues.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
        }
        // Before Q the values are empty here, and an update without columns is refused, so it is
        // skipped.
        if(contentValues.size() > 0)
            resolver.update(dst, contentValues, null, null );

        main.OnResolvedCallback("{ \"status\": \"success\" }");
    }

    public static void SaveVideoAsset(String pathVideo, String mimeType, String fileName, EvvavioMainActivityWrapper main) 
    {
        File mediaFile = new File(pathVideo);
        Uri source = FileProvider.getUriForFile(main, main.getApplication().getPackageName() + ".fileprovider", mediaFile);
        
        ContentResolver resolver = main.getApplicationContext().getContentResolver();
        Uri videoCollection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentValues contentValues = new ContentValues();
        // Unlike images, videos get a display name from the caller.
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // IS_PENDING is a column shared by the media collections, so the Images constant also
            // applies to the video row.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        Uri dst = resolver.insert(videoCollection, contentValues);

        if(writeFile(source, dst, resolver) == false){
            main.OnResolvedCallback("{ \"status\": \"failure\" }");
            return;
        }

        // now update IS_PENDING to 0, so only then other apps can access it
        contentValues.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
        }

        // Skipped before API 29, when no columns remain to update.
        if(contentValues.size() > 0)
            resolver.update(dst, contentValues, null, null );

        main.OnResolvedCallback("{ \"status\": \"success\" }");
    }

    public static void ShareImageAsset(String pathImg, String mimeType, EvvavioMainActivityWrapper main) 
    {
        File mediaFile = new File(pathImg);
        Uri imageUri = FileProvider.getUriForFile(main, main.getApplication().getPackageName() + ".fileprovider", mediaFile);
        // Asks the media scanner to index the file; the call returns without waiting, and no
        // completion callback is given.
        MediaScannerConnection.scanFile(main, new String[] {pathImg}, new String[] {mimeType}, null);

        Intent share = new Intent(Intent.ACTION_SEND);
        // Lets the receiving app read the FileProvider URI without a storage permission of its
        // own.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    share.putExtra(Intent.EXTRA_STREAM, imageUri);
        share.setType(mimeType); 

        // Request code 1 routes the outcome to the wrapper's onActivityResult.
        main.startActivityForResult(Intent.createChooser(share, "Share Your Image"), 1);
    }

    public static void ShareVideoAsset(String pathVideo, String mimeType, EvvavioMainActivityWrapper main) 
    {
        File mediaFile = new File(pathVideo);
        Uri videoUri = FileProvider.getUriForFile(main, main.getApplication().getPackageName() + ".fileprovider", mediaFile);
        // As with images, scanning runs in the background while the chooser opens.
        MediaScannerConnection.scanFile(main, new String[] {pathVideo}, new String[] {mimeType}, null);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    share.putExtra(Intent.EXTRA_STREAM, videoUri);
        share.setType(mimeType);

        main.startActivityForResult(Intent.createChooser(share, "Share Your Video"), 1);
    }
}
