/*
 * Gathers the text-to-speech engines installed on the device and synthesizes text to WAV files
 * with the engine that owns the requested voice. The constructor reads the engine list, creates
 * one TTSEngineObject per engine, and reports initialization once every engine has called back.
 * speak builds a request with a random id and output path, stores it with its listener under that
 * id, and passes it to an engine. The engine's progress callbacks find the request by id, record
 * the audio format, and then remove the request and call its listener at most once.
 */
package com.evvavio.nativetts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeTTS implements TTSEngineObject.OnProgressListener {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * A CopyOnWriteArrayList lets getRequestById iterate while speak adds and onCompleted removes
     * on other threads, without a ConcurrentModificationException.
     */
    private final List<SpeakRequest> speakRequests;
    /**
     * Filled only from the engines' init callbacks, in the order they finish. speak searches it in
     * that order.
     */
    private final List<TTSEngineObject> engines;
    // Progress callbacks arrive on the engine's thread while speak runs on the caller's.
    private final Map<String, OnCompletedListener> listeners = Collections.synchronizedMap(new HashMap<String, OnCompletedListener>());
    /**
     * Set when the engine whose name matches the system default reports init, even if that init
     * failed. It stays null if no installed engine has that name.
     */
    private TTSEngineObject defaultEngine;

    public NativeTTS(Context context, final OnInitListener onInitListener) {
        // Used only to read the default engine name and the installed engine list, then shut
        // down. Its init result is ignored.
        TextToSpeech util = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {}
        });
        speakRequests = new CopyOnWriteArrayList<>();
        // The default name and the engine list are read before shutdown, because the helper
        // instance is not used afterwards.
        final String defaultEngineName = util.getDefaultEngine();
        engines = new ArrayList<>();
        final List<TextToSpeech.EngineInfo> engineInfoList = util.getEngines();
        util.shutdown();
        for (TextToSpeech.EngineInfo engine : engineInfoList) {
            // The new object is not kept here; it is added to engines only when its init callback
            // passes it back.
            new TTSEngineObject(context.getApplicationContext(), engine, this, new TTSEngineObject.OnInitListener() {
                @Override
                public void onInit(TTSEngineObject engine) {
                    engines.add(engine);
                    if (engine.getName().equals(defaultEngineName)) {
                        defaultEngine = engine;
                    }
                    // Initialization is reported when the last engine calls back; with three
                    // engines, the third onInit triggers the report. Success is true whenever any
                    // engine exists, even if some engines failed to initialize.
                    if (engines.size() == engineInfoList.size()) {
                        onInitListener.onInit(engineInfoList.size() > 0);
                    }
                }
            });
        }
        // Without any engine no engine callback fires, so report the failure directly
        if (engineInfoList.isEmpty()) {
            onInitListener.onInit(false);
        }
    }
    
    /**
     * Voices are merged through a HashSet, and VoiceInfo equality uses name, engine and language,
     * so duplicate entries collapse into one JSON object.
     */
    public String listVoices() {
        Set<TTSEngineObject.VoiceInfo> voices = new HashSet<>();
        for (TTSEngineObject engine : engines) {
            voices.addAll(engine.listVoices());
        }
        return getVoiceInfosAsJson(voices).toString();
    }
    
    /**
     * Uses the first initialized engine that has the voice, otherwise the default engine. If there
     * is no engine at all, the listener gets a failure with an empty path and zeros.
     */
    public void speak(String voiceName, String message, String outputDir, OnCompletedListener listener) {
        TTSEngineObject engine = null;
        
        for (TTSEngineObject e : engines) {
            if (e.hasVoice(voiceName)) {
                engine = e;
                break;
            }
        }
        if (engine == null) {
            engine = defaultEngine;
        }

        if (engine != null) {
            SpeakRequest speakRequest = createSpeakRequest(voiceName, message, outputDir);
            speakRequests.add(speakRequest);
            // The request and listener are stored before engine.speak, because the engine can
            // report failure synchronously from inside that call.
            listeners.put(speakRequest.getId(), listener);
            engine.speak(speakRequest);
        } else {
            listener.onComplete(false, "", 0, 0, 0);
        }
    }
    
    @Override
    public void onBeginSynthesis(String id, int sampleRate, int audioFormat, int channels) {
        SpeakRequest request = getRequestById(id);
        if (request != null) {
            request.setSampleRate(sampleRate);
            request.setAudioFormat(audioFormat);
            request.setChannels(channels);
        }
    }

    @Override
    public void onCompleted(String speakRequestId, boolean success) {
        SpeakRequest request = getRequestById(speakRequestId);
        if (request != null) {
            speakRequests.remove(request);
            notifyListener(request.getId(), request.getFilePath(), request.getSampleRate(), request.getAudioFormat(), request.getChannels(), success);
        } else {
            notifyListener(speakRequestId, "", 0, 0, 0, false);
        }
    }
    
    private SpeakRequest createSpeakRequest(String voiceName, String text, String outputDir) {
        String id = UUID.randomUUID().toString();
        // The file is named after the request id, so outputDir "/tmp" gives "/tmp/<id>.wav". The
        // separator is always added.
        return new SpeakRequest(id, voiceName, text, outputDir + "/" + id + ".wav");
    }
    
    private JSONArray getVoiceInfosAsJson(Set<TTSEngineObject.VoiceInfo> voices) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (TTSEngineObject.VoiceInfo voice : voices) {
                JSONObject voiceObject = new JSONObject();
                voiceObject.put("name", voice.getName());
                voiceObject.put("language", voice.getLanguage());
                voiceObject.put("engine", voice.getEngine());
                voiceObject.put("gender", voice.getGender());
                jsonArray.put(voiceObject);
            }
            return jsonArray;
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing voice infos as JSON: " + e.getMessage());
        }
        return new JSONArray();
    }

    private SpeakRequest getRequestById(String requestId) {
        for (SpeakRequest request : speakRequests) {
            if (request.getId().equals(requestId)) {
                return request;
            }
        }
        return null;
    }

    private void notifyListener(String id, String filePath, int sampleRate, int audioFormat, int channels, boolean success) {
        // Removing the listener before calling it means each id reaches its listener at most once.
        OnCompletedListener listener = listeners.remove(id);
        if (listener != null) {
            listener.onComplete(success, filePath, sampleRate, audioFormat, channels);
        }
    }
    
    public interface OnInitListener {
        public void onInit(boolean success);
    }
    
    public interface OnCompletedListener {
        public void onComplete(boolean success, String filePath, int sampleRate, int audioFormat, int channels);
    }
    
    /**
     * equals compares only ids, which is what List.remove relies on in onCompleted.
     */
    class SpeakRequest {
        private final String id;
        private final String voiceId;
        private final String text;
        private final String filePath;
        /**
         * Set by onBeginSynthesis. They stay 0 if synthesis never started, for example when the
         * engine reports failure before synthesizing.
         */
        private int sampleRate;
        private int audioFormat;
        private int channels;

        SpeakRequest(String id, String voiceId, String text, String filePath) {
            this.id = id;
            this.voiceId = voiceId;
            this.text = text;
            this.filePath = filePath;
        }

        String getId() {
            return id;
        }

        String getVoiceId() {
            return voiceId;
        }

        String getText() {
            return text;
        }

        String getFilePath() {
            return filePath;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public void setAudioFormat(int audioFormat) {
            this.audioFormat = audioFormat;
        }

        public int getChannels() {
            return channels;
        }

        public void setChannels(int channels) {
            this.channels = channels;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof SpeakRequest)) {
                return false;
            }
            return ((SpeakRequest) other).getId().equals(this.id);
        }
    }
}
