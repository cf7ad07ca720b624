/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports their outcomes
 * by broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE intents one at a time on the
 * IntentService worker thread. LOAD reads a file through loadPlaylist, and EXPAND builds a larger
 * playlist from the current one plus string-array resources. Both store their result in the static
 * currentPlaylist, which a later EXPAND or SAVE reads. Every status change goes through setStatus,
 * which mirrors it into shared preferences so the static isLoading, isExpanding and isSaving
 * checks work without a service instance. A CANCEL intent is handled on the main thread in
 * onStartCommand by flagging the running loader and expander.
 */
package com.cynodex.laguostnarutonew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264030_PlaylistManager extends IntentService {
    /**
     * Mirror of the last status written by setStatus. broadcastError and the NOT_LOADED broadcast
     * send its name, and onDestroy reads it to leave a save alone. Each new instance starts at
     * UNKNOWN, even when the persisted value differs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance: a LOAD or EXPAND stores its result here, a
     * later EXPAND or SAVE intent reads it, and callers can swap it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile, like the next two fields, because onStartCommand and onDestroy run on the main
     * thread and flag these while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset. Once set, every later LOAD with a non-empty filename
     * in this instance reports CANCELLED_LOADING, and every later EXPAND with a seed reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audio264030_PlaylistManager() {
        super("Audio264030_PlaylistManager");
    }

    /**
     * Counts EXPANDING as loading too. isSaving below treats EXPANDING the same way, and an
     * expansion can end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status persisted by setStatus, using the same preferences name and STATUS key.
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.cynodex.laguostnarutonew.Audio264030.PlaylistManager",
                        MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                        prefs.getString(
                                "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends the ERROR broadcast with the current status name, so a receiver tells a cancel from a
     * failure by that extra. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS",
                status.name());
        if(filename != null)
            intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
                            filename);
        if(playlistId != null)
            intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        sendBroadcast(intent);
    }

    /**
     * Updates the field first, so a following broadcastError reads the new value. It then stores
     * the name with commit, which writes synchronously before returning, so a readStatus call made
     * afterwards sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Set the persistent status
        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.cynodex.laguostnarutonew.Audio264030.PlaylistManager",
                        MODE_PRIVATE);

        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the read was cancelled
     * or failed. When it was cancelled no status is set here and the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        // Stored in the field rather than a local, so onStartCommand and onDestroy can mark this
        // read as cancelled while it runs.
        loader = new Playlist.PlaylistFile();

        if(loader != null) try {
            // The clock is read before the file, so the age is measured from when the read
            // started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if(!loader.isCancelled() &&
               !loader.hasFailed()) {
                long ageInMillisecs = now - loader.timestamp;
                // A maxAge of zero or less turns the age check off. Otherwise a timestamp in the
                // future, which gives a negative age, also counts as stale. Example with the
                // default 86400000 ms: a file stamped 25 hours ago has age 90000000, which is over
                // the limit, so STALE is set and null is returned.
                if(maxAgeInMillisecs > 0 &&
                   (ageInMillisecs < 0 ||
                    ageInMillisecs > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            else if(!loader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves only with a playlist and a non-empty filename. Otherwise, or when save throws
     * IOException, control falls through to ERROR_SAVING and an error broadcast naming the file.
     * The SAVING status set here keeps onDestroy from cancelling the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a file wrapping this playlist, so a CANCEL arriving
            // during the write flags this object.
            loader = new Playlist.PlaylistFile(playlist);

            if(loader != null) try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here skips the error tail below, which every other path reaches.
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the file is not touched, so only a pending or running read is
        // cancelled here, by setting its state field directly.
        if(status != PlaylistStatus.SAVING &&
           loader != null &&
           (loader.isRunning() ||
            loader.isPending())) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;

        if(expander != null &&
           (expander.isRunning() ||
            expander.isPending())) expander.cancel();
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier LOAD or EXPAND is still working on the worker thread. onHandleIntent checks
        // these flags after loadPlaylist or expand returns.
        if(intent != null) {
            String action = intent.getAction();
            if("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if(expander != null) expander.cancel();

                stopSelf();
            }
        }

        // The CANCEL intent is still handed to the queue here, but onHandleIntent has no branch
        // for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            // LOAD reads the named file, with the age limit defaulting to 86400000 ms (24 hours)
            // when the extra is absent. It ends with exactly one of PLAYLIST_LOADED,
            // PLAYLIST_NOT_LOADED or an ERROR broadcast.
            if("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");

                final long maxAgeInMillisecs =
                    intent.getLongExtra(
                        "com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty filename fails with ERROR_LOADING before any file access.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is discarded and CANCELLED_LOADING is reported instead.
                    if(cancelled ||
                       (loader != null && loader.isCancelled()) ||
                       (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null) {
                        if(playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared current playlist. The
                            // broadcast carries just the filename, and the playlist itself is
                            // reachable through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without a cancel. The STATUS
                        // extra carries the status it left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, to tell these cases apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist seed = currentPlaylist;
                if(seed != null) {
                    String playlistId = seed.id;
                    final int filesResId =
                        intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                        intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                        intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                        intent.getIntExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                        intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here. A null filename still passes,
                    // and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(
                            "com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    // A CANCEL that arrived before this job started skips the work. The status set
                    // here is what the check below uses to avoid a second error broadcast.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seed.id);
                    }
                    else if(seed != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // Stored in the field so a CANCEL or onDestroy can stop the expansion
                            // while expand runs. The seed's id, title and description are handed
                            // to the expander.
                            expander = new Playlist.PlaylistExpander(seed.id, seed.title);
                            if(expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = seed.description;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    }
                    else if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if(playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the seed as the shared current
                            // playlist before the broadcast, so a SAVE intent queued after this
                            // job writes it.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs on the same worker thread straight after, moving the
                        // status to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist to expand, ERROR_EXPANDING is broadcast with
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current, so it depends on an earlier LOAD,
                // EXPAND or setCurrentPlaylist having set one. With none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                    intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME"));
            }
        }
    }
}
