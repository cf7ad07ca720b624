/*
 * Drives Audio264023_PlaylistManager's LOAD, SAVE, EXPAND and CANCEL commands through
 * onStartCommand, then checks the broadcasts it sends back and its static current playlist and
 * status. The manager works on a worker thread. Each test therefore waits with next, which polls a
 * receiver registered on the main looper and takes queued broadcasts in order. EXPAND needs a seed
 * playlist set first; its web playlist entry is served by a StreamServer over a temporary folder,
 * or, in the failure tests, by no server or a socket that stalls. setUp clears the static current
 * playlist so no state leaks between tests, and tearDown destroys the service.
 */
package com.cynodex.laguostnarutonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

import streamserver.StreamServer;

/**
 * Screen 23's playlist manager, driven by the intents the screen sends; the other managers share
 * these paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action and broadcast names carry the screen's prefix, while extras use the manager's shared
	 * prefix.
	 */
	private static final String ACTION = "com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.action.";
	private static final String BROADCAST = "com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.cynodex.laguostnarutonew.PlaylistManager.extra.";
	/**
	 * Stored in the app's files dir, where getFileStreamPath finds it for aging, overwriting and
	 * existence checks.
	 */
	private static final String FILENAME = "Audio264023_playlist.json";
	private static final String ID = "Audio264023/playlist_746172_633959_264023";
	/**
	 * Base the web playlist's relative entries resolve against; far_tone.mp3 ends up as BASE plus
	 * its name.
	 */
	private static final String BASE = "http://127.0.0.1:8764/Audio264023/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private ServiceController<Audio264023_PlaylistManager> controller;
	/**
	 * Filled on the main looper by the receiver and consumed from the front by next.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Incremented before each command so every onStartCommand call gets a distinct start id.
	 */
	private int startId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(BROADCAST + action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// The current playlist is static, so a value left by another test would otherwise be seen
		// here.
		Audio264023_PlaylistManager.setCurrentPlaylist(null);
		controller = Robolectric.buildService(Audio264023_PlaylistManager.class).create();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private void send(String action, Intent intent) {
		intent.setAction(ACTION + action);
		controller.get().onStartCommand(intent, 0, ++startId);
	}

	private void load(String filename, Long maxAgeMillis) {
		Intent intent = new Intent().putExtra(EXTRA + "FILENAME", filename);
		if (maxAgeMillis != null) {
			// Without this extra the default age limit applies, which the stale test shows rejects
			// a 25-hour-old file; 0 accepts any age.
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis.longValue());
		}
		send("LOAD", intent);
	}

	/** The screen's seed: an empty playlist with the screen's id, set before EXPAND is sent. */
	private Playlist seed() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.playlistId = ID;
		// AUTOMATIC survives a save and load, as the stale-file test checks.
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		Playlist seed = expander.build();
		Audio264023_PlaylistManager.setCurrentPlaylist(seed);
		return seed;
	}

	private void expand(String filename) {
		// The resource arrays give the screen's tracks; SAVE_AFTER_EXPANDING makes a successful
		// expansion with a non-empty FILENAME followed by a save and a PLAYLIST_SAVED broadcast.
		send("EXPAND", new Intent()
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio264023_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio264023_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio264023_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio264023_track_types)
				.putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	/** Waits for the next broadcast, which the manager sends from its worker thread. */
	private Intent next() throws InterruptedException {
		// Gives the worker 20 s. Each pass sleeps, then idles the main looper so a broadcast
		// posted from the worker reaches the receiver.
		long end = System.currentTimeMillis() + 20000;
		while (received.isEmpty()) {
			assertTrue("no broadcast", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return received.remove(0);
	}

	private static void assertBroadcast(Intent intent, String action, PlaylistStatus status) {
		assertEquals(BROADCAST + action, intent.getAction());
		if (status != null) {
			// STATUS holds the PlaylistStatus name; a null status skips that check.
			assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
		}
	}

	private StreamServer startServer() throws Exception {
		File playlists = folder.newFolder("Audio264023");
		// An M3U with a relative entry whose EXTINF gives "artist - title", followed by an
		// absolute URL without EXTINF; these become items 3 and 4 of the expanded playlist.
		Files.write(new File(playlists, "more_tones.m3u").toPath(), ("#EXTM3U\n"
				+ "#EXTINF:2,Test Artist - Far Tone\nfar_tone.mp3\n\n" + BASE + "other.mp3\n")
				.getBytes(StandardCharsets.UTF_8));
		// The expansion fetches from this port, as the cancel test's socket on the same port
		// shows, so the manager reads more_tones.m3u from the temporary folder.
		StreamServer server = new StreamServer(StreamServer.configuredPort(), folder.getRoot());
		server.start();
		return server;
	}

	@Test
	public void expandSavesAndLoadFindsTheSavedPlaylist() throws Exception {
		seed();
		StreamServer server = startServer();
		try {
			expand(FILENAME);
			Intent expanded = next();
			assertBroadcast(expanded, "PLAYLIST_EXPANDED", null);
			assertEquals(ID, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			// The expansion is reported before the save, in this order.
			Intent saved = next();
			assertBroadcast(saved, "PLAYLIST_SAVED", null);
			assertEquals(FILENAME, saved.getStringExtra(EXTRA + "FILENAME"));
		} finally {
			server.stop();
		}
		assertEquals(PlaylistStatus.SAVED, Audio264023_PlaylistManager.getStatus(app));

		Playlist playlist = Audio264023_PlaylistManager.getCurrentPlaylist();
		// Five items: items 0 to 2 come from the resource arrays, and the playlist entry is
		// replaced by its two tracks, items 3 and 4.
		assertEquals(5, playlist.size());
		assertEquals("Audio264023", playlist.folder);
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals("tone_a.ogg", playlist.getItem(0).uri);
		assertTrue(playlist.getItem(1).isDownloadable());
		assertTrue(playlist.getItem(2).type.isLiveStream());
		assertFalse(playlist.getItem(2).isDownloadable());
		// The playlist entry gave way to its two tracks, relative paths resolved against it.
		AudioItem far = playlist.getItem(3);
		assertEquals(BASE + "far_tone.mp3", far.uri);
		assertEquals("Far Tone", far.title);
		assertEquals("Test Artist", far.artist);
		assertEquals("A tone of the web playlist.", far.description);
		assertTrue(far.isDownloadable());
		// With no EXTINF line the entry's file name becomes its title.
		assertEquals("other.mp3", playlist.getItem(4).title);

		Audio264023_PlaylistManager.setCurrentPlaylist(null);
		// Clearing forces the load to read the file; it was just written, so it is within the
		// default age and reported FRESH.
		load(FILENAME, null);
		assertBroadcast(next(), "PLAYLIST_LOADED", null);
		assertEquals(PlaylistStatus.FRESH, Audio264023_PlaylistManager.getStatus(app));
		Playlist loaded = Audio264023_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEqualTo(playlist));
	}

	@Test
	public void loadReportsStaleAndMissingFiles() throws Exception {
		load(FILENAME, null);
		// No file exists yet, so the load reports NOT_FOUND and echoes the filename.
		Intent missing = next();
		assertBroadcast(missing, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		assertEquals(FILENAME, missing.getStringExtra(EXTRA + "FILENAME"));

		Playlist seed = seed();
		send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILENAME));
		assertBroadcast(next(), "PLAYLIST_SAVED", null);
		Audio264023_PlaylistManager.setCurrentPlaylist(null);
		// Written 25 hours ago: older than the default day.
		app.getFileStreamPath(FILENAME).setLastModified(System.currentTimeMillis() - 25 * 3600000L);
		load(FILENAME, null);
		assertBroadcast(next(), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		// A stale file is not loaded, so the current playlist stays null.
		assertNull(Audio264023_PlaylistManager.getCurrentPlaylist());

		// A maximum age of 0 takes the file whatever its age.
		load(FILENAME, 0L);
		assertBroadcast(next(), "PLAYLIST_LOADED", null);
		Playlist loaded = Audio264023_PlaylistManager.getCurrentPlaylist();
		// matches compares the seed with a separately loaded object built from the file.
		assertTrue(seed.matches(loaded));
		assertEquals(Playlist.UpdateMode.AUTOMATIC, loaded.updateMode);

		// A file that is not a playlist is an error, not a load still running.
		Files.write(app.getFileStreamPath(FILENAME).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
		load(FILENAME, 0L);
		assertBroadcast(next(), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
		// The failed parse is also kept as the manager's status, not only broadcast.
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio264023_PlaylistManager.getStatus(app));
	}

	@Test
	public void emptyFileNamesAreErrors() throws Exception {
		load("", null);
		// An empty name is reported as ERROR, not as PLAYLIST_NOT_LOADED.
		assertBroadcast(next(), "ERROR", PlaylistStatus.ERROR_LOADING);

		seed();
		send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", ""));
		assertBroadcast(next(), "ERROR", PlaylistStatus.ERROR_SAVING);

		// An expansion asked to save under an empty name expands and does not save.
		StreamServer server = startServer();
		try {
			expand("");
			// Only PLAYLIST_EXPANDED arrives; the explicit SAVE afterwards is what produces
			// PLAYLIST_SAVED.
			assertBroadcast(next(), "PLAYLIST_EXPANDED", null);
			send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILENAME));
			assertBroadcast(next(), "PLAYLIST_SAVED", null);
		} finally {
			server.stop();
		}
		// No further broadcast is queued, so the empty-name expansion sent no save or error of its
		// own.
		assertTrue(received.isEmpty());
		assertEquals(5, Audio264023_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void unreachablePlaylistEntryFailsTheExpansion() throws Exception {
		Playlist seed = seed();
		// No server is running, so fetching the web playlist entry fails.
		expand(FILENAME);
		Intent error = next();
		assertBroadcast(error, "ERROR", PlaylistStatus.ERROR_EXPANDING);
		assertEquals(ID, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// After the failure the seed object stays current, and no file is written.
		assertSame(seed, Audio264023_PlaylistManager.getCurrentPlaylist());
		assertFalse(app.getFileStreamPath(FILENAME).exists());
	}

	@Test
	public void cancelStopsAnExpansionWaitingOnTheNetwork() throws Exception {
		// A web server that sends the start of the playlist and then nothing more.
		final ServerSocket slow = new ServerSocket(StreamServer.configuredPort(), 50,
				InetAddress.getLoopbackAddress());
		// Released once the header and the first playlist line are sent, so CANCEL arrives while
		// the manager is blocked reading the rest.
		final CountDownLatch sent = new CountDownLatch(1);
		final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Accepts every connection and keeps each socket open. Closing the server
					// socket in finally makes accept throw and ends the thread.
					while (true) {
						Socket socket = slow.accept();
						sockets.add(socket);
						socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: audio/x-mpegurl\r\n\r\n#EXTM3U\n"
								.getBytes(StandardCharsets.US_ASCII));
						sent.countDown();
					}
				} catch (IOException e) {
					// closed by the test
				}
			}
		}).start();
		try {
			Playlist seed = seed();
			expand(FILENAME);
			assertTrue(sent.await(20, TimeUnit.SECONDS));
			// CANCEL while the read is blocked makes the expansion report CANCELLED_EXPANDING for
			// the seed's id.
			send("CANCEL", new Intent());
			Intent error = next();
			assertBroadcast(error, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
			assertEquals(ID, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertSame(seed, Audio264023_PlaylistManager.getCurrentPlaylist());
			assertFalse(app.getFileStreamPath(FILENAME).exists());
		} finally {
			slow.close();
			for (Socket socket : sockets) {
				socket.close();
			}
		}

		// An expansion asked for after the cancel is reported once, and the load after it is
		// cancelled too.
		expand(FILENAME);
		// No server is listening now, yet the expansion still reports a cancel rather than an
		// expansion error.
		assertBroadcast(next(), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		load(FILENAME, null);
		// A load after the cancel reports CANCELLED_LOADING instead of reading the file.
		assertBroadcast(next(), "ERROR", PlaylistStatus.CANCELLED_LOADING);
	}
}
