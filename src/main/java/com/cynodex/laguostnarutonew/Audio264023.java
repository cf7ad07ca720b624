/*
 * Runs an audio track list screen that plays through a bound AudioService, reconciles downloads
 * through a bound AudioCacheService, and gets its playlist from the Audio264023_PlaylistManager
 * service by intents and broadcasts. onCreate either builds the playlist from resource arrays or
 * asks the manager to load or expand it, and PlaylistManagerReceiver then installs the result,
 * syncs it with the service and fills the list. onStart binds both services and registers three
 * receivers; onStop undoes all of it, so playback broadcasts reach AudioServiceReceiver only in
 * between. Track info moves from the context menu to a progress dialog whose onPrepareDialog
 * starts a fetch, and then to an info dialog filled from shared fields. Setting a track as a sound
 * goes from write-settings access to storage permission to setTrackAs, with the track index held
 * in pendingPermissionType across the prompts.
 */
package com.cynodex.laguostnarutonew;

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
 * The activity is its own track click listener, context-menu listener and button listener, which
 * is why refreshPlaylistView passes `this` three times when it creates the TrackListAdapter.
 */
public class Audio264023 extends AndromoActivity implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener, View.OnClickListener {

    /**
     * Dialog ids for the managed-dialog calls. The retrieving dialog is shown first; once info
     * arrives it is removed and the track info dialog is shown in its place, so the two are never
     * up together.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_RETRIEVING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission prompt. Each one maps to a setTrackAs type: 1 to 1
     * (ringtone), 2 to 2 (notification) and 3 to 4 (alarm). Both ensureStoragePermission and
     * onRequestPermissionsResult apply this mapping.
     */
    private static final int PERMISSION_FOR_RINGTONE = 1;
    private static final int PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_FOR_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to recognise the
     * return and resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Handed to AudioCacheService.switchCache each time the cache service connects, before the
     * cache check task runs.
     */
    private static final String CACHE_FILE_NAME = "Audio264023_cache.dat";

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the value
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // instance variables
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved as StatusText, and the stop handling compares
     * it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when the player binding connects and cleared in onDestroy. Most playback actions check
     * it for null and simply do nothing while the service is not bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService from onStart and stays set until onStop or a disconnect. It
     * guards the matching unbindService and a repeated bind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started afresh each time the cache service connects and cancelled in onStop, so a stale
     * check does not outlive the binding.
     */
    private TrackCacheTask cacheCheckTask;
    /**
     * Content view of the track info dialog. It is inflated once in onCreateDialog and read by
     * onPrepareDialog to fill sections and by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is captured on save, restored after layout in
     * onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections. A null or empty value hides that section's heading,
     * line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while a fetch is pending, which makes
     * onCreate load the saved playlist without an age limit and makes onSaveInstanceState store
     * the item.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata or info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the last live-stream uri whose status page gave nothing, which isHtmlChanged then
     * skips. It is saved and restored across recreation.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the resource track lists must be expanded by the playlist manager. In that case
     * the playlist arrives by broadcast instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears the
     * flag.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry; its action view is expanded as a progress sign while the playlist
     * expands. It is null when the menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was asked for before the refresh item existed; onCreateOptionsMenu expands
     * the item once it has it. The flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open. It is saved across recreation and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It may be a different object from the service's copy: the two
     * are compared with matches, and the activity adopts the service's object on connect when they
     * match.
     */
    private Playlist playlist;
    private CacheStore cacheStateHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved once in onCreate. It names the app in share text when no track text is available.
     */
    int appNameResId = -1;
    /**
     * A sound request parked while a permission dialog or the settings screen is open. Both fields
     * go back to -1 when the request finishes, is refused or is cancelled, and onActivityResult
     * continues only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    // this defaults to stream playback.
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused by showToast with only its text changed.
     */
    private Toast toast = null;
    /**
     * Both colours start as translucent white until applyThemeColors replaces them. Active tints
     * the controls and on-state indicators; inactive tints the off-state indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * bindRequested is set before bindService so that onStart and playTrackAt do not bind twice
     * while a connection is pending; serviceBound is set only once connected. onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates one context menu entry and its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsActionEnabled = true;
    /**
     * The visibility the blink runnable applies on its next tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed, so it posts to the main thread. Track info
     * callbacks use it to reach the dialogs from task callbacks.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * On connect, adopts the service's playlist when it matches the activity's, or hands the
     * activity's playlist to a service that has none. It then refreshes the seek bar and the mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused keeps the time label still instead of blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already holds tracks. If they match, the activity switches to the
                // service's object so both sides share one current index and state, and the
                // adapter shows that same object.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) playlistView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, gets the activity's list, so later
                    // play commands with an index refer to these tracks.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that was waiting for the service starts the first track now that
                // commands can reach it.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at this activity's cache file and starts a
     * TrackCacheTask to reconcile the cache entries with the disk and with playback. On
     * disconnect, drops the references.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache(CACHE_FILE_NAME);
            cacheCheckTask = new TrackCacheTask();
            cacheCheckTask.activity = Audio264023.this;
            cacheCheckTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
            cacheStateHolder = null;
        }
    };

    // toggles the current time label on and off while playback is paused or stopped
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label if blinkVisible is set, hides it otherwise, and flips the
            // flag. Starting from false, three ticks give hidden, shown, hidden.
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
     * Repaints the position every second by reposting itself on the seek bar while the service
     * reports playing. Once playback halts it stops reposting until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // display the current seek position on the seek bar.
                    int seekPosition = audioService.getPosition();
                    // -1 means the service knows no position: the bar is given -1 as it is, and
                    // the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing keeps the loop from running on during a pause
                    // or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line as "title (artist, album, year)", skipping empty parts and the
     * parentheses when all three are empty, then appends the uri for remote items. With title "T",
     * no artist, album "B" and year "Y" it gives "T (B, Y)". The result is always wrapped in the
     * listening_to format.
     */
    private String formatNowPlaying(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Remote items also carry their uri so the shared text points at the source; a
                // separating space is added only after non-empty text.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // An item without a title falls back to its uri, or to an empty text when it has
                // no uri either.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a track as a sound. With write-storage permission it calls
     * setTrackAs at once; otherwise it asks, after a rationale dialog if the platform says one is
     * due. The answer returns through onRequestPermissionsResult, which reads the track index back
     * from pendingPermissionType.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        // Stored before any prompt because the permission callback receives only the request code,
        // not the track index.
        pendingRequestCode = requestCode;
        pendingPermissionType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // OK repeats the request with the saved code; Cancel or dismissal forgets the pending
            // request, so a later permission result finds nothing to act on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio264023.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: act now, then clear the pending request since no callback
            // will follow.
            switch (requestCode) {
                case PERMISSION_FOR_RINGTONE:
                    setTrackAs(trackIndex, 1);
                    break;
                case PERMISSION_FOR_NOTIFICATION_SOUND:
                    setTrackAs(trackIndex, 2);
                    break;
                case PERMISSION_FOR_ALARM_SOUND:
                    setTrackAs(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Cleared here as well so that a later onActivityResult does not repeat this request.
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing an age limit the manager
     * applies. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.action.LOAD", null, this,
                Audio264023_PlaylistManager.class);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264023_playlist.json");
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream. Artist, album and year are always blanked, so only
     * the title, Shoutcast and description sections can show; the description comes from the item
     * itself.
     */
    private void applyShoutcastInfo(AudioItem item, ShoutcastMetadata metadata) {
        // Compared by reference with ShoutcastMetadata.empty(). A null or empty result gives just the
        // title and an empty Shoutcast section, which onPrepareDialog hides.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title, the dialog title is the item title, a blank line, then the song;
            // with item title "R" and song "S" it reads R, an empty line, S.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online. The five lines are status, current and unique
            // listeners, peak, maximum and bitrate, joined with the platform line separator.
            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path for live-stream info, called from the metadata callback or directly from
     * onPrepareDialog. It clears the in-progress markers at once, then on the main thread swaps
     * the progress dialog for the info dialog with a fresh scroll position.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    applyShoutcastInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result for a uri not yet recorded stores that uri, so the next
                    // request for the same stream shows the empty info at once through
                    // isHtmlChanged without fetching.
                    if ((result == null || result == ShoutcastMetadata.empty()) && isHtmlChanged(item.uri)) {
                        lastTrackInfoHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Shuffle on only changes the tint to the active colour and keeps the current drawable; any
     * other mode resets the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, stores it under
     * PLAYLIST_MODE, updates the indicator, and shows the message only when one is given. The menu
     * items pass null, so they change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders; switching back to SEQUENTIAL just changes the
            // mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When both fields hold the same object, the first shuffle has already changed it and
            // the order check stops a second shuffle; a service list in a different order is
            // shuffled on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Same preferences file that getSavedShuffleMode and getSavedRepeatMode read, so the next
        // indicator or menu update shows this mode. commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the repeat icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, the activity's playlist, the REPEAT_MODE preference and the indicator
     * together, so getSavedRepeatMode reads the new mode back on the next click.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its `which` argument; Back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playback is on and the service holds this activity's list; otherwise
     * play shows, so playback of some other list leaves this screen in its play state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldPlay = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service maps the uri to a path that exists on disk; false while the
     * cache service is unbound or the uri is empty. TrackCacheTask calls it from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the uri differs from the recorded lastTrackInfoHtml; null never counts as changed.
     */
    private boolean isHtmlChanged(String htmlString) {
        return htmlString != null && !htmlString.equals(lastTrackInfoHtml);
    }

    /**
     * First step when the app may not modify system settings: explains why, then opens the system
     * screen for this package. onActivityResult continues with ensureStoragePermission if access
     * was granted there.
     */
    private void showWriteSettingsRationale(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.cynodex.laguostnarutonew"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    // points the service at the given playlist, keeping the selected track in step with what the service is playing
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens, not even setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareUpdate();
                // Callers assign the new list to the playlist field first, so this asks whether
                // the service already holds an equal list. If not, the new list must at least
                // match the service's, or the method returns and leaves the service alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played;
                    // otherwise that item is searched for in the new list. If the service is at
                    // index 3 but its current item sits at 5 in the new list, the new list's index
                    // becomes 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // see if we can find the one the service is playing.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // first look for a matching URI and name
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                // then look for a matching URI, only
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or outside the list leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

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
     * -1 means no colour was given, so the toolbar theme's text colour is used when the theme
     * attribute resolves. The inactive colour comes from the theme's secondary text colour, with
     * activeColor passed along, and falls back to activeColor when there is no theme.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = accentColor;
        }
        // Both indicators are tinted inactive here whatever the current modes are;
        // updateModeIndicators sets their real state.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Final step of the sound flow; type 1 is ringtone, 2 notification and 4 alarm, as in
     * getTypeLabel. It needs mounted external storage, a valid index and a non-stream item, and
     * each refusal is shown as a long toast. SetRingtoneService does the work, and its broadcasts
     * go to SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            // make sure we have a playlist.
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // the file system is not ready. Just inform the user and don't do anything.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the index, gives the service this list, and sends a play command with the index
     * through startService, binding as well when not yet bound. The item is looked up through the
     * adapter, so nothing is sent before the list has an adapter or while there is no service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter) playlistView.getAdapter();
        AudioItem item = trackListAdapter != null ? (AudioItem) trackListAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgets the cached title view; updateSeekBar only fills the title when this is null,
            // so the new track's title gets written.
            trackTitleView = null;
            // Binding reuses the play intent. When already bound, the seek bar is refreshed
            // directly because no connection callback will come.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event" from its fixed parts.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the setTrackAs type codes 1, 2 and 4 to their labels. Any other code throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case 1:
                typeLabel = getString(R.string.ringtone);
                break;
            case 2:
                typeLabel = getString(R.string.notification_sound);
                break;
            case 4:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Records the text as statusText even when the view is missing, so it survives into the saved
     * state and the stop checks.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Publishes a playlist built only from the id, the saved modes and the owner class as the
     * manager's current one. It then asks the manager to expand the four resource arrays and save
     * the result to the JSON file. Progress shows on the refresh item until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio264023_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio264023/playlist_746172_633959_264023";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Set before startService so the manager finds this playlist as its current one when the
        // intent is handled.
        Audio264023_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264023_track_files);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264023_track_titles);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264023_track_descriptions);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264023_track_types);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264023_playlist.json");
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls to the row savePreferences stored, 0 if none. It does nothing before onCreate has
     * found the list view.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264023));
            } else {
                TrackListAdapter trackListAdapter = (TrackListAdapter) playlistView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the first fully visible row when the preferences were last saved,
                // so the list returns to where the user left it.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays track 0 only when the service is stopped, or paused on a
            // different list; a service paused on this same list is left alone. The flag is
            // cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    // start from scratch, or play this instead of whatever the service has paused.
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws on an unknown stored name instead
     * of returning null, so the fallbacks below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, which refreshPlaylistView reads back, and the playlist's
     * state name and index. Nothing is saved before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // save the current scroll position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0 so the later scroll target
            // is always a valid position.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Checks only that the service's list matches this one, not that audio is actually playing.
     * Many controls send commands to the service only when this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for this access, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Does nothing until setCurrentTimeText or the runnable has located the time label; the label
     * is made visible as blinking starts.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE counts as a
     * device without calls.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view is what shows the progress; hideRefreshAction
     * collapses it again.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressPending = false;
        } else {
            // the refresh item doesn't exist yet; start the progress once the options menu is created.
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressPending = false;
    }

    /**
     * Zeros the bar and the time label after a stop; the total time label is left as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again and enables it only when the service holds this list.
     * When the service is prepared, it sets the maximum, position, times and possibly the title,
     * and restarts progressUpdater if playing. The change listener seeks only on user drags.
     */
    private void updateSeekBar() {
        // update the state of the seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the duration, so progress and position share the units
                    // getPosition returns; a duration of -1 labels the total as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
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
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // A drag always moves the label, but it seeks only while the service still
                        // plays this list, so another screen's playback is never moved.
                        if (fromUser && audioService != null) {
                            // make sure the service is still playing this playlist.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to save the playlist to the same JSON file loadPlaylist reads; the reply is
     * a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.action.SAVE", null, this,
                Audio264023_PlaylistManager.class);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264023_playlist.json");
        // set the static playlist for now, for optimal speed
        Audio264023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * The indicators follow the saved preferences rather than the live playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Negative indexes are ignored; any other index starts playback of that row.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries its action in the group id and the track index in the item id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * invalid index or a missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the refusal in setTrackAs.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // A remote file's cached copy: 12 downloads it while there is none, 19 deletes it.
            if (item != null && item.isDownloadable()) {
                boolean saved = audioCacheService != null && audioCacheService.isSaved(item.uri);
                menu.add(saved ? 19 : 12, index, 0, saved ? R.string.audio_context_menu_delete_download : R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264023_activity_title);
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

    /**
     * On return from the write-settings screen: if access is now granted and a request was
     * pending, it continues to the storage permission step; otherwise the request is forgotten.
     * Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index to the service. Prev and next command the service when it holds
     * this list; otherwise they only move the selection in the activity's list and repaint.
     * Shuffle toggles, and repeat steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from
     * the saved mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands over this activity's list first, so pressing it moves the service off
                // any other list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    // start the player service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null playlist falls back to index 0.
                    intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                // The service steps through its own list only when that list is this one; a
                // service playing something else is not sent rewind or skip.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without the service only the highlighted row changes; the list is repainted
                    // so the selection shows.
                    playlist.previous();
                    RecyclerView.Adapter trackListAdapter = playlistView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter trackListAdapter = playlistView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The saved preference, not the playlist field, decides the toggle, so both
                // indicators agree with what the preferences store.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * The item id is the track index and the group id the action, as set by
     * onCreateTrackContextMenu. A -1 id, or a group not listed here, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean handled;
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // When settings are writable it goes straight to the storage step;
                        // otherwise the rationale opens the settings screen, and onActivityResult
                        // resumes from there.
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_FOR_RINGTONE, trackIndex);
                            break;
                        }
                        showWriteSettingsRationale(PERMISSION_FOR_RINGTONE, trackIndex);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
                            break;
                        }
                        showWriteSettingsRationale(PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_FOR_ALARM_SOUND, trackIndex);
                            break;
                        }
                        showWriteSettingsRationale(PERMISSION_FOR_ALARM_SOUND, trackIndex);
                    }
                    break;
                // Share formats the chosen row with formatNowPlaying and falls back to the app
                // name if that text is empty.
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                String nowPlayingText = formatNowPlaying(currentItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog, run by
                // showDialog, starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 11 and 12 differ only in the last flag: 11 passes true where 12 passes
                // false, both to startDownload and as the AUTOPLAY extra of the intent used when
                // the cache service is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true);
                            } else {
                                Intent cacheService = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", selectedItem.uri);
                                cacheService.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", true);
                                startService(cacheService);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, false);
                                break;
                            }
                            Intent cacheService = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheService.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", selectedItem.uri);
                            cacheService.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", false);
                            startService(cacheService);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen row.
                case 14:
                    playTrackAt(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service holds.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart: for the track the service is on, it seeks to 0 and zeros its cache
                // progress; for any other row only the cache progress is zeroed, which needs the
                // cache service. The list repaints only when something was done.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            update = true;
                        } else {
                            update = false;
                        }
                        if (update) {
                            RecyclerView.Adapter trackListAdapter = playlistView.getAdapter();
                            if (trackListAdapter != null) {
                                trackListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete uses the bound cache service directly or, without it, a DELETE intent
                // carrying the uri.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                                break;
                            }
                            Intent deleteCacheService = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteCacheService.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", selectedItem.uri);
                            startService(deleteCacheService);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group reports true, including ones where a check stopped any action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the controls stub, wires the buttons to onClick, restores dialog and refresh state,
     * then either asks the manager for the playlist or builds it directly from resources. Service
     * binding and receiver registration wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264023_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id its own root has.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton previous = (ImageButton) findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not change with its content, so adapter updates can skip
        // resizing it.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceHelper.getAppNameResId(this);
        }

        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // A request is made only while the manager is idle; otherwise only the menu flags are set
        // and, during an expansion, the progress is shown.
        if (!Audio264023_PlaylistManager.isLoadingOrExpanding(this)) {
            // first check if we have a playlist that is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264023_track_types, R.array.Audio264023_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // load the playlist from the persisted file. A max age of 0 means no expanding at all.
                long maxAgeMillis;
                // While track info is open or being fetched, the saved file is used whatever its
                // age. Otherwise files older than one day, 24 × 60 × 60 × 1000 = 86,400,000 ms,
                // may be expanded again.
                if (showingTrackInfo || (trackInfoItem != null)) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, so
                // the view fills without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio264023/playlist_746172_633959_264023";
                expander = expander.fromResources(this, R.array.Audio264023_track_files, R.array.Audio264023_track_titles,
                        R.array.Audio264023_track_descriptions, R.array.Audio264023_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, a fresh start works out expandability again, while a
            // recreation keeps the restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio264023_track_types, R.array.Audio264023_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio264023_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // set the volume control stream to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // save the current display rotation so we can tell when the orientation changes.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * The info dialog is created once and kept, and onPrepareDialog refills its view each time.
     * The retrieving dialog is removed after every use, so each request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the saved state records the dialog
                // as closed.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_RETRIEVING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the running fetch, forgets the item and removes
                // the dialog; with no task running, the dialog is left as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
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
     * Share either becomes a toolbar action with its icon or is removed. The refresh item is kept
     * only for expandable lists, and a progress asked for before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is reset here so showRefreshAction always works on the current menu.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the scroll position and expands the playlist again. Share prefers the prepared
     * service's now-playing text, adding the uri for remote tracks, then the activity's current
     * item, then the app name. The shuffle items return false, so the superclass sees them as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval;
        switch (item.getItemId()) {
            // Shows the no_current_track message and reports the item handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rval = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                rval = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rval = true;
                    break;
                }
                rval = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rval = true;
                    break;
                }
                rval = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rval = true;
                    break;
                }
                rval = false;
                break;
            case R.id.share: {
                String nowPlayingText = "";
                // The service text is used only once it is prepared; the no_track placeholder is
                // not shared as a title.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem selectedTrack = audioService.getCurrentItem();
                    if (selectedTrack != null && selectedTrack.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + selectedTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the activity's current item is shared if one is
                    // selected.
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }
                // Empty text at this point means neither source gave anything, so the share names
                // the app instead.
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId)) : nowPlayingText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                rval = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                rval = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                rval = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                rval = true;
                break;
            default:
                rval = false;
                break;
        }
        // The superclass is called only when no case above handled the item.
        return rval || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section shows only when its text is non-empty. For the retrieving
     * dialog it starts the fetch: Shoutcast metadata for live streams not recorded as empty, asset
     * info for bundled items, and loading by uri otherwise. The results replace the progress
     * dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing title shows the track_has_no_title text instead of hiding the
                        // title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // restore the saved scroll position once the text has been laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_RETRIEVING_TRACK_INFO: {
                // Copied into a final local so the callbacks still refer to this item after the
                // field is cleared.
                final AudioItem selectedItem = trackInfoItem;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // live radio shows the stream's Shoutcast metadata.
                        if (isHtmlChanged(selectedItem.uri)) {
                            trackInfoItem = selectedItem;
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                    showTrackInfo(selectedItem, metadata);
                                }
                            });
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{selectedItem.uri});
                        } else {
                            // The uri is recorded as giving nothing, so the dialog is shown at
                            // once without a Shoutcast section.
                            showTrackInfo(selectedItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        trackInfoItem = selectedItem;
                        TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                // Clears the in-progress markers before showing the result. A null
                                // result leaves title, album, artist and year empty, so only the
                                // description and the no-title text can appear.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                trackInfoTitle = trackInfo != null ? trackInfo.title : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = selectedItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Bundled items are opened from the app's assets, under the playlist
                        // folder when it is non-empty: folder "f" and uri "a.mp3" give "f/a.mp3".
                        if (selectedItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = selectedItem.uri;
                                String folderName = playlist.folder;
                                String path = folderName != null && !"".equals(folderName) ? folderName + "/" + filename : filename;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // An asset that cannot be opened still leads to the info dialog,
                                // showing just the title and description through
                                // applyShoutcastInfo with null.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                            applyShoutcastInfo(selectedItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither streams nor assets are read by uri in the
                            // background.
                            AsyncTrackInfoLoader metadataLoader = new AsyncTrackInfoLoader(trackInfoListener);
                            trackInfoTask = metadataLoader;
                            metadataLoader.execute(new String[]{selectedItem.uri});
                        }
                    }
                } else if (mainHandler != null) {
                    // With no item to fetch, the progress dialog is just removed.
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved modes; any mode
     * not listed falls back to the repeat-off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeSubmenu != null) {
            SubMenu shuffleMode = shuffleModeSubmenu.getSubMenu();
            if (shuffleMode != null) {
                MenuItem modeItem = shuffleMode.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeSubmenu != null) {
            SubMenu repeatMode = repeatModeSubmenu.getSubMenu();
            if (repeatMode != null) {
                Playlist.RepeatMode repeatState = getSavedRepeatMode();
                int repeatItemId;
                switch (repeatState) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMode.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant continues with setTrackAs for the track index saved earlier; a refusal or an empty
     * result does nothing. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionType, 1);
                }
                break;
            case PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionType, 2);
                }
                break;
            case PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * On return to an expandable list, status EXPANDED starts a new expansion and SAVED a reload
     * with a one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio264023_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // re-expand the playlist if it is older than a day.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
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

    /**
     * Writes the keys onCreate reads back. The dialog scroll is written only while the info dialog
     * shows; otherwise the key is missing and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reading the scroll from the live view keeps the user's position even if they scrolled
        // after the dialog opened.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player with a START intent and the cache service, and
     * registers the three receivers, then refreshes the seek bar. Each step is guarded, so a
     * second onStart without onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get the current player type.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.cynodex.laguostnarutonew.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver field doubles as the registered flag that onStop checks before
        // unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the position of a service bound earlier; before the connection the bar is simply
        // disabled.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services, unregisters the receivers, and forgets the views that
     * updateSeekBar and setTrackTitle look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // if we haven't had a chance to save it after expanding yet, do so now.
        if (playlistExpandable && !Audio264023_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled first so its background loop stops before the cache service is unbound.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinds even when only requested, since bindService has already been called and the
        // connection may still be pending.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next updateSeekBar and setTrackTitle find the views again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses any progress; a manager still expanding makes onCreate show it again after
        // recreation.
        hideRefreshAction();
    }

    /**
     * A swatch of -1 keeps the controls' background; the title text colour becomes the active
     * colour through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int titleTextColor) {
        if (vibrantSwatch != -1) {
            toolbarColor = vibrantSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone-set and error broadcasts of SetRingtoneService between onStart
     * and onStop.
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
     * Handles the manager's replies. A loaded or expanded list replaces the activity's playlist,
     * takes the saved modes, is synced with the service and shown. A list that could not be loaded
     * starts an expansion, and an expansion error ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlaying = true;
            String action = intent.getAction();
            if ("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared with the old list before it is replaced. A service with no list also
                // counts as playing, so it receives the new list below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio264023_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves everything unchanged, including the old list on
                // screen.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist field is assigned first because syncWithServicePlaylist
                    // compares the service's list with that field.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // save the state of the playlist.
                    savePlaylist();

                    // If the player service was playing the playlist we just loaded, then
                    // we need to associate the service with the newly loaded playlist.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // update the seekbar with the currently playing track.
                    updateSeekBar();
                    // A service paused on this list keeps the time label still.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            } else if ("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same wasPlaying test as for a loaded list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio264023_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // update the repeat and shuffle modes
                    refreshPlaylistView();
                    updateModeIndicators();

                    // set the updated playlist on the service if it was playing before.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Progress ends whether or not a playlist was available.
                hideRefreshAction();
            } else if ("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cynodex.laguostnarutonew.Audio264023.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING needs
                    // handling here, to end the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds some other list, so only this screen's
     * playback changes its controls. State changes set the buttons, blinking and title; position
     * changes move the bar; text changes set the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the action, so even errors from another list's playback leave this
            // title untouched.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.STATE");
                intent.getIntExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows pause and a zero position before playback has truly
                    // begun.
                    case Preparing:
                        // inform the user that something is happening.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already shows no_track, and the blinking
                    // label marks the stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // if the user stopped the player, we should update the status text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reloads the whole seek bar, which also restarts the one-second
                    // updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    // Paused is the only state that stops the blinking, so the label holds the
                    // pause position still.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        break;

                    default:
                        break;
                }

                // Rows repaint after each state change so per-track state in the list follows
                // playback.
                RecyclerView.Adapter trackListAdapter = playlistView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.notifyDataSetChanged();
                }
            } else if ("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are dropped while the seek bar is not resolved, as between
                // onStop and the next updateSeekBar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cynodex.laguostnarutonew.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the status text has been updated.
                String nowPlayingText = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a title that is not already no_track
                // is blanked instead of taking the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // just show no current track
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cynodex.laguostnarutonew.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // checks the cache state of every track against the files on disk and the service's playback
    final class TrackCacheTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the background loop reads the activity's fields
         * and calls isCachedFileAvailable through it.
         */
        Audio264023 activity;

        /**
         * For each track with a cache entry, it marks the entry unavailable when storage is not
         * ready or the file is gone, starts queued downloads when downloading is allowed, and sets
         * PLAYING or STREAMING entries that are not the service's current item to STOPPED. The
         * current item is then marked STREAMING, PLAYING or PAUSED. Without a service only
         * availability is checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once, as the main thread may replace or clear these while this runs.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService audioCacheService = activity.audioCacheService;
            boolean dataChanged;
            if (playlist != null && audioCacheService != null) {
                // Both settings are read once for the whole loop rather than per track.
                boolean storageReady = CacheSettings.isStorageAvailable();
                boolean networkEnabled = CacheSettings.isDownloadAllowed();
                if (audioService != null) {
                    boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays some other list, rows are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem servicePlaylistItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean currentItem = item.matches(servicePlaylistItem);
                            if (audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                // An entry marked available is corrected when storage is not ready
                                // or its file has vanished; a deleted file turns availability off
                                // and flags a repaint.
                                if (cacheItem.available && !(storageReady && activity.isCachedFileAvailable(audioUri))) {
                                    audioCacheService.setAvailable(audioUri, false);
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, and only for downloadable items that are not live
                                // streams.
                                if (networkEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !currentItem)) {
                                    // A playing or streaming entry that is no longer the service's
                                    // current item is reset, so an old track does not keep its
                                    // playing mark.
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current item's state is set even without a cache entry, and it
                            // counts as a change each time, so a playing or paused track always
                            // triggers a repaint.
                            if (isServicePlaylist && currentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only availability is corrected; playback states are left
                    // as stored.
                    int playlistLength = playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (audioCacheService.hasItem(audioUri)
                                    && audioCacheService.getItem(audioUri).available
                                    && !(storageReady && activity.isCachedFileAvailable(audioUri))) {
                                audioCacheService.setAvailable(audioUri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else {
                dataChanged = false;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread, so the adapter can be told about changes here.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // Repaints only when something changed, the task was not cancelled and the list view
            // exists.
            if (!isCancelled() && dataChanged && activity.playlistView != null) {
                RecyclerView.Adapter trackListAdapter = activity.playlistView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
