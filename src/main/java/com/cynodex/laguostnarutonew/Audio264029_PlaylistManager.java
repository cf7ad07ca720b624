/*
 * Loads, expands and saves one process-wide playlist on an IntentService worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL action intents. Each step records a PlaylistStatus in a field and,
 * by name, under "STATUS" in a private SharedPreferences file, so the static readStatus,
 * isLoading, isExpanding and isSaving queries work from any ContextWrapper. Outcomes go out as
 * broadcasts (loaded, not loaded, expanded, saved or error) with filename, playlist id or status
 * extras, and a loaded or expanded playlist replaces the static currentPlaylist first. CANCEL is
 * handled in onStartCommand on the main thread, so it can mark the PlaylistFile or
 * PlaylistExpander that onHandleIntent is using. EXPAND and SAVE work on whatever getPlaylist
 * returns, so they need an earlier LOAD or setPlaylist.
 */
package com.cynodex.laguostnarutonew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264029_PlaylistManager extends IntentService {
	// *** Attribute ***
	// Because of its static nature, "currentPlaylist" hangs around as long
	// as the application process remains in effect.
	static private Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND this instance handles
	 * afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns these and onStartCommand and onDestroy read and
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last setStatus call; broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// *** Konstruktor ***
	public Audio264029_PlaylistManager() {
		super("Audio264029_PlaylistManager");
	}

	// *** Methoden öffentlich statisch ***
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when the preferences are null or hold no STATUS key; otherwise the stored
	 * name written by setStatus is turned back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper hasPreferences) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = hasPreferences.getSharedPreferences("com.cynodex.laguostnarutonew.Audio264029.PlaylistManager", MODE_PRIVATE);
		
		if ((settings != null) && settings.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	static boolean isLoading(ContextWrapper hasPreferences) {
		PlaylistStatus status = readStatus(hasPreferences);
		
		// EXPANDING counts as both loading and saving, because an expansion may end with a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper hasPreferences) {
		return (readStatus(hasPreferences) == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper hasPreferences) {
		PlaylistStatus status = readStatus(hasPreferences);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	static void setPlaylist(Playlist p) {		
		currentPlaylist = p;
	}

	/**
	 * Returns the playlist only when the file loads and is fresh; on every other outcome it
	 * returns null and leaves the reason in status. A maxAgeMillis of zero or less turns the age
	 * check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		
		playlistStorage = new Playlist.PlaylistFile();
		
		if (playlistStorage != null) {
			try {
				// Taken before the load, so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				
				playlistStorage.load(this, filename);
				
				// On a cancelled load, p stays null and no status is set here, so status remains
				// LOADING. A failed load sets ERROR_LOADING.
				if ((!playlistStorage.isCancelled() &&
						!playlistStorage.hasFailed())) {
					long age = now - playlistStorage.timestamp;

					// With the default 86,400,000 ms and a file stamped 25 hours ago, age is
					// 90,000,000, so the playlist is reported STALE. A timestamp in the future
					// gives a negative age and is also STALE.
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
						// Prevent load when the playlist file is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistStorage.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it moves through SAVING to SAVED and sends PLAYLIST_SAVED, or sets
	 * ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		playlistStorage = new Playlist.PlaylistFile(p);
		
		if (playlistStorage != null) {
			try {
				playlistStorage.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();

				broadcast.setAction("com.cynodex.laguostnarutonew.Audio264029.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	/**
	 * Uses commit(), which writes synchronously, so the new status is stored before any broadcast
	 * that follows it is sent.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		SharedPreferences settings = this.getSharedPreferences("com.cynodex.laguostnarutonew.Audio264029.PlaylistManager", MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction("com.cynodex.laguostnarutonew.Audio264029.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)	broadcast.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(broadcast);
	}

	// ***** Überschriebene Methoden *****
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// During SAVING the storage is not cancelled, so a save in progress can finish writing. A
		// pending or running load is marked cancelled, and an unfinished expansion is cancelled in
		// every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null)
				if (playlistStorage.isPending() || playlistStorage.isRunning())
				{
					playlistStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
		}

		if (playlistExpander != null)
			if ((playlistExpander.isPending() || playlistExpander.isRunning()))
				playlistExpander.cancel();

		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {			
			final String action = intent.getAction();
			
			if ("com.cynodex.laguostnarutonew.Audio264029.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
				final long maxAgeSec = intent.getLongExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // max. age of the file: 1 day = 24 * 60 * 60 * 1000 ms

				if ((filename != null) && !"".equals(filename)) {		
					Playlist p = loadPlaylist(filename, maxAgeSec);

					// Cancellation is checked after the load and takes precedence, so a playlist
					// loaded just before a CANCEL is dropped and currentPlaylist is left
					// unchanged.
					if (cancelled ||
							((playlistStorage != null) && playlistStorage.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								Intent broadcast = new Intent();

								broadcast.setAction("com.cynodex.laguostnarutonew.Audio264029.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast is sent, so receivers that call
								// getPlaylist get the new playlist.
								currentPlaylist = p;

								broadcast.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();

							broadcast.setAction("com.cynodex.laguostnarutonew.Audio264029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcast);
						}
					}
				} else {
					// A missing or empty filename is reported as a load error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.cynodex.laguostnarutonew.Audio264029.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = getPlaylist();

				if (p != null) {
					// Captured before p may be nulled or replaced, so error broadcasts still name
					// the playlist that was being expanded.
					final String playlistId = p.id;
					// Each resource id defaults to 0 when its extra is absent and is passed to
					// getStringArray unchanged.
					final int fileNamesId = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", 0),
							titlesId = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", 0),
							descriptionsId = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
							trackTypesId = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
					// Requires the flag and a filename that is not empty. A null filename passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename) == false) && intent.getBooleanExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);

						p = null;
					} else if (p != null) {
						Resources resources = this.getResources();

						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);

							if (playlistExpander != null) {
								playlistExpander.title = p.title;
								playlistExpander.description = p.description;
								// The four arrays are handed to the expander together, and build()
								// yields a new Playlist that replaces p.
								p = playlistExpander.expand(resources.getStringArray(fileNamesId), resources.getStringArray(titlesId), resources.getStringArray(descriptionsId), resources.getStringArray(trackTypesId)).build();
							} else {
								p = null;
							}
						} else {
							p = null;
						}
					}

					// An early cancel has already been broadcast, a cancel that arrives during
					// expansion is reported here, and only then is the result judged a success or
					// a failure.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (p != null) {
								Intent broadcast = new Intent();

								broadcast.setAction("com.cynodex.laguostnarutonew.Audio264029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = p;

								broadcast.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", p.id);

								sendBroadcast(broadcast);
							}

							// Runs after the EXPANDED broadcast, so listeners see
							// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(p, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cynodex.laguostnarutonew.Audio264029.PlaylistManager.action.SAVE".equals(action)) {
				// Setting SAVING here, before savePlaylist sets it again, also keeps onDestroy
				// from cancelling the storage.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");

				savePlaylist(getPlaylist(), filename);
			} else if ("com.cynodex.laguostnarutonew.Audio264029.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent is delivered, not after queued work, so a
		// running load or expansion can be flagged and the service stopped. The intent is still
		// passed to super and later reaches the empty CANCEL branch.
		if (intent != null) if ("com.cynodex.laguostnarutonew.Audio264029.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true;

			if (playlistStorage != null)
			{
				playlistStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			} 

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
