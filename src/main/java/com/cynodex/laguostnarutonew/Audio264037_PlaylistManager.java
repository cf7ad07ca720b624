/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports progress
 * through a status enum and through broadcast intents. The status is held in a field and also
 * committed to private SharedPreferences so that other components can query it through the static
 * helpers. LOAD reads a playlist file and keeps it only if it is younger than a maximum age,
 * placing it in a static slot that EXPAND and SAVE later read. EXPAND builds a new playlist from
 * that loaded one plus four string-array resources, stores it in the same slot and may save it.
 * CANCEL is handled on the main thread in onStartCommand, which sets flags and cancels the current
 * file or expander helper; the worker checks these after loading and before and after expanding.
 */
package com.cynodex.laguostnarutonew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264037_PlaylistManager extends IntentService {
	
	/**
	 * Replaced by every load or save, and also read and changed from the main thread by onDestroy
	 * and onStartCommand, which is why the fields here are volatile.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL and never cleared in this class, so it affects every later LOAD or EXPAND
	 * handled by the same instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives one service instance; LOAD, EXPAND and setLoadedPlaylist
	 * write it, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Returns the playlist only when loading succeeded and the file's age is within maxAge,
	 * otherwise null with the reason left in the status. For example, with maxAge 86400000 and a
	 * timestamp two hours old, age is 7200000, so the playlist is FRESH. A timestamp in the future
	 * gives a negative age, which is STALE. A maxAge of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
	
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore == null)
			return null;
		
		try {
			// The current time is taken before loading, so the age is measured from the start of
			// the load.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			
			// On cancel, no status is set here, so the status the caller set stays in place and
			// null is returned. On failure, ERROR_LOADING is set and null is returned.
			if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
				long lastModified = playlistStore.timestamp;

				long age = now - lastModified;

				if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
					playlist = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This catch comes before the IOException catch because FileNotFoundException is its
			// subclass; otherwise a missing file would be reported as ERROR_LOADING instead of
			// NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to the ERROR_SAVING path. A
	 * successful save broadcasts PLAYLIST_SAVED, while an IOException falls through to the same
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null)
				return;

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Without this return, a successful save would fall through and also report
				// ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The STATUS extra carries the current field value, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		
		sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the new status is persisted before any broadcast sent right
	 * after it, and readStatus sees it as soon as a receiver queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status has ever been stored; otherwise the stored name is turned back
	 * into its enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
			}
		}
		return status;
	}
	
	/**
	 * This and the two helpers below read the persisted status rather than the field, so they work
	 * from any context without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Lets callers supply the playlist that the next EXPAND or SAVE uses, without going through
	 * LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio264037_PlaylistManager() {
		super("Audio264037_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// if we're saving, don't interrupt the storage
		if (status != PlaylistStatus.SAVING) {
			// onHandleIntent checks playlistStore.isCancelled(), so marking the store here makes a
			// load in progress report CANCELLED_LOADING.
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours, when the caller gives no maximum
				// age.
				final long maxAge = intent.getLongExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || 
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else 
					if (playlist != null) {
						Intent completed = null;
						if (playlist != null) {
							completed = new Intent();
							completed.setAction("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.PLAYLIST_LOADED");
							completed.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							completed.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(completed);
						}
					} else {
						// The STATUS extra says why nothing loaded, for example NOT_FOUND, STALE
						// or ERROR_LOADING as set by loadPlaylist.
						Intent notFound = new Intent();
						notFound.setAction("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notFound.addCategory(Intent.CATEGORY_DEFAULT);
						notFound.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS", status.name());
						notFound.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notFound);			
					}
				} else {
					// no filename specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// A local copy keeps the base fixed even if setLoadedPlaylist replaces the static
				// value during expansion.
				Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					String playlistID = basePlaylist.id;
					
					// get the files
					final int filesResId = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// do we need to save to a file afterwards?
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test; saving then fails inside savePlaylist
					// and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A cancel that arrived before expansion starts ends the task here without
					// reading any resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else 
					if (basePlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
						    	final String[] titles = res.getStringArray(titlesResId);
						    	final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.description = basePlaylist.description;
								playlistExpander.author = basePlaylist.author;
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// An expander cancelled during expand is reported as CANCELLED_EXPANDING,
					// whatever build returned.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else 
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent completed = null;
						if (expanded != null) {
							completed = new Intent();
							completed.setAction("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							completed.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version. The broadcast goes out before any save
							// begins.
							loadedPlaylist = expanded;
							completed.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(completed);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// no playlist loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here as well as in savePlaylist, so onDestroy leaves the file
				// store alone even if the save never starts.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing happens here; cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, while the worker may be busy, so
	 * CANCEL can set flags during a running task. stopSelf then leads to onDestroy, and the intent
	 * still goes to super, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			} 
		} 
		return super.onStartCommand(intent, flags, startId);
	}

}
