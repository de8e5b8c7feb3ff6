/*
 * Checks the voice wrapper against files that the static init copies into BuiltInVoices under the
 * app's external files folder. Each test runs init first, because listing and activating voices
 * read that folder. Speech results come back through a callback as phoneme lists, which the test
 * flattens into text for comparison.
 */
package com.evvavio.plotagonacapelawrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evvavio.plotagonactivities.EvvavioMainActivityWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EvvavioAcapelaWrapperTest {
    private EvvavioMainActivityWrapper main;
    private File voices;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(EvvavioMainActivityWrapper.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // init copies the bundled voice files into this folder.
        voices = new File(main.getExternalFilesDir(null), "BuiltInVoices");
    }

    @Test
    public void initCopiesTheBundledVoicesOnce() throws Exception {
        EvvavioAcapelaWrapper.init();
        File ini = new File(voices, "Anna.voice");
        assertTrue(new String(Files.readAllBytes(ini.toPath())).contains("name=Anna"));
        // Overwriting the copied file and running init again shows that an existing file is left
        // as it is.
        Files.write(ini.toPath(), "name=Anna\nedited=yes\n".getBytes());
        EvvavioAcapelaWrapper.init();
        assertEquals("name=Anna\nedited=yes\n", new String(Files.readAllBytes(ini.toPath())));
    }

    @Test
    public void voicesAreListedActivatedAndDescribed() {
        EvvavioAcapelaWrapper.init();
        EvvavioAcapelaWrapper tts = new EvvavioAcapelaWrapper(main);
        assertArrayEquals(new String[]{"Anna"}, tts.GetVoicesList(new String[]{voices.getPath()}));
        // Activation answers 0 on success and a negative number for an unknown voice.
        assertEquals(0, tts.ActivateVoice("Anna"));
        List<String> info = new ArrayList<>();
        // The voice was activated with a capital letter and is looked up here in lower case, and
        // it is still found.
        for (EvvavioAcapelaWrapper.VoiceInfoWrapper entry : tts.GetVoiceInfo("anna")) {
            info.add(entry.Key + "=" + entry.Value);
        }
        assertTrue(info.toString(), info.containsAll(List.of("name=Anna", "language=en-US", "gender=female")));
        assertTrue(tts.ActivateVoice("Bob") < 0);
        assertEquals(0, tts.GetVoiceInfo("bob").length);
    }

    @Test
    public void speechGivesPhonemesAndIsRetriedWithoutAVoiceAndTheLicenceIsRefused() {
        EvvavioAcapelaWrapper.init();
        EvvavioAcapelaWrapper tts = new EvvavioAcapelaWrapper(main);
        tts.GetVoicesList(new String[]{voices.getPath()});
        tts.ActivateVoice("Anna");
        List<String> phonemes = new ArrayList<>();
        EvvavioAcapelaWrapper.ITTSResultCallback callback = list -> {
            for (EvvavioAcapelaWrapper.PhonemeContainer phoneme : list) {
                // Times are scaled by 100 and rounded, so a start of 0.08 prints as 8.
                phonemes.add(phoneme.Phoneme + "@" + Math.round(phoneme.Start * 100) + "-" + Math.round(phoneme.End * 100));
            }
        };
        assertEquals(0, tts.Speak("Hi yo", "", callback));
        // Five phonemes back to back, each 0.08 long, covering 0 to 0.40.
        assertEquals(List.of("8@0-8", "9@8-16", "0@16-24", "25@24-32", "15@32-40"), phonemes);

        tts.Shutdown();
        assertTrue(tts.Speak("Hi", "", callback) < 0);
        assertEquals(5, phonemes.size());
        long retries = ShadowLog.getLogsForTag("EvvavioAcapelaWrapper").stream()
                .filter(item -> item.msg.startsWith("Retrying speak")).count();
        // After Shutdown, Speak logs five retries and then answers with a negative number and no
        // phonemes.
        assertEquals(5, retries);
        // Setting a licence is refused with a negative result.
        assertTrue(tts.SetLicense(1, 2, "key") < 0);
    }
}
