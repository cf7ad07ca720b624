package com.cynodex.laguostnarutonew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing the persisting and loading of
 * playlists.
 * <p/>
 * Some actions may take a while to implement (such as loading or saving), so
 * it's recommended that users of this service register a
 * <code>BroadcastReceiver</code>.
 */
public class Audio264036_PlaylistManager extends IntentService {

	/*
	 * work and service control
	 */
	public static final String ACTION_LOAD =
			"com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL =
			"com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE =
			"com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
			"com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.action.EXPAND";
	/**
	 * 86400000 ms is 24 × 60 × 60 × 1000, so a stored playlist counts as stale after one day
	 * unless the load intent gives another age.
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE =
			86400000L;

	/*
	 * broadcast events
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			"com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.ERROR";

	/*
	 * preferences
	 */
	public static final String PREF_PLAYLIST_MANAGER =
			"com.cynodex.laguostnarutonew.Audio264036.PlaylistManager";
	public static final String PREF_PLAYLIST_MANAGER_STATUS =
			"STATUS";

	/*
	 * extras
	 */
	public static final String EXTRA_FILENAME =
			"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_IN_MILLIS =
			"com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * extras for broadcast
	 */
	public static final String EXTRA_STATUS =
			"com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID";

	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile storage;
	/**
	 * Track whether the current operation has been queued up for cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Store the current status/state (can be checked before deciding to bind
	 * to this service).
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance; other components read it through
	 * getCurrentPlaylist. Load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio264036_PlaylistManager() {
		super("Audio264036_PlaylistManager");
	}

	/**
	 * Reads the status from shared preferences, so callers can check it without binding. Returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				c.getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
				String statusName =
						prefs.getString(
								PREF_PLAYLIST_MANAGER_STATUS,
								PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(statusName);
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method for checking the status of this service.
	 *
	 * @param c the instance calling this static method, usually just 'this'
	 * @see #isSavingOrExpanding(android.content.ContextWrapper)
	 * @return <code>true</code> if loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);

		return
				status == PlaylistStatus.LOADING
						|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Simple convenience method for checking the status of saving or expanding.
	 *
	 * Saved locations are broadcast when done,
	 * so that loading from the same location can then benefit
	 * from the persisted playlist.
	 *
	 * @see #isLoadingOrExpanding(android.content.ContextWrapper)
	 * @param c the instance calling this static method, usually just 'this'
	 * @return <code>true</code> if saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);

		return
				status == PlaylistStatus.SAVING
						|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method for setting the current playlist (e.g. if directly
	 * loaded from a file or created on the fly rather than through this service).
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Loads a stored playlist from the given file.
	 *
	 * @param maxPlaylistAgeInMillis the oldest acceptable age for a stored playlist
	 * @return Playlist the stored playlist, or null if it could not be used
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeInMillis) {
		Playlist result = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it from another thread.
		storage = new Playlist.PlaylistFile();
		if (storage != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// playlist's age.
				long currentTime = System.currentTimeMillis();

				// Load the file.
				storage.load(this, filename);

				// Check the status of the file. If it's usable, continue.
				if (!storage.isCancelled() && !storage.hasFailed()) {

					// Check the file's age.
					long age = (currentTime - storage.timestamp);

					// A max age of zero or less turns the age check off. A negative age means the
					// file is dated in the future, and it is treated as stale. Example: max
					// 86400000 and age 90000000 gives STALE.
					if (maxPlaylistAgeInMillis > 0
							&& (age < 0 || age > maxPlaylistAgeInMillis)) {
						// The file is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Build the playlist from the file.
						result = storage.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A null or empty filename never reaches storage. It sets ERROR_SAVING and broadcasts an
	 * error, leaving out the filename when it is null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast a playlist "ready" notification if the playlist was
				// saved.
				Intent broadcast = new Intent();
				broadcast.setAction(
						BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(
						Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * Convenience method for saving the current status.
	 *
	 * @param newStatus the status to keep and persist in the preferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// getStatus elsewhere sees the new value at once.
		status = newStatus;

		SharedPreferences prefs =
				getSharedPreferences(
						PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						PREF_PLAYLIST_MANAGER_STATUS,
						newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Cancels unfinished file work (unless saving) and any running expansion.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only pending or running loads are cancelled.
		if (status != PlaylistStatus.SAVING
				&& storage != null
				&& (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService runs these intents one at a time on a worker thread. A queued CANCEL would
	 * only arrive after the current work, so cancellation is done in onStartCommand instead.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Do nothing if there isn't an intent to process.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				long maxPlaylistAgeInMillis =
						intent.getLongExtra(
								EXTRA_MAX_AGE_IN_MILLIS,
								DEFAULT_MAX_PLAYLIST_AGE);

				// Don't process the file if no filename is passed because the playlist can't be loaded.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					// Null if the playlist could not be loaded.
					Playlist playlist = loadPlaylist(filename,
							maxPlaylistAgeInMillis);

					// Cancellation can arrive from onStartCommand while loading, so it is checked
					// again after the load.
					if (cancelled
							|| (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast a playlist "ready" notification if the playlist was
						// loaded.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(
									BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(
									Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast;

						// Broadcast an intent notifying the caller that the playlist was NOT
						// loaded. Include the status and the filename.
						broadcast = new Intent();
						broadcast.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
						// Receivers get the reason from loadPlaylist here, such as STALE or
						// NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);


				// Start from the current playlist.
				Playlist preexisting = currentPlaylist;
				if (preexisting != null) {
					// Captured now so every error broadcast below can name the playlist.
					String preexistingId = preexisting.id;
					// The resource id extras default to 0, which is not a valid resource id.
					// getStringArray throws Resources.NotFoundException for it.
					int fileBaseResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);

					Playlist playlist = null;
					if (cancelled) {
						// Reported as CANCELLED_EXPANDING below.
					} else {
						// Load the resources.
						Resources resources = getResources();
						if (resources != null) {
							// Create the expander.
							expander =
									new Playlist.PlaylistExpander(
											preexisting.id,
											preexisting.title);

							// Attach the properties that override the default ones.
							if (expander != null) {
								String[] fileBases =
										resources.getStringArray(fileBaseResId);
								String[] titles =
										resources.getStringArray(titleResId);
								String[] descriptions =
										resources.getStringArray(descriptionResId);
								String[] trackTypes =
										resources.getStringArray(trackTypeResId);

								// The expander takes its defaults from the current playlist before
								// the resource arrays are applied.
								expander.description = preexisting.description;
								expander.title = preexisting.title;

								// Expand the playlist.
								playlist = expander.expand(fileBases, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, preexistingId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, preexistingId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast a playlist "ready" notification if the playlist was
						// expanded.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(
									Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// With no current playlist there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	// Handle the cancel action from an action caller.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Set on the main thread and read by the worker thread, which is why the field is
				// volatile.
				cancelled = true;

				if (storage != null) {
					storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping runs onDestroy, which also cancels any pending or running file work and
				// expansion.
				stopSelf();
			}
		}
		// The intent is still queued through the superclass; onHandleIntent then does nothing for
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(final String filename, final String preexistingId) {
		// Broadcast an error with the current status and, if given, the
		// filename and the playlist id.
		Intent broadcast = new Intent();
		broadcast.setAction(
				BROADCAST_ERROR);
		broadcast.addCategory(
				Intent.CATEGORY_DEFAULT);
		// Callers set the status first, because it is sent as the reason for the error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (preexistingId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, preexistingId);
		}
		sendBroadcast(broadcast);
	}
}
