/*
 * Reads files bundled in the app's assets: one method returns a file's bytes as UTF-8 text, and
 * the other decodes a file into a Bitmap. Both return null when any exception occurs while opening
 * or reading.
 */
package com.evvavio.plotagonactivities;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StartHelpers  {
    public static String getJSONSettings(Context activityContext, String fileName){

        AssetManager assetManager = activityContext.getAssets();
        try {
            try (InputStream is = assetManager.open(fileName)) {
                // The buffer length is taken from available() and then filled completely.
                int size = is.available();

                // Read the entire asset into a local byte buffer.
                byte[] buffer = new byte[size];
                // readFully throws EOFException if fewer bytes arrive than the buffer holds, and
                // the outer catch turns that into null.
                new DataInputStream(is).readFully(buffer);

                // Convert the buffer into a string.
                return new String(buffer, StandardCharsets.UTF_8);
            }
        }
        catch (Exception e) {
            return null;
        }
    }

    public static Bitmap getSplashImageFromAssets(Context activityContext, String fileName) {
        AssetManager assetManager = activityContext.getAssets();

        try {
            try (InputStream is = assetManager.open(fileName)) {
                // decodeStream can itself return null for data it cannot decode, apart from the
                // null returned by the catch.
                return BitmapFactory.decodeStream(is);
            }
        }
        catch (Exception e) {
            return null;
        }
    }
}
