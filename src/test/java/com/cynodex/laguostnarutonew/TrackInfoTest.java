/*
 * Tests the background lookups. AssetInfoTask and AsyncTrackInfoLoader read tags through
 * MediaMetadataRetriever, which is answered by Robolectric's shadow, and hand a TrackInfo or null
 * to their listener. MetadataFetchTask reads the live stream's status from the test StreamServer,
 * and ShoutcastMetadata.parse turns a status page into fields. Both listeners append to one
 * results list, so each test checks count, order and nulls. runToEnd alternates short sleeps with
 * idling the main looper, so each task's outcome is delivered before the assertions.
 */
package com.cynodex.laguostnarutonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StreamServer server;
    /**
     * Shared by both listeners, and it keeps null results as entries.
     */
    private final List<Object> results = new ArrayList<>();
    private final TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };
    private final MetadataFetchTask.Listener statusListener = new MetadataFetchTask.Listener() {
        @Override
        public void onMetadataLoaded(ShoutcastMetadata metadata) {
            results.add(metadata);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new StreamServer(0, folder.getRoot());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the background work finish and the main thread deliver its outcome. */
    private static void runToEnd(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // AsyncTask turns FINISHED only once its result is delivered on the main thread, so idling
        // the looper is what lets the loop end. Ten seconds is the cap.
        long deadline = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        // The bytes are all zero and never parsed, because the shadow answers by data source, not
        // by content.
        File file = folder.newFile("package.bin");
        Files.write(file.toPath(), new byte[400]);
        // The asset lies at an offset inside the package, as the asset manager hands it out.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 100, 200);
        // The shadow looks tags up by source, so this key must use the same descriptor, offset 100
        // and length 200 as the asset the task gets.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 100, 200);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");

        AssetInfoTask task = new AssetInfoTask(tagListener);
        task.execute(asset);
        runToEnd(task);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tone", info.title);
        assertEquals("Band", info.artist);
        assertEquals("Record", info.album);
        // No year was registered, and the result is an empty string, not null.
        assertEquals("", info.year);
    }

    @Test
    public void urlTagsReachTheListenerAndAnUnreadableFileGivesNull() throws Exception {
        String url = "http://127.0.0.1:" + server.getPort() + "/song.mp3";
        // URL tags are registered under the URL string itself.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AsyncTrackInfoLoader task = new AsyncTrackInfoLoader(tagListener);
        task.execute(url);
        runToEnd(task);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Song", info.title);
        assertEquals("1999", info.year);

        String broken = "http://127.0.0.1:" + server.getPort() + "/broken.mp3";
        // The retriever throws for this source, and the loader reports null to the listener
        // instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        task = new AsyncTrackInfoLoader(tagListener);
        task.execute(broken);
        runToEnd(task);
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }

    @Test
    public void liveStreamStatusParsesToTheServersFigures() throws Exception {
        // The title contains a comma, so parsing must keep everything after the leading figures
        // together.
        server.setSongTitle("Band - Tune, live");
        String stream = "http://127.0.0.1:" + server.getPort() + StreamServer.STREAM_PATH;
        // Reading from the stream while the lookup runs makes this the server's one listener,
        // hence the counts of 1.
        InputStream listening = new URL(stream).openStream();
        try {
            listening.read(new byte[100]);
            MetadataFetchTask task = new MetadataFetchTask(statusListener);
            task.execute(stream);
            runToEnd(task);
        } finally {
            listening.close();
        }

        ShoutcastMetadata metadata = (ShoutcastMetadata) results.get(0);
        assertEquals(1, metadata.status);
        assertEquals(1, metadata.currentListeners);
        assertEquals(1, metadata.peakListeners);
        assertEquals(1, metadata.uniqueListeners);
        assertEquals(StreamServer.MAX_LISTENERS, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Tune, live", metadata.getSongTitle());
    }

    @Test
    public void statusPageFiguresGoToTheirFieldsAndOtherPagesGiveEmpty() {
        // The figures are read in the order current, status, peak, max, unique and bitrate, and
        // everything after the sixth comma is the title: "A, B".
        ShoutcastMetadata metadata = ShoutcastMetadata.parse(
                "<html><head></head><body>3,0,7,50,2,64,A, B</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B", metadata.getSongTitle());

        // A page without the figures, and figures outside an HTML body, both give the one shared
        // empty instance.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<html><body>Not found</body></html>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("1,1,1,32,1,128,Song"));
    }

    @Test
    public void anUnreachableStreamGivesTheEmptyResult() throws Exception {
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // lookup's connection fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        MetadataFetchTask task = new MetadataFetchTask(statusListener);
        task.execute("http://127.0.0.1:" + closed.getLocalPort() + "/stream");
        runToEnd(task);
        assertSame(ShoutcastMetadata.empty(), results.get(0));
    }

    @Test
    public void aCancelledLookupTellsNoListener() throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(statusListener);
        task.execute("http://127.0.0.1:" + server.getPort() + StreamServer.STREAM_PATH);
        // The task is cancelled right after it starts. It still reaches FINISHED, so runToEnd
        // returns, but no listener may hear of it.
        task.cancel(true);
        runToEnd(task);
        assertTrue(task.isCancelled());
        assertTrue(results.isEmpty());
    }
}
