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
 * LOAD, EXPAND and SAVE run one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand, so it can reach work that is already running. Status is persisted in
 * preferences so other components can read it through the static getters.
 */
public class Audio264023_PlaylistManager extends IntentService {

  /**
   * The currently loaded playlist.
   */
  private static Playlist currentPlaylist;

  /**
   * Used to indicate that a cancel request has been received.
   */
  private volatile boolean cancelled;

  /**
   * Indicates the current playlist status, whether it is freshly
   * loaded or stale in terms of age, et cetera.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Represents the file load task.
   */
  private volatile Playlist.PlaylistFile loadTask;

  /**
   * Represents the playlist expander task.
   */
  private volatile Playlist.PlaylistExpander expandTask;

  /**
   * Gets the current loaded playlist, or <code>null</code> if a playlist is not
   * yet loaded.
   * @return	the current loaded playlist, or <code>null</code> if a playlist is
   *	not yet loaded
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Audio264023_PlaylistManager() {
    super("Audio264023_PlaylistManager");
  }

  /**
   * Loads a playlist from the given file. If the maximum age is greater than 0,
   * a playlist older than that is treated as stale and not returned.
   * @param filename the file name to load from
   * @param maxAgeMillis the maximum age in milliseconds; if this value is
   *	less than or equal to 0, playlist age is not considered
   * @return the loaded playlist, or <code>null</code> if it could not be
   *	loaded or is stale
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // Kept in a field so that onStartCommand and onDestroy can mark this read as cancelled.
    loadTask = new Playlist.PlaylistFile();

    if (loadTask != null) {
      try {
        // The time is taken before the read, so a slow read does not add to the computed age.
        final long now = System.currentTimeMillis();

        loadTask.load(this, filename);

        if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
          final long age = now - loadTask.timestamp;

          // A timestamp in the future (negative age) also counts as stale. With maxAge 86400000, a
          // file 25 hours old is STALE and null is returned. A cancelled read returns null and
          // leaves the status unchanged.
          if ((maxAgeMillis > 0) && ((age < 0)
              || (age > maxAgeMillis)) ) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loadTask.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (loadTask.hasFailed()) {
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
   * Gets the current playlist status as persisted in the application's
   * preferences storage.
   * @param context the context to use to access the application's preferences
   *	storage
   * @return the current playlist status as persisted in the application's
   *	preferences storage
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Load the state from the preferences.
    SharedPreferences preferences = context.getSharedPreferences(
        "com.cynodex.laguostnarutonew.Audio264023.PlaylistManager", Context.MODE_PRIVATE);

    if ((preferences != null) && preferences.contains("STATUS")) {
      // May throw IllegalArgumentException if it doesn't exist in enum.
      status = PlaylistStatus.valueOf(preferences.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }

    return status;

  }

  /**
   * Sets the current loaded playlist, e.g. after a successful background or
   * asynchronous load.
   * @param playlist	the current loaded playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves a playlist using the specified file name.
   * @param playlist the playlist to save
   * @param filename the file name to use; if this value is <code>null</code>
   *	or empty, an error is broadcast
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A missing playlist or a null or empty filename goes to ERROR_SAVING, and the error broadcast
    // may carry no filename.
    if ((playlist != null) && (filename != null) &&
        !(filename.equals(""))) {
      setStatus(PlaylistStatus.SAVING);

      // Reuses the loadTask field. onDestroy does not cancel it while the status is SAVING.
      loadTask = new Playlist.PlaylistFile(playlist);

      if (loadTask != null) {
        try {
          loadTask.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          final Intent intent = new Intent();

          intent.setAction("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
              filename);

          sendBroadcast(intent);
          return;
        } catch (IOException e) {
          // An IOException falls through to the error status and the error broadcast below.
          e.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the current playlist status to the specified status value and persists
   * it in the application's preferences.
   * @param status	the status to set
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences preferences = getSharedPreferences(
        "com.cynodex.laguostnarutonew.Audio264023.PlaylistManager", Context.MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("STATUS", status.name());

        // commit writes synchronously, so getStatus callers see the new value before any broadcast
        // that follows.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an intent indicating an error has occurred.
   * @param filename	the filename the error occurred with, if any
   * @param playlistId	the playlist ID the error occurred with, if any
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();

    intent.setAction("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whatever status was last set, so callers set the error status before calling this.
    intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS",
        status.name());

    if (filename != null) {
      intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
          filename);
    }
    
    if (playlistId != null) {
      intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }

    sendBroadcast(intent);
  }

  /**
   * Indicates whether the current playlist status is {@link PlaylistStatus#EXPANDING}.
   * @param context	the context to use to access the status in the preferences
   * @return	true if the current playlist status is
   *	{@link PlaylistStatus#EXPANDING}, false otherwise
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Indicates whether the current playlist status is
   * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
   * @param context	the context to use to access the status in the preferences
   * @return	true if the current playlist status is is
   *	{@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING},
   *	false otherwise
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return ((status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Indicates whether the current playlist status is
   * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
   * @param context	the context to use to access the status in the preferences
   * @return	true if the current playlist status is is
   *	{@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING},
   *	false otherwise
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return ((status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Loads and expansions still pending or running are
    // cancelled.
    if ((status != PlaylistStatus.SAVING) && (loadTask != null) &&
        (loadTask.isPending() || loadTask.isRunning())) {
      loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }

    if ((expandTask != null) && (expandTask.isPending() ||
        expandTask.isRunning())) {
      expandTask.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(
            "com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");

        // The default maximum age is one day. A value of 0 or less turns off the age check.
        final long maxAgeMillis = intent.getLongExtra(
            "com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000); // 1 day

        Playlist playlist = null;

        if ((filename == null) || filename.equals("")) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // Load the playlist from file.
          playlist = loadPlaylist(filename, maxAgeMillis);

          // If cancelled, broadcast an error instead of the result.
          if (cancelled || ((loadTask != null) && loadTask.isCancelled()) ||
              ((expandTask != null) && expandTask.isCancelled())) {
            // The flags checked here may be set from onStartCommand while the load runs, which is
            // why they are volatile.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              final Intent resultIntent = new Intent();
              
              resultIntent.setAction(
                  "com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.PLAYLIST_LOADED");
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The static playlist is replaced before the broadcast, so receivers find it through
              // getCurrentPlaylist.
              currentPlaylist = playlist;
              
              resultIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
                  filename);
              
              sendBroadcast(resultIntent);
            }
          } else {
            final Intent resultIntent = new Intent();

            resultIntent.setAction(
                "com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
            resultIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS",
                status.name());
            resultIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
                filename);

            sendBroadcast(resultIntent);
          }
        }
      } else if ("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.action.EXPAND".equals(action)) {
        // Set the current playlist status.
        setStatus(PlaylistStatus.EXPANDING);

        // A local copy, so a setCurrentPlaylist call during the expansion does not change the
        // playlist being expanded.
        final Playlist currentPlaylist = Audio264023_PlaylistManager.currentPlaylist;

        String playlistId = null;
        boolean saved = false;
        Playlist playlist = null;

        if (currentPlaylist != null) {
          playlistId = currentPlaylist.id;

          final int filterName = intent.getIntExtra(
              "com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titles = intent.getIntExtra(
              "com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptions = intent.getIntExtra(
              "com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypes = intent.getIntExtra(
              "com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra(
              "com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");

          // A null filename passes this test. savePlaylist then reports ERROR_SAVING with no
          // filename.
          if (!("".equals(filename)) && (intent.getBooleanExtra(
              "com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            // Save after expanding if requested and the filename isn't empty.
            saved = true;
          }

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            // Expand the new playlist.

            Resources res = getResources();
            if (res != null) {
              expandTask = new Playlist.PlaylistExpander(
                currentPlaylist.id, currentPlaylist.title);

              if (expandTask != null) {
                // Read the files, titles, descriptions and track types arrays.
                final String[] files = res.getStringArray(filterName);
                final String[] titlesArr = res.getStringArray(titles);
                final String[] descArr = res.getStringArray(descriptions);
                final String[] trackTypesArr = res.getStringArray(trackTypes);

                // Copy over other attributes.
                expandTask.description = currentPlaylist.description;
                expandTask.created = currentPlaylist.created;
                expandTask.author = currentPlaylist.author;
                expandTask.modified = currentPlaylist.modified;
                playlist = expandTask.expand(files, titlesArr, descArr, trackTypesArr).build();
              }
            }
          }
        }

        if ((currentPlaylist != null) && (expandTask != null) && expandTask.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          
          if (playlist != null) {
            final Intent resultIntent = new Intent();
            
            resultIntent.setAction(
                "com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // The expanded playlist replaces the current one before the broadcast.
            Audio264023_PlaylistManager.currentPlaylist = playlist;
            
            resultIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);
            
            sendBroadcast(resultIntent);
          }

          // The save runs after the EXPANDED broadcast, so a failed save still leaves the expanded
          // playlist current.
          if (saved) {
            savePlaylist(playlist, intent.getStringExtra(
                "com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME"));
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(
            "com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");

        savePlaylist(currentPlaylist, filename);
      } else if ("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread, so it can flag the tasks while onHandleIntent is still busy. The
    // cancelled flag is never cleared on this instance.
    if ((intent != null) && "com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;

      if (loadTask != null) {
        loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }

      if (expandTask != null) {
        expandTask.cancel();
      }

      stopSelf();
    }

    // The super call also queues CANCEL for onHandleIntent, which ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
