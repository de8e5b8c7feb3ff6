/*
 * Hosts the Unity player in a full-screen activity, shows a gradient splash read from
 * SplashSettings.json until activateView removes it, and bridges Android services to native code.
 * Lifecycle, key, touch, memory, deep-link and activity-result events are passed to the Unity
 * player and to native callbacks from the NativeEventHandler library. A static instance, set in
 * onCreate and cleared in onDestroy, lets outside code reach helpers for Firebase analytics, the
 * advertising id, locale, rotation and microphone permission. A deep link in the launch intent
 * waits in deepLink until activateView hands it to UnityStartCallback. Later links from
 * onNewIntent or in-app message clicks go straight to OnOpenDeepLinkCallback.
 */
package com.evvavio.plotagonactivities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentLayoutHelper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EvvavioMainActivityWrapper extends Activity 
{
    /**
     * Launch deep link captured in onCreate; it stays null when the launch intent is not
     * ACTION_VIEW or carries no data, and activateView turns null into an empty string.
     */
    private String deepLink;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static EvvavioMainActivityWrapper instance = null;
    private static final String LOG_TAG = "EvvavioMainActivity";
    private static final int REQUEST_RECORD_AUDIO_RESULT = 1;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Held only between a runtime permission request and its result; it is cleared once the
     * listener has been called.
     */
    private MicPermissionListener permissionListener;
    /**
     * Copied from the splash settings in onCreate and applied to the window in activateView; the
     * default is black.
     */
    private String statusBarColor;
    /**
     * Keyed by caller-chosen names; registering an existing key replaces the earlier listener.
     */
    private Map<String, ActivityResultListener> activityResultListeners;
    
    protected UnityPlayer mUnityPlayer;
    protected PercentFrameLayout splashView;
    protected RelativeLayout relativeLayout;
    /**
     * Generated id of the root layout, also saved under mainLayoutID in the ViewData shared
     * preferences.
     */
    protected int mainLayoutID;

    protected boolean mIsInForeground;
    {
        // Starts true, so memory callbacks are forwarded even before the first onResume.
        mIsInForeground = true;
    }

    static {
        // Loads the library that implements this class's native callback methods; it runs once
        // when the class is initialized, before any of them can be called.
        System.loadLibrary("NativeEventHandler");
    }

    /**
     * True only when the package manager reports this system feature.
     */
    public boolean isChromebook() { return getPackageManager().hasSystemFeature("org.chromium.arc.device_management"); }

    public static EvvavioMainActivityWrapper getInstance() { return instance; }

    public interface MicPermissionListener {
        void onPermissionResult(boolean granted);
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Returns {width, height} in pixels from the root layout's global visible rectangle, so a
     * clipped or partly off-screen layout reports only its visible part.
     */
    public int[] getWinDimensiones() {
        int[] sizeWin = new int[2];
        Rect sizeRect = new Rect();
        this.relativeLayout.getGlobalVisibleRect(sizeRect);
        sizeWin[0] = sizeRect.width();
        sizeWin[1] = sizeRect.height();

        return sizeWin;
    }


    /**
     * Calls the listener at once when the permission is already held. On API 23+ it stores the
     * listener and asks the user, and the answer arrives through onRequestPermissionsResult. Below
     * API 23 it shows the settings dialog and reports false immediately, without waiting for the
     * dialog.
     */
    public void askForMicPermission(MicPermissionListener listener) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            // Call the listener with true (granted)
            listener.onPermissionResult(true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permission hasn't been granted, request it
            permissionListener = listener; // Save the listener to notify the result later
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_RESULT);
        }
        else {
            // Show dialog for old sdk
            showDialog("Cannot access microphone",
                    "In order to record voice you need to enable microphone permissions. Click OK to open application settings."
            );

            // Call the listener with false (not granted)
            listener.onPermissionResult(false);
        }
    }

    /**
     * params is a JSON object string converted by bundleFromJson; an empty, null or unparsable
     * string logs the event with an empty bundle.
     */
    public void logFirebaseEvent(String eventName, String params) {
        Bundle bundle = bundleFromJson(params);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public void setFirebaseUserProperty(String name, String value) {
        mFirebaseAnalytics.setUserProperty(name, value);
    }

    public void setFirebaseUserId(String id) {
        mFirebaseAnalytics.setUserId(id);
    }

    /**
     * Queries Play services for the advertising id in a blocking call. Each of the three caught
     * failures prints its trace and yields null; other exceptions reach the caller.
     */
    public String getAdvertiserId() {
        String deviceId;
        try {
            AdvertisingIdClient.Info limitAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
            deviceId = limitAdInfo.getId();
        } 
        catch (IOException e) {
            e.printStackTrace();
            deviceId = null;
        } 
        catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            deviceId = null;
        } 
        catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            deviceId = null;
        }

        return deviceId;
    }

    /**
     * Copies top-level JSON entries into a Bundle by value type. For
     * {"a":"x","n":3,"d":1.5,"b":true} it puts string a, int n and double d, and logs and skips b;
     * nested objects and arrays are skipped the same way.
     */
    private Bundle bundleFromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return new Bundle();
        }

        Bundle bundle = new Bundle();

        try {
            JSONObject jsonObject = new JSONObject(json);

            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String key = iter.next();
                Object value = jsonObject.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                }
                else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                }
                else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                }
                else {
                    Log.w(LOG_TAG, "Value for key " + key + " not one of [String, Integer, Double]");
                }
            }
        }
        catch (JSONException e) {
            // A parse error drops any entries already copied, so the caller gets an empty Bundle
            // rather than an exception.
            Log.w(LOG_TAG, "Failed to parse JSON, returning empty Bundle.", e);
            return new Bundle();
        }

        return bundle;
    }

    /**
     * Native entry point that receives the launch deep link, or an empty string, once the player
     * view is activated.
     */
    public native void UnityStartCallback(String message);
    /**
     * Posts the splash removal, system-bar restore and player focus to the UI thread, then calls
     * UnityStartCallback on the calling thread. When called off the UI thread, the callback can
     * run before that UI work.
     */
    public void activateView() {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                // Null after the first activation, so repeated calls skip the removal.
                if (splashView != null) {
                    relativeLayout.removeView(splashView);
                    splashView = null;
                }

                // clear FLAG_FULLSCREEN flag
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // Show the system ui chrome.
                showSystemUi();

                // Set up the callback that keeps the system ui shown.
                addUiVisibilityChangeListener();

                // set the status bar color
                if(statusBarColor != null){
                    // Color.parseColor accepts forms such as #RRGGBB and throws
                    // IllegalArgumentException on a string it cannot read.
                    getWindow().setStatusBarColor(Color.parseColor(statusBarColor));
                }

                // Raises the player above the remaining children and gives it focus, so key input
                // reaches Unity.
                mUnityPlayer.bringToFront();
                mUnityPlayer.requestFocus();
            }
        });

        // A missing link becomes an empty string, so native code never receives null here.
        if (deepLink == null) {
            deepLink = "";
        }
        UnityStartCallback(deepLink);
    }

    /**
     * Reads the system auto-rotate setting; if it cannot be read, the default 0 is kept and false
     * is returned.
     */
    public boolean getAutoRotationSetting() {
        int accelerometerRotation = 0;
        try {
            accelerometerRotation = Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch(Exception e) {
            Log.i("RotationLockUtil", "Couldn't retrieve auto rotation setting: " + e.getMessage());
        }
        return accelerometerRotation != 0;
    }

    /**
     * Returns the primary locale as a BCP 47 tag such as en-US; on API 24+ this is the first entry
     * of the locale list.
     */
    public String getLocale()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return getResources().getConfiguration().getLocales().get(0).toLanguageTag(); // API 24+
        else
            return getResources().getConfiguration().locale.toLanguageTag(); // deprecated in API 24
    }

    private void showSystemUi() {
        // Clears only the immersive bits and keeps every other visibility flag: FULLSCREEN plus
        // LOW_PROFILE becomes just LOW_PROFILE.
        mUnityPlayer.setSystemUiVisibility(mUnityPlayer.getSystemUiVisibility() & ~getImmersiveFlags());
    }

    private static int getImmersiveFlags() {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    /**
     * Re-applies showSystemUi after every visibility change, so the bars come back if Unity or the
     * system turns immersive mode on again.
     */
    private void addUiVisibilityChangeListener() {
        // Clear the immersive flags again whenever the system ui visibility changes.
        mUnityPlayer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                showSystemUi();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_RECORD_AUDIO_RESULT) {
            // Permission status changed
            if (permissionListener != null) {
                // An empty results array means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionListener.onPermissionResult(false);
                } else {
                    permissionListener.onPermissionResult(true);
                }
                // Clearing it keeps a later result from notifying the same listener a second time.
                permissionListener = null; // Reset the listener after notifying
            }
        }
    }

    /**
     * OK opens this app's system settings page; Cancel and a touch outside the dialog only close
     * it.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Open device settings
		        Intent intent = new Intent();
		        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		        Uri uri = Uri.fromParts("package", getPackageName(), null);
		        intent.setData(uri);
		        startActivity(intent);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel button 
            }
        });


        AlertDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Check if activity was launched with a deep link
        Intent intent = getIntent();
        // The launch link is only stored here; activateView delivers it to native code later.
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data != null) {
                deepLink = data.toString();
            }
        }

        instance = this;

        activityResultListeners = new HashMap<>();

        // Uses a 32-bit window surface format with no alpha channel.
        getWindow().setFormat(PixelFormat.RGBX_8888);

        String bottomColor = "#000000";
        String topColor = "#000000";
        String statusBarColor = "#000000";
        String splashImageHdpi = "none";
        float splashImageSize = 0.1f;
        JSONObject obj;

        String settings = StartHelpers.getJSONSettings(this,"SplashSettings.json");
        // Keys read before a failure keep their parsed values. A missing key or bad JSON stops
        // reading at that point, so the keys after it keep the defaults above.
        try {
            obj = new JSONObject(settings);

            bottomColor = obj.getString("bottomColor");
            topColor = obj.getString("topColor");
            statusBarColor = obj.getString("statusBarColor");
            splashImageHdpi = obj.getString("hdpi");
            splashImageSize = (float)obj.getDouble("size");
        }
        catch (JSONException e) {
            // keep the defaults for any settings not read
        }

        // The local variable shadows the field, so this assignment is what activateView later
        // sees.
        this.statusBarColor = statusBarColor;
        this.mainLayoutID = View.generateViewId();
        relativeLayout = new RelativeLayout(this);
        relativeLayout.setId(this.mainLayoutID);
        
        SharedPreferences pref = getSharedPreferences("ViewData", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("mainLayoutID", this.mainLayoutID);
        // commit writes synchronously, so the id is stored before the layout is built.
        edit.commit();

        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        splashView = new PercentFrameLayout(this);
        // Both colors from the settings are parsed here; an invalid string throws and aborts
        // onCreate.
        int[] colors = {Color.parseColor(topColor), Color.parseColor(bottomColor)};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        splashView.setBackground(gradient);
        PercentFrameLayout.LayoutParams fparams = new PercentFrameLayout.LayoutParams(PercentFrameLayout.LayoutParams.MATCH_PARENT, PercentFrameLayout.LayoutParams.MATCH_PARENT);
        splashView.setLayoutParams(fparams);
        relativeLayout.addView(splashView);

        ImageView img = new ImageView(this);
        img.setId(View.generateViewId());
        img.setImageBitmap(StartHelpers.getSplashImageFromAssets(this, splashImageHdpi));
        
        PercentFrameLayout.LayoutParams iparams = new PercentFrameLayout.LayoutParams(PercentFrameLayout.LayoutParams.MATCH_PARENT, PercentFrameLayout.LayoutParams.MATCH_PARENT);
        iparams.gravity= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        PercentLayoutHelper.PercentLayoutInfo paramsInfoImage = iparams.getPercentLayoutInfo();
        // Width is a fraction of the splash width: the default 0.1 makes the image box 10% as wide
        // as the splash, while its height may fill the whole splash. Gravity centres it.
        paramsInfoImage.widthPercent = splashImageSize;
        paramsInfoImage.heightPercent = 1.0f;     
        img.setLayoutParams(iparams);
        splashView.addView(img);

        setContentView(relativeLayout, rparams);

        mUnityPlayer = new UnityPlayer(this);
        // Added after the splash, the player would draw above it; bringToFront below puts the
        // splash back on top until activateView removes it.
        relativeLayout.addView(mUnityPlayer);

        splashView.bringToFront();

        // Lets in-app messages show, then routes each message click's action URL to native code as
        // a deep link.
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(false);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Set In-App messages listener
        FirebaseInAppMessaging.getInstance().addClickListener(new FirebaseInAppMessagingClickListener() {
            @Override
            public void messageClicked(InAppMessage inAppMessage, Action action) {
                OnOpenDeepLinkCallback(action.getActionUrl());
            }
        });
    }
    
    @Override protected void onDestroy ()
    {
        // The static reference is cleared before the player quits, so getInstance stops returning
        // an activity that is being torn down.
        instance = null;
        mUnityPlayer.quit();
        super.onDestroy();
    }
 
 	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent. Unlike onCreate, the link goes to
        // native code at once instead of being stored in deepLink.
        setIntent(intent);

        // Handle deep link when the app is already running
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data != null) {
                // Handle the deep link data
                OnOpenDeepLinkCallback(data.toString());
            }
        }
    }

    @Override protected void onPause()
    {
        // The background callback runs while mIsInForeground is still true, and onResume sets the
        // flag before the foreground callback, so both callbacks see it as true.
        EnteredBackgroundCallback();
        mIsInForeground = false;
        super.onPause();
        mUnityPlayer.pause();
    }
    
    @Override protected void onResume()
    {
        mIsInForeground = true;
        EnteredForegroundCallback();
        super.onResume();
        mUnityPlayer.resume();
    }
    
    @Override public void onLowMemory()
    {
        super.onLowMemory();
        // Memory warnings reach native code only while the flag is set, that is, before the first
        // pause and between each onResume and onPause.
        if (mIsInForeground)
        {
            MemoryCallback();
        }
    }
    
    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        if (mIsInForeground)
        {
            MemoryCallback();
        }
    }
    
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
    
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
    
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Multi-key events go straight to Unity; all others take normal dispatch, which reaches
        // onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is reported to native code and still injected into Unity. Neither key handler calls
        // super, so default back handling never runs, and Unity's return value decides whether the
        // event counts as handled.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            BackButtonCallback();
        }

        return mUnityPlayer.injectEvent(event);
    }
    
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    protected void onActivityResult(final int reqCode, final int resultCode, final Intent data) {
        // Report whether the started activity succeeded
        if (resultCode == Activity.RESULT_OK) {
            OnResolvedCallback("{ \"status\": \"success\" }");
        }//end of if
        else{
            OnResolvedCallback("{ \"status\": \"failure\" }");
        }

        // Notify all registered listeners about the result
        for (ActivityResultListener listener : activityResultListeners.values()) {
            listener.onActivityResult(reqCode, resultCode, data);
        }
    }

    // Register a new listener with a unique key
    public void registerOnResultListener(String key, ActivityResultListener listener) {
        activityResultListeners.put(key, listener);
    }

    // Unregister a listener by its key
    public void unregisterOnResultListener(String key) {
        // Removing a key that was never registered does nothing.
        activityResultListeners.remove(key);
    }


    /**
     * Native callbacks implemented by the library loaded in the static block.
     */
    public native void OnResolvedCallback(String message);
    public native void OnOpenDeepLinkCallback(String url);
    public native void BackButtonCallback();
    public native void EnteredBackgroundCallback();
    public native void EnteredForegroundCallback();
    public native void MemoryCallback();
}
