/*
 * Runs the Drive plugin and the sign-in code under Robolectric, and reads what reaches the native
 * side from NativeOutput's captured text. Each test first launches the main activity, because
 * sign-in starts its intent from it. answerSignIn waits for that intent and returns the ACCOUNT
 * data, and signInOffMain runs blocking calls on a second thread while the test thread answers and
 * idles the main looper. Callback arguments arrive as the request id, a comma and a space, then a
 * JSON array, which callback and strings take apart. The file test reuses one local file across
 * its steps, so those steps depend on their order.
 */
package com.evvavio.googleintegration.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.evvavio.NativeOutput;
import com.evvavio.googleintegration.sso.GoogleAuth;
import com.evvavio.plotagonactivities.EvvavioMainActivityWrapper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class DrivePluginTest {
    /**
     * Result data for every answered sign-in; the tests expect its id token and server auth code
     * back in the login results.
     */
    private static final Intent ACCOUNT = new Intent()
            .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "ann@example.com")
            .putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, "id-token")
            .putExtra(GoogleSignInAccount.EXTRA_SERVER_AUTH_CODE, "auth-code");
    private EvvavioMainActivityWrapper main;
    /**
     * Runs after the sign-in result is delivered and before the looper is idled, so a test can
     * break the connection that follows; it does nothing unless a test replaces it.
     */
    private Runnable beforeConnect = () -> { };

    @Before
    public void setUp() {
        NativeOutput.start();
        // A new main activity for each test, launched after capture starts so that native calls
        // made during launch are captured too.
        main = Robolectric.buildActivity(EvvavioMainActivityWrapper.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** The sign-in screen's answer to the started sign-in intent. */
    private void answerSignIn(int requestCode, int resultCode) throws InterruptedException {
        ShadowActivity.IntentForResult started;
        // The sign-in intent may be started from another thread or a posted task, so this polls
        // until one appears, idling the main looper and sleeping 10 ms on each pass.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) == null) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(requestCode, started.requestCode);
        // Delivers ACCOUNT with the given result code to the started intent, as if the sign-in
        // screen had closed.
        shadowOf(main).receiveResult(started.intent, resultCode, ACCOUNT);
        beforeConnect.run();
        ShadowLooper.idleMainLooper();
    }

    /** initialize and loginSync block until sign-in answers, so the game calls them off the main thread. */
    private Object signInOffMain(Supplier<Object> call, int resultCode) throws Exception {
        // A one-slot array, because the lambda can't assign a local; it stays null if the call
        // throws.
        Object[] result = new Object[1];
        Thread thread = new Thread(() -> result[0] = call.get());
        thread.start();
        // Request code 4 is the one these sign-ins must use, as answerSignIn asserts.
        answerSignIn(4, resultCode);
        // Gives the blocked call up to 250 joins of 20 ms each, about five seconds, and idles the
        // looper between joins so work it posts to the main thread can finish.
        for (int waits = 0; thread.isAlive(); waits++) {
            assertTrue("sign-in gave no result", waits < 250);
            ShadowLooper.idleMainLooper();
            thread.join(20);
        }
        return result[0];
    }

    private JSONObject initialize(int resultCode) throws Exception {
        return new JSONObject((String) signInOffMain(() -> DrivePlugin.initialize("staging"), resultCode));
    }

    @Test
    public void initializeSignsInForDriveOrReportsFailureWithoutADriveHandler() throws Exception {
        // Clearing the static googleFileHandler by reflection makes the cancelled sign-in start
        // with no handler, so the test can check that a failed sign-in doesn't create one.
        Field handler = DrivePlugin.class.getDeclaredField("googleFileHandler");
        handler.setAccessible(true);
        handler.set(null, null);
        assertEquals("{\"success\":\"false\"}", initialize(Activity.RESULT_CANCELED).toString());
        assertNull(handler.get(null));
        // Without a Drive handler the file is still made locally.
        assertTrue(new File(DrivePlugin.createFile("/plots/c.plot")).exists());
        // A sign-in whose connection then fails is a failed login too.
        beforeConnect = () -> Auth.GoogleSignInApi.signOut(null);
        assertEquals("{\"success\":\"false\"}", initialize(Activity.RESULT_OK).toString());
        // With the hook reset, the third sign-in connects and its success result carries the id
        // token from ACCOUNT.
        beforeConnect = () -> { };
        assertEquals("{\"success\":\"true\",\"idToken\":\"id-token\"}", initialize(Activity.RESULT_OK).toString());
    }

    @Test
    public void loginWithoutDriveReportsTokenAndAuthCodeOrAnEmptyString() throws Exception {
        GoogleAuth auth = new GoogleAuth();
        // After a blocking login, a plain login answers the native side again.
        signInOffMain(() -> auth.loginSync("client-id", "[\"email\"]"), Activity.RESULT_OK);
        // The plain login answers through onLoginCompletedCallback, whose argument is a JSON
        // object holding the token and the auth code.
        auth.login("client-id", "[\"email\"]");
        answerSignIn(4, Activity.RESULT_OK);
        JSONObject result = new JSONObject(NativeOutput.lastCall("onLoginCompletedCallback"));
        assertEquals("id-token", result.getString("idToken"));
        assertEquals("auth-code", result.getString("authCode"));
        auth.logout();

        // After logout, a cancelled sign-in reports an empty argument instead of a JSON object.
        auth.login("client-id", "[\"email\"]");
        answerSignIn(4, Activity.RESULT_CANCELED);
        assertEquals("", NativeOutput.lastCall("onLoginCompletedCallback"));
    }

    /**
     * Turns a JSON array of strings into a Java array; an empty array gives length zero.
     */
    private static String[] strings(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    /**
     * Takes the last call of the named callback, checks that it belongs to the request id, and
     * parses the rest as a JSON array; for example, r1, ["x"] loses its four leading characters
     * r1, and a space, which leaves one element.
     */
    private static String[] callback(String name, String id) throws Exception {
        String call = NativeOutput.lastCall(name);
        assertTrue(call, call.startsWith(id + ", "));
        return strings(call.substring(id.length() + 2));
    }

    @Test
    public void filesSyncToDriveAndDownloadBack() throws Exception {
        initialize(Activity.RESULT_OK);
        // The app's temp folder on external storage, where createFile puts local copies and which
        // uninitialize removes at the end.
        File folder = new File(Environment.getExternalStorageDirectory(), "android/data/com.evvavio.evvavio/files/temp");
        String path = DrivePlugin.createFile("/plots/a.plot");
        File local = new File(path);
        // A Drive-style path with a leading slash maps to the same relative path under the temp
        // folder.
        assertEquals(new File(folder, "plots/a.plot").getCanonicalPath(), local.getCanonicalPath());
        Files.write(local.toPath(), "scene one".getBytes());
        // Kept to compare with the time Drive reports and to age the local copy later.
        long modified = local.lastModified();
        // Uploads the written content, which the later download restores after the local file is
        // deleted.
        DrivePlugin.sync(path);

        DrivePlugin.requestFiles("r1", "plots", "*.plot", 5f);
        String[] found = callback("onGoogleDriveRequestCallback", "r1");
        assertEquals(1, found.length);
        // Each entry is three fields joined by %===: a first field, the file name, then the
        // modified time in milliseconds.
        String[] parts = found[0].split("%===");
        assertEquals("a.plot", parts[1]);
        assertEquals(String.valueOf(modified), parts[2]);
        // A pattern that matches nothing still answers, with an empty array.
        DrivePlugin.requestFiles("r2", "plots", "*.none", 5f);
        assertEquals(0, callback("onGoogleDriveRequestCallback", "r2").length);

        // list answers from the local files and gives the full local path.
        assertArrayEquals(new String[]{path}, DrivePlugin.list("plots", "*.plot"));
        assertTrue(local.delete());
        // A missing local file leaves Drive's copy as it was.
        DrivePlugin.sync(path);
        // A folder among the entries has nothing to download.
        DrivePlugin.requestFiles("rf", "", "plots", 5f);
        // Asking the root for the pattern plots returns the folder itself as an entry.
        String plots = callback("onGoogleDriveRequestCallback", "rf")[0];
        // Only the file entry is downloaded, so the answer holds one path and the deleted file
        // comes back with Drive's content.
        DrivePlugin.downloadFiles("d1", new JSONArray().put(plots).put(found[0]).toString(), 5f);
        // Downloads answer through the main looper, so it is idled before the callback is read.
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[]{path}, callback("onGoogleDriveDownloadCallback", "d1"));
        assertEquals("scene one", new String(Files.readAllBytes(local.toPath())));

        // A local copy newer than Drive's is kept, and still reported.
        Files.write(local.toPath(), "local edit".getBytes());
        // One minute past Drive's time makes the local copy newer, so the download leaves its
        // content alone.
        local.setLastModified(modified + 60_000);
        DrivePlugin.downloadFiles("d2", new JSONArray().put(found[0]).toString(), 5f);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[]{path}, callback("onGoogleDriveDownloadCallback", "d2"));
        assertEquals("local edit", new String(Files.readAllBytes(local.toPath())));

        // A target that can't be written still answers, without its path.
        assertTrue(local.delete() && local.mkdir() && local.setLastModified(0));
        DrivePlugin.downloadFiles("d5", new JSONArray().put(found[0]).toString(), 5f);
        ShadowLooper.idleMainLooper();
        assertEquals(0, callback("onGoogleDriveDownloadCallback", "d5").length);
        assertTrue(local.delete());

        // A path that leaves the local folder is skipped; no entries answer at once.
        String outside = parts[0] + "%===../../../evil.plot%===" + parts[2];
        DrivePlugin.downloadFiles("d3", new JSONArray().put(outside).toString(), 5f);
        // No idle is needed here, because skipped or empty lists answer at once with an empty
        // array.
        assertEquals(0, callback("onGoogleDriveDownloadCallback", "d3").length);
        DrivePlugin.downloadFiles("d4", "[]", 5f);
        assertEquals(0, callback("onGoogleDriveDownloadCallback", "d4").length);

        // removeFile deletes the local file and Drive's copy, so the next request finds nothing.
        DrivePlugin.removeFile(path);
        assertFalse(local.exists());
        DrivePlugin.requestFiles("r3", "plots", "*.plot", 5f);
        assertEquals(0, callback("onGoogleDriveRequestCallback", "r3").length);

        // A name inside another file's title is a Drive file of its own.
        DrivePlugin.createFile("/plots/ab.plot");
        DrivePlugin.createFile("/plots/b.plot");
        DrivePlugin.requestFiles("r4", "plots", "b.plot", 5f);
        // Two entries come back, ab.plot and b.plot, so creating b.plot made a new Drive file
        // rather than reusing ab.plot, whose title contains its name.
        assertEquals(2, callback("onGoogleDriveRequestCallback", "r4").length);
        // uninitialize removes the local temp folder.
        DrivePlugin.uninitialize();
        assertFalse(folder.exists());
    }
}
