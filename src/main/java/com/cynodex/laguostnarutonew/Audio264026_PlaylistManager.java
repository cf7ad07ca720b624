package com.cynodex.laguostnarutonew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted
 * on in onStartCommand instead, so it can reach an operation already running. Each step's status
 * is kept in shared preferences, so the static getters can report it without a service instance.
 */
public class Audio264026_PlaylistManager extends IntentService {
	static final String ANDROID_INTENT_CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	//
	// Intent Actions
	//
	private static final String
	ACTION_EXPAND = "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.action.EXPAND",
	ACTION_CANCEL = "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.action.CANCEL",
	ACTION_LOAD   = "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.action.LOAD",
	ACTION_SAVE   = "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.action.SAVE";

	//
	// Intent Extras
	//
	private static final String
	EXTRA_FILENAME                    = "com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
	EXTRA_FILES_RES_ID                = "com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID          = "com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_TITLES_RES_ID               = "com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID         = "com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING        = "com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	EXTRA_MAX_AGE_MILLISECS           = "com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_STATUS                      = "com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS",
	EXTRA_PLAYLIST_ID                 = "com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID"
	;

	//
	// Broadcast actions sent by these methods
	//
	private static final String
	ACTION_PLAYLIST_NOT_LOADED  = "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	ACTION_PLAYLIST_LOADED      = "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.PLAYLIST_LOADED",
	ACTION_PLAYLIST_EXPANDED    = "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	ACTION_PLAYLIST_SAVED       = "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.PLAYLIST_SAVED",
	ACTION_PLAYLIST_LOAD_ERROR  = "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.ERROR"
	;

	//
	// SharedPreferences file name and keys
	//
	private static final String SHARED_PREFS_NAME = "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager";
	private static final String SP_STATUS = "STATUS";

