/*
 * Wraps an acattsandroid text-to-speech engine for listing voices, loading a voice, speaking and
 * reporting phoneme timing. init copies the voice assets bundled under Content/voices into a
 * BuiltInVoices folder in the app's external files directory, and skips files that are already
 * there. The engine lives in a static field that each constructor call replaces, so all instances
 * share the most recently created engine, and no instance method works until a wrapper has been
 * constructed. Speak reports phoneme data through an ITTSResultCallback when the engine finishes
 * processing.
 */
package com.evvavio.plotagonacapelawrapper;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.acapelagroup.android.tts.acattsandroid;
import com.evvavio.plotagonactivities.EvvavioMainActivityWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class EvvavioAcapelaWrapper
{    
   
    /**
     * Holds one phoneme with its Start and End values and its integer code; ITTSResultCallback
     * receives arrays of these.
     */
    public static class PhonemeContainer
    {
        public float Start;
        public float End;
        public int Phoneme;
        public PhonemeContainer(float start, float end, int phoneme)
        {
            this.Start = start;
            this.End = end;
            this.Phoneme = phoneme;
        }
    }

    static acattsandroid TTS;


    String voices[];
    String[] voiceDirPaths;

    private final Context context;

    private static final String TAG = "EvvavioAcapelaWrapper";

    public static void init() {
        EvvavioMainActivityWrapper mainActivityInstance = EvvavioMainActivityWrapper.getInstance();
        copyVoices(mainActivityInstance, "Content/voices", "/BuiltInVoices");
    }

    public EvvavioAcapelaWrapper(Context context)
    {
        this.context = EvvavioMainActivityWrapper.getInstance();
        TTS = new acattsandroid(this.context);
    }

    public int SetLicense(long applicationid, long licensecode, String nameKey)
    {
        return TTS.setLicense(applicationid, licensecode, nameKey);
    }

    public String[] GetVoicesList(String[] fullpath)
    {
        voiceDirPaths = fullpath;

        for (String path : fullpath) {
            Log.d(TAG, "Get voices from: " + path);
        }

        voices = TTS.getVoicesList(voiceDirPaths);

        for (String path : voices) {
            Log.d(TAG, "Got voice: " + path);
        }

        return voices;
    }

    public int ActivateVoice(String voiceName)
    {
        // The previous phoneme list is cleared before the new voice loads, so later phoneme data
        // comes only from speech after the switch.
        TTS.CleanPhonemeList();        
        return TTS.load(voiceName, "");
    }
    
    interface ITTSResultCallback
    {
        void AnimationDataCallback(PhonemeContainer[] phonemes);
    }

    private int speak(String sentence, String options,final ITTSResultCallback callback, int retries) {
        int result= TTS.speak(sentence, options, new acattsandroid.IEventCallback()
        {
             public void OnSpeakProcessingFinished()
            {
                // Runs when the engine finishes processing a sentence and passes the phoneme list
                // as it stands at that moment to the caller.
                callback.AnimationDataCallback(TTS.GetPhonemeList());            
            }
        }
        );

        // A negative code triggers another attempt. retries counts up from 0 and a call with
        // retries 5 does not retry, so there are at most six attempts, and the last code is
        // returned.
        if(result < 0 && retries < 5) {
            Log.d(TAG, "Got bad result-code: " + result);
            Log.d(TAG, "Retrying speak: " + retries);
            result = speak(sentence, options, callback, retries + 1);
        }

        return result;
    }

    public int Speak(String sentence, String options,final ITTSResultCallback callback)
    {
        return speak(sentence, options, callback, 0);
    }

    public void Shutdown()
    {
        TTS.shutdown();
    }
    
    //Get all voice info
    static final class VoiceInfoWrapper
    {
        public String Key;
        public String Value;
        
        public VoiceInfoWrapper(String key, String value)
        {
            Key = key;
            Value = value;
        }
    }
    public VoiceInfoWrapper[] GetVoiceInfo(String voiceid)
    {                
        // The first character is upper-cased, so "alice" is looked up as "Alice"; voiceid must be
        // non-empty, or substring throws.
        voiceid = voiceid.substring(0, 1).toUpperCase() + voiceid.substring(1);
        Map<String,String> info = TTS.getVoiceInfo(voiceid);
        // A voice with no info gives an empty array rather than null.
        if(info==null)
            return new VoiceInfoWrapper[0];
        VoiceInfoWrapper[] ret = new VoiceInfoWrapper[info.size()];
        int index = 0;
        // Entries are copied, in the map's iteration order, into an array sized to the map.
        for (Map.Entry<String, String> entry : info.entrySet()) {
            ret[index] = new VoiceInfoWrapper(entry.getKey().toString(), entry.getValue().toString());
            index++;
        }
        return ret;
    }

    private static void copyVoices(Context context, String path, String destinationPath)
    {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(path);
            // An empty listing means the path is a file, not a folder, so the IOException falls
            // through on purpose to the single-file copy in the catch.
            if (files == null || files.length == 0) {
                throw new IOException();
            }

            File dir = new File(context.getExternalFilesDir(null), destinationPath);
            dir.mkdirs();

            for(String file : files){
                // Each child keeps its relative name, so asset Content/voices/x/y is copied to
                // BuiltInVoices/x/y under the external files directory.
                copyVoices(context, path + "/" + file, destinationPath + "/" + file);
            }
        } catch (IOException e) {
            copyFileAsset(context, path, destinationPath);
        }
    }

    private static void copyFileAsset(Context context, String path, String destinationPath) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File file = new File(context.getExternalFilesDir(null), destinationPath);
        // A file that already exists is kept as it is, so repeated init calls copy only the
        // missing files.
        if(file.exists()) {
            return;
        }
        try {
            inputStream = context.getAssets().open(path);
            outputStream = new FileOutputStream(file);

            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int read = inputStream.read(buffer);
            while(read != -1){
                outputStream.write(buffer, 0, read);
                read = inputStream.read(buffer);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy is removed, so the next init copies the file again.
            file.delete();
        } finally {
            if(outputStream!=null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }
}
