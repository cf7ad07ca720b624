/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a named playlist file
 * and checks its age. An EXPAND intent builds a new playlist from the current one plus four
 * string-array resources and can then save it. A SAVE intent writes the current playlist under a
 * file name. Each step records a PlaylistStatus in the status field and in private shared
 * preferences, so the static helpers can read progress from any component, and results go out as
 * broadcasts; the static currentPlaylist carries the loaded or expanded playlist between intents,
 * and a CANCEL is acted on in onStartCommand before it is queued.
 */
package com.cynodex.laguostnarutonew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264028_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * its name into the STATUS extra, so it has to be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; it is replaced by a successful load or
	 * expansion or by setCurrentPlaylist, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The file job in progress, volatile because onStartCommand and onDestroy mark it cancelled on
	 * the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared by this class, so later LOAD or EXPAND intents
	 * handled by the same instance also take their cancel paths.
	 */
	private volatile boolean cancelled;

    public Audio264028_PlaylistManager() {
        super("Audio264028_PlaylistManager");
    }

   static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns null on any failure or cancel and leaves the reason in the status for onHandleIntent
     * to broadcast; only a load that succeeds and passes the age check returns a playlist.
     */
    private Playlist loadPlaylist(String name, long ageLimitMillis) {
    	long loadStartTime, fileAgeMillis;
	    Playlist retval = null;
	    
	    storage = new Playlist.PlaylistFile();
	    
	    if (storage != null) {
	    	try {
	    		// Taken before the load starts, so the file age is measured from the start of the
	    		// read, not its end.
	    		loadStartTime = System.currentTimeMillis();
				storage.load(Audio264028_PlaylistManager.this, name);
				
                // On cancel no status is set here; the caller's LOADING stays until
                // onHandleIntent reports.
                if (storage.isCancelled() || storage.hasFailed()) {
                	// Load operation was cancelled or otherwise failed; retval stays null
                	if (!storage.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                	// Example: with the default limit of 86400000 ms and a timestamp 90000000 ms
                	// before loadStartTime, the age exceeds the limit and the status is STALE; a
                	// timestamp after loadStartTime gives a negative age, which is also STALE, and
                	// a limit of zero or less skips the check.
                	fileAgeMillis = loadStartTime - storage.timestamp;
		    	    if (ageLimitMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > ageLimitMillis)) {
		    	    	// The on-disk version of this playlist exists, but it is too old, so this
		    	    	//  method returns null.
		    	    	setStatus(PlaylistStatus.STALE);
		            } else {
		                retval = storage.toPlaylist(Audio264028_PlaylistManager.this);
		    	    	setStatus(PlaylistStatus.FRESH);
		            }
	    		}
    		} catch (FileNotFoundException e) {
		    	// FileNotFoundException is a subclass of IOException, so this catch must come
		    	// first for a missing file to report NOT_FOUND instead of ERROR_LOADING.
		    	setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
    		}
	      
	    }
	    
	    return retval;
	}
    
    /**
     * Reads the status that setStatus last persisted, so it works from any component even when no
     * service instance is running; a missing key gives UNKNOWN, and valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	SharedPreferences prefs;
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    	
    	prefs = context.getSharedPreferences("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return retval;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty name, or an IOException from save all fall through to
     * ERROR_SAVING and an error broadcast; the return after PLAYLIST_SAVED keeps a successful save
     * from reaching that fallback.
     */
    private void savePlaylist(Playlist playlist, String name) {
	    Intent i;
	    
	    if (playlist != null && name != null && !("".equals(name))) {
	    	setStatus(PlaylistStatus.SAVING);
	    	storage = new Playlist.PlaylistFile(playlist);
		    
		    if (storage == null) {
		    	return;
		    }
	    	try {
				storage.save(Audio264028_PlaylistManager.this, name);
		    	setStatus(PlaylistStatus.SAVED);
		    	
			    i = new Intent();
		    	i.setAction("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    	i.addCategory(Intent.CATEGORY_DEFAULT);
		    	i.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", name);
		    	
		    	sendBroadcast(i);
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    	    
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(name, null);
    }
    
    // Stores the status both in this instance and in the shared preferences, where
    //  other components can read it.
    private void setStatus(PlaylistStatus newStatus) {
    	SharedPreferences prefs;
    	SharedPreferences.Editor prefEdit;
    	
    	status = newStatus;
    	
    	prefs = getSharedPreferences("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager", MODE_PRIVATE);
    	
    	if (prefs != null) {
    		prefEdit = prefs.edit();
    		if (prefEdit != null) {
    			prefEdit.putString("STATUS", newStatus.name());
    			// commit writes synchronously, so a getStatus call made after setStatus returns
    			// sees the new value.
    			prefEdit.commit();
    		}
    	}
    }
    
    /**
     * Sends an ERROR broadcast carrying the current status name, so callers set the failure status
     * before calling; name and id are added only when not null.
     */
    private void broadcastError(String name, String id) {
    	Intent i;
    	
    	i = new Intent();
    	i.setAction("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.ERROR");
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS", status.name());
    	if (name != null) i.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", name);
    	if (id != null) i.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", id);  // REMEMBER THAT THIS IS AN ID NOT A NAME
    	
    	sendBroadcast(i);
    }
    
    /**
     * These checks read the persisted status, so they report the last recorded step even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
        
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status;
    	
    	status = getStatus(context);
    	
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status;
    	
    	status = getStatus(context);
    	
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	    
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isPending() || storage.isRunning())) {
			// Cancel pending file work unless a save is in progress.
			storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles queued intents one at a time on the worker thread; each branch sets a starting
	 * status, does the work, then records an outcome status and sends a matching broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String name;
		long maxAge;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		Playlist playlist;
		Playlist newPlaylist;
		int filesResourceId;
		int titlesResourceId;
		int descriptionsResourceId;
		int trackTypesResourceId;
	    Intent i;
	    Resources resources;
		
		if (intent != null) {
			action = intent.getAction();
			
			if ("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				name = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
				// The default age limit of 86400000 ms is 24 × 60 × 60 × 1000, one day.
				maxAge = intent.getLongExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
								
    		    if (name != null && !"".equals(name)) {
    			    playlist = loadPlaylist(name, maxAge);

                    // A cancel of the service, the load or the expansion overrides the load result.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
		    	    	setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	    	broadcastError(name, null);
    		    	} else if (playlist != null) {
    			        // currentPlaylist is set before the broadcast so that receivers can read it.
    			    	if (playlist != null) {
    			    		i = new Intent();
    						i.setAction("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.PLAYLIST_LOADED");
    						i.addCategory(Intent.CATEGORY_DEFAULT);
    			    		currentPlaylist = playlist;
    				    	i.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", name);
    						
    				    	sendBroadcast(i);
    			    	}
    		    	} else {
                        i = new Intent();
                        i.setAction("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why no playlist came back.
                        i.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", name);

    		    		sendBroadcast(i);
                	}
    		    } else {
        		    // No file name was given.
        		    setStatus(PlaylistStatus.ERROR_LOADING);
        		    broadcastError(name, null);
    		    }
			} else if ("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.action.EXPAND".equals(action)) {
				boolean saveAfter = false;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				playlist = currentPlaylist;
				if (playlist != null) {
					// The four resource ids name the string arrays read below; each extra defaults
					// to 0 when absent.
					filesResourceId = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResourceId = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResourceId = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResourceId = intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					name = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
					// A null name also passes this check and reads the flag; savePlaylist then
					// reports ERROR_SAVING for the null name.
					if (!"".equals(name)) {
						saveAfter = intent.getBooleanExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

                    if (cancelled) {
                        // Do not expand once a cancel has been received.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                    } else if (playlist != null) {
    					resources = getResources();
    					if (resources != null) {
					    	// Kept in a field so that a CANCEL arriving during expand can call
					    	// cancel on it from the main thread.
					    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					    	if (expander != null) {
						    	files = resources.getStringArray(filesResourceId);
						    	titles = resources.getStringArray(titlesResourceId);
						    	descriptions = resources.getStringArray(descriptionsResourceId);
						    	trackTypes = resources.getStringArray(trackTypesResourceId);
						    	expander.description = playlist.description;
						    	expander.author = playlist.author;
						    	
						    	newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					    	} else {
					    		newPlaylist = null;
					    	}
    					} else {
                            newPlaylist = null;
    					}
                    } else {
                        newPlaylist = null;
                    }
					
					// Relies on the cancelled branch above having already set the status field, so
					// that the cancel is not reported twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before expanding.
					} else if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
				    	if (newPlaylist != null) {
				    		i = new Intent();
				    		i.setAction("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    			i.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Replaced before the broadcast so that receivers of PLAYLIST_EXPANDED
				    		// can read the new playlist.
				    		currentPlaylist = newPlaylist;
				    		i.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
				    		
		    		sendBroadcast(i);
				    	}
						
				    	// Runs only after a successful expansion; a failed save then moves the
				    	// status from EXPANDED to ERROR_SAVING after the expansion has already
				    	// been broadcast.
				    	if (saveAfter) savePlaylist(newPlaylist, name);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	    	} else if ("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.action.SAVE".equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		// Saves whatever currentPlaylist holds; if it is still null, savePlaylist reports
	    		// ERROR_SAVING.
	    		savePlaylist(Audio264028_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME"));
	    	} else if ("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.action.CANCEL".equals(action)) {
	    		// Cancelling is handled in onStartCommand.
	    	}
		}
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so a CANCEL
	 * takes effect while a LOAD or EXPAND is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			if ("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.action.CANCEL".equals(action)) {
				// Mark the service as cancelled and stop any running file or expansion work.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancel checks on
				// storage and expander.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
