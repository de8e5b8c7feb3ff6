/*
 * Copies the content behind the launching intent's data URI into a new MediaStore image or video
 * entry, after asking the user for a display name in a dialog. The intent's MIME type chooses the
 * dialog wording and the target collection. The Save handler inserts the entry, streams the bytes
 * across and broadcasts a scan request for the new URI. Each exit path in the shown handlers sets
 * a result on the same return intent and then finishes the activity.
 */
package com.evvavio.plotagonactivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Used to save media files from this app to the media store
 *
 * Shows a dialog to choose file name
 */
public class SaveMediaFilesActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One empty intent is shared by every result call, and no extras are ever put on it.
        final Intent returnIntent = new Intent();

        final Intent intent = getIntent();
        final String mimeType = intent.getType();
        // Without a MIME type, neither the dialog wording nor the target collection can be chosen,
        // so the activity ends canceled before any dialog is shown.
        if (mimeType == null) {
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
            return;
        }

        String title = "Title";
        String message = "Name";

        // This uses contains, so a type such as "image/png" matches here. A type matching neither
        // branch keeps the generic wording.
        if (mimeType.contains("image/")) {
            title = "Save Image";
            message = "Image name:";
        }
        else if (mimeType.contains("video/")) {
            title = "Save Video";
            message = "Video name:";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        // The EditText is the dialog's only content view, and the Save handler reads it back.
        final EditText input = new EditText(this);
        builder.setView(input);

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The source URI is read only when Save is pressed, so a launch without data still
                // shows the dialog and then ends canceled at this point.
                final Uri data = intent.getData();

                if (data == null) {
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    finish();
                    return;
                }

                String name = input.getText().toString();

                // An empty field falls back to a fixed default name. Whitespace-only input is not
                // empty, so it is kept as typed.
                if (name.isEmpty()) {
                    name = "EvvavioExport";
                }

                // This stays null when the MIME type is neither image nor video, which leads to
                // the canceled exit below.
                Uri toUri = null;

                ContentValues values = new ContentValues(2);
                if (mimeType.contains("image/")) {
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                    // The intent's type is stored unchanged as the MIME type of the new entry.
                    values.put(MediaStore.Images.Media.MIME_TYPE, intent.getType());

                    toUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                else if (mimeType.contains("video/")) {
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
                    values.put(MediaStore.Video.Media.MIME_TYPE, intent.getType());

                    toUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                }

                // insert returns null when the provider does not create the row.
                if (toUri == null) {
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    finish();
                    return;
                }
                
                // Both streams are closed when the copy ends, whether or not it failed.
                try (InputStream inStream = getContentResolver().openInputStream(data);
                     OutputStream outputStream = getContentResolver().openOutputStream(toUri)) {

                    // The row has already been inserted, so it is deleted here to avoid leaving an
                    // empty entry behind.
                    if (inStream == null || outputStream == null) {
                        getContentResolver().delete(toUri, null, null);
                        setResult(Activity.RESULT_CANCELED, returnIntent);
                        finish();
                        return;
                    }

                    byte[] b = new byte[1024];
                    int count;

                    // The copy runs in chunks of up to 1024 bytes, and read returns -1 at end of
                    // stream, which ends the loop.
                    while ((count = inStream.read(b)) > 0) {
                        outputStream.write(b, 0, count);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy removes the partly written entry before the activity reports
                    // cancel.
                    getContentResolver().delete(toUri, null, null);
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    finish();
                    return;
                }

                // The scan request is sent only after both streams are closed by the
                // try-with-resources block.
                final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(toUri);

                sendBroadcast(mediaScanIntent);

                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
        // Cancel and dismissal both report RESULT_CANCELED on the shared intent.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        // show returns at once, and the result is set later from the button or dismiss callbacks.
        builder.show();
    }
}
