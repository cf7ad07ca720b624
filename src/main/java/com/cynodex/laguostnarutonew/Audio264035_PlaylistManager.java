/*
 * Runs playlist loading, expansion from string-array resources, and saving as queued requests on
 * one worker thread, and reports each outcome through a broadcast. A LOAD or EXPAND result
 * replaces the static current playlist, which SAVE and later EXPAND requests then read. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so other components can poll
 * it through the static is…() helpers. CANCEL is handled on the main thread as soon as it arrives,
 * by flagging the running file or expander, while the worker thread checks those flags once its
 * step ends.
 */
package com.cynodex.laguostnarutonew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager service, for loading, expanding, and saving.
 * 
 */
public class Audio264035_PlaylistManager extends IntentService {
	
	// Properties
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/** 
	 * Load the playlist file, with optional checking for a stale cache. 
	 * @param filename The filename to load.
	 * @param maxAgeMillis If greater than zero, the maximum time allowed since the file was saved;
	 * older files are treated as stale.
	 * @return null if the file could not be read, was cancelled or failed, or is stale.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAgeMillis) {
		final Playlist playlist;
		playlist = null;
		// Kept in the field so that a CANCEL arriving on the main thread can mark this load
		// CANCELLED while it runs.
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile == null)
			return (playlist);
		try {
			// The time is taken before loading, so the age is measured from the start of the
			// request.
			final long now = System.currentTimeMillis();
			this.playlistFile.load(this, filename);
			if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
				if (this.playlistFile.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				return (playlist);
			}
			// Example: with the default maximum of 86400000 and a file saved 90000000 ms before
			// now, the age exceeds the maximum and the file is reported STALE.
			final long age = now - playlistFile.timestamp;
			// A maximum of zero or less turns the check off; a negative age, meaning a timestamp
			// later than now, also counts as stale.
			if (maxAgeMillis > 0L && (
					age < 0L ||
					age > maxAgeMillis)) {
				this.setStatus(PlaylistStatus.STALE);
				return (playlist);
			}
			// Only this path returns a playlist, and only it sets FRESH.
			final Playlist p = this.playlistFile.toPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			return (p);
		} catch (FileNotFoundException fn) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
			return (playlist);
		} catch (IOException io) {
			io.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			return (playlist);
		}
	}
	
	/** Get the current playlist status from SharedPreferences */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences name and key that setStatus writes, which lets components
		// outside the service read the status.
		final SharedPreferences prefs = context.getSharedPreferences("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Without a stored status, UNKNOWN is returned.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return (status);
	}

