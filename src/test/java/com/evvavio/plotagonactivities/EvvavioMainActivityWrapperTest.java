/*
 * Checks the main activity wrapper by launching it under Robolectric and reading two outputs:
 * native calls printed through NativeOutput, captured from before each launch, and log lines under
 * the UnityPlayer and FirebaseAnalytics tags. The tests cover the splash shown until activateView,
 * deep links passed on at start or while running, lifecycle, memory and key events, activity
 * results passed to native and then to listeners, the microphone permission flow, analytics
 * bundles and device queries. Each test launches its own activity through setup, which takes it to
 * the resumed state.
 */
package com.evvavio.plotagonactivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.percentlayout.widget.PercentFrameLayout;

import com.evvavio.NativeOutput;
import com.evvavio.firebasemessaging.EvvavioFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EvvavioMainActivityWrapperTest {
    private static final String LINK = "evvavio://open/scene?id=7";

    @Before
    public void captureNative() {
        NativeOutput.start();
    }

    private static ActivityController<EvvavioMainActivityWrapper> launch(Intent intent) {
        return Robolectric.buildActivity(EvvavioMainActivityWrapper.class, intent).setup();
    }

    @Test
    public void launchShowsSplashAndActivateViewStartsUnityWithTheDeepLink() {
        EvvavioMainActivityWrapper activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).get();
        RelativeLayout root = activity.findViewById(activity.mainLayoutID);
        // The layout id is also saved in the ViewData preferences under mainLayoutID; -1 would
        // mean nothing was saved.
        assertEquals(activity.mainLayoutID, activity.getSharedPreferences("ViewData", 0).getInt("mainLayoutID", -1));
        PercentFrameLayout splash = activity.splashView;
        // The splash is the root's last child, so it draws above the player view.
        assertEquals(root.getChildAt(root.getChildCount() - 1), splash);
        GradientDrawable gradient = (GradientDrawable) splash.getBackground();
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, gradient.getOrientation());
        // The two gradient colours; the second is also the colour activateView gives the status
        // bar.
        assertArrayEquals(new int[]{0xFF3949AB, 0xFF1A237E}, gradient.getColors());
        ImageView image = (ImageView) splash.getChildAt(0);
        assertNotNull(image.getDrawable());
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        // Measured inside a 1000 by 500 root, the image gets a width of 300, so its size follows
        // the root's through the percent layout.
        assertEquals(300, image.getMeasuredWidth());

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Setting both flags first lets the test see that activateView clears
        // SYSTEM_UI_FLAG_FULLSCREEN but keeps LOW_PROFILE.
        activity.mUnityPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        activity.activateView();
        // The looper is idled so that any posted part of activateView has run before the checks.
        ShadowLooper.idleMainLooper();
        assertNull(activity.splashView);
        assertEquals(-1, root.indexOfChild(splash));
        assertEquals(0xFF1A237E, activity.getWindow().getStatusBarColor());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, activity.mUnityPlayer.getSystemUiVisibility());
        // The data of the launch VIEW intent becomes the argument of UnityStartCallback.
        assertTrue(NativeOutput.text().contains("UnityStartCallback(" + LINK + ")"));
    }

    @Test
    public void plainLaunchStartsUnityWithAnEmptyLink() {
        launch(new Intent(Intent.ACTION_MAIN)).get().activateView();
        // With no link, the argument is empty.
        assertTrue(NativeOutput.text().contains("UnityStartCallback()"));
    }

    @Test
    public void deepLinksWhileRunningAndInAppMessageClicksReachNative() {
        ActivityController<EvvavioMainActivityWrapper> controller = launch(new Intent(Intent.ACTION_MAIN));
        // A VIEW intent that arrives while the app runs goes to OnOpenDeepLinkCallback, not
        // UnityStartCallback.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        // A clicked in-app message passes its action URL through the same callback.
        com.google.firebase.inappmessaging.FirebaseInAppMessaging.getInstance().messageClicked(
                new com.google.firebase.inappmessaging.model.InAppMessage(),
                new com.google.firebase.inappmessaging.model.Action("evvavio://promo"));
        String out = NativeOutput.text();
        assertTrue(out.contains("OnOpenDeepLinkCallback(" + LINK + ")"));
        assertTrue(out.contains("OnOpenDeepLinkCallback(evvavio://promo)"));
    }

    @Test
    public void lifecycleMemoryAndInputReachNativeAndThePlayer() {
        ActivityController<EvvavioMainActivityWrapper> controller = launch(new Intent(Intent.ACTION_MAIN));
        EvvavioMainActivityWrapper activity = controller.get();
        activity.onLowMemory();
        controller.pause();
        activity.onLowMemory();
        activity.onTrimMemory(80);
        controller.resume();
        activity.onTrimMemory(80);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        controller.pause().stop().destroy();

        String out = NativeOutput.text();
        // Dropping everything before the first EnteredForegroundCallback leaves only the events
        // above. Traced in order: resume gives foreground, low memory while resumed gives
        // MemoryCallback, pause gives background, low memory and trimming while paused give
        // nothing, resume gives foreground, trimming then gives MemoryCallback, back gives
        // BackButtonCallback, the A key gives nothing native, and the final pause gives
        // background.
        String sequence = out.replaceAll("(?s)^.*?(EnteredForegroundCallback)", "$1");
        assertEquals("EnteredForegroundCallback()\nMemoryCallback()\nEnteredBackgroundCallback()\n"
                + "EnteredForegroundCallback()\nMemoryCallback()\nBackButtonCallback()\nEnteredBackgroundCallback()\n", sequence);
        List<String> player = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // The first word of each player log names the call: pause, resume, injectEvent for
            // forwarded input, and quit on destroy.
            player.add(item.msg.split(" ")[0]);
        }
        assertTrue(player.toString(), player.containsAll(List.of("pause", "resume", "injectEvent", "quit")));
        // Destroy clears the static instance.
        assertNull(EvvavioMainActivityWrapper.getInstance());
    }

    @Test
    public void activityResultsReachNativeThenRegisteredListeners() {
        EvvavioMainActivityWrapper activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        List<Integer> seen = new ArrayList<>();
        activity.registerOnResultListener("a", (request, result, data) -> seen.add(request));
        activity.registerOnResultListener("b", (request, result, data) -> seen.add(-request));
        // Unregistering b leaves only a, so seen holds only positive request codes.
        activity.unregisterOnResultListener("b");
        activity.startActivityForResult(new Intent("x"), 3);
        shadowOf(activity).receiveResult(new Intent("x"), Activity.RESULT_OK, null);
        activity.startActivityForResult(new Intent("y"), 4);
        shadowOf(activity).receiveResult(new Intent("y"), Activity.RESULT_CANCELED, null);
        // Both the OK result and the cancelled result reach the listener, each with its request
        // code.
        assertEquals(List.of(3, 4), seen);
        String out = NativeOutput.text();
        // Native gets status success for RESULT_OK and failure for RESULT_CANCELED, in the order
        // the results came.
        assertTrue(out.indexOf("OnResolvedCallback({ \"status\": \"success\" })")
                < out.indexOf("OnResolvedCallback({ \"status\": \"failure\" })"));
    }

    @Test
    public void micPermissionIsAnsweredAtOnceWhenGrantedElseAfterTheRequest() {
        EvvavioMainActivityWrapper activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        List<Boolean> answers = new ArrayList<>();
        // The permission isn't granted yet, so no answer comes until the request's result; the
        // request asks for RECORD_AUDIO.
        activity.askForMicPermission(answers::add);
        assertEquals(List.of(), answers);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial answers false; the result is given with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        activity.askForMicPermission(answers::add);
        // An empty permission result also answers false.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, true is answered at once with no new request.
        activity.askForMicPermission(answers::add);
        assertEquals(List.of(false, false, true), answers);
    }

    @Test
    public void analyticsEventParamsBecomeABundle() {
        EvvavioMainActivityWrapper activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Numbers and strings become bundle entries, while the boolean flag is left out, as the
        // regex's negative lookahead checks.
        activity.logFirebaseEvent("scene_saved", "{\"count\":3,\"ratio\":2.5,\"name\":\"a\",\"flag\":true}");
        // Text that isn't JSON still logs the event, with an empty bundle.
        activity.logFirebaseEvent("broken", "{not json");
        activity.setFirebaseUserProperty("plan", "free");
        activity.setFirebaseUserId("user-1");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged.add(item.msg);
        }
        assertTrue(logged.get(0), logged.get(0).matches("logEvent scene_saved Bundle\\[\\{(?=.*count=3)(?=.*ratio=2.5)(?=.*name=a)(?!.*flag).*}]"));
        assertEquals(List.of("logEvent broken Bundle[{}]", "setUserProperty plan=free", "setUserId user-1"),
                logged.subList(1, 4));
    }

    @Test
    public void deviceFacts() {
        EvvavioMainActivityWrapper activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        String id = activity.getAdvertiserId();
        // The id is 36 characters long and stays the same on each call.
        assertEquals(36, id.length());
        assertEquals(id, activity.getAdvertiserId());
        // Auto-rotation follows the ACCELEROMETER_ROTATION system setting, which is off by default
        // here.
        assertFalse(activity.getAutoRotationSetting());
        android.provider.Settings.System.putInt(activity.getContentResolver(),
                android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
        assertTrue(activity.getAutoRotationSetting());
        assertEquals("en-US", activity.getLocale());
        assertFalse(activity.isChromebook());
        // The Chromebook check follows this system feature.
        shadowOf(activity.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        assertTrue(activity.isChromebook());
        int[] size = activity.getWinDimensiones();
        assertTrue(size[0] > 0 && size[1] > 0);
    }

    @Test
    public void newDeviceTokenReachesNative() {
        // A new token from the messaging service is passed straight to native.
        Robolectric.setupService(EvvavioFirebaseMessagingService.class).onNewToken("token-1");
        assertTrue(NativeOutput.text().contains("deviceTokenChangedCallback(token-1)"));
    }
}
