/*
 * Runs on the IntentService worker thread, handling one intent at a time. It writes with
 * AudioCacheMap.writeTo in the format that AudioCacheMap.readFrom expects when AudioCacheLoader
 * reads the same file. The result broadcast carries the file name, so receivers can match it to
 * their request.
 */
package com.cynodex.laguostnarutonew;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given to the named file in the app's files directory and
 * reports SAVED or ERROR by broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.cynodex.laguostnarutonew.extra.AUDIO_CACHE");
        Intent result = new Intent();
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.cynodex.laguostnarutonew.extra.FILENAME", filename);
        // MODE_PRIVATE replaces the file instead of appending to it. Closing flushes the buffer,
        // and a failure there still reaches the catch, which overwrites SAVED with ERROR.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.writeTo(out);
            result.setAction("com.cynodex.laguostnarutonew.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            result.setAction("com.cynodex.laguostnarutonew.AudioCacheSaver.broadcast.ERROR");
        }
        this.sendBroadcast(result);
    }
}
