package com.cynodex.laguostnarutonew;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for every transport button and the adapter's row-click
 * and context-menu listener, so UI events funnel into onClick, onTrackSelected,
 * onCreateTrackContextMenu and onContextItemSelected, which all act on the single playlist field
 * and the bound audioService.
 */
public class Audio264026 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the playback controls. Every action is ignored unless
     * isPlayingThisPlaylist() holds, so a service that is busy with a playlist that does not match
     * this one cannot overwrite this screen's title, seek bar or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED".equals(action)) {
                    String sStatus = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.STATE");
                    intent.getIntExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf needs the exact constant name: a missing STATE extra
                    // (null) throws NullPointerException and an unknown name throws
                    // IllegalArgumentException, both on the main thread inside the receiver.
                    AudioService.PlaybackState result = AudioService.PlaybackState.valueOf(sStatus);
                    switch (result) {
                        // A new track is loading: show its title, switch to the pause button, stop
                        // the paused-state blink and force the time label visible, because the
                        // blinker may have left it in its hidden phase. Progress and time then
                        // restart from zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Reset the progress and time to zero.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Paused shows the play button and starts the blinker, whose runnable
                        // toggles the elapsed-time label between visible and invisible on each
                        // tick until a Preparing, Playing or Stopped state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        // updateSeekBar reloads the maximum, position and total time and posts
                        // progressUpdater when the service reports playing, so the once-a-second
                        // ticking restarts whenever playback resumes.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up again here because onStop nulls the field
                            // and this receiver may run before updateSeekBar has found the view
                            // again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it is something other than the
                            // no-track string, so the no-track placeholder survives a stop while a
                            // real track title is cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the adapter can re-mark the
                    // playing row; recyclerView is set in onCreate and is used here without a null
                    // check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra goes unchanged into both the seek bar and the time label;
                    // a missing extra reads as 0, which rewinds the bar to the start.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cynodex.laguostnarutonew.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes the no-track string. Non-empty text is
                    // replaced by an empty title when the service is stopped and the current title
                    // is not the no-track string, matching the Stopped handling so a stale title
                    // does not come back after a stop.
                    String text = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.cynodex.laguostnarutonew.broadcast.ERROR".equals(action)) {
                    // ERROR shows the service's message in the title slot; a null message leaves
                    // the current title as it is.
                    String errorMessage = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from Audio264026_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's static current playlist, NOT_LOADED falls back to rebuilding the list by
     * expansion, SAVED changes nothing, and ERROR only matters for a failed expansion, where it
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service counts as playing
                // this screen's list when it has no playlist yet or its list matches the old
                // field, and only then is it handed the new instance further down.
                boolean palyingThisPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        palyingThisPlaylist = true;
                    }
                }
                // Modes come from preferences rather than from the loaded playlist, so the user's
                // latest shuffle and repeat choices override whatever modes the stored playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio264026_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList so the new list already carries
                    // the service's current index and playback state when the adapter binds its
                    // rows.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written straight back so the stored file carries the
                    // current modes. The EXPANDED branch leaves this out because expandPlaylist
                    // already asks the manager to save after expanding.
                    savePlaylist();
                    if (palyingThisPlaylist) {
                        // audioService cannot be null here: palyingThisPlaylist only becomes true
                        // inside the null check above. Resetting resumePosition makes the next
                        // play start from the beginning of the track.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    // After a reload while paused, the blinker is restarted because updateSeekBar
                    // does not start it and the receiver for the Paused state will not fire again.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable stored playlist exists, so the list is rebuilt from the resource
                // arrays; expandPlaylist also shows the refresh progress until an EXPANDED or
                // ERROR reply arrives.
                expandPlaylist();
            } else if ("com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption steps as for PLAYLIST_LOADED, without the save, followed by
                // collapsing the refresh progress.
                boolean palyingThisPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        palyingThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio264026_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (palyingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when the manager has no current playlist, so the refresh progress
                // indicator never stays expanded after an expansion reply.
                hideRefreshMenu();
            } else if ("com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is matched by exact constant name; a missing extra is ignored,
                // while a non-null name that is not a PlaylistStatus constant makes valueOf throw.
                String sStatus = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(sStatus);
                    switch (result) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two outcomes of SetRingtoneService; both branches leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with what the
     * service is playing. A new task is created, given its activity and executed each time the
     * cache service connects; onStop cancels it. It returns Boolean true when any entry changed so
     * onPostExecute knows to redraw the list.
     */
    final class CacheStateUpdateTask extends AsyncTask {

        /**
         * Must be assigned before execute(), because doInBackground and onPostExecute dereference
         * it without a null check.
         */
        Audio264026 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once, as the main thread may replace or clear these while this runs.
            AudioService audioService = activity.audioService;
            AudioCacheService cache = activity.cacheService;
            boolean result = false;

            // One playlist instance is read for the whole run, and its items are copied while
            // holding its lock, so a reload or shuffle on the main thread does not shift them.
            final Playlist playlist = activity.playlist;
            // Starts as an empty array so a null playlist gives zero loop iterations instead of a
            // null array.
            AudioItem[] items = new AudioItem[0];
            if (playlist != null) {
                // setPlaylistMode takes the same lock around shuffle(), so this copy sees either
                // the old order or the new one, never an order changed halfway through copying.
                synchronized (playlist) {
                    items = new AudioItem[playlist.size()];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = playlist.getItem(i);
                    }
                }
            }

            if (playlist != null && cache != null) {
                // hasWiFi holds the storage-availability check and hasDownloadSpace holds the
                // download-allowed check; the first gates file availability and the second gates
                // starting queued downloads.
                boolean hasWiFi = CacheSettings.isStorageAvailable();
                boolean hasDownloadSpace = CacheSettings.isDownloadAllowed();

                if (audioService != null) {
                    // inUse means the service plays this same list. When it does not, currentItem
                    // is AudioItem.empty(), the value each item is then matched against.
                    boolean inUse = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = inUse ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = items.length;

                    for (int i = 0; i < numItems; i++) {
                        // Cancellation skips the remaining items one at a time instead of leaving
                        // the loop, so the pass still reaches its return with whatever result it
                        // had gathered.
                        if (!isCancelled()) {
                            AudioItem item = items[i];
                            if (item == null) {
                                continue;
                            }
                            String fromUri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            // Only URIs the cache already knows are reconciled here; the
                            // playback-state block below can still write a status for the current
                            // track even when the cache has no entry for it.
                            if (cache.hasItem(fromUri)) {
                                CacheItem cacheItem = cache.getItem(fromUri);

                                // If the cached file is missing, mark the item as unavailable.
                                if (cacheItem.available) {
                                    // Availability needs all of: storage available, a non-empty
                                    // URI and an existing file at the cache path. So storage
                                    // becoming unavailable also marks entries unavailable, not
                                    // just a deleted file; entries already unavailable are never
                                    // switched back on by this pass.
                                    boolean isAvailable = (hasWiFi && cache != null
                                            && fromUri != null && fromUri.length() > 0
                                            && new File(cache.getFilePath(fromUri)).exists());
                                    if (!isAvailable) {
                                        cache.setAvailable(fromUri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries start downloading now when downloads are allowed;
                                // live streams and non-downloadable items stay queued. The two
                                // false flags match the plain download offered by context-menu
                                // group 12.
                                if (hasDownloadSpace && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.startDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!inUse || !isCurrent)) {
                                    cache.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.STOPPED
                                    );
                                    result = true;
                                }
                            }

                            // Check playback state for the current track.
                            if (inUse && isCurrent) {
                                // Status priority for the current track: not playing but paused
                                // gives PAUSED, playing a stream gives STREAMING, any other
                                // playback gives PLAYING. Not playing and not paused leaves the
                                // status as it was and does not count as a change.
                                boolean currentIsPlaying = audioService.isPlaying();

                                if (!currentIsPlaying) {
                                    if (audioService.isPaused()) {
                                        cache.setStatus(
                                                fromUri,
                                                CacheItem.CacheState.PAUSED
                                        );
                                        result = true;
                                    }
                                } else if (audioService.isStreaming()) {
                                    cache.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.STREAMING
                                    );
                                    result = true;
                                } else {
                                    cache.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.PLAYING
                                    );
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player only file availability is checked; queued downloads and
                    // playback states wait for a later pass run while the audio service is
                    // connected.
                    int numItems = items.length;

                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = items[i];
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        // If the cached file is missing, mark the item as unavailable.
                        if (cache.hasItem(fromUri)) {
                            CacheItem cacheItem = cache.getItem(fromUri);
                            if (cacheItem.available) {
                                boolean isAvailable = (hasWiFi && cache != null
                                        && fromUri != null && fromUri.length() > 0
                                        && new File(cache.getFilePath(fromUri)).exists());
                                if (!isAvailable) {
                                    cache.setAvailable(fromUri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back and
            // unboxes it.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            // The adapter is redrawn only when some entry changed and the task was not cancelled,
            // since onStop cancels it when the screen goes away.
            if (!isCancelled() && updateList) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    private static boolean initialized = true;

    /**
     * One checker is shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app-name resource has not been resolved; onCreate fills it once and the share
     * text falls back to the app name when it has nothing better.
     */
    int appNameResId = -1;
    /**
     * pendingPermissionRequest and pendingTrackIndex carry a ringtone (1), notification (2) or
     * alarm (3) request and its row across the write-settings and storage-permission detours; -1
     * in either field means nothing is pending, and every exit path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyTheme from onCreate onward; the accent colours the transport icons, time
     * labels, title and any active shuffle or repeat indicator.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Secondary tint for inactive shuffle and repeat indicators, derived in applyTheme from the
     * accent.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceStarting is set when a bind is requested and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both which entries the track context menu offers and whether selecting
     * those entries does anything.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Null until the binding connects and again after onDestroy; a disconnect only clears
     * serviceBound, so this can still hold the last service while unbound.
     */
    private AudioService audioService;
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted from track-info task
     * callbacks run on the UI thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * On connect the activity and service settle on one playlist instance: if the service already
     * holds a non-empty list matching this screen's, the activity adopts the service's instance;
     * if it holds none or an empty one, the service is given the activity's list. A service list
     * that does not match is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist merge so the seek bar and buttons immediately show whatever
            // the service is already doing.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            // Adopting the service's instance means later shuffles, index moves
                            // and cache passes act on the same object the service plays from.
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            // Binding alone must not start playback, so auto-play is switched off
                            // whichever way the lists were merged.
                            audioService.setAutoPlay(false);
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A refresh waiting for the service starts the first track once the playlist
                    // is in place, then clears the flag so it fires once.
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }

            // Indicators are redrawn from preferences because the service may have arrived with
            // other modes on its playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until the next
            // connect or onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding to the cache service selects this screen's cache file and launches one
     * reconciliation pass per connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // switchCache runs before the task starts so the pass reads and updates the cache file
            // named for this screen.
            cacheService.switchCache("Audio264026_cache.dat");
            cacheStateTask = new CacheStateUpdateTask();
            // The task reads the activity's fields, so the reference must be set before execute().
            cacheStateTask.activity = Audio264026.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Both references are cleared so menu building and context actions fall back to
            // intents sent to AudioCacheService while unbound.
            cacheService = null;
            serviceHelper = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label: blinkVisible alternates, so two ticks make one full
     * blink. Whoever stops the blinker also forces the label visible, since a stop can land on the
     * hidden phase.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while playing. It re-posts itself only while
     * isPlaying() is true, so a pause or stop ends the loop and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 means the service has no position; the else branch still hands -1 to the
                    // seek bar, which clamps it to its minimum, while the label shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Cached Track Info
     */
    private View trackInfoView;
    /**
     * Contents of track-info dialog 2, kept in fields so onSaveInstanceState can store them and a
     * recreated activity can rebuild the dialog; onPrepareDialog hides any section whose string is
     * null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. When it survives
     * recreation, onCreate leaves the playlist age limit at 0 instead of one day.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch, kept so cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata fetch found nothing; volatile because fetch-listener
     * callbacks set it before posting their UI work through the handler.
     */
    volatile String lastErrorHtml;

    private boolean playlistExpandable;
    private boolean pendingRefresh;
    /**
     * Set when the activity hands over a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    private CacheStateUpdateTask cacheStateTask;
    /**
     * The list this screen shows. It is replaced whole on load, on expansion and on service
     * connect, and it is the lock object for the cache task's copy and for shuffling.
     */
    private Playlist playlist;
    private CacheStore serviceHelper;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle; it survives recreation and lets the stop logic tell the
     * no-track placeholder from a real title.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    /**
     * True when showRefreshMenu ran before the options menu existed; onCreateOptionsMenu then
     * expands the refresh item and the flag is cleared.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it follows whether the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Returns "audio_event", the lower-cased word followed by the suffix.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // An index outside the playlist adds nothing, so the menu stays empty.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // With no item at the row the header falls back to a generic title and the
                    // info and download entries are left out, while the sound and share entries
                    // are still offered.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only when hasTelephony() reports a phone radio.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // A remote file's cached copy: 12 downloads it while there is none, 19 deletes it.
                if (item != null && item.isDownloadable()) {
                    // With no bound cache service a track counts as not saved, so the download
                    // entry is offered.
                    boolean saved = cacheService != null && cacheService.isSaved(item.uri);
                    menu.add(saved ? 19 : 12, position, 0, saved ? R.string.audio_context_menu_delete_download : R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264026_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean isNewErrorHtml(String errorHtml) {
        // True when the URI differs from the last stream that gave no metadata. A null URI is
        // never new, so it is treated as already failed and gets the basic info without a fetch.
        return (errorHtml != null && errorHtml.equals(lastErrorHtml) == false);
    }

    /**
     * Asks the playlist manager to load the stored JSON playlist, passing the age limit it may
     * accept; onCreate passes 0 while track info is pending and 86,400,000 ms otherwise. The reply
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.action.LOAD",
                null,
                Audio264026.this,
                Audio264026_PlaylistManager.class
        );
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264026_playlist.json");
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings page. The
        // result code is not checked; canWriteSettings is read again instead, and on success the
        // pending sound request continues into saveWithPermission, which may still ask for storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Write permission is still missing, so the pending sound request is dropped.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Handle the back button
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the service this playlist first, switching it away from
                    // any other list, then asks it to play the playlist's current index, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio264026.this,
                            audioService.getClass()
                    );
                    intent.putExtra(
                            "com.cynodex.laguostnarutonew.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio264026.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio264026.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous is sent to it as a rewind; otherwise
                // only the local cursor moves back and the rows redraw, with no playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getRewindAction(),
                            null,
                            Audio264026.this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service skips when it plays this list, otherwise
                // only the local cursor advances, marked as a manual advance.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getSkipAction(),
                            null,
                            Audio264026.this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL turns shuffle on, and any other mode counts as on
                // and turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id the action, as laid out by
     * onCreateTrackContextMenu. Id -1 and unknown groups go to the superclass; every known group
     * reports the item as handled even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Groups 1 to 3 go straight to saveWithPermission when the app may write
                    // system settings; otherwise requestWriteSettings first sends the user to the
                    // system settings page and onActivityResult resumes the request.
                    if (ringtoneMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            saveWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            saveWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            saveWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            // An index outside the playlist yields no item here, which shows the
                            // could-not-get-item toast.
                            AudioItem itemToShare = playlist.getItem(position);
                            if (itemToShare != null) {
                                String nowPlayingText = getListeningToText(itemToShare);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(
                                            R.string.listening_to,
                                            ResourceHelper.getAppName(this, appNameResId)
                                    );
                                }
                                // The share text goes out as a plain-text ACTION_SEND intent,
                                // started only when an item was found.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    // Records the item and opens progress dialog 3; onPrepareDialog starts the
                    // actual fetch for gettingTrackInfo.
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null) {
                            theItem.type.isLiveStream();
                            gettingTrackInfo = theItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    // Download with auto-play: the bound cache service gets the third flag true,
                    // and without a binding the DOWNLOAD intent carries AUTOPLAY true. Live
                    // streams and non-downloadable items are skipped.
                    if (playlist != null) {
                        AudioItem thisTrack = playlist.getItem(position);
                        if (thisTrack != null && thisTrack.isDownloadable()
                                && thisTrack.type.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.startDownload(thisTrack.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.cynodex.laguostnarutonew.extra.FROM_URI",
                                        thisTrack.uri
                                );
                                intent.putExtra(
                                        "com.cynodex.laguostnarutonew.extra.AUTOPLAY",
                                        true
                                );
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case 12:
                    // Same as group 11 but without auto-play; this is the download entry the
                    // context menu offers when no saved copy exists.
                    if (playlist != null) {
                        AudioItem thisTrack = playlist.getItem(position);
                        if (thisTrack != null && thisTrack.isDownloadable()
                                && thisTrack.type.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.startDownload(thisTrack.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.cynodex.laguostnarutonew.extra.FROM_URI",
                                        thisTrack.uri
                                );
                                intent.putExtra(
                                        "com.cynodex.laguostnarutonew.extra.AUTOPLAY",
                                        false
                                );
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent route for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem thisTrack = playlist.getItem(position);
                        if (thisTrack != null) {
                            cacheService.cancelDownload(thisTrack.uri);
                        }
                    }
                    result = true;
                    break;
                case 14:
                    // Groups 14 and 15 both simply play the row.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16:
                    // Pause only acts when this row is the current track of the list the service
                    // plays; for any other row nothing happens.
                    if (audioService != null && playlist != null) {
                        boolean inCurrentPlaylist = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                inCurrentPlaylist = true;
                            }
                        }
                        if (inCurrentPlaylist) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Audio264026.this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 17:
                    // Stop follows the same rule as pause: only the service's current track of
                    // this list is stopped.
                    if (audioService != null && playlist != null) {
                        boolean inCurrentPlaylist = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                inCurrentPlaylist = true;
                            }
                        }
                        if (inCurrentPlaylist) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio264026.this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 18:
                    // Resets stored progress to zero. For the service's current track the player
                    // also seeks to 0; in both cases the cache's stored progress for that URI is
                    // cleared when the cache service is bound, and rows redraw only when something
                    // was reset.
                    if (audioService != null && playlist != null) {
                        boolean invalidateList = false;
                        boolean isCurrentTrack = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                isCurrentTrack = true;
                            }
                        }
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(position),
                                        0
                                );
                            }
                            invalidateList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(position),
                                    0
                            );
                            invalidateList = true;
                        }
                        if (invalidateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    // Deletes the cached copy directly when bound, otherwise through a DELETE
                    // intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem thisTrack = playlist.getItem(position);
                        if (thisTrack != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(thisTrack.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.cynodex.laguostnarutonew.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.cynodex.laguostnarutonew.extra.FROM_URI",
                                        thisTrack.uri
                                );
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the controls, the list and the playlist. A saved state restores dialog contents and
     * flags; then, unless the manager is already loading, an expandable playlist is requested from
     * the manager while a fixed one is built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize Views, TextViews and ImageViews to manipulate settings and text


        setToolbarTitle(R.string.Audio264026_activity_title);

        // The controls layout replaces the stub; NO_ID keeps the inflated layout's own id, and a
        // null inflate hides the stub instead.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The button fields are only filled when null, since updatePlayPauseButtons may already
        // have looked them up.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is required: it is used here and in several handlers without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Initialize the layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceHelper.getAppNameResId(this);
        }
        boolean waitForTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key must match the one onSaveInstanceState writes for lastErrorHtml.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation makes the playlist request below use a zero age
            // limit.
            if (gettingTrackInfo != null) {
                waitForTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so a refresh waiting from an earlier instance is not carried
        // over.
        pendingRefresh = false;
        // If the manager is mid-load no new request is sent; its broadcast will still deliver the
        // playlist, and the refresh progress is re-shown when it is expanding.
        if (!Audio264026_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio264026_track_types,
                    R.array.Audio264026_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                // 24 * 3600 * 1000 = 86,400,000 ms, one day. The limit stays 0 when the track-info
                // dialog is showing or a fetch was in progress before recreation.
                if (showingTrackInfo == false && waitForTrackInfo == false) {
                    maxAge = 24 * 3600 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot expand is built right away from the four resource arrays
                // with the current modes, and the list is filled without waiting for the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio264026/playlist_746172_633959_264026";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(
                        this,
                        R.array.Audio264026_track_files,
                        R.array.Audio264026_track_titles,
                        R.array.Audio264026_track_descriptions,
                        R.array.Audio264026_track_types
                );
                tracksBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is loading, expandability is still computed so
            // the refresh action appears; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio264026_track_types,
                        R.array.Audio264026_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio264026_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the content ad
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is remembered in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set initial colors.
        applyTheme(-1);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields, filled in onPrepareDialog; dialog 3 is
     * the indeterminate progress shown while info is fetched. Each is created once and reused by
     * showDialog until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its sections and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog clears the flag so a recreated
                                        // activity does not reopen it.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress stops the fetch and removes the dialog
                                // so the next request builds a fresh one; with no running task the
                                // dialog just closes.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon, or removed altogether when
        // sharing is off.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Releases the fetch and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        // Always answers with the no-current-track toast; the list is not scrolled.
        if (id == R.id.goto_current_track) {
            Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
            ).show();
            processed = true;
        } else if (id == R.id.refresh) {
            // Saves the scroll position and state before expanding, so refreshList can restore the
            // scroll index when the expanded list arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
        } else if (id == R.id.share) {
            // Share text is chosen in order: the service's now-playing title plus the remote URI
            // when the service is prepared, else the playlist's current item, else the app-name
            // fallback. For example title Intro on a remote item gives the listening-to text for
            // Intro, a space and the item's URI.
            String nowPlayingText = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && title.equals(getString(R.string.no_track)) == false) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem shareItem = playlist.getCurrentItem();
                    nowPlayingText = getListeningToText(shareItem);
                }
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            processed = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio264026.this,
                        audioService.getClass()
                );
                startService(intent);
            }
            processed = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle choices report false, so the superclass still sees these menu items.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
        }
        return (processed || (super.onOptionsItemSelected(item) != false));
    }

    /**
     * State is saved on every pause, so the scroll row and current track survive even without an
     * onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section, artist, album, year, stream metadata and description, shows its heading,
        // divider and text when its string is non-empty and hides all three otherwise; the title
        // falls back to the no-title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle.setText(trackInfoTitle);
                    } else {
                        trackTitle.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be reached.
                            scrollView.post(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for gettingTrackInfo: stream metadata for live streams, file tags
            // for assets and other files. With no item an error dialog is posted instead.
            if (gettingTrackInfo != null) {
                AudioItem theItem = gettingTrackInfo;
                if (theItem.type.isLiveStream()) { // Live stream: fetch the stream metadata
                    // A stream whose last fetch found nothing is not fetched again; the else
                    // branch shows its basic info.
                    if (isNewErrorHtml(theItem.uri)) {
                        gettingTrackInfo = theItem;
                        MetadataFetchTask.Listener trackInfoListener = new MetadataFetchTask.Listener() {

                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata shoutcastInfo) {
                                // Identity comparison with the shared empty instance, so only that
                                // exact object counts as no data and is routed to onError.
                                if (shoutcastInfo == ShoutcastMetadata.empty()) {
                                    onError(theItem, null);
                                    return;
                                }
                                showTrackInfo(theItem, shoutcastInfo);
                            }

                            // A track-info reply from the metadata fetch is handled like a
                            // failure: the stream is remembered as failed and a no-info alert
                            // replaces the progress dialog.
                            public void onTrackInfo(AudioItem track, String trackTitle, int trackDuration,
                                    String albumName, String artistName, String description, Bitmap albumArt) {
                                lastErrorHtml = theItem.uri;
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    // Dismiss and remove together so the progress dialog
                                                    // is gone and will be built fresh next time.
                                                    dismissDialog(3);
                                                    removeDialog(3);
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Audio264026.this);
                                                    builder.setTitle(R.string.getting_track_info);
                                                    builder.setMessage(R.string.no_track_info_found);
                                                    builder.setPositiveButton(android.R.string.ok, null);
                                                    builder.show();
                                                }
                                            }
                                    );
                                }
                            }

                            // Records the stream as failed so opening its info again skips the
                            // network and shows the basic details.
                            public void onError(AudioItem track, String errorMessage) {
                                lastErrorHtml = theItem.uri;
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    dismissDialog(3);
                                                    removeDialog(3);
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Audio264026.this);
                                                    builder.setTitle(R.string.getting_track_info);
                                                    builder.setMessage(R.string.no_track_info_found);
                                                    builder.setPositiveButton(android.R.string.ok, null);
                                                    builder.show();
                                                }
                                            }
                                    );
                                }
                            }
                        };
                        MetadataFetchTask playlistExpanderTask = new MetadataFetchTask(
                                trackInfoListener
                        );
                        trackInfoTask = playlistExpanderTask;
                        playlistExpanderTask.execute(
                                new String[]{theItem.uri}
                        );
                    } else { // Same stream failed before: show the basic info
                        showTrackInfo(theItem, ShoutcastMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = theItem;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {

                        public void onShoutcastInfo(AudioItem track, ShoutcastMetadata shoutcastTrack) {
                            showTrackInfo(track, shoutcastTrack);
                        }

                        @Override
                        public void onTrackInfoLoaded(TrackInfo trackInfo) {
                            // A null result is routed to onError with the generic failure message.
                            if (trackInfo == null) {
                                onError(theItem, getString(R.string.error_get_track_info_failed));
                                return;
                            }
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                // Values are copied into finals before posting because the
                                // runnable runs later on the main thread; the description comes
                                // from the playlist item, and year and stream metadata are blanked
                                // for file tags.
                                final String trackInfoTitle = trackInfo.title;
                                final String trackInfoDescription = theItem.description;
                                final String trackInfoAlbum = trackInfo.album;
                                final String trackInfoArtist = trackInfo.artist;
                                handler.post(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Audio264026.this.trackInfoTitle = trackInfoTitle;
                                                Audio264026.this.trackInfoAlbum = trackInfoAlbum;
                                                Audio264026.this.trackInfoArtist = trackInfoArtist;
                                                Audio264026.this.trackInfoYear = "";
                                                Audio264026.this.trackInfoShoutcast = "";
                                                Audio264026.this.trackInfoDescription = trackInfoDescription;
                                                Audio264026.this.trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        }
                                );
                            }
                        }

                        // Shows dialog 2 anyway, with the item's title, or a failure string when
                        // the item is null, and the error message as the description.
                        public void onError(final AudioItem item, final String errorMessage) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                if (item != null) {
                                                    trackInfoTitle = item.title;
                                                } else {
                                                    trackInfoTitle = getString(R.string.error_get_track_info_failed);
                                                }
                                                trackInfoDescription = errorMessage;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        }
                                );
                            }
                        }
                    };
                    // Assets are opened through the asset manager and their descriptor is handed
                    // to AssetInfoTask.
                    if (theItem.isAsset()) {
                        AssetInfoTask playlistExpanderTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = playlistExpanderTask;
                        try {
                            String uri = theItem.uri;
                            // Asset path is the playlist folder joined with the item URI, for
                            // example folder music and URI a.mp3 give music/a.mp3; a null or empty
                            // folder uses the URI alone.
                            String folder = playlist.folder;
                            String filename;
                            if (folder == null || "".equals(folder)) {
                                filename = uri;
                            } else {
                                filename = folder + "/" + uri;
                            }

                            // openFd throws an IOException when the asset is missing or stored
                            // compressed, which routes to the catch.
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            playlistExpanderTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioe) {
                            // The failure still shows dialog 2, with the item title and a failure
                            // description, so the user gets a result rather than a hanging
                            // progress dialog.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                trackInfoTitle = theItem.title;
                                                trackInfoDescription = getString(R.string.error_get_track_info_failed);
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        // Any other URI is read by AsyncTrackInfoLoader from the URI string.
                        AsyncTrackInfoLoader playlistExpanderTask = new AsyncTrackInfoLoader(
                                trackInfoListener
                        );
                        trackInfoTask = playlistExpanderTask;
                        playlistExpanderTask.execute(
                                new String[]{theItem.uri}
                        );
                    }
                }
            } else {
                // No item is recorded, for example after the fetch was cancelled, so an error
                // alert replaces the progress dialog.
                if (handler != null) {
                    handler.post(
                            new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    new AlertDialog.Builder(Audio264026.this)
                                            .setTitle(R.string.error_could_not_get_selected_item)
                                            .setMessage(R.string.error_get_track_info_failed)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Used by the stream paths: it clears the fetch state at once, then on the main thread
     * replaces dialog 3 with dialog 2 built from the stream metadata and the item's own title and
     * description.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastMetadata shoutcastTrack) {
        // Shows the track info dialog with the given stream metadata.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                            // The metadata check compares by reference against
                            // ShoutcastMetadata.empty(). A null or empty result shows just the item
                            // title, with no metadata section.
                            if (shoutcastTrack == null || shoutcastTrack == ShoutcastMetadata.empty()) {
                                trackInfoTitle = track.title;
                                trackInfoShoutcast = "";
                            } else {
                                // The metadata block has five lines: online or offline from
                                // status, where any non-zero status is online, then current with
                                // unique listeners, peak, maximum and bitrate, the last without a
                                // trailing newline.
                                String newline = System.getProperty("line.separator");
                                String temp = "";

                                if (shoutcastTrack.getSongTitle().length() > 0) {
                                    // A non-empty song title goes under the station title after a
                                    // blank line.
                                    trackInfoTitle = track.title + newline + newline + shoutcastTrack.getSongTitle();
                                } else {
                                    trackInfoTitle = track.title;
                                }
                                temp += ((shoutcastTrack.status != 0) ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + newline;
                                temp += getString(
                                        R.string.metadata_current_listeners,
                                        shoutcastTrack.currentListeners, shoutcastTrack.uniqueListeners
                                ) + newline;
                                temp += getString(R.string.metadata_peak_listeners, shoutcastTrack.peakListeners) + newline;
                                temp += getString(R.string.metadata_max_listeners, shoutcastTrack.maxListeners) + newline;
                                temp += getString(R.string.metadata_bitrate, shoutcastTrack.bitrate);

                                trackInfoShoutcast = temp;
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                            // An empty result here also records the URI as failed, so reopening
                            // info for the same stream skips the fetch.
                            if ((shoutcastTrack == null || shoutcastTrack == ShoutcastMetadata.empty()) && isNewErrorHtml(track.uri)) {
                                lastErrorHtml = track.uri;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Ticks the radio item that matches the stored shuffle mode and the stored repeat mode; an
     * unexpected repeat mode ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean processed = true;

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                MenuItem item;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = 0;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return (processed && (super.onPrepareOptionsMenu(menu) != false));
    }

    /**
     * Request codes 1 to 3 come from saveWithPermission's storage request and name the sound type;
     * on grant the remembered row is set. Pending state is cleared afterwards whatever the
     * outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists refresh on restart: an EXPANDED status expands again, a SAVED one
     * reloads with a one-day (86,400,000 ms) age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio264026_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * The scroll offset is written only while dialog 2 shows and its scroll view exists; otherwise
     * no value is stored and a restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding and receivers are set up here and torn down in onStop, so service calls and
     * broadcasts reach the screen only while it is started. Each step is guarded by its flag or
     * null field, so a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && serviceStarting == false) {
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.cynodex.laguostnarutonew.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
            // The START action reaches the service only through onBind, since binding does not
            // call onStartCommand.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return, so it is true once the bind is accepted, before
            // the connection callback supplies cacheService.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The seek bar is refreshed at once; with the service not yet connected it is disabled
        // until onServiceConnected refreshes it again.
        updateSeekBar();
    }

    /**
     * Saves the playlist first, then cancels the cache pass, unbinds both services and unregisters
     * every receiver, clearing each flag so onStart can redo them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving.
        if (playlistExpandable && Audio264026_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the title field makes the next updateSeekBar reload the title from the service;
        // the seek bar field is looked up again by updateSeekBar.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int lightVariantRGB, int toolbarTextRGB) {
        // An opaque white light variant is skipped, keeping the controls' current background, but
        // the toolbar text colour is applied either way.
        if (lightVariantRGB != 0xFFFFFFFF) {
            toolbarColor = lightVariantRGB;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(toolbarTextRGB);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes to this activity's private preferences: the first fully visible row, with -1 stored
     * as 0, and the playlist's state name and current index. refreshList reads listIndex back;
     * nothing at all is saved while layoutManager is null.
     */
    private void savePlaybackState() {
        int firstVisibleListPosition = 0;
        if (layoutManager != null) {
            firstVisibleListPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListPosition == -1) {
                firstVisibleListPosition = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor;
                editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleListPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True whenever the service's list matches this one, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The stored preference wins, defaulting to SEQUENTIAL, so the playlist and service fallbacks
     * only apply if no preferences object is returned. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences(
                "com.cynodex.laguostnarutonew.AudioActivity",
                Context.MODE_PRIVATE
        );
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences(
                "com.cynodex.laguostnarutonew.AudioActivity",
                Context.MODE_PRIVATE
        );
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()
                    )
            );
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android 6.0 (M) writing system settings needs no runtime grant, so the check only
        // applies from M onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return (result);
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as a
     * phone.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return (result);
    }

    /**
     * Expands the refresh item's action view as a progress cue; when the menu is not built yet the
     * request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * Second gate for sound requests: storage write permission. With it granted, the sound is set
     * now and pending state cleared. Otherwise the permission is requested, behind a rationale
     * dialog when the system asks for one, and the request code 1 to 3 carries the sound type to
     * onRequestPermissionsResult.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest is read when the button is
                                        // pressed; it still holds the code stored at the top of
                                        // this method.
                                        ActivityCompat.requestPermissions(
                                                Audio264026.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest
                                        );
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setItemAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings page for this package with request
     * code 50; onActivityResult resumes from the pending fields. Cancelling or pressing cancel
     * clears them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.cynodex.laguostnarutonew"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showPermissionDialog(String dialogText, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Hands a freshly loaded list to the service without losing its place. If the service's list
     * differs from the activity's but matches the new one, the new list's index is set to the
     * track the service is on: its old index when that slot still holds the playing item, else
     * found by item, else by URI. The new list also takes the service's state; a service list
     * matching neither is left in place by the early return.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareUpdate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3 and slot 3 still holds its current item,
                    // so 3 is reused; if it does not, indexOf or indexOfUri finds where that track
                    // sits in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an index past the end leaves the new list's own index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // Reached with no service list too, in which case the new list is simply installed.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Also stores the text in statusText so it survives recreation and feeds the stop logic.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list, then persists it. Switching
     * to SEQUENTIAL only changes the mode field, without restoring the original order. The service
     * list is reshuffled only when its order differs from the activity's newly shuffled list, so a
     * list already in that order is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                synchronized (playlist) {
                    playlist.shuffle();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean changePlaylistOrder;
                if (playlist != null) {
                    changePlaylistOrder = servicePlaylist.hasSameOrder(playlist) == false;
                } else {
                    changePlaylistOrder = true;
                }
                if (changePlaylistOrder) {
                    synchronized (servicePlaylist) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings;
        settings = getSharedPreferences(
                "com.cynodex.laguostnarutonew.AudioActivity",
                Context.MODE_PRIVATE
        );
        if (settings != null) {
            SharedPreferences.Editor editor;
            editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by writing its
     * playlist's field; the mode is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings;
        settings = getSharedPreferences(
                "com.cynodex.laguostnarutonew.AudioActivity",
                Context.MODE_PRIVATE
        );
        if (settings != null) {
            SharedPreferences.Editor editor;
            editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One toast is reused so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * a phone radio for ringtones, each failure with its own toast. The work itself goes to
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setItemAs(int trackIndex, int setAs) {
        String storageState = Environment.getExternalStorageState();
        if ("mounted".equals(storageState)) {
            AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(
                                Audio264026.this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(setAs)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (hasTelephony() == false && setAs == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Audio264026.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(Audio264026.this, SetRingtoneService.class);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_TYPE", setAs);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            Audio264026.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        Audio264026.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    Audio264026.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(setAs)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * -1 means take the accent from the toolbar theme's text colour, and any other value is used
     * directly; since -1 is opaque white as an int, a white text colour also takes the theme path.
     * Transport icons, title and times get the accent, while shuffle and repeat get the tint until
     * the indicator methods mark one active.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }

        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView endTimeText = (TextView) findViewById(R.id.time_total);
        if (endTimeText != null) {
            endTimeText.setTextColor(accentColor);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Builds the share text from title and details, for example title Song, artist A and album B
     * give Song (A, B); a remote item adds a space and its URI, and an item without a title uses
     * its URI alone. The result is wrapped in the listening-to string.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean isArtistValid = (artist != null && artist.length() > 0);
                boolean isAlbumValid = (album != null && album.length() > 0);
                boolean isYearValid = (year != null && year.length() > 0);

                if (isArtistValid || isAlbumValid || isYearValid) {
                    text += " (";
                    if (isArtistValid) {
                        text += artist;
                        if (isAlbumValid) {
                            text += ", " + album;
                        }
                        if (isYearValid) {
                            text += ", " + year;
                        }
                    } else if (isAlbumValid) {
                        text += album;
                        if (isYearValid) {
                            text += ", " + year;
                        }
                    } else if (isYearValid) {
                        text += year;
                    }

                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }

            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return (getString(R.string.listening_to, text));
    }

    /**
     * Only the three RingtoneManager types used by setItemAs have names; any other value throws.
     */
    private String getTypeName(int ringtoneType) {
        String typeName = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return (typeName);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the accent
            // colour, while OFF and any other mode use the plain icon in the tint.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this list; otherwise
     * play shows. One of the two is always hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean sameTrack = false;
        if (playing && isPlayingThisPlaylist()) {
            sameTrack = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (sameTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (sameTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up on every call and enables it only when the service plays this list.
     * When prepared, the maximum is the duration, position and total time come from the service,
     * and the per-second updater is posted if playing. The change listener is re-attached each
     * call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while the service plays this
                                // list; the time label follows the drag either way.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                // Button state follows the service's own isPlaying() whenever the seek bar is
                // enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // SHUFFLE only recolours the current drawable to the accent; the other cases reset the
            // shuffle icon in the tint.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                );
                shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            } else if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                );
                shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Moves the local cursor first, reads the item through the adapter, and only with an item and
     * a service sends a play intent for that index. audioService can be non-null while
     * serviceBound is false after a disconnect, and then the same intent is also used to bind
     * again.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio264026.this,
                        audioService.getClass()
                );
                intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Clearing the title field makes updateSeekBar reload the title from the service.
                trackTitleView = null;

                if (serviceBound == false) {
                    serviceStarting = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The list is published through the manager's static slot before the SAVE intent starts, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.action.SAVE",
                null,
                Audio264026.this,
                Audio264026_PlaylistManager.class
        );
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264026_playlist.json");
        Audio264026_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist from a builder carrying only the id, modes and owner, then
     * passes the four resource array ids so the manager can build the tracks. SAVE_AFTER_EXPANDING
     * makes it write the file afterwards, and the reply is a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.cynodex.laguostnarutonew.Audio264026.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio264026_PlaylistManager.class
        );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio264026/playlist_746172_633959_264026";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio264026_PlaylistManager.setCurrentPlaylist(
                builder.build()
        );
        intent.putExtra(
                "com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio264026_track_files
        );
        intent.putExtra(
                "com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio264026_track_titles
        );
        intent.putExtra(
                "com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio264026_track_descriptions
        );
        intent.putExtra(
                "com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264026_track_types
        );
        intent.putExtra(
                "com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
                "Audio264026_playlist.json"
        );
        intent.putExtra(
                "com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * stored by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new TrackListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio264026
                );
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            int listIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A waiting refresh starts the first track when the service is stopped, or paused on a
            // different list; in every case the flag is then cleared.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && isPlaying == false) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }
}
