/*
 * Wraps one Android TextToSpeech engine: it binds the engine by package name, collects its offline
 * voices once init finishes, and synthesizes requests to files, forwarding progress to an
 * OnProgressListener. Voice names go out with '#' replaced by '@', and incoming names are mapped
 * back before lookup. Gender is read from "#male" or "#female" inside the voice name. The init
 * listener is called after init whether or not it failed, which lets the owner count finished
 * engines.
 */
package com.evvavio.nativetts;

import android.content.Context;
import android.media.AudioFormat;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class TTSEngineObject extends UtteranceProgressListener implements TextToSpeech.OnInitListener {
    private final String TAG;
    private static final char genderEscapeChar = '@';
    private static final char genderChar = '#';

    private final TextToSpeech.EngineInfo engine;
    private final OnProgressListener listener;
    private final OnInitListener initListener;
    private final TextToSpeech textToSpeech;
    private final Set<Voice> voices;
    /**
     * Set only when init finds at least one offline voice.
     */
    private Voice defaultVoice;
    
    TTSEngineObject(Context context, TextToSpeech.EngineInfo engine, OnProgressListener listener, OnInitListener initListener) {
        TAG = this.getClass().getSimpleName() + ": " + engine.name;
        this.voices = new HashSet<>();
        this.engine = engine;
        // Init finishes asynchronously in onInit. Until then voices is empty and hasVoice returns
        // false.
        textToSpeech = new TextToSpeech(context, this, engine.name);
        this.listener = listener;
        this.initListener = initListener;
    }

    void speak(NativeTTS.SpeakRequest request) {
        // getVoice already falls back to the engine's default voice, so the defaultVoice branch is
        // reached only when that fallback is null.
        Voice voice = getVoice(request.getVoiceId());
        if (voice != null) {
            textToSpeech.setVoice(voice);
            Log.d(TAG, voice.getName() + " is speaking");
        }
        else if (defaultVoice != null) {
            textToSpeech.setVoice(defaultVoice);
            Log.d(TAG, defaultVoice.getName() + " is speaking");
        } else {
            listener.onCompleted(request.getId(), false);
            return;
        }

        // An existing file is reused and a missing one is created empty. If creation fails,
        // failure is reported without synthesizing.
        File out = new File(request.getFilePath());
        if (createFile(out)) {
            // The request id becomes the utterance id, which is how onDone, onError and
            // onBeginSynthesis link back to the request.
            textToSpeech.synthesizeToFile(request.getText(), null, out, request.getId());
        } else {
            listener.onCompleted(request.getId(), false);
        }
    }

    private boolean createFile(File out) {
        if (!out.exists()) {
            try {
                return out.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Error creating file: " + e.getMessage());
                return false;
            }
        }
        return true;
    }
    
    Set<VoiceInfo> listVoices() {
        Set<VoiceInfo> infoSet = new HashSet<>();
        for (Voice voice : voices) {
            String name = voice.getName();
            // "en-us#male_2" becomes name "en-us@male_2" with gender "male", and "x#female"
            // becomes "x@female" with gender "female". "#female" does not contain "#male", so the
            // two checks do not overlap for it. Names without either marker keep their original
            // text and are marked "neutral".
            boolean isMale = voice.getName().contains(String.valueOf(genderChar) + "male");
            boolean isFemale = voice.getName().contains(String.valueOf(genderChar) + "female");
            
            if (!isMale && !isFemale) {
                // Language is the locale's BCP 47 tag, such as "en-US", and the engine field holds
                // the engine's display label, not its package name.
                infoSet.add(new VoiceInfo(name, voice.getLocale().toLanguageTag(), this.engine.label, "neutral"));
                
            } else {
                name = name.replace(genderChar, genderEscapeChar);
                infoSet.add(new VoiceInfo(name, voice.getLocale().toLanguageTag(), this.engine.label, isMale ? "male" : "female"));
            }
        }
        return infoSet;
    }
    
    boolean hasVoice(String voiceName) {
        if (voiceName != null) {
            // Checks only this engine's offline voices; unlike getVoice, it does not fall back to
            // a default.
            voiceName = voiceName.replace(genderEscapeChar, genderChar);
            for (Voice voice : voices) {
                if (voice.getName().equals(voiceName)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    String getName() {
        return engine.name;
    }
    
    private Voice getVoice(String voiceName) {
        if (voiceName != null) {
            voiceName = voiceName.replace(genderEscapeChar, genderChar);
            for (Voice voice : voices) {
                if (voice.getName().equals(voiceName)) {
                    return voice;
                }
            }
        }
        // Unknown or null names fall back to the engine's default voice, which can be a voice
        // outside the offline set.
        return textToSpeech.getDefaultVoice();
    }

    /**
     * Skips voices whose names contain "-language" and any voice that needs a network connection.
     * Any exception, including a null result from getVoices, ends the scan and returns the voices
     * gathered so far.
     */
    private Set<Voice> getLocalVoices(TextToSpeech textToSpeech) {
        Set<Voice> voices = new HashSet<>();
        try {
            for (Voice voice : textToSpeech.getVoices()) {
                if (voice.getName().contains("-language")) {
                    continue;
                }
                
                if (!voice.isNetworkConnectionRequired()) {
                    voices.add(voice);
                }
            }
        } catch (Exception e) {
        }
        return voices;
    }

    @Override
    public void onInit(int status) {
        // The callback still fires on error so the owner's count completes. voices stays empty, so
        // this engine never claims a voice.
        if (status == TextToSpeech.ERROR) {
            Log.e(TAG, "Error creating text to speech object");
            initListener.onInit(this);
        } else {
            // The progress listener is attached only after a successful init.
            textToSpeech.setOnUtteranceProgressListener(this);
            Set<Voice> localVoices = getLocalVoices(textToSpeech);
            voices.addAll(localVoices);
            if (localVoices.size() > 0) {
                defaultVoice = textToSpeech.getDefaultVoice();
            }
            initListener.onInit(this);
        }
    }
    
    @Override
    public void onStart(String utteranceId) {}

    @Override
    public void onDone(String utteranceId) {
        // utteranceId is the request id that speak set, so NativeTTS can match the completion.
        listener.onCompleted(utteranceId, true);
    }

    @Override
    public void onError(String utteranceId) {
        listener.onCompleted(utteranceId, false);
    }

    @Override
    public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
        // Converts Android's encoding constant into an EvvavioAudioFormat value before passing it
        // on.
        listener.onBeginSynthesis(utteranceId, sampleRateInHz,
                EvvavioAudioFormat.fromAudioFormat(audioFormat).getValue(), channelCount);
    }

    enum EvvavioAudioFormat {

        PCM_32(1), PCM_16(2);

        EvvavioAudioFormat(int value) {
            this.value = value;
        }

        private final int value;

        public int getValue() {
            return value;
        }

        /**
         * Only ENCODING_PCM_16BIT maps to PCM_16 (value 2). Every other encoding, for example
         * ENCODING_PCM_FLOAT, maps to PCM_32 (value 1).
         */
        static EvvavioAudioFormat fromAudioFormat(int audioFormat) {
            if (audioFormat != AudioFormat.ENCODING_PCM_16BIT) {
                return PCM_32;
            }
            return PCM_16;
        }
    }
    
    interface OnInitListener {
        public void onInit(TTSEngineObject engine);
    }
    
    interface OnProgressListener {
        public void onCompleted(String id, boolean success);
        /**
         * audioFormat carries an EvvavioAudioFormat value, not the Android encoding.
         */
        void onBeginSynthesis(String id, int sampleRate, int audioFormat, int channels);
    }
    
    /**
     * Equality and hashCode both use name, engine and language but not gender. hashCode skips null
     * fields.
     */
    class VoiceInfo {
        private final String name;
        private final String language;
        private final String engine;
        private final String gender;
        
        VoiceInfo(String name, String language, String engine, String gender) {
            this.name = name;
            this.language = language;
            this.engine = engine;
            this.gender = gender;
        }
        
        String getName() {
            return name;
        }

        String getLanguage() {
            return language;
        }

        String getEngine() {
            return engine;
        }

        String getGender() {
            return gender;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof VoiceInfo)) {
                return false;
            }
            VoiceInfo voiceInfo = (VoiceInfo) other;
            return voiceInfo.getName().equals(this.getName()) &&
                    voiceInfo.getEngine().equals(this.getEngine()) &&
                    voiceInfo.getLanguage().equals(this.getLanguage());
        }

        @Override
        public int hashCode() {
            int result = 17;
            if (engine != null) {
                result = 31 * result + engine.hashCode();
            }
            if (name != null) {
                result = 31 * result + name.hashCode();
            }
            if (language != null) {
                result = 31 * result + language.hashCode();
            }
            return result;
        }
    }
}
