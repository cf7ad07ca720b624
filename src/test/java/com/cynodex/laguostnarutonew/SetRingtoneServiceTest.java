/*
 * Runs SetRingtoneService directly, with a track and a ringtone type, then checks what it leaves
 * behind. A success must broadcast RINGTONE_SET, make the track the type's default sound with the
 * same bytes, and add a MediaStore entry with the title, a folder and only that type's flag. A
 * failure must broadcast ERROR and leave no default and no entry. Each test has its own
 * StreamServer serving a temporary folder, so a remote track is fetched over HTTP.
 */
package com.cynodex.laguostnarutonew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The extras and both broadcast actions are named with this prefix.
     */
    private static final String PREFIX = "com.cynodex.laguostnarutonew.SetRingtoneService.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The broadcast actions in the order they arrive; tests index into it by how many times the
     * service ran.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        // Started on port 0, the server is reached through the port getPort reports.
        server = new StreamServer(0, folder.getRoot());
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered as the screens register their SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * handleIntent runs the service's work on the test thread. Idling the main looper afterwards
     * delivers its broadcasts to the receiver before the assertions run.
     */
    private void setTrackAs(AudioItem item, String audioFolder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", audioFolder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsTheTrackAsEachTypesDefault() throws Exception {
        // Five distinct bytes, so the stored copy can be checked byte for byte against what the
        // server sent.
        byte[] tone = {1, 2, 3, 4, 5};
        Files.write(new File(folder.getRoot(), "tone.mp3").toPath(), tone);
        AudioItem item = new AudioItem("Tone", "", "", "", "", "http://127.0.0.1:" + server.getPort() + "/tone.mp3",
                AudioItem.Type.REMOTE);
        // Three parallel arrays, where index i gives the type, its folder and its MediaStore flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ContentResolver resolver = app.getContentResolver();

        for (int i = 0; i < types.length; i++) {
            setTrackAs(item, "", types[i]);

            // Each run must add exactly one broadcast, since the i-th run is checked against the
            // i-th entry.
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default sound's URI is opened through the content resolver and must yield the
            // bytes the server served.
            InputStream in = resolver.openInputStream(sound);
            assertArrayEquals(tone, readFully(in));
            in.close();
            Cursor entry = resolver.query(sound, null, null, null, null);
            assertTrue(entry.moveToFirst());
            assertEquals("Tone", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // For example, TYPE_ALARM must land under Environment.DIRECTORY_ALARMS.
            assertTrue(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    .startsWith(directories[i]));
            for (int j = 0; j < flags.length; j++) {
                // Only the flag for this type is 1. On the alarm pass (i = 2), IS_ALARM must be 1
                // while IS_RINGTONE and IS_NOTIFICATION are 0.
                assertEquals(flags[j], i == j ? 1 : 0, entry.getInt(entry.getColumnIndexOrThrow(flags[j])));
            }
            entry.close();
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads until read returns -1, copying only the count each call filled.
        for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void aTrackThatCannotBeReadBroadcastsTheError() {
        // No asset of this name exists, so the service cannot read the track.
        AudioItem item = new AudioItem("Gone", "", "", "", "", "gone.mp3", AudioItem.Type.ASSET);
        setTrackAs(item, "tones", RingtoneManager.TYPE_ALARM);

        // Exactly one broadcast, and it must be ERROR.
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The failure leaves the external audio table with no entry at all.
        Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, entries.getCount());
        entries.close();
    }
}