	/** Is the playlist manager currently expanding a playlist? */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** Is the playlist manager loading or expanding a playlist? */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Is the playlist manager saving or expanding a playlist? */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Get the current playlist for the activity */
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}
	
	/** Set the current playlist for the activity */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Is this our cancel request signal?
		if (intent != null && "com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Loading can be cancelled unless a save is in progress
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
			if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	public Audio264035_PlaylistManager() {
		// The name given here is used for the worker thread.
		super("Audio264035_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		//
		// Load playlist?
		//
		
		if ("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.action.LOAD".equals(action)) {

			// Set flag
			this.setStatus(PlaylistStatus.LOADING);

			// Get Intent parameters
			final String f = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
			// When the extra is absent, the maximum age is 86400000 ms (24 hours).
			final long maxCacheAgeMillis = intent.getLongExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// Validate file
			if (f == null || "".equals(f)) { 
				// The status is set before broadcastError, because the error broadcast carries the
				// current status as its reason.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(f, null);
				return;
			}

			// Load the file
			Playlist p = this.loadPlaylistFile(f, maxCacheAgeMillis);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING through the error broadcast rather than PLAYLIST_NOT_LOADED.
			if (this.cancelled || 
					(this.playlistFile != null && this.playlistFile.isCancelled()) || 
					(this.expander != null && this.expander.isCancelled())) {
				// Cancelled
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(f, null);
				return;
			}
			if (p == null) {
				final Intent notFound = new Intent();
				notFound.setAction("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notFound.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				notFound.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS", this.status.name());
				notFound.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", f);
				sendBroadcast(notFound);
				return;
			}

			// If playlist loaded, return it to the activity
			if (p != null) {
				final Intent loaded = new Intent();
				loaded.setAction("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced before the broadcast, so receivers calling
				// getCurrentPlaylist see the new one.
				Audio264035_PlaylistManager.currentPlaylist = p;
				loaded.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", f);
				sendBroadcast(loaded);
			}
			
			return;
		}
		
		//
		// Expand playlist
		//
		
		if ("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.action.EXPAND".equals(action)) {

			// Set flag
			this.setStatus(PlaylistStatus.EXPANDING);

			// Expands whatever the last load or expansion left in the static field.
			final Playlist current = Audio264035_PlaylistManager.currentPlaylist;

			// If there is no current playlist that needs expanding, broadcast that
			if (current == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			
			// The id is captured now so that every error broadcast below can name the playlist.
			final String playlistId = current.id;
			
			// Get Intent parameters
			final int fid = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", 0);
			final int tid = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int did = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int lid = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String f = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off; a missing filename leaves shouldSave on, and
			// savePlaylist then rejects it with ERROR_SAVING.
			final boolean shouldSave = (!"".equals(f) && intent.getBooleanExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	
			// Attempt to expand the playlist
			Playlist xp = null;
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, current.id);
				return;
			} else if (current != null) {
				// Read the playlist resources
				final Resources resources = this.getResources();
				if (resources == null) {
					xp = null;
				}
				else {
					// Expand the playlist
					this.expander = (new Playlist.PlaylistExpander(
							current.id, 
							current.title));
					if (this.expander != null) {
						String[] files = resources.getStringArray(fid);
						String[] titles = resources.getStringArray(tid);
						String[] descriptions = resources.getStringArray(did);
						String[] trackTypes = resources.getStringArray(lid);
						this.expander.author = current.author;
						this.expander.description = current.description;
						// The four arrays go to expand, and build produces the new playlist;
						// author and description are copied from the current playlist first.
						xp = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancelled expander takes precedence over any result it produced.
			if (this.expander != null && this.expander.isCancelled()) {
				// Cancelled
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
			} else if (xp != null) {
				// Return the expanded playlist to the activity
				this.setStatus(PlaylistStatus.EXPANDED);
				if (xp != null) {
					final Intent expanded = new Intent();
					expanded.setAction("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					Audio264035_PlaylistManager.currentPlaylist = xp;
					expanded.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", xp.id);
					sendBroadcast(expanded);
				}

				// If we shouldSave, do the save
				if (shouldSave) {
					// The status then goes EXPANDED, SAVING, SAVED, and PLAYLIST_EXPANDED is sent
					// before the save starts.
					this.savePlaylist(xp, f);
				}
			} else {
				// An error occurred
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}

			return;
		}
		
		//
		// Save playlist
		//
		
		if ("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.action.SAVE".equals(action)) {

			// Set flag
			this.setStatus(PlaylistStatus.SAVING);

			// Get Intent parameters
			final String f = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
			// A null current playlist or a missing filename makes savePlaylist report
			// ERROR_SAVING.
			this.savePlaylist(Audio264035_PlaylistManager.currentPlaylist, f);
			return;

		}

		//
		// Cancel?
		//
		
		if ("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do here
			return;
		}
	}

	/** Save the playlist */
	private void savePlaylist(final Playlist playlist, final String f) {
		// Null or empty input fails before any file is created.
		if (playlist == null || f == null || "".equals(f)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(f, null);
			return;
		}
		
		// Save
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistFile(playlist);
		if (this.playlistFile == null) {
			return;
		}
		try {
			// Any IOException from the save becomes ERROR_SAVING plus an error broadcast, and
			// SAVED is not reached.
			this.playlistFile.save(this, f);
		} catch (IOException io) {
			io.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(f, null);
			return;
		}
		
		// Broadcast success
		this.setStatus(PlaylistStatus.SAVED);
		final Intent saved = new Intent();
		saved.setAction("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", f);
		sendBroadcast(saved);
		return;
	}
	
	/** Set the current playlist status in SharedPreferences */
	private void setStatus(final PlaylistStatus status) {
		// commit writes the value synchronously, so a status read right after this call already
		// sees it.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/** Broadcast GENERIC error */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent error = new Intent();
		error.setAction("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and playlist id are optional extras and are added only when they are not
		// null.
		error.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			error.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(error);
	}
	
}
