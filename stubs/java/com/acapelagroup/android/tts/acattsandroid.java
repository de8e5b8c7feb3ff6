package com.acapelagroup.android.tts;

import android.content.Context;

import com.evvavio.plotagonacapelawrapper.EvvavioAcapelaWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the vendor's speech engine, which no registry serves. A voice is a file ending in
 * .voice, key=value lines with at least name=. Speaking works out one phoneme per character
 * of the text, each 0.08 s after the one before: a letter's code is its place in the alphabet
 * (a = 1), anything else is a pause (0). The licence check always refuses.
 */
public class acattsandroid {
    public static final int OK = 0;
    public static final int ERROR_LICENSE_REFUSED = -1;
    public static final int ERROR_NO_VOICE_LOADED = -2;
    public static final int ERROR_UNKNOWN_VOICE = -3;
    private static final float PHONEME_SECONDS = 0.08f;

    private final Map<String, Map<String, String>> voices = new TreeMap<>();
    private final ArrayList<EvvavioAcapelaWrapper.PhonemeContainer> phonemes = new ArrayList<>();
    private String loadedVoice;

    public interface IEventCallback {
        void OnSpeakProcessingFinished();
    }

    public acattsandroid(Context context) {
    }

    public int setLicense(long applicationId, long licenseCode, String nameKey) {
        return ERROR_LICENSE_REFUSED;
    }

    public String[] getVoicesList(String[] folders) {
        voices.clear();
        for (String folder : folders) {
            File[] voiceFiles = new File(folder).listFiles((dir, name) -> name.endsWith(".voice"));
            for (File voiceFile : voiceFiles != null ? voiceFiles : new File[0]) {
                Map<String, String> info = readVoiceInfo(voiceFile);
                if (info.containsKey("name")) {
                    voices.put(info.get("name"), info);
                }
            }
        }
        return voices.keySet().toArray(new String[0]);
    }

    private static Map<String, String> readVoiceInfo(File file) {
        Map<String, String> info = new TreeMap<>();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int equals = line.indexOf('=');
                if (equals > 0) {
                    info.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        } catch (IOException e) {
            // an unreadable voice is not listed
        }
        return info;
    }

    public int load(String voice, String options) {
        if (!voices.containsKey(voice)) {
            return ERROR_UNKNOWN_VOICE;
        }
        loadedVoice = voice;
        return OK;
    }

    public Map<String, String> getVoiceInfo(String voice) {
        return voices.get(voice);
    }

    /**
     * Unlike the vendor's engine, which synthesizes and plays the speech, this stub makes no audio
     * at all: it only refills the phoneme list under its lock and then calls the callback on the
     * calling thread before returning OK.
     */
    public int speak(String text, String options, IEventCallback callback) {
        if (loadedVoice == null) {
            return ERROR_NO_VOICE_LOADED;
        }
        synchronized (phonemes) {
            phonemes.clear();
            float start = 0;
            for (char c : text.toLowerCase().toCharArray()) {
                int code = c >= 'a' && c <= 'z' ? c - 'a' + 1 : 0;
                phonemes.add(new EvvavioAcapelaWrapper.PhonemeContainer(start, start + PHONEME_SECONDS, code));
                start += PHONEME_SECONDS;
            }
        }
        callback.OnSpeakProcessingFinished();
        return OK;
    }

    public EvvavioAcapelaWrapper.PhonemeContainer[] GetPhonemeList() {
        synchronized (phonemes) {
            return phonemes.toArray(new EvvavioAcapelaWrapper.PhonemeContainer[0]);
        }
    }

    public void CleanPhonemeList() {
        synchronized (phonemes) {
            phonemes.clear();
        }
    }

    public void shutdown() {
        loadedVoice = null;
        CleanPhonemeList();
    }
}