	/**
	 * Simple first-level in-memory cache of the Playlist we are
	 * using.  Change it with setCurrentPlaylist() and access it
	 * from this class or via getCurrentPlaylist()
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set when the service receives an intent to cancel; checked
	 * while loading and expanding.
	 **/
	private volatile boolean cancelled = false;
	/** Last status, also written to a shared preference by setStatus() */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Use this to control standalone playlist load / saving
	 **/
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Use this to control standalone playlist expand operation
	 **/
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string must be a
	 * PlaylistStatus constant name, as setStatus writes it; otherwise valueOf throws.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper mtaContextWrapper) {
		SharedPreferences sp;
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		sp = mtaContextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SP_STATUS))
				res = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}


	/**
	 * @return return true when we are expanding
	 */
	static boolean isExpanding(android.content.ContextWrapper mtaContextWrapper) {
		return getStatus(mtaContextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return return true when we are loading or expanding
	 */
	static boolean isLoading(android.content.ContextWrapper mtaContextWrapper) {
		PlaylistStatus status = getStatus(mtaContextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here because an expand request may end with a save.
	 */
	static boolean isSaving(android.content.ContextWrapper mtaContextWrapper) {
		PlaylistStatus status = getStatus(mtaContextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The playlist is static, so it outlives the service instance that set it.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
			currentPlaylist = newPlaylist;
	}

	/**
	 * Returns null unless a fresh playlist was read. The reason is left in status, except when the
	 * open was cancelled; then status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist res = null;
		long currentTime = 0;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Any maxAgeMillisecs <= 0 skips the age check, not only -1. With the one-day
					// default, a timestamp two hours old gives an age of 7,200,000 and counts as
					// fresh. A timestamp in the future gives a negative age and counts as stale.
					long playlistAgeInMillisecs = (currentTime - loader.timestamp);
					// NOTE: Use maxAgeMillisecs == -1 to override checking and always load no matter how old the playlist is
					if (maxAgeMillisecs <= 0 || (playlistAgeInMillisecs >= 0 && playlistAgeInMillisecs <= maxAgeMillisecs)) {
						// is not too old, can continue
						res = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
		return res;
	}


	//
	// IntentService overrides
	//

	public Audio264026_PlaylistManager() {
		super("Audio264026_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While status is SAVING, the loader is left to finish its write; a running expand is always
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// If cancel was set, then onStartCommand has called
		// a stopSelf() when onDestroy is called we have already
		// set cancelled to true
		//
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded and currentPlaylist keeps its old value.
					Playlist tmpPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// The cancel action may arrive before or while loading,
					// so check for cancellation after loading
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (tmpPlaylist == null) {
						// Error status set above in loadPlaylist() private API
						Intent errorBroadcastIntent = new Intent();
						errorBroadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						errorBroadcastIntent.addCategory(ANDROID_INTENT_CATEGORY_DEFAULT);
						// This is the reason loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
						errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
						errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(errorBroadcastIntent);
					} else {
						if (tmpPlaylist != null) {
							Intent broadcastIntent;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(ANDROID_INTENT_CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							setCurrentPlaylist(tmpPlaylist);
							// Note that we can add more to the intent as needed to return more values
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always works on the current playlist. With none loaded,
				// ERROR_EXPANDING is broadcast with neither filename nor id.
				Playlist playlistToExpand = getCurrentPlaylist();
				String expandedPlaylistId = null;

				String filename = null;

				if (playlistToExpand != null) {
					expandedPlaylistId = playlistToExpand.id;

					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					boolean saveAfterExpanding = false;
					// A missing id stays 0, which is not a valid resource id, so all four extras
					// must be supplied for getStringArray to succeed.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Only a cancel that arrived before the build is seen here. A cancel during
					// the build is caught through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

							if (expander != null) {
								final String[] defaultFilenames = res.getStringArray(filesResId);
								final String[] defaultTitles = res.getStringArray(titlesResId);
								final String[] defaultDescriptions = res.getStringArray(descriptionsResId);
								final String[] defaultTrackTypes = res.getStringArray(trackTypesResId);

								newPlaylist = expander.expand(defaultFilenames, defaultTitles,
									defaultDescriptions,
									defaultTrackTypes).build();
							}
						}
					}

					// Checked after the build, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							Intent broadcastIntent;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(ANDROID_INTENT_CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers see the expanded playlist.
							setCurrentPlaylist(newPlaylist);
							// Note that we can add more to the intent as needed to return more values
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Save the expanded playlist when requested
						if (saveAfterExpanding) {
							// The status then moves on to SAVED or ERROR_SAVING, with a second
							// broadcast after the EXPANDED one.
							savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If there is none, ERROR_SAVING is reported.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here, onStartCommand handles the cancellation
			}
		}
	}

	/**
	 * This runs on the main thread while onHandleIntent may be busy on the worker. The CANCEL
	 * intent is still queued afterwards and ignored there. cancelled is never reset, so LOAD or
	 * EXPAND intents still queued on this instance report cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Direct call to attempt to cancel a currently running operation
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

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING without touching the loader.
	 */
	private void savePlaylist(Playlist tmpPlaylist, String filename) {
		if (tmpPlaylist == null
			|| filename == null
			|| "".equals(filename)
			) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means an onStartCommand cancel now targets this save.
			loader = new Playlist.PlaylistFile(tmpPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent;
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Note that we can add more to the intent as needed to return more values
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is already visible to getStatus when the
	 * broadcast that follows is received.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences sp;
		SharedPreferences.Editor edit;
		this.status = status;

		sp = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			edit = sp.edit();
			if (edit != null) {
				edit.putString(SP_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Every failure uses the same action. The STATUS extra tells them apart, so setStatus must run
	 * before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_LOAD_ERROR);
		broadcastIntent.addCategory(ANDROID_INTENT_CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			// Note that we can add more to the intent as needed to return more values
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			// Note that we can add more to the intent as needed to return more values
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

}
