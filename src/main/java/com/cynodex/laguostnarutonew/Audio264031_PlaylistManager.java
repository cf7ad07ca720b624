/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static current playlist and reports each outcome by broadcast.
 * onHandleIntent dispatches on the action: LOAD reads a saved file through loadPlaylistFile and
 * checks its age, EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's id, title and dates and may then call savePlaylist, and SAVE writes the current
 * playlist. Each status change goes through setStatus, which stores it in a volatile field and in
 * private SharedPreferences so the static readStatus helpers can query it from any Context. CANCEL
 * is handled in onStartCommand on the main thread, and onDestroy cancels in-flight work too,
 * except a file being saved.
 */
package com.cynodex.laguostnarutonew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio264031_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; a successful LOAD or EXPAND replaces it, and
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and may mark it
	 * cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a CANCEL intent, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value; the error and NOT_LOADED broadcasts send its
	 * name as the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise returns null and
	 * leaves the status at NOT_FOUND, STALE or ERROR_LOADING, or unchanged on cancel.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Load the playlist file.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On cancel this returns null without changing the status, so the caller's LOADING
				// status stays in place. On failure the status is ERROR_LOADING.
				if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) return playlist;

				// Compute the age of the saved playlist.
				long age = playlistFile.timestamp;
				// The age is measured from a time taken before the load, so the time spent loading
				// does not count toward it.
				age = now - age;
				// A max age of zero or less turns off the check. With the default 86,400,000 ms, a
				// file saved 2 hours ago (age 7,200,000) is FRESH, one saved 30 hours ago is
				// STALE, and a timestamp in the future gives a negative age, which is also STALE.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					// The saved playlist is up to date.
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					// Saved playlist too old.
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// Nothing to load.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// for NOT_FOUND to be reported; any other read error ends up here.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; the preference name and key have to match
	 * those in setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.cynodex.laguostnarutonew.Audio264031.PlaylistManager", Context.MODE_PRIVATE);
		// setStatus stores name(), so valueOf maps the string back to the same constant.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio264031_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * IntentService needs a worker-thread name, and the system creates the service through this
	 * no-argument constructor.
	 */
	public Audio264031_PlaylistManager() {
		super("Audio264031_PlaylistManager");

	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and sends
	 * an error broadcast that carries only the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && ! "".equals(filename)) {
			// While the status is SAVING, onDestroy does not mark the file as cancelled, so the
			// write can finish.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the playlist was saved.
					Intent intent = new Intent();
					intent.setAction("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// The status was set just before this call, so the error broadcast carries
					// ERROR_SAVING.
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.cynodex.laguostnarutonew.Audio264031.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist-id extras are added only when non-null, so receivers have to treat
	 * both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error.
		Intent errIntent = new Intent();
		errIntent.setAction("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errIntent);
	}

	/**
	 * These checks read the stored status, so callers need only a Context and no reference to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus
				.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, but a save is left to finish; the
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null &&
					(playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time on the worker thread, in the order they were queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole
				// request, including the empty-filename case.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
						"com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					// No file to load from.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that did load is
					// still dropped and CANCELLED_LOADING is reported.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// The static is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						// Broadcast the Playlist.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(bcastIntent);
					}
					else {
						// Broadcast that we couldn't load a playlist.
						Intent bcastIntent = new Intent();
						// The status extra tells why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						bcastIntent.setAction("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS",
								status.name());
						bcastIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(bcastIntent);
					}
				}
			}
			else if ("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a setCurrentPlaylist call during the expand does not change the
				// input.
				Playlist paramPlParam = currentPlaylist;
				Playlist expandedPl = null;
				// Parameters.
				String plId = null;
				// Each resource id stays 0 when its extra is missing.
				int resFilesId = 0;
				int resTitlesId = 0;
				int resDescriptionsId = 0;
				int resTypesId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (paramPlParam != null) {
					plId = paramPlParam.id;
					resFilesId = intent.getIntExtra(
						"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", 0);
					resTitlesId = intent.getIntExtra(
						"com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", 0);
					resDescriptionsId = intent.getIntExtra(
						"com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					resTypesId = intent.getIntExtra(
						"com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(
						"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = ! "".equals(filename) &&
							intent.getBooleanExtra(
							"com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					// End of parameters.
					if (cancelled) {
						// The cancel flag is checked before any resources are read, and the
						// current playlist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, paramPlParam.id);
						return;
					}
					else if (paramPlParam != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									paramPlParam.id, paramPlParam.title);
							if (expander != null) {
								String[] files = res.getStringArray(resFilesId);
								String[] titles = res.getStringArray(resTitlesId);
								String[] descriptions = res.getStringArray(
										resDescriptionsId);
								String[] types = res.getStringArray(resTypesId);
								// Expand the playlist.
								expander.created = paramPlParam.created;
								expander.modified = paramPlParam.modified;
								expandedPl = expander.expand(
									files, titles, descriptions, types).build();
							}
						}
					}
					// A cancelled expander wins over any result it may have built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					}
					else if (expandedPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPl != null) {
							currentPlaylist = expandedPl;
							// Broadcast the expanded playlist.
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcastIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID",
									expandedPl.id);
							sendBroadcast(bcastIntent);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPl, filename);
					}
					else {
						// Failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}
				else {
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist id is known here, so the error broadcast carries neither a
					// filename nor an id.
					broadcastError(null, null);
				}
			}
			else if ("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
				// Saves whatever the static holds; if it is null, savePlaylist sets ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread for each intent before super queues it, so CANCEL can reach a
	 * request that onHandleIntent is still running. The CANCEL intent is still queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
