package com.cynodex.laguostnarutonew;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from the named file in the app's files directory and reports it in a
 * LOADED broadcast, or reports ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.cynodex.laguostnarutonew.extra.FILENAME", filename);
        try {
            AudioCacheMap map = new AudioCacheMap();
            if (this.getFileStreamPath(filename).exists()) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(this.openFileInput(filename)))) {
                    map = AudioCacheMap.readFrom(in);
                }
            }
            result.setAction("com.cynodex.laguostnarutonew.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.cynodex.laguostnarutonew.extra.AUDIO_CACHE", map);
        } catch (IOException e) {
            result.setAction("com.cynodex.laguostnarutonew.AudioCacheLoader.broadcast.ERROR");
        }
        this.sendBroadcast(result);
    }
}
