/*
 * Checks RemoteConfig.getString against a server file whose path the
 * FirebaseRemoteConfig.SERVER_PROPERTY system property names. Each get idles the main looper, so
 * its value has been added before the next call.
 */
package com.evvavio.remoteconfig;

import static org.junit.Assert.assertEquals;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private final List<String> values = new ArrayList<>();

    private void get(String key) {
        RemoteConfig.getString(key, "default", values::add);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fetchedValuesOrTheDefaultWhenTheFetchFails() throws Exception {
        // The temp file only supplies a unique path. Deleting it makes the first fetch fail.
        File server = File.createTempFile("remote-config", ".json");
        System.setProperty(FirebaseRemoteConfig.SERVER_PROPERTY, server.getPath());
        server.delete();
        get("greeting");
        Files.write(server.toPath(), "{\"greeting\":\"hello\"}".getBytes());
        get("greeting");
        server.delete();
        get("greeting");
        get("absent");
        // After the file is gone, the last fetched value stays. A key absent from the fetched
        // values gives an empty string, not the default.
        assertEquals(List.of("default", "hello", "hello", ""), values);
    }
}
