/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, SAVE writes the current playlist, and CANCEL
 * stops work in progress. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so static helpers can read the last state from any Context. Results go
 * out as broadcasts carrying file name, status or playlist id extras. The loaded or expanded
 * playlist lives in a static field, and EXPAND and SAVE act on whatever LOAD or setCurrentPlaylist
 * last put there.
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

public class Audio264027_PlaylistManager extends IntentService {
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * The file object of the latest load or save. It is volatile because onStartCommand and
	 * onDestroy run on the main thread and mark it cancelled while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistFile plFile;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
	 * it, so it must be set before either is sent.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Set by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND handled
	 * by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives any one service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio264027_PlaylistManager() { 
		super("Audio264027_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN. The preferences keep whatever an earlier
		// instance wrote until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Returns true only if a file was expanding when the status was last updated.
	 * @param ctx a Context object
	 * @return true if a file was expanding; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return ( getStatus(ctx) == PlaylistStatus.EXPANDING );
	}
	
	static void setCurrentPlaylist(Playlist freshPlaylist) {
		currentPlaylist = freshPlaylist;
	}
	
	/**
	 * Returns true only if a file was loading or expanding when the status was last updated.
	 * @param ctx a Context object
	 * @return true if a file was loading or expanding; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return ( stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Returns the current playlist.
	 * @return a Playlist object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null for a stale, missing, unreadable, failed or cancelled file. A failed read sets
	 * ERROR_LOADING; a cancelled one leaves the status as the caller left it. The clock is read
	 * before the file, so read time does not count toward the age.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
		Playlist newPlaylist = null;
		plFile = new Playlist.PlaylistFile();
		if ( plFile != null ) {
			try {
				final long now = System.currentTimeMillis();
				plFile.load(this, fileName);
				if ( !plFile.isCancelled() && !plFile.hasFailed() ) {
					final long plFileAge = now - plFile.timestamp;
					// maxAgeMilliseconds of zero or less turns the age check off. With one day
					// (86,400,000 ms), a file stamped 25 hours earlier has an age of 90,000,000
					// and is STALE. A timestamp in the future gives a negative age and is also
					// STALE.
					if ( maxAgeMilliseconds > 0 && ( plFileAge < 0 || plFileAge > maxAgeMilliseconds ) ) {
						// Don't load stale playlist file.
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = plFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if ( plFile.hasFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch ( final FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch ( final IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Returns the PlaylistManager's status by retrieving it from SharedPreferences. 
	 * @param ctx a Context object
	 * @return a PlaylistStatus enum value
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one in setStatus, or the status read here would
		// never change.
		final SharedPreferences settings = ctx.getSharedPreferences(
			"com.cynodex.laguostnarutonew.Audio264027.PlaylistManager", Context.MODE_PRIVATE
		);
		// With no stored key, for example before the first status update, the result is UNKNOWN.
		if ( settings != null && settings.contains(Audio264027_PlaylistManager.PREF_KEY_STATUS) ) {
			stat = PlaylistStatus.valueOf(settings.getString(
				Audio264027_PlaylistManager.PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()
			));
		}
		return stat;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null or empty file name, or a null playlist, is reported as ERROR_SAVING.
		// broadcastError leaves out the FILENAME extra when the name is null.
		if ( playlist == null || fileName == null || "".equals(fileName) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces plFile, so a CANCEL or onDestroy that arrives now acts on this save's file
			// object.
			plFile = new Playlist.PlaylistFile(playlist);
			if ( plFile != null ) {
				try {
					plFile.save(this, fileName);
					// SAVED is stored before the broadcast, so receivers that call getStatus see
					// the final state.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
						"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", fileName
					);
					sendBroadcast(broadcastIntent);
				} catch ( IOException e ) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Sets the PlaylistManager's status by updating the associated SharedPreferences file.
	 * @param newStatus the new <code>PlaylistStatus</code> enum value
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(
				"com.cynodex.laguostnarutonew.Audio264027.PlaylistManager", Context.MODE_PRIVATE
		);
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString(Audio264027_PlaylistManager.PREF_KEY_STATUS, newStatus.name());
				// commit() writes synchronously. Callers run on the worker thread, so this blocks
				// only the intent queue.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra is the in-memory status, so each caller sets the status first.
		broadcastIntent.putExtra(
			"com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS",
			status.name()
		);
		if ( fileName != null ) {
			broadcastIntent.putExtra(
				"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", fileName
			);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(
				"com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", playlistId
			);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns true only if a file was saving or expanding when the status was last updated.
	 * @param ctx a Context object
	 * @return true if a file was saving or expanding; false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return ( stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING );
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, one intent at a time, in the order the
		// intents arrived.
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.action.LOAD".equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName =
					intent.getStringExtra(
						"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME"
					);
				// The default is 86,400,000 ms, which is 24 hours. Zero or a negative value
				// accepts a file of any age.
				final long debugFileMaxAge =
					intent.getLongExtra(
						"com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000L
					);
				Playlist actualPlaylist = null;
				if ( fileName != null && !"".equals(fileName) ) {
					actualPlaylist = loadPlaylist(fileName, debugFileMaxAge);
					// Cancellation wins over a result that was already read. The expander tested
					// here is whichever one an earlier EXPAND left on this instance.
					if ( cancelled || ( plFile != null && plFile.isCancelled() ) ||
							( expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if ( actualPlaylist != null ) {
						if ( actualPlaylist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							currentPlaylist = actualPlaylist;
							broadcastIntent.putExtra(
								"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
								fileName
							);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
							"com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS",
							status.name()
						);
						broadcastIntent.putExtra(
							"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
							fileName
						);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ( "com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static field once, so a setCurrentPlaylist call during expansion
				// cannot swap the source playlist.
				final Playlist aCurrentPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if ( aCurrentPlaylist != null ) {
					final String playlistId = aCurrentPlaylist.id;
					// These four extras are resource ids of string arrays, passed to
					// getStringArray below. A missing extra gives 0.
					final int entriesResId =
						intent.getIntExtra(
							"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID",
							0
						);
					final int titlesResId =
						intent.getIntExtra(
							"com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID",
							0
						);
					final int descriptionsResId =
						intent.getIntExtra(
							"com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
						);
					final int trackTypesResId =
						intent.getIntExtra(
								"com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0
							);
					final String fileName =
						intent.getStringExtra(
								"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME"
						);
					boolean saveAfterExpanding = false;
					// A null file name passes this test, so the flag can be true and savePlaylist
					// then reports ERROR_SAVING.
					if ( !"".equals(fileName) ) {
						saveAfterExpanding =
							intent.getBooleanExtra(
								"com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false
							);
					}
					// Taken once, so a cancel seen before expanding is reported here and the
					// result block below is skipped. A cancel that arrives during expansion shows
					// up through expander.isCancelled() instead.
					final boolean cancelledBeforeExpanding = cancelled;
					if ( cancelledBeforeExpanding ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, aCurrentPlaylist.id);
					} else if ( aCurrentPlaylist != null ) {
						final Resources res = getResources();
						if ( res != null ) {
							expander = new Playlist.PlaylistExpander(
								aCurrentPlaylist.id,
								aCurrentPlaylist.title
							);
							if ( expander != null ) {
								final String[] entries = res.getStringArray(entriesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy the remaining playlist attributes to the expander.
								final Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.author = aCurrentPlaylist.author;
								currentExpander.description = aCurrentPlaylist.description;
								// expand() receives the four arrays read from resources, and
								// build() produces the new Playlist that replaces the current one
								// on success.
								expandedPlaylist = currentExpander.expand(entries, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Reports a cancel that arrived while expansion ran, even if expand() still
					// returned a playlist.
					if ( !cancelledBeforeExpanding && expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if ( !cancelledBeforeExpanding ) {
						if ( expandedPlaylist != null ) {
							setStatus(PlaylistStatus.EXPANDED);
							if ( expandedPlaylist != null ) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Like LOAD, this stores the result before broadcasting so
								// receivers see the expanded playlist.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(
									"com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id
								);
								sendBroadcast(broadcastIntent);
							}
							if ( saveAfterExpanding ) {
								// Runs after the EXPANDED broadcast, so the status moves on to
								// SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, fileName);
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
			} else if ( "com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName =
					intent.getStringExtra(
							"com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME"
					);
				// Saves whatever the static field holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ( "com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.action.CANCEL".equals(action) ) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent is delivered, before it is queued, so CANCEL can
		// reach work that the worker thread is still doing.
		if (intent != null) {
			final String action = intent.getAction();
			if ( "com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.action.CANCEL".equals(action) ) {
				cancelled = true;
				// Cancel any file operation in progress.
				if ( plFile != null ) {
					plFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues every intent, CANCEL included, for onHandleIntent, which
		// does nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// status stays SAVING from the start of savePlaylist until SAVED or ERROR_SAVING is set,
		// so a write that has begun is allowed to finish.
		if ( status != PlaylistStatus.SAVING &&
				plFile != null && ( plFile.isPending() || plFile.isRunning() ) ) {
			// Cancel the file operation unless a save is under way.
			plFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// A pending or running expansion is always cancelled, since no state is written to disk by
		// it.
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
