/*
 * Tests AudioCacheService against a local StreamServer serving a temporary folder that holds one
 * track and one HTML page. The service hands its work off by starting other services.
 * runNextStarted takes each started intent and runs it by hand, so the test decides when
 * downloads, map saves and map loads happen, and runs them in the order the service started them.
 * Results are read back through the service's status, saved flag and file path, and through the
 * broadcast intents the application recorded.
 */
package com.cynodex.laguostnarutonew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Bytes served as track.mp3, compared byte for byte with the cached copy.
     */
    private static final byte[] TRACK = "ID3 stand-in track data".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server is started in setUp and stopped in tearDown, so each test gets its own folder
     * and port.
     */
    private StreamServer server;
    /**
     * Server root address ending in a slash, so a file name can be appended directly.
     */
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The host's part: storage is mounted, and the delete task's work runs when it is queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File root = folder.newFolder("www");
        Files.write(new File(root, "track.mp3").toPath(), TRACK);
        Files.write(new File(root, "page.html").toPath(), "<html></html>".getBytes());
        // Port 0 is passed, and the port in use is read with getPort only after start.
        server = new StreamServer(0, root);
        server.start();
        base = "http://127.0.0.1:" + server.getPort() + "/";
        // Only create is run on the service; tests call its methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the next service the app started as the system would: the intent crosses a parcel, the
     * service is created and handles it, and its broadcasts are delivered.
     */
    private Intent runNextStarted() {
        Intent intent = ScreenHost.delivered(shadowOf(app).getNextStartedService());
        String name = intent.getComponent().getClassName();
        // Picks the service class by component name and calls onHandleIntent directly, so the work
        // runs on the test thread.
        if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            // Any other component must be the loader, or the test fails here.
            assertEquals(AudioCacheLoader.class.getName(), name);
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        // Idling the main looper lets anything posted during the work, such as broadcasts, run
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is returned so a caller can check which service ran.
        return intent;
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        // Collects the action of every broadcast sent so far, in order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private String download(String name) {
        String uri = base + name;
        // The request must be accepted and the item QUEUED before the downloader runs.
        assertTrue(service.startDownload(uri, false, false));
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(uri));
        // Exactly one started service, the downloader, is run.
        runNextStarted();
        return uri;
    }

    @Test
    public void remoteTrackDownloadsIntoTheCache() throws Exception {
        String uri = download("track.mp3");

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isSaved(uri));
        File file = new File(service.getFilePath(uri));
        // The copy sits directly in the service's cache directory.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(broadcastActions().contains("com.cynodex.laguostnarutonew.AudioCache.broadcast.DOWNLOADED"));

        // A second request finds the copy on disk and starts no download.
        assertTrue(service.startDownload(uri, false, true));
        assertNull(shadowOf(app).getNextStartedService());
        // An item found on disk is READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertTrue(broadcastActions().contains("com.cynodex.laguostnarutonew.AudioCache.broadcast.ALREADY_IN_CACHE"));
    }

    @Test
    public void cacheMapSavesAndLoadsBackOnSwitchCache() {
        // The first switch is followed by a single run, and the download then goes into a.dat's
        // map.
        service.switchCache("a.dat");
        runNextStarted();
        String uri = download("track.mp3");
        // Progress 4200 is set so the round trip can show it kept.
        service.setProgress(uri, 4200);
        String path = service.getFilePath(uri);

        // Switching saves a.dat, then loads b.dat, which does not exist yet and so is empty.
        service.switchCache("b.dat");
        // The saver is the first service started, so a.dat is written before b.dat is read.
        assertEquals(AudioCacheSaver.class.getName(), runNextStarted().getComponent().getClassName());
        runNextStarted();
        assertFalse(service.hasItem(uri));

        // Switching back needs two runs, saving b.dat and loading a.dat; the item returns with its
        // status, path and progress 4200.
        service.switchCache("a.dat");
        runNextStarted();
        runNextStarted();
        assertTrue(service.isSaved(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertEquals(path, service.getFilePath(uri));
        assertEquals(4200, service.getItem(uri).progress);

        // The loaded map still reports status changes.
        service.setStatus(uri, CacheItem.CacheState.PLAYING);
        // The last broadcast is the status change, with PLAYING as its STATUS extra.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.cynodex.laguostnarutonew.AudioCache.broadcast.STATUS_CHANGE", last.getAction());
        assertEquals("PLAYING", last.getStringExtra("com.cynodex.laguostnarutonew.extra.STATUS"));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = download("track.mp3");
        File file = new File(service.getFilePath(uri));

        // deleteItem is true while a saved copy exists; idling the looper lets the delete task
        // finish and its broadcast go out.
        assertTrue(service.deleteItem(uri));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isSaved(uri));
        assertTrue(broadcastActions().contains("com.cynodex.laguostnarutonew.AudioCache.broadcast.DELETED"));
        // Nothing saved is left to delete.
        assertFalse(service.deleteItem(uri));
    }

    @Test
    public void downloadFromMissingAddressOrOfAPageEndsInError() {
        // A missing file and an HTML page both end in ERROR, with no file left at the path.
        for (String name : new String[]{"missing.mp3", "page.html"}) {
            String uri = download(name);

            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isSaved(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            // The last broadcast is ERROR, naming the address in FILE and carrying an error
            // message.
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            Intent last = broadcasts.get(broadcasts.size() - 1);
            assertEquals("com.cynodex.laguostnarutonew.AudioCache.broadcast.ERROR", last.getAction());
            assertEquals(uri, last.getStringExtra("com.cynodex.laguostnarutonew.extra.FILE"));
            assertNotNull(last.getStringExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE"));
        }
    }
}
