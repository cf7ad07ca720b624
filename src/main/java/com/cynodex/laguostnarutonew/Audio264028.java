package com.cynodex.laguostnarutonew;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.app.AlertDialog;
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
 * Acts as its own click listener for the player buttons and as the TrackListAdapter's row-click
 * and row-menu listener, so the adapter calls back into onTrackSelected and
 * onCreateTrackContextMenu with a track index.
 */
public class Audio264028 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Cache name handed to the cache service through switchCache as soon as that service connects,
     * before the cache task reads any entries.
     */
    private static final String AUDIO_CACHE_NAME = "Audio264028_cache.dat";
    /**
     * Name of the preference file that holds PLAYLIST_MODE and REPEAT_MODE; the list scroll
     * position is stored separately in getPreferences(0).
     */
    private static final String PREFS_NAME = "com.cynodex.laguostnarutonew.AudioActivity";
    /**
     * The same file name goes to the playlist manager in the load, expand and save intents, so all
     * three work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio264028_playlist.json";
    /**
     * Identifier given to every playlist this activity builds, both the resource-built one and the
     * expansion skeleton.
     */
    private static final String PLAYLIST_ID = "Audio264028/playlist_746172_633959_264028";
    /**
     * 86400000 ms is 24 hours; loadPlaylist passes it as the maximum age of a stored playlist,
     * while onCreate passes 0 instead when a track info dialog was being shown.
     */
    private static final long DEFAULT_FRESHNESS_MILLISECS = 86400000L;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending sound assignment.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: the info
     * dialog itself and the progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Set only from a non -1 vibrant swatch colour in onToolbarSwatchReady, where it also paints
     * the player controls background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is stored even when no view exists, saved as
     * "StatusText", and checked when playback stops so that a meaningful message is cleared while
     * the no-track text is left alone.
     */
    private String statusText;

    /**
     * Handles the playback broadcasts registered in onStart. Each branch runs only while the local
     * playlist matches the service's playlist, so broadcasts about some other playlist leave this
     * screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED".equals(action)) {
                    String stringState = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.STATE");
                    intent.getIntExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws IllegalArgumentException when the string is not a
                    // PlaybackState name and NullPointerException when the extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringState);

                    switch (state) {
                        // Preparing a new track shows its title, shows the pause button, stops any
                        // pause blinking with the time text left visible, and resets the bar and
                        // time to the start.
                        case Preparing:
                            // Status
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // SeekBar
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // here before being reset to zero.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Status
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                // Only a real message is cleared. For example, a statusText of
                                // "Some Song" becomes "", but a statusText equal to the no_track
                                // string stays on screen.
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar sets the maximum, the current position and total time,
                            // and restarts the one-second progressUpdater loop because the service
                            // is now playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Blink
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // While paused, the blink timer toggles the current time text on and
                            // off until another state stops it.
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the adapter can show which
                    // track is playing, paused or stopped.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent, and the same value drives
                        // both the bar progress and the formatted time text.
                        int seekPosition = intent.getIntExtra("com.cynodex.laguostnarutonew.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. A non-empty text is
                    // replaced by "" when the service is stopped and statusText already holds
                    // something other than no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // Stopped and there is valid status text so don't change it.
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cynodex.laguostnarutonew.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Obtained from the binder in onServiceConnected and set to null in onDestroy; nearly every
     * use is guarded by a null check because playback controls can be touched before the bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set from the return value of bindService in onStart and again when the connection arrives;
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Started each time the cache service connects and cancelled in onStop; the loop in
     * doInBackground checks isCancelled on every item.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Connection to AudioService. On connect it reconciles the local and service playlists,
     * refreshes the seek bar, blink state and the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service itself, so methods and fields such as
            // resumePosition are called directly instead of through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Called first so that the seek bar, time texts and play or pause button reflect
            // whatever the service is already doing.
            updateSeekBar();

            // Blink text
            if (audioService.getState() == AudioService.PlaybackState.Paused &&
                    blinkHelper != null) {
                blinkHelper.start();
            }

            // If we don't have a playlist or it is different, use the one from the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a valid playlist so we set the local playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's object means later changes, such as setShuffleMode's
                    // hasSameOrder test, see one shared order instead of two copies.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A queued auto-play request starts track 0 once a service exists, and the flag is
                // cleared so it runs only once.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are drawn from the stored preferences rather than from either playlist
            // object.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; playTrack binds again when it finds it false.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it selects this activity's cache file and runs
     * PlaylistCacheTask to bring cache entry states in line with the playlist and current
     * playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Must run before the task starts because the task queries entries through
            // cacheService.
            cacheService.switchCache(AUDIO_CACHE_NAME);
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio264028.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The cache reference is dropped together with the flag, so context menu actions fall
            // back to sending intents to AudioCacheService.
            cacheBound = false;
            cacheService = null;
            loader = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, with blinkVisible holding the
     * state to apply next. It is started when playback pauses; every stop call elsewhere is
     * followed by forcing the view back to visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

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
     * Refreshes the bar and current time from the service's position and reposts itself on the
     * seek bar every 1000 ms while the service reports playing; once playback stops, the next run
     * does not repost and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // A position of -1 means the service has none; the time text shows "0:00"
                        // for it.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor, so it posts to the thread that built the activity;
     * the track info callbacks use it to move dialog work there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Looked up lazily and toggled together by updatePlayPauseButtons so that exactly one of the
     * two is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Present only when the options menu was created with needRefresh set. refreshSpinning records
     * a spinner request made while the item did not exist yet, so onCreateOptionsMenu can start it
     * later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * True when the playlist comes from the playlist manager; it decides whether the refresh menu
     * item is kept and is saved across recreation.
     */
    private boolean needRefresh;

    /**
     * Local playlist model. It may be swapped for the service's instance on connect and replaced
     * by each loaded or expanded playlist from the manager.
     */
    private Playlist playlist;
    private Playlist.PlaylistFile loader;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast object is reused so that a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Initial values only; applyThemeColors overwrites accentColor when a swatch colour arrives or
     * the toolbar theme resolves, and derives inactiveColor from it.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    // Context menu and share options
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag gates both the context menu entry created in onCreateTrackContextMenu and the
     * matching branch of onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Computed from the track type and file arrays. It controls whether onStop saves the playlist
     * and whether onRestart reloads or re-expands it, and it is restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * serviceStarting is set when bindService has been called but no connection has arrived;
     * onStop unbinds when either flag is set so a pending bind is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Cleared in onCreate and checked in onServiceConnected and setupTrackList, both of which
     * start track 0 and clear it when it is set.
     */
    private boolean pendingAutoPlay;
    /**
     * Resolved once in onCreate; the share actions use it to name the app when no track title is
     * available.
     */
    int appNameResId = -1;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and the track index waiting for a
     * permission answer, kept across the confirm dialog, the system permission prompt and the
     * settings screen; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds share text from a track. For example, title "Song", no artist, album "Live" and year
     * "2024" gives "Song (Live, 2024)". Remote items also get a space and the URI appended. With
     * no title the URI is used instead. The result is always passed through R.string.listening_to.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            trackTitle = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                trackTitle += " (";
                if (hasArtist) {
                    trackTitle += artist;
                    if (hasAlbum) {
                        trackTitle += ", " + album;
                    }
                    if (hasYear) {
                        trackTitle += ", " + year;
                    }
                } else if (hasAlbum) {
                    trackTitle += album;
                    if (hasYear) {
                        trackTitle += ", " + year;
                    }
                } else if (hasYear) {
                    trackTitle += year;
                }
                trackTitle += ")";
            }
            if (audioItem.isRemote()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            trackTitle = audioItem.uri;
        }

        // An empty title still passes through the string resource, so the result is the resource
        // text with an empty argument rather than "".
        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * Asks for external storage write access before assigning a track as a ringtone, notification
     * or alarm sound. The pending fields are stored first so that every later step, such as the
     * rationale dialog, the permission result or the settings screen return, can finish the same
     * request.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the permission is requested only after the user
            // confirms the dialog; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // showConfirmDialog attaches this one listener to both buttons, so the switch on
                // which decides between requesting the permission and dropping the request.
                DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show permission dialog.
                                ActivityCompat
                                        .requestPermissions(Audio264028.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        onPositiveListener,
                        onCancelListener);
            } else {
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {
            // Permission has been granted so just go ahead and try to save the file.
            switch (requestCode) {
                // Request codes map to sound types: 1 to 1, 2 to 2 and 3 to 4, the values
                // getSoundTypeName accepts.
                case 1:
                    // Ringtone
                    setAudioAsSound(trackIndex, 1);
                    break;
                case 2:
                    // Notification sound
                    setAudioAsSound(trackIndex, 2);
                    break;
                case 3:
                    // Alarm sound
                    setAudioAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Reset because we handled the request code.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, treating it as too old
     * when it is older than freshnessMillis. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long freshnessMillis) {
        Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.action.LOAD",
                null, this, Audio264028_PlaylistManager.class);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMillis);
        startService(intent);
    }

    /**
     * Returns false for a null URL and for the URI in lastBadHtml, which a failed fetch sets.
     */
    private boolean hasNewHtml(final String url) {
        boolean hasNew = url != null && !url.equals(lastBadHtml);
        return hasNew;
    }

    /**
     * Completes a stream metadata fetch. The task fields are cleared at once and the dialog work
     * is posted to the handler's thread, where the progress dialog is removed, the info fields are
     * filled and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Remove the get track info dialog.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Compared by reference with ShoutcastMetadata.empty(), which onPrepareDialog
                    // passes when it skips the fetch.
                    if (result != null && result != ShoutcastMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // Set the track title
                        if (result.getSongTitle().length() > 0) {
                            // For example, item title "Radio One" and song "Tune" give "Radio
                            // One", two line separators, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Set stream info
                        trackInfoShoutcast = result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        // Clear out any old info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Clear out old info
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A fetch that returned nothing records the URI in lastBadHtml, so the next
                    // info request for the same stream skips the network and shows the dialog
                    // immediately.
                    if ((result == null || result == ShoutcastMetadata.empty()) && hasNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value set the plain shuffle icon with the inactive tint; SHUFFLE
     * only changes the tint to the accent colour and keeps the drawable already there.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, then updates
     * the indicator, stores the mode by name and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Update playlist models.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service holds the same order as the local playlist, for example the
                    // shared instance adopted in onServiceConnected that was just shuffled above,
                    // it is not shuffled a second time.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the shuffle indicator widget.
        updateShuffleIndicator(shuffleMode);
        // Save the new shuffle mode.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next toggle in onClick, which reads the mode
                // back through loadShuffleMode, sees the new value.
                editor.commit();
            }
        }
        // Show the toast message if provided.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon in the
     * accent colour, ALL_TRACKS the repeat icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Update the repeat indicator widget.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the local model, then redraws the
     * indicator, stores the mode by name under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Perform actual repeat mode change.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Update playlist models with new mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the repeat indicator widget.
        updateRepeatIndicator(repeatMode);
        // Save the new repeat mode.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Show the toast message if provided.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both the OK and Cancel buttons report to the same listener, which must switch on the button
     * value; back press or touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
        confirmDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener);
        Dialog confirmDialog = confirmDialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * The pause button shows only when playing is true and the local playlist is the one the
     * service plays. For example, with the service playing a different playlist, the play button
     * stays visible even though audio is running.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs when the app may not modify system settings. On OK it opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes the stored
     * request; Cancel, back or dismissal clear it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show permission dialog.
                        Intent writeSettingsDialog = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsDialog.setData(Uri.parse("package:com.cynodex.laguostnarutonew"));
                        startActivityForResult(writeSettingsDialog, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                onPositiveListener,
                onCancelListener);
    }

    // Hands the new playlist to the audio service, keeping the service's current track where possible.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareUpdate();
                // When the service already holds the local playlist, no index search is needed and
                // only the playback state is copied. Otherwise the service playlist must match the
                // new one, or the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when the item at that index is
                    // the item the service is playing. Otherwise the playing item is looked up in
                    // the new playlist, first by item and then by URI; for example, a track moved
                    // from position 3 to 5 is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new playlist leaves its own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the adapter draw the new playlist as playing or paused
                // without waiting for a broadcast.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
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
     * Derives the accent and inactive tints and applies them to the controls. A swatch of -1 means
     * none: the accent then comes from the text colour of the toolbar theme, left unchanged when
     * that theme does not resolve. The inactive tint is the theme's secondary text colour for that
     * accent, or the accent itself without a theme.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int darkThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (darkThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, darkThemeId));
            }
        } else {
            accentColor = swatchColor;
        }
        inactiveColor = accentColor;
        int darkThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (darkThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, darkThemeId),
                    accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are reset to the inactive tint here, whatever mode is stored.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has a phone radio. Each
     * failure shows its own toast; success starts SetRingtoneService with the item, the playlist
     * folder and the sound type.
     */
    private void setAudioAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isOnMobileNetwork() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names and throws for anything else; every call
     * in this class passes one of those three values.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Moves the local playlist to the index, and when the adapter has a row there and the service
     * is known, hands the playlist to the service and sends it a play intent for that track.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        // With no adapter, no item at the index or no service yet, only the local current index
        // changes and nothing plays.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes the next updateSeekBar call write the service's
            // now-playing text into the title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // The same play intent is used to bind so the connection callback can reconcile
                // playlists; with an existing binding only the seek bar is refreshed.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches
     * onSaveInstanceState and is reapplied after recreation.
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

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
     * one and is merged into the service, a missing one triggers expansion, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, by comparing the service's playlist
                // with the old local one; it is also true when the service has no playlist at all.
                final boolean playlistWasPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                // Stored preferences override whatever modes the loaded file carried.
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio264028_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // Merging happens before setupTrackList so the current index found in the
                    // service is already on the playlist the adapter receives; the loaded playlist
                    // is then handed back to the manager for saving.
                    mergeServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (playlistWasPlaying) {
                        // Assign the new playlist to the service so it can track it.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    // Blink text
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            } else if ("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable stored playlist, so the manager is asked to build one from the
                // resource arrays; the spinner starts until PLAYLIST_EXPANDED or ERROR arrives.
                expandPlaylist();
            } else if ("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case except the save, since expandPlaylist already
                // asked the manager to save after expanding; the spinner is always hidden
                // afterwards.
                final boolean playlistWasPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio264028_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    mergeServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playlistWasPlaying) {
                        // Assign the new playlist to the service so it can track it.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True whenever the service's playlist matches the local one, whether the service is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so the method
     * returns true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Treats a missing TelephonyManager as mobile; otherwise true unless the device reports
     * PHONE_TYPE_NONE. It reflects telephony support, not whether mobile data is in use.
     */
    private boolean isOnMobileNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean mobileNetwork = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return mobileNetwork;
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the player controls, wires the buttons, sets up the list, restores saved fields,
     * then either starts a playlist load or expansion through the manager or builds the playlist
     * from resources, and finally applies default colours until a toolbar swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264028_activity_title);

        // Inflate the view stub with the player controls layout
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with the id from its own root view instead of
            // replacing it.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Player controls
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Track list
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // trackList is used without null checks from here on, so the audio_main layout must
        // contain R.id.recycler.
        trackList.setHasFixedSize(true);
        // use a linear layout manager
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceHelper.getAppNameResId(this);
        }
        boolean restoredShowingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key here must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info fetch counts as showing track info, which makes the playlist load
            // below ignore the freshness window.
            restoredShowingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredShowingTrackInfo = false;
        }

        // Setup the playlist.
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist once onStart registers the receiver.
        if (!Audio264028_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio264028_track_types,
                    R.array.Audio264028_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normally a stored playlist up to one day old is accepted; with track info
                // showing, a max age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoredShowingTrackInfo ? DEFAULT_FRESHNESS_MILLISECS : 0L);
            } else {
                // Use the embedded preset files to build the playlist.
                Playlist.PlaylistExpander playlistBuilder =
                        new Playlist.PlaylistExpander(this);
                playlistBuilder.playlistId = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder
                        .fromResources(this,
                                R.array.Audio264028_track_files,
                                R.array.Audio264028_track_titles,
                                R.array.Audio264028_track_descriptions,
                                R.array.Audio264028_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupTrackList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the saved
            // flags are kept. The spinner shows only when the manager is expanding.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio264028_track_types,
                        R.array.Audio264028_track_files);
            }
            if (Audio264028_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Configure volume control to always affect the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adHolder);

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time; it is only stored here.
            lastRotation = display.getRotation();
        }

        // Main control colors
        applyThemeColors(-1);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264028_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each control forwards to the service through intents. Play hands over the local playlist and
     * starts the current index (0 without a playlist); previous and next drive the service only
     * when it plays this playlist, and otherwise move the local index and redraw the rows without
     * playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Nothing happens for play, pause or stop until the service has connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is based on the stored mode rather than the playlist field, so it
                // works before any playlist exists.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the options menu, pins the share action with its icon when enabled, and keeps the
     * refresh item only for manager-based playlists. A spinner requested before the menu existed
     * is started now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the main list menu.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share menu item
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

        // Refresh menu item
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A vibrant colour other than -1 paints the controls background, and the dark variant is
     * passed on as the tint swatch, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantDarkColor);
    }

    /**
     * True from the moment the info dialog is requested until the user presses OK or cancels it;
     * onCreate uses the saved value to bypass the freshness window.
     */
    boolean showingTrackInfo;

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position; the
     * progress dialog's cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Trigger cancel on background task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Filled by onCreateDialog and read by onPrepareDialog and onSaveInstanceState; it belongs to
     * the current info dialog instance.
     */
    private View trackInfoView;
    /**
     * The info dialog's contents, written by showTrackInfo or the TrackInfoTask listener, read by
     * onPrepareDialog and carried across recreation through the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is set before showing the progress dialog, cleared
     * when a result arrives or the fetch is cancelled, and saved as "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last stream whose metadata fetch returned nothing. It is written in a posted
     * runnable and read by hasNewHtml; volatile makes each write visible to other threads without
     * locking.
     */
    volatile String lastBadHtml;

    /**
     * For the info dialog, fills the title and shows each optional section with its heading and
     * rule only when its text is non-empty. For the progress dialog, starts the fetch that matches
     * the pending item and removes the dialog when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // a blank line.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                // Posted so the scroll view lays out its children before scrolling
                                @Override
                                public final void run() {
                                    // The offset is 0 for a new dialog and the saved offset after
                                    // recreation.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose last fetch failed is not fetched again; the dialog opens with
                    // the title only.
                    final boolean needFetchInfo = hasNewHtml(audioItem.uri);
                    if (needFetchInfo) {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {

                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata playlistResult) {
                                showTrackInfo(audioItem, playlistResult);
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(audioItem.uri);
                    } else {
                        // Passing the empty metadata makes showTrackInfo take its no-result
                        // branch, so no stream section is shown.
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfoLoaded(final TrackInfo trackInfo) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        trackInfoTitle = audioItem.title;
                                        if (trackInfo != null) {
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                        } else {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoDescription = audioItem.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the APK's assets under the playlist folder; for
                    // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                fileName = path + "/" + fileName;
                            }
                            assetTask.execute(getAssets().openFd(fileName));
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-stream item is read by URI with AsyncTrackInfoLoader,
                        // feeding the same listener.
                        AsyncTrackInfoLoader trackInfoLoader = new AsyncTrackInfoLoader(listener);
                        trackInfoTask = trackInfoLoader;
                        trackInfoLoader.execute(audioItem.uri);
                    }
                }
            } else {
                // Posted so the removal runs after showDialog finishes showing the dialog being
                // prepared here.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding and receivers were
     * already handled in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Context menu items carry the track index as their item id and the action as their group id,
     * matching the entries added in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Always handled
        boolean handled = true;

        // Receive activity menu item click events.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Set ringtone menu item.
                    if (ringtoneMenuEnabled) {
                        // Sound assignment needs two grants: the write-settings access checked
                        // here first, then the storage permission handled by
                        // setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    // Set notification sound menu item.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    // Set alarm menu item.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share track menu item.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        // Share track title and URL (if available).
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String trackTitle = formatTrackTitle(audioItem);
                                // formatTrackTitle always runs the listening_to string, so this
                                // fallback applies only when that formatted result is empty.
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            ResourceHelper.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        trackTitle);
                            } else {
                                // Error getting selected item.
                                Toast toast = Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            // No playlist.
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info menu item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Show track info dialog.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Group 11 starts downloading a cached copy; the third argument to startDownload
                // matches the AUTOPLAY true extra of the intent used when the cache service is not
                // bound.
                case 11: {
                    // Start caching track menu item.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams are cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Group 12 queues the download without auto-play, through the bound service or the
                // same DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    // Queue caching track menu item.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri,
                                        false,
                                        false);
                            } else {
                                Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Stop caching track menu item.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Play track menu item.
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the selected row is the current track of the
                // playlist the service plays.
                case 16: {
                    // Pause track menu item.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // Stop track menu item.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // Reload track menu item.
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        // For the playing track, playback restarts at 0 and its cache progress is
                        // reset; for other tracks only the cache progress is reset, which needs
                        // the bound cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            // Update UI
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Remove track from cache menu item.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Group 19 deletes the cached copy, through the bound service or a
                                // DELETE intent when it is not bound.
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown group ID - pass through to the superclass.
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            // Unknown index - pass through to the superclass.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Items that leave doneSomething false still fall through to the superclass, which includes
     * the two shuffle items after they have changed the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doneSomething;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doneSomething = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt so setupTrackList can
                // scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                doneSomething = true;
                break;
            case R.id.repeat_mode_all: {
                // Set repeat mode: All tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doneSomething = true;
                    break;
                }
                doneSomething = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Set repeat mode: off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doneSomething = true;
                    break;
                }
                doneSomething = false;
                break;
            }
            case R.id.repeat_mode_single: {
                // Set repeat mode: Single track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doneSomething = true;
                    break;
                }
                doneSomething = false;
                break;
            }
            // Shares the now-playing text when the service has a prepared track, appending the URI
            // for remote items; otherwise the current playlist item; otherwise a message naming
            // the app.
            case R.id.share: {
                String trackTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track text is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Stopped but has playlist
                    trackTitle = formatTrackTitle(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        trackTitle);
                startActivity(shareIntent);
                doneSomething = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Set shuffle mode: off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                doneSomething = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                // Set shuffle mode: on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                doneSomething = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                doneSomething = true;
                break;
            default:
                doneSomething = false;
                break;
        }
        return doneSomething || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaybackPosition. A pending auto-play starts track 0 when the
     * service is stopped, or paused on another playlist.
     */
    private void setupTrackList() {
        if (trackList != null) {
            // An adapter that binds to the underlying data provider.
            if (trackList.getAdapter() == null) {
                // Initially, set up the adapter.
                TrackListAdapter adapter = new TrackListAdapter(
                        this, this,
                        this, playlist, R.layout.audio_list_row_audio264028);
                trackList.setAdapter(adapter);
            } else {
                // Otherwise... update the existing adapter with the new data.
                TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the last saved scroll position.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                // Defaults to the first row when nothing was saved.
                final int index = prefs.getInt("listIndex", 0);
                if (listLayoutManager != null) {
                    listLayoutManager.scrollToPosition(index);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean playlistWasPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistWasPlaying)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum valueOf returns a constant or throws,
     * so the fallbacks below only run when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode loadedRepeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            loadedRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (loadedRepeatMode == null) {
            if (playlist != null) {
                // Use the repeat mode from the local playlist model.
                loadedRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Use repeat mode from audio service.
                loadedRepeatMode = audioService.getRepeatMode();
            } else {
                // Final fallback: use the OFF repeat mode.
                loadedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return loadedRepeatMode;
    }

    /**
     * Same pattern as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default
     * and the final fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode loadedShuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            loadedShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (loadedShuffleMode == null) {
            if (playlist != null) {
                // Use the shuffle mode from the local playlist model.
                loadedShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Use shuffle mode from audio service.
                loadedShuffleMode = audioService.getShuffleMode();
            } else {
                // Final fallback: use the SEQUENTIAL shuffle mode.
                loadedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return loadedShuffleMode;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show, so changes made with the indicator buttons appear there too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the checked menu item states.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleDynamicMenuItem =
                        shuffleSubMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleDynamicMenuItem != null) {
                    shuffleDynamicMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int mode;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        mode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        mode = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatDynamicMenuItem = repeatSubMenu.findItem(mode);
                if (repeatDynamicMenuItem != null) {
                    repeatDynamicMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's state name and current index, in the activity's own preferences rather than in
     * PREFS_NAME.
     */
    private void savePlaybackPosition() {
        if (listLayoutManager != null) {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The list position is saved on every pause so that a later setupTrackList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Releases everything onStart set up: saves a manager-based playlist unless the manager is
     * already saving or expanding, cancels the cache task, unbinds both services and unregisters
     * the three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio264028_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still in progress is released too, since bindService was already called for it.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // The cached views are dropped so setTrackTitle and updateSeekBar look them up again, and
        // any refresh spinner is stopped.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cynodex.laguostnarutonew.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Starts the refresh spinner by expanding the menu item's action view. Without the item,
     * refreshSpinning is set so onCreateOptionsMenu starts it later; that flag is also saved
     * across recreation.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshSpinning = false;
    }

    /**
     * Builds an empty playlist shell with the id, stored modes and owner class, hands it to the
     * manager as its current playlist, then asks the manager to fill it from the resource arrays
     * named in the intent and save it afterwards; the result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio264028_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.playlistId = PLAYLIST_ID;
        // Set update mode (manual or automatic).
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        // Copy shuffle and repeat mode from this activity.
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Playlist expandedPlaylist = playlistBuilder.build();
        // Must be set before the service starts, since the manager works on this shared playlist
        // rather than on one passed in the intent.
        Audio264028_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio264028_track_files);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio264028_track_titles);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio264028_track_descriptions);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264028_track_types);
        // Save the expanded playlist
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The playlist goes through the manager's static slot and only the file name travels in the
     * intent, so the slot is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.action.SAVE",
                null, this, Audio264028_PlaylistManager.class);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Hand the current playlist to the manager for saving.
        Audio264028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds AudioService with the START action unless a bind is already active or pending, binds
     * the cache service, registers the playback, ringtone and playlist receivers, and refreshes
     * the seek bar for whatever the service is doing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.cynodex.laguostnarutonew.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value records whether the bind request was accepted, so onStop can unbind
            // even before the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT means broadcasts must match that category as well as one of
            // the actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cynodex.laguostnarutonew.Audio264028.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Builds a row's context menu. Each entry uses the track index as its item id and its action
     * as the group id read back by onContextItemSelected; nothing is added for a missing playlist
     * or an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                // Set the menu title (group header)
                final AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, trackIndex, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Set ringtone menu item.
                if (ringtoneMenuEnabled && isOnMobileNetwork()) {
                    menu.add(1, trackIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
                // Set notification sound menu item.
                if (notificationMenuEnabled) {
                    menu.add(2, trackIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                // Set alarm menu item.
                if (alarmMenuEnabled) {
                    menu.add(3, trackIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                // Share track title menu item.
                if (shareMenuEnabled) {
                    menu.add(4, trackIndex, 0,
                            R.string.audio_context_menu_share);
                }
                // A remote file's cached copy: 12 downloads it while there is none, 19 deletes it.
                if (audioItem != null && audioItem.isDownloadable()) {
                    boolean saved = cacheService != null && cacheService.isSaved(audioItem.uri);
                    menu.add(saved ? 19 : 12, trackIndex, 0, saved ? R.string.audio_context_menu_delete_download : R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only while the service holds this
     * playlist, and when a track is prepared it sets maximum, position and both time texts and
     * starts the progress loop; otherwise it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Status
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // SeekBar
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Update total playback time.
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call; user drags seek the service
                // only for this playlist, while the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    // Seek to the appropriate time
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The button choice uses the service's playing state, and updatePlayPauseButtons
                // applies the same playlist test again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Codes 1, 2 and 3 continue the sound assignment for pendingTrackIndex as types 1, 2 and 4
     * when the first result is a grant; a denial does nothing more. The pending fields are cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted: ringtone.
                    setAudioAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted: notification sound.
                    setAudioAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted: alarm sound.
                    setAudioAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the pending permission request and pending permission track index.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the settings screen resumes the stored request through setSoundWithPermission
     * once write access is granted; index 0 is a valid track, so only -1 counts as nothing
     * pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                // We've come back from requesting the WRITE_SETTINGS permission.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                            pendingTrackIndex != -1) {
                        // Attempt to set sound that was being set prior to requesting the WRITE_SETTINGS permission.
                        setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    // Reset the pending permission request and pending permission track index.
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Brings a manager-based playlist up to date after the activity returns from the background:
     * an expanded status rebuilds it from resources and a saved status reloads the file with the
     * one-day freshness window.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio264028_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_FRESHNESS_MILLISECS);
            }
        }
    }

    /**
     * Background pass over every playlist item that corrects its cache entry: available flags,
     * queued downloads and playing or paused marks. It returns whether any entry changed so
     * onPostExecute knows to redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio264028 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once, as the main thread may replace or clear these while this runs.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService cacheService = activity.cacheService;
            boolean changed = false;

            if (playlist != null &&
                    cacheService != null) {
                // When the storage flag is false, every available entry is marked unavailable
                // below; when the download flag is false, queued entries are not restarted.
                boolean cacheOnCellular = CacheSettings.isStorageAvailable();
                boolean queueDownloadsOnCellular = CacheSettings.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentAudioItem = playlistPlaying
                            ? audioService.getCurrentItem() : AudioItem.empty();

                    // Playlist audio items to check.
                    int size = playlist.size();
                    // Stops between items once the task is cancelled, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean currentAudioItemIsThisItem = audioItem.matches(currentAudioItem);
                        // Check cache status.
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // An available entry stays available only if the storage flag is set
                            // and its file exists at the cache path; otherwise it is marked
                            // unavailable.
                            if (cacheItem.available) {
                                boolean keep = false;
                                if (cacheOnCellular && cacheService != null && uri != null
                                        && uri.length() > 0) {
                                    File file = new File(cacheService.getFilePath(uri));
                                    if (file.exists()) {
                                        keep = true;
                                    }
                                }
                                if (!keep) {
                                    cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are restarted without auto-play, but only for
                            // downloadable items that are not live streams.
                            if (queueDownloadsOnCellular && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Queue download
                                    cacheService.startDownload(audioItem.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // Clean up state status.
                                if (!playlistPlaying || !currentAudioItemIsThisItem) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Is this item currently playing?
                        if (playlistPlaying &&
                                currentAudioItemIsThisItem) {
                            // The current item's entry gets the live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and no change when stopped.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service, so only check the keep flags.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        // Check cache status.
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.available) {
                                boolean keep = false;
                                if (cacheOnCellular && cacheService != null && uri != null
                                        && uri.length() > 0) {
                                    File file = new File(cacheService.getFilePath(uri));
                                    if (file.exists()) {
                                        keep = true;
                                    }
                                }
                                if (!keep) {
                                    cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object changedResult) {
            // onPostExecute runs on the main thread, so the adapter can be notified directly; a
            // cancelled task changes nothing.
            final boolean changed = ((Boolean) changedResult).booleanValue();
            if (!isCancelled() && changed) {
                // Changes were made so need to tell the RecyclerView.
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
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
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    /**
     * Writes the dialog, refresh and status fields that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read live from its view and saved only while that
        // dialog is showing; otherwise onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
}
