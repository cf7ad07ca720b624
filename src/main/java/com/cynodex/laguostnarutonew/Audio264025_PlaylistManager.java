/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. LOAD reads a file into the static
 * currentPlaylist, EXPAND builds a new playlist from currentPlaylist plus four string-array
 * resources and may then save it, and SAVE writes currentPlaylist to a file, so EXPAND and SAVE
 * depend on an earlier LOAD or setCurrentPlaylist. Every status change goes through setStatus,
 * which also stores the status name in shared preferences, where the static helpers such as
 * isLoading read it. A CANCEL intent is acted on in onStartCommand on the main thread, and the
 * worker checks the resulting flags after its step finishes.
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

public class Audio264025_PlaylistManager extends IntentService {

	/**
	 * Written by setStatus on the worker thread and read on the main thread by onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the file object of the step in progress so that cancel and onDestroy can reach it;
	 * loading and saving share this field.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives one service instance and is shared by the LOAD, EXPAND and
	 * SAVE branches.
	 */
	private static Playlist currentPlaylist;

	public Audio264025_PlaylistManager() {
		super("Audio264025_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio264025_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file was read, not cancelled and fresh enough. With the
	 * default one-day maximum of 86400000 ms, a file stamped 25 hours earlier has age 90000000 ms,
	 * so it is STALE and null is returned. A cancelled read that did not fail leaves the status as
	 * the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.hasFailed() && !loader.isCancelled()) {
					long fileAge = currentTime - loader.timestamp;
					// A non-positive maximum age accepts a file of any age
					if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sends the current status name, so callers must set the status before calling this; the
	 * filename and ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An EXPANDING status makes both isLoading and isSaving true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
				// Defaults to one day; a value of zero or less skips the age check in
				// loadPlaylist.
				long maxAgeMilliSecs = intent.getLongExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename reports ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel request, a cancelled loader or a cancelled expander reports
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// A null playlist here means stale, not found or failed, and
						// PLAYLIST_NOT_LOADED carries the status that loadPlaylist set.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only by a load that succeeded and
								// was not cancelled.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					String playlistID = inputPlaylist.id;
					// All four resource IDs default to 0, so a caller must supply each one for
					// getStringArray to find an array.
					int filenamesResID = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving; a null filename passes this test but then
					// makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					// A cancel that arrives before expansion starts ends the request here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else {
						if (inputPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
								if (expander != null) {
									String[] filenames = resources.getStringArray(filenamesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);
									Playlist.PlaylistExpander playlistExpander = expander;
									// These fields are copied before expand so that the built
									// playlist keeps the input's title, description and author.
									playlistExpander.title = inputPlaylist.title;
									playlistExpander.description = inputPlaylist.description;
									playlistExpander.author = inputPlaylist.author;
									playlist = playlistExpander
											.expand(filenames, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// An expander cancelled during expand reports CANCELLED_EXPANDING even if a
					// playlist was built.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcastIntent);
							}
							// The save runs after the PLAYLIST_EXPANDED broadcast, so the status
							// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist yields ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME"));
			} else if ("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.action.CANCEL".equals(action)) {

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader or expander while the worker is still busy; the queued CANCEL intent itself
		// does nothing in onHandleIntent.
		if (intent != null && "com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is busy while the status is SAVING is left alone so that a save is not cut
		// off; loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Reuses the loader field with a PlaylistFile wrapping the playlist. Success broadcasts
	 * PLAYLIST_SAVED and returns early; a null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes before returning, so a readStatus call made after this sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
	 * to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

}
