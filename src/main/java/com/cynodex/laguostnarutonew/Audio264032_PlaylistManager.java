/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome through broadcasts sent with CATEGORY_DEFAULT. Every status change goes both to a
 * volatile field and to private SharedPreferences, so the static helpers can read the status from
 * other components without the service instance. The working playlist lives in the static
 * currentPlaylist: a successful load or expand replaces it, and expand and save both read it, so
 * one of those steps (or setCurrentPlaylist) must come first. Cancel requests arrive through
 * onStartCommand on the main thread while work runs on the worker thread, which is why the shared
 * task fields and flags are volatile.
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

public class Audio264032_PlaylistManager extends IntentService  
{
	/**
	 * Error broadcasts carry the current status name in EXTRA_PLAYLIST_STATUS, plus the file name
	 * or playlist ID when either is known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.cynodex.laguostnarutonew.Audio264032.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cynodex.laguostnarutonew.Audio264032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cynodex.laguostnarutonew.Audio264032.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cynodex.laguostnarutonew.Audio264032.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.cynodex.laguostnarutonew.Audio264032.PlaylistManager.broadcast.ERROR";
	/**
	 * LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL takes effect in
	 * onStartCommand and reaches onHandleIntent only as a no-op.
	 */
	public static final String ACTION_LOAD = "com.cynodex.laguostnarutonew.Audio264032.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.cynodex.laguostnarutonew.Audio264032.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.cynodex.laguostnarutonew.Audio264032.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.cynodex.laguostnarutonew.Audio264032.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILE_NAME = "com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_STATUS = "com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Name of the private preferences file; STATUS_PREFERENCE_NAME is the key that holds the enum
	 * name written by setStatus.
	 */
	private static final String PREFERENCE = "com.cynodex.laguostnarutonew.Audio264032.PlaylistManager";
	private static final String STATUS_PREFERENCE_NAME = "STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no max age.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
	/**
	 * Static, so the playlist outlives this service instance and other classes can read it through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the latest load or save task; each load and each save replaces it, and onStartCommand
	 * and onDestroy read it from the main thread.
	 */
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing shown resets it, so once it is set, later load
	 * and expand intents on this instance report as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio264032_PlaylistManager() 
	{
		super("Audio264032_PlaylistManager");
	}
	
