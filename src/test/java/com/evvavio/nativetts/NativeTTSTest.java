/*
 * Checks NativeTTS against Robolectric's TextToSpeech: an engine is registered through the package
 * manager, the init listener is fired by hand, and synthesis callbacks are driven through the
 * utterance listener. Each speak result is kept as one line of text, success then path, rate,
 * format and channels, so a whole answer can be compared at once.
 */
package com.evvavio.nativetts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NativeTTSTest {
    /**
     * When this property is true, the shadow's own synthesis callbacks are suppressed and the test
     * calls onBeginSynthesis and onDone itself; tearDown clears it so the setting doesn't carry
     * over to other tests.
     */
    private static final String CALLBACK_SUPPRESSION = "robolectric.enableShadowTtsSynthesisToFileCallbackSuppression";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Boolean> inits = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    @After
    public void tearDown() {
        System.clearProperty(CALLBACK_SUPPRESSION);
    }

    /** The host's speech engine: an installed TTS service with one local voice, bound at once. */
    private void installEngine() {
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "com.example.tts";
        engine.serviceInfo.name = "com.example.tts.Service";
        engine.serviceInfo.nonLocalizedLabel = "Example TTS";
        // This label is what listVoices reports as the engine name.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        // The voice name uses #, listVoices is expected to report it with @, and speak is called
        // with the @ form.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-a#female_1-local", Locale.US, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
    }

    private void speak(NativeTTS tts, String dir) {
        tts.speak("en-us-x-a@female_1-local", "Hello", dir, (success, path, rate, format, channels) ->
                results.add(success + " " + path + " " + rate + " " + format + " " + channels));
    }

    @Test
    public void engineVoicesAreListedAndSpeechIsSynthesisedToAWavFile() throws Exception {
        installEngine();
        NativeTTS tts = new NativeTTS(context, inits::add);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init is reported only when the engine's listener fires, so the test fires it here with
        // SUCCESS.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of(true), inits);
        assertEquals("[{\"name\":\"en-us-x-a@female_1-local\",\"language\":\"en-US\",\"engine\":\"Example TTS\",\"gender\":\"female\"}]",
                new JSONArray(tts.listVoices()).toString());

        System.setProperty(CALLBACK_SUPPRESSION, "true");
        String dir = context.getCacheDir().getPath();
        speak(tts, dir);
        File wav = shadowOf(engine).getLastSynthesizeToFile();
        assertTrue(wav.exists() && wav.getName().endsWith(".wav"));
        // The file is named after the utterance id, and the listener calls below need that id.
        String id = wav.getName().replace(".wav", "");
        UtteranceProgressListener progress = shadowOf(engine).getUtteranceProgressListener();
        // ENCODING_PCM_16BIT has the value 2, which is how the format appears in the result text.
        progress.onBeginSynthesis(id, 22050, AudioFormat.ENCODING_PCM_16BIT, 1);
        progress.onDone(id);
        // A directory that doesn't exist makes speech fail at once: the path is still reported,
        // but rate, format and channels are 0.
        speak(tts, dir + "/missing");
        assertEquals("true " + wav.getPath() + " 22050 2 1", results.get(0));
        assertTrue(results.get(1), results.get(1).matches("false .*/missing/[-0-9a-f]+\\.wav 0 0 0"));
    }

    @Test
    public void withoutEnginesInitAndSpeechFail() {
        NativeTTS tts = new NativeTTS(context, inits::add);
        speak(tts, context.getCacheDir().getPath());
        assertEquals(List.of(false), inits);
        // With no engine the path is empty, which leaves two spaces in the result line.
        assertEquals(List.of("false  0 0 0"), results);
        assertEquals("[]", tts.listVoices());
    }
}
