package com.cynodex.laguostnarutonew;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The screens start it with
 * the track (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and the type (RINGTONE_TYPE,
 * RingtoneManager's 1 ringtone, 2 notification, 4 alarm). It copies the track through the media
 * store into the shared folder of that type and makes the copy the default, then broadcasts
 * RINGTONE_SET, or ERROR when the track could not be read or stored.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.cynodex.laguostnarutonew.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            action = "RINGTONE_SET";
        } catch (IOException e) {
            action = "ERROR";
        }
        Intent result = new Intent();
        result.setAction(PREFIX + action);
        result.addCategory("android.intent.category.DEFAULT");
        sendBroadcast(result);
    }

    /**
     * Copies the track into the shared folder of the type, entered in the media store as a sound
     * of that type. An asset is read from the playlist's folder when it has one ("f" and "a.mp3"
     * give "f/a.mp3"), a remote file from its URL.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        } else {
            // Before Android 10 the media store is given the file's path, in the shared storage
            // the screens ask permission to write.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("The media store took no entry for " + name);
            }
            try {
                OutputStream out = getContentResolver().openOutputStream(sound);
                try {
                    byte[] buffer = new byte[8192];
                    for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                getContentResolver().delete(sound, null, null);
                throw e;
            }
            return sound;
        } finally {
            in.close();
        }
    }
}
