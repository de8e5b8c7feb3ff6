/*
 * Reads string values from Firebase Remote Config through a chain of callbacks: getString wraps
 * getValue, which wraps initialize. Until a fetch succeeds, each call fetches and activates remote
 * values with a five-minute minimum fetch interval. After a success, a static flag skips the fetch
 * on later calls. A failed fetch gives the caller its own default value.
 */
package com.evvavio.remoteconfig;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

public class RemoteConfig {
    private static final String TAG = "RemoteConfig";

    /**
     * This flag is set only after a successful fetchAndActivate. It stays false after a failure,
     * so the next request tries the fetch again.
     */
    private static boolean initialized = false;

    private static void initialize(final InitializationListener callback) {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        if (initialized) {
            callback.onReadyToUse(config, true);
            return;
        }

        // 5*60 gives 300 seconds as the minimum time between network fetches.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(5*60)
                .build();

        config.setConfigSettingsAsync(configSettings);
        config.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    initialized = true;
                    callback.onReadyToUse(config, true);
                }
                else {
                    // The config object is still passed on failure, but getValue ignores it when
                    // isReady is false.
                    callback.onReadyToUse(config, false);
                }
            }
        });
    }

    private static void getValue(final String key, final GetConfigValueListener listener) {
        RemoteConfig.initialize(new InitializationListener() {
            @Override
            public void onReadyToUse(FirebaseRemoteConfig config, boolean isReady) {
                if (!isReady) {
                    // A null value signals failure to getString, which maps it to the caller's
                    // default.
                    listener.onValue(null);
                    return;
                }

                final FirebaseRemoteConfigValue configValue = config.getValue(key);
                listener.onValue(configValue);
            }
        });
    }

    public static void getString(final String key, final String defaultVal, final GetValueListener listener) {
        RemoteConfig.getValue(key, new GetConfigValueListener() {
            @Override
            public void onValue(FirebaseRemoteConfigValue value) {
                if (value == null) {
                    listener.onValue(defaultVal);
                }
                else {
                    // Once a fetch has succeeded, the default argument is not used. getValue never
                    // passes null in that case, so the string always comes from Remote Config.
                    listener.onValue(value.asString());
                }
            }
        });
    }

    interface InitializationListener {
        void onReadyToUse(FirebaseRemoteConfig config, boolean isReady);
    }

    interface GetValueListener {
        void onValue(String string);
    }

    interface GetConfigValueListener {
        void onValue(FirebaseRemoteConfigValue value);
    }
}