	/* Determine whether the current status is EXPANDING. */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so it works from any context even when the service is not
		// running.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/* Determine whether the current status is LOADING or EXPANDING. */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/* Determine whether the current status is SAVING or EXPANDING. */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* Get the currently loaded playlist so that other classes can read it. */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; otherwise valueOf converts the stored name back, and
	 * throws IllegalArgumentException if the name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE_NAME))
		{
			String name = prefs.getString(STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);			
		}
		return status;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		/* Abort operations that are in progress. */
		if (status != PlaylistStatus.SAVING)
		{
			if (fileTask != null)
			{
				if (fileTask.isPending() || fileTask.isRunning())
				{
					// A file task is cancelled by writing its state directly rather than by
					// calling a method.
					fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		if (expandTask != null)
		{
			if (expandTask.isPending() || expandTask.isRunning())
			{
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			/* Load a playlist. */
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the file name is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// With the default, a playlist stamped two hours ago has an age of 7,200,000 ms,
				// which is within 86,400,000, so it loads as FRESH.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Checks the flag and both tasks, because onStartCommand can mark any of them
					// while loadPlaylist runs.
					if (cancelled					
							|| ((fileTask != null) && fileTask.isCancelled())
							|| ((expandTask != null) && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loaded = new Intent();
								loaded.setAction(BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only when a load succeeds; a failed
								// load keeps the previous one.
								currentPlaylist = playlist;
								loaded.putExtra(EXTRA_FILE_NAME, fileName);
								sendBroadcast(loaded);
							}
						}
						else
						{
							/* Load failed. Send out a broadcast detailing the status and file name. */
							Intent notloaded = new Intent();
							notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notloaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notloaded.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
							notloaded.putExtra(EXTRA_FILE_NAME, fileName);
							sendBroadcast(notloaded);
						}
					}
				}
			}
			/* Expand the current playlist with tracks from string array resources. */
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist returned = null;
				String playlistID = null;
				// Takes a local copy of the static field so the rest of the expansion works on one
				// playlist.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					playlistID = playlist.id;
					// Each resource ID defaults to 0 when its extra is missing; the four string
					// arrays are passed to expand in parallel.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String save_to = intent.getStringExtra(EXTRA_FILE_NAME);
					
					// Both conditions must hold: the flag must be true and save_to must not be
					// empty. A null save_to still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save_after_expanding = (!"".equals(save_to) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					/* A cancel request skips the expansion. */
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						/* Expand the playlist if the current one is a valid playlist. */
						if (playlist != null)
						{
							final Resources res = getResources();
							if (res != null)
							{
								// Stored in the field so that onStartCommand or onDestroy can
								// cancel the expansion while it is running.
								expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expandTask != null)
								{
									final String[] fileNames = res.getStringArray(files);
									final String[] titlesArray = res.getStringArray(titles);
									final String[] descriptionsArray = res.getStringArray(descriptions);
									final String[] trackTypesArray = res.getStringArray(trackTypes);
									// The constructor takes the id and title; author and
									// description are copied from the current playlist separately.
									expandTask.author = playlist.author;
									expandTask.description = playlist.description;
									// expand returns a builder, and build produces a new Playlist;
									// the old one is not changed here.
									returned = expandTask.expand(fileNames, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
						
					/* Process the result of the expansion. */
					if ((expandTask != null) && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);							
					}
					else if (returned != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (returned != null)
						{
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later ACTION_SAVE writes the
							// expanded version.
							currentPlaylist = returned;
							expanded.putExtra(EXTRA_PLAYLIST_ID, returned.id);
							sendBroadcast(expanded);
						}
						/* Save the playlist if required. */
						if (save_after_expanding)
						{
							// Runs after the EXPANDED broadcast, so status moves on to SAVING and
							// then to SAVED or ERROR_SAVING.
							savePlaylist(returned, save_to);
						}
					}
					else
					{
						/* Expansion failed. Send out a broadcast detailing the status and playlist ID. */
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);							
					}
				}
				else
				{
					// With no current playlist there is neither a file name nor an ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);							
				}
			}
			/* Save the current playlist into the requested file name. */
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);				
				Playlist playlist = currentPlaylist;
				String fileName = null;
				fileName = intent.getStringExtra(EXTRA_FILE_NAME);	
				// A null playlist or a missing file name is handled inside savePlaylist as
				// ERROR_SAVING.
				savePlaylist(playlist, fileName);
			}
			/* Cancelling is handled in onStartCommand. */
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with earlier work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (fileTask != null)
			{
				fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expandTask != null)
			{
				expandTask.cancel();
			}
			// The cancel intent is still passed to super below, so it is queued and later lands in
			// the empty CANCEL branch.
			stopSelf();		
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist loadedPlaylist = null;
		
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null)
		{
			try 
			{
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long current = System.currentTimeMillis();
				fileTask.load(this, fileName);
				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					// For example, with current = 10,000 and timestamp = 4,000, taskAge is 6,000;
					// a maxAge of 5,000 makes the playlist STALE, and a maxAge of 0 makes it
					// FRESH.
					long taskAge = (current - fileTask.timestamp);
					/* Use the loaded playlist only if it is not older than the specified
					 * max age. A max age of zero or less accepts a playlist of any age.
					 */
					if (maxAge <= 0 || (taskAge >= 0 && taskAge <= maxAge))
					{
						loadedPlaylist = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);						
					}
				}
				else if (fileTask.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);				
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a new file task. Because status is SAVING, onDestroy leaves this
		// task alone.
		fileTask = new Playlist.PlaylistFile(playlist);
		if (fileTask == null)
		{
			return;
		}
		try 
		{
			fileTask.save(this, fileName);
			// The success path returns right after broadcasting; execution falls through to the
			// error lines only when save throws IOException.
			setStatus(PlaylistStatus.SAVED);
			/* Tell listeners that the playlist was saved. */
			Intent saved = new Intent();
			saved.setAction(BROADCAST_PLAYLIST_SAVED);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(EXTRA_FILE_NAME, fileName);
			sendBroadcast(saved);
			return;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREFERENCE_NAME, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Reports whatever this.status holds when it is called, so every caller sets the failure
	 * status first.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		/* Send out the current status with the file name and playlist ID, if known. */
		Intent error = new Intent();
		error.setAction(BROADCAST_PLAYLIST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (fileName != null)
		{
			error.putExtra(EXTRA_FILE_NAME, fileName);
		}
		if (playlistID != null)
		{
			error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(error);
	}
}
