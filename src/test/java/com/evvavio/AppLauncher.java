package com.evvavio;

import android.content.Intent;
import android.net.Uri;

import com.evvavio.plotagonactivities.EvvavioMainActivityWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the host does, outside the test run (see README): the main activity is
 * launched, with the VIEW deep link of -Dlink when one is given, then activateView is called.
 * What the native side receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        EvvavioMainActivityWrapper activity =
                Robolectric.buildActivity(EvvavioMainActivityWrapper.class, intent).setup().get();
        activity.activateView();
        ShadowLooper.idleMainLooper();
    }
}
