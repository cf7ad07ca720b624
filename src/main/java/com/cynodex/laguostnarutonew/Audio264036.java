/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle, repeat and a seek
 * bar, and drives playback through a bound AudioService. onCreate either builds the playlist from
 * array resources or asks Audio264036_PlaylistManager to load or expand it; the results come back
 * as broadcasts to PlaylistManagerReceiver, which installs the playlist, reconciles it with the
 * service and refreshes the adapter. onStart binds the audio and cache services and registers
 * three receivers, and onStop saves, unbinds and unregisters them, so every callback that touches
 * audioService or cacheService must allow for null. When the service connects, its playlist is
 * adopted if it matches the activity's list, and AudioServiceReceiver then keeps buttons, title
 * and seek bar in step with playback. Shuffle and repeat modes are kept in a shared preferences
 * file, and the track context menu starts ringtone saves, sharing, cache downloads and a track
 * info dialog whose data is fetched in the background.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * The activity is its own click listener for the control buttons and its own track click and track
 * menu listener; refreshList hands this instance to the TrackListAdapter in all three roles.
 */
public class Audio264036 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    // Constants
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Preference key for the repeat mode's enum name, written by setRepeatMode and parsed by
     * getRepeatMode with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle key for showingTrackInfo, saved in onSaveInstanceState so a recreated activity knows
     * the info dialog was open.
     */
    static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Bundle key under which the item still waiting for track info is parcelled; finding it on
     * restore makes onCreate load the playlist with a maximum age of 0.
     */
    static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle key for needRefreshAction, which decides whether onCreateOptionsMenu keeps the
     * refresh item.
     */
    static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Bundle key for progressStartPending, so a progress indicator requested before the menu
     * existed survives recreation.
     */
    static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * Bundle key for lastBadHtml, which keeps a live stream that returned no metadata from being
     * fetched again after rotation.
     */
    static final String LAST_HTML7_BAD = "LastBad7Html";

    /**
     * This key and the ones up to the scroll position save the track info dialog's text fields, so
     * onPrepareDialog can refill the dialog after recreation without fetching again.
     */
    static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    static final String TRACK_INFO_YEAR = "TrackInfoYear";

    static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle key for the vertical scroll offset of the track info dialog; it is saved only while
     * the dialog is showing.
     */
    static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for statusText; onCreate passes a restored value straight to setTrackTitle.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Bundle key for playlistExpandable, restored before onCreate decides whether to recompute it.
     */
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Extra that carries the track index in the play intents sent to the service, from both the
     * play button and playTrack.
     */
    private static final String EXTRA_TRACK_INDEX = "com.cynodex.laguostnarutonew.extra.TRACK_INDEX";

    /**
     * Every intent this class builds with this extra puts 0 in it.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.cynodex.laguostnarutonew.extra.PLAYER_TYPE";

    /**
     * Dialog id for the finished track info dialog, used with showDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Dialog id for the indeterminate progress dialog; preparing it is what starts the metadata
     * fetch.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Context menu group ids: onCreateTrackContextMenu puts the action in the group id and the
     * track index in the item id, and onContextItemSelected switches on the group.
     */
    private static final int MENU_DELETE_FROM_CACHE = 19;

    private static final int MENU_RESTART_TRACK = 18;

    // Activity Requests
    private static final int REQ_ALLOW_CHANGES = 50;

    // Permission Requests
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;

    /**
     * The three permission request codes are also stored in pendingPermissionIndex and select the
     * sound type: 1 gives TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3 TYPE_ALARM.
     */
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;

    private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

    /**
     * The group ids 1 to 3 share their values with the request codes above, but they travel
     * through the context menu, not the permission callback.
     */
    private static final int MENU_SET_AS_RINGTONE = 1;

    private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;

    private static final int MENU_SET_AS_ALARM_SOUND = 3;

    private static final int MENU_SHARE = 4;

    private static final int MENU_TRACK_INFO = 6;

    private static final int MENU_STOP_AFTER_PLAYING = 16;

    private static final int MENU_STOP_AFTER_CACHING = 17;

    private static final int MENU_PLAY_NOW = 14;

    private static final int MENU_PLAY_WHEN_CACHED = 15;

    private static final int MENU_CANCEL_CACHING = 13;

    private static final int MENU_START_CACHING = 11;

    private static final int MENU_START_AND_PLAY_CACHING = 12;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; passed to the playlist manager as the maximum
     * age of the saved playlist file.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECONDS = 86400000L;

    /**
     * -1 means not yet resolved; onCreate resolves it once, and it feeds the app-name fallback in
     * share texts.
     */
    int appNameResId = -1;

    private static boolean enabled = true;

    /**
     * The background task fetching data for the info dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about this
     * activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the pending permission request code (1 to 3), not a list index; -1 means no save is
     * pending, and every outcome of the permission flow resets it.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Holds the track index chosen in the context menu, which setAsSound later looks up in the
     * playlist; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;

    /**
     * Refreshed from podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView playlistView;

    /**
     * The list this activity shows; it can be replaced by the service's own playlist when they
     * match on connect, or by the playlist manager's current playlist on load and expand
     * broadcasts.
     */
    private Playlist playlist;

    /**
     * A single toast is reused, so a new message replaces the text of one already showing instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * True when Playlist.isExpandable reports the track resources need expanding; this switches
     * onCreate to the playlist manager and makes onRestart and onStop reload, expand or save.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or refreshList starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;

    /**
     * ARGB colour with alpha 0xdf over white; applyToolbarColors replaces both colours once the
     * theme or toolbar swatch is known.
     */
    private int activeColor = 0xdfffffff;

    private int inactiveColor = 0xdfffffff;

    /**
     * audioReceiver is initialized in onStart and receives broadcasts from the audio service, such as
     * state changes, position changes, etc.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Non-null exactly while registered: onStart registers it and onStop unregisters and clears
     * it.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set by onServiceConnected and cleared by onStop or a dropped connection.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind request is made and cleared only in onStop, so onStart does not bind a
     * second time while a request is outstanding.
     */
    private boolean serviceBinding = false;

    /**
     * Only cleared here, when the cache service disconnects.
     */
    private CacheStore cacheLoadTask;

    /**
     * onStart stores the return value of bindService here, so true means the bind was accepted,
     * before onServiceConnected has run.
     */
    private boolean cacheServiceBound;

    /**
     * These four flags gate both the context menu entries and the actions they trigger.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationSoundEnabled = true;

    private boolean alarmSoundEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Associated service, usually AudioService
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects and nulled on disconnect and in onStop; the cache
     * actions fall back to sending intents when it is null.
     */
    private AudioCacheService cacheService;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on the main thread once bindService succeeds; it wires the seek bar, then
        // reconciles the activity's playlist with whatever the service already holds.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Initialize seek bar status
            updateSeekBar();

            // A paused service makes the elapsed-time label blink, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Determine whether we need to immediately start a new playlist
            if (playlist != null && audioService != null) {
                // First fetch playlist back from audio service, if appropriate
                Playlist servicePlaylist = audioService.getPlaylist();

                // If no audio service playlist, set the new playlist on it
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every setPlaylist call in this class is followed by resumePosition = 0. Keep the
                    // two together when adding calls.
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false); // start only with explicit request
                } else if (playlist.matches(servicePlaylist)) {
                    // Initialize playlist to what audio service is playing (keep same track playing)
                    Audio264036.this.playlist = servicePlaylist;

                    // The service keeps its playlist object, and with it the current track and
                    // position, while autoplay is switched off.
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    // Show the service's playlist in the adapter
                    TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                    // The adapter is null until refreshList has run, which for an expandable
                    // playlist waits for the load broadcast.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Playback of track 0 requested before the service was available is started now
                // and done only once.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Indicators are refreshed after connecting, since the mode getters may fall back to
            // values from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; serviceBinding stays true, so onStart will not bind
        // again until onStop has reset both flags.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceBound = false;
        }
    };

    /**
     * Second connection, to the cache service; its connect handler starts a CacheSyncTask, so
     * cacheService must be set before the task is executed.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at this activity's own cache data file before anything
            // reads cache state for these tracks.
            cacheService.switchCache("Audio264036_cache.dat");
            // The task reads the playlist and both services through its activity field, so the
            // field is set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio264036.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            cacheServiceBound = false;
            // Cache actions from here on use intents to the cache service instead of direct calls.
            cacheService = null;

            if (cacheLoadTask != null) {
                cacheLoadTask = null;
            }
        }
    };

    /**
     * View references are looked up lazily; onStop nulls seekBar and trackTitleView so they are
     * found again after restart.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Also works as a flag: updateSeekBar sets the title from the service only while this is null,
     * which is why playTrack clears it.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Each tick flips the elapsed-time label between visible and invisible, so it flashes while
     * paused; stopping the timer can leave it hidden, which is why every stop() below is followed
     * by setting it VISIBLE.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (Audio264036.this.blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag is inverted after use, so successive ticks alternate: visible, hidden,
                // visible.
                Audio264036.this.blinkOn = !Audio264036.this.blinkOn;
            }
        }
    });

    /**
     * Read and flipped only by the blinker's runnable.
     */
    private boolean blinkOn = false;

    // Allows the service to run UI updates on UI thread when called back by service
    private final Handler uiHandler = new Handler();

    /**
     * Polls the service for its position once per second while playing, and schedules itself again
     * only while isPlaying is true, so the loop ends by itself when playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Continue to loop while we're playing music
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background colour from the toolbar swatch, also applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    private boolean showShareAction = true;

    /**
     * Menu item whose expandable action view shows loading progress; null until
     * onCreateOptionsMenu runs with needRefreshAction true, or when it removes the item.
     */
    private MenuItem refreshItem;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained = false;

    /**
     * Set when showRefreshAction is called before the refresh item exists; onCreateOptionsMenu
     * sees it and shows the progress then.
     */
    private boolean progressStartPending;

    /**
     * Decides whether the options menu keeps the refresh item; set for expandable playlists and
     * restored from the bundle.
     */
    private boolean needRefreshAction;

    /**
     * The last text passed to setTrackTitle; saved across recreation and compared to the no_track
     * string to tell a real track name from the placeholder.
     */
    private String statusText;

    /**
     * @return Text to be displayed for given track item
     */
    private String nowPlayingText(AudioItem item) {
        // Builds the name first and wraps it in the listening_to format at the end; for example
        // title "Song", artist "Band", empty album and year "1999" gives "Song (Band, 1999)", and
        // a remote item adds a space and its uri.
        String trackName = "";
        String fullTitle;
        if (item != null) {
            trackName = item.title;
            // Without a title the uri is the whole name; artist, album and year are ignored and
            // the uri is not added a second time.
            if (trackName == null || trackName.length() <= 0) {
                if (item.uri == null || item.uri.length() <= 0) {
                    trackName = "";
                } else {
                    trackName = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part lists only non-empty fields, comma-separated in the order
                // artist, album, year.
                if (haveArtist || haveAlbum || haveYear) {
                    fullTitle = trackName + " (";
                    if (haveArtist) {
                        fullTitle += artist;

                        if (haveAlbum) {
                            fullTitle += ", " + album;
                        }

                        if (haveYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        fullTitle += album;

                        if (haveYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        fullTitle += year;
                    }

                    fullTitle += ")";

                    trackName = fullTitle;
                }

                // Remote items carry their uri so a shared text points at the stream; a non-empty
                // name gets one space first.
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }

                    trackName += item.uri;
                }
            }
        }

        // A null item still produces the format string, with an empty name filled in.
        return this.getString(R.string.listening_to, trackName);
    }

    /**
     * Save selected item as ringtone, checking for needed permission
     */
    private void saveWithPermissionCheck(int permission, final int menuIndex) {
        // Both values are stored before any dialog or request, because the permission callback and
        // dialog handlers read them later instead of receiving them.
        pendingPermissionIndex = permission;
        pendingPermissionType = menuIndex;

        // Have permission, do the thing. Otherwise wait for callback
        // from permission check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons; only the positive one
                                // requests the permission, using the stored request code so
                                // onRequestPermissionsResult can map it back to a sound type.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Audio264036.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionIndex);
                                        return;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionIndex = -1;
                                        pendingPermissionType = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Backing out of the dialog clears the pending save just like the
                            // negative button.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionIndex = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionIndex
                );
            }
        } else {
            // Permission already held: the save happens at once, with the request code choosing
            // the sound type; an unknown code does nothing.
            switch (pendingPermissionIndex) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the immediate save so a later callback cannot repeat it.
            pendingPermissionIndex = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Ask the user to allow this app to modify system settings
     */
    private void requestSettingsPermission(int permission, final int menuIndex) {
        // The stored values survive the trip to the system screen; onActivityResult resumes with
        // them once the user comes back.
        pendingPermissionIndex = permission;
        pendingPermissionType = menuIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // This action string is the system settings screen where the user
                                // grants permission to modify system settings.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri opens that screen directly on this app's entry.
                                intent.setData(Uri.parse("package:com.cynodex.laguostnarutonew"));
                                Audio264036.this.startActivityForResult(intent, REQ_ALLOW_CHANGES);
                                return;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionIndex = -1;
                                pendingPermissionType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionIndex = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    private void loadPlaylist(long maxPlaylistAge) {
        // Asks the playlist manager to read the saved playlist file if it is not older than
        // maxPlaylistAge; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter leads to expandPlaylist.
        Intent loader = new Intent(
                "com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.action.LOAD", null,
                this, Audio264036_PlaylistManager.class);
        loader.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264036_playlist.json");
        loader.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        this.startService(loader);
    }

    /**
     * The info dialog's contents live in fields, so onPrepareDialog can fill the view and
     * onSaveInstanceState can save them across recreation.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoDescription;

    String trackInfoShoutcast;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; its scroll view supplies the saved
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * True from showTrackInfo until the dialog is confirmed or cancelled; onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched; non-null means a fetch is pending, and it is parcelled
     * on save so a recreated activity can resume it.
     */
    AudioItem trackInfoItem;

    /**
     * Uri of the last item shown without stream metadata; a live stream with this uri is shown
     * without a new network fetch.
     */
    volatile String lastBadHtml;

    /**
     * Also used to save and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * @param item           AudioItem for track
     * @param shoutcastData  Shoutcast data for the stream. May be null.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata shoutcastData) {
        // Clearing the task and item first means a save or cancel that happens from now on sees no
        // fetch pending; the UI part is posted through uiHandler so it runs on the main thread
        // whatever thread the listener calls from.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (uiHandler != null) {
            // Update the UI
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and drops it, so the next
                    // showDialog builds and prepares a fresh one, which starts a new fetch.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Populate title to include shoutcast data
                    if (shoutcastData != null && shoutcastData != ShoutcastMetadata.empty()) {
                        // With a song title the dialog title becomes the track title, a blank line
                        // and the stream's current song.
                        String crLf = System.getProperty("line.separator");
                        String songTitle = shoutcastData.getSongTitle();
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + crLf + crLf + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String shoutcastInfo = "";
                        // A non-zero status counts as online, zero as offline.
                        if (shoutcastData.status != 0) {
                            shoutcastInfo += Audio264036.this.getString(R.string.metadata_status_online);
                        } else {
                            shoutcastInfo += Audio264036.this.getString(R.string.metadata_status_offline);
                        }
                        shoutcastInfo += crLf;

                        // Current and unique listeners share one formatted line; peak, max and
                        // bitrate follow on their own lines, with no separator after the last.
                        shoutcastInfo += Audio264036.this.getString(
                                R.string.metadata_current_listeners,
                                shoutcastData.currentListeners, shoutcastData.uniqueListeners) + crLf;
                        shoutcastInfo += Audio264036.this.getString(R.string.metadata_peak_listeners, shoutcastData.peakListeners) + crLf;
                        shoutcastInfo += Audio264036.this.getString(R.string.metadata_max_listeners, shoutcastData.maxListeners) + crLf;
                        shoutcastInfo += Audio264036.this.getString(R.string.metadata_bitrate, shoutcastData.bitrate);
                        trackInfoShoutcast = shoutcastInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every track shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog runs inside
                    // that call and fills the view only when it is true.
                    Audio264036.this.showingTrackInfo = true;
                    Audio264036.this.showDialog(TRACK_INFO_DIALOG);

                    // Remembering a stream that returned no metadata makes the next info request
                    // for it skip the fetch.
                    if ((shoutcastData == null || shoutcastData == ShoutcastMetadata.empty()) && Audio264036.this.hasNewBadHtml(item.uri)) {
                        Audio264036.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // If lists are same order, keep the shuffled list
        if (playlist != null) {
            // The activity's list is reshuffled each time SHUFFLE is chosen, even if it was
            // already shuffled.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist can be a separate object from the activity's, so its mode is set
        // on its own.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is reshuffled only when there is no activity list or hasSameOrder
            // reports that their orders differ.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        // Stored as the enum's name in the shared file that getShuffleMode reads; commit writes
        // synchronously before returning.
        SharedPreferences prefs = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio264036.PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass a null message, so they change the mode without a toast; the indicator
        // buttons pass one.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; the other modes also reset the
     * drawable to the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, then the activity's playlist, then the indicator, then the
     * preference, so all places agree on the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Notify service of mode change
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Do the same internal to playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The drawable shows which repeat mode is on (a one-track icon for ONE_TRACK), and the tint
     * shows whether repeat is active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cl)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing this activity's playlist; a
        // service playing some other list leaves the play button visible here.
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return true if the given url has a file in the audio cache
     */
    private boolean isCachedFile(String url) {
        // Checks for a file on disk at the path the cache service assigns to the url, not only for
        // a cache entry.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * A null url counts as not new, so no fetch is started for it.
     */
    private boolean hasNewBadHtml(String newUrl) {
        return (newUrl != null && !newUrl.equals(lastBadHtml));
    }

    /**
     * Brings the service's playlist in line with the given playlist
     */
    private void inlineSetPlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while trying to keep the track the service is on;
        // callers assign it to the playlist field first, so the equality check below compares the
        // service's list with it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before any comparison the update makes.
                Playlist.prepareUpdate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // When the service's list differs from the new one and does not match it
                    // either, the service keeps its own list and nothing is set.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused unless it is -1 or points to a different item
                    // than the one the service is on; then the current item is searched in the new
                    // list by item and then by uri. For example, service index -1 with its current
                    // item at position 4 in the new list gives 4.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list is not applied, leaving its
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so the adapter can show
                // the right state.
                newPlaylist.state = audioService.getState();
            }
            // Reached also when the service has no playlist yet, which gives it the new list
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused, so repeated messages reuse one toast.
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
     * Yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative indices are ignored; valid ones start playback through playTrack.
     */
    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            analyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Names of the classes that count as this activity's parents, read from an array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Every entry uses its action as the group id and the track index as the item id; only valid
     * indices get a menu at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the index yields an item; the other entries
                // appear even without one.
                menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone settings
            if (ringtoneEnabled && hasPhoneService()) {
                // The ringtone entry also needs a device with a phone radio, as setAsSound checks
                // again.
                menu.add(MENU_SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(MENU_SET_AS_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(MENU_SET_AS_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // A remote file's cached copy: one entry downloads it while there is none, another deletes it.
            if (item != null && item.isDownloadable()) {
                // With no cache service bound the track counts as not saved, so the download entry
                // is offered.
                boolean saved = cacheService != null && cacheService.isSaved(item.uri);
                menu.add(saved ? MENU_DELETE_FROM_CACHE : MENU_START_AND_PLAY_CACHING, trackIndex, 0,
                        saved ? R.string.audio_context_menu_delete_download : R.string.audio_context_menu_download);
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Apply toolbar colors for AudioActivity icons we initialize here,
     * same as Toolbar itself
     */
    private void applyToolbarColors(int swatchPrimaryColor) {
        // Get base color then derive colors for currently active and inactive elements
        // on toolbar.
        if (swatchPrimaryColor == Color.WHITE) {
            // A white swatch means no usable colour: the toolbar theme's text colour is used
            // instead, and if the theme cannot be resolved the previous activeColor stays.
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            activeColor = swatchPrimaryColor;
        }

        // The inactive colour starts equal to the active one and is replaced by the theme's
        // secondary text colour derived from it when the theme resolves.
        inactiveColor = activeColor;
        int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeResourceId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themeContext, activeColor);
        }

        // Initialize the initial tint
        ImageView button = (ImageView) findViewById(R.id.play);
        // Play, pause, title, times, previous and next take the active colour; shuffle and repeat
        // start in the inactive colour until their update methods tint them by mode.
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    /**
     * Sets context item as the selected Ring/Notification/Sound
     * @param menuIndex index of context menu item selected
     * @param ringtoneType one of RingtoneManager.TYPE_RINGTONE, NOTIFICATION or ALARM
     */
    private void setAsSound(int menuIndex, int ringtoneType) {
        // Exit immediately if external storage not accessible
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio264036.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType))
                    , Toast.LENGTH_LONG).show();
            return;
        }

        // The checks run in order: mounted external storage, an item at the index, not a live
        // stream, and a phone radio when a ringtone is requested; then SetRingtoneService gets the
        // item, the playlist folder and the type.
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(menuIndex)) {
                item = playlist.getItem(menuIndex);
            }

            if (item != null) {

                // Live streams have no fixed file, so they cannot become a sound.
                if (item.type.isLiveStream()) {
                    // Don't set live streams as ringtone
                    Toast.makeText(Audio264036.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType))
                            , Toast.LENGTH_LONG).show();
                    return;
                }

                // Don't try to set ringtone without a call-capable device
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The work happens in the service, which reports back with the broadcasts
                // SetRingtoneReceiver listens for.
                Intent saveIntent = new Intent(Audio264036.this, SetRingtoneService.class);
                saveIntent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_ITEM", item);
                saveIntent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                saveIntent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(saveIntent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Only the system settings screen's request code is handled here; other codes go to the
     * superclass, which is also called after this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_ALLOW_CHANGES) {
            // With settings permission granted, the save continues to the storage permission step;
            // otherwise the pending save is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionIndex != -1 && pendingPermissionType != -1) {
                    saveWithPermissionCheck(pendingPermissionIndex, pendingPermissionType);
                }
            } else {
                pendingPermissionIndex = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's whole playlist to the service and asks it to play the
            // list's current index, or 0 with no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent targetIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist, play starts at index 0.
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    targetIntent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
                    targetIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(targetIntent);

                    analyticsEventName();
                    this.getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent targetIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(targetIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent targetIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(targetIntent);
                }
            } else if (id == R.id.prev) {
                // While the service is on this list, previous and next become service actions;
                // otherwise only the list's cursor moves, and the adapter is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent targetIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(targetIntent);
                } else if (playlist != null) {
                    // If not currently playing, just skip to previous track
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent targetIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(targetIntent);
                } else if (playlist != null) {
                    // If not currently playing, just skip to next track
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, and a toast names the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode nowRepeat = getRepeatMode();
                switch (nowRepeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu, not a menu resource id. The
        // switch below dispatches on the group id.
        int index = item.getItemId();
        // An item id of -1 carries no track, so such items go straight to the superclass.
        if (index != -1) {

            switch (item.getGroupId()) {
                case MENU_SET_AS_RINGTONE:
                    // Saving a sound needs two grants: permission to write system settings, and
                    // then storage permission inside saveWithPermissionCheck.
                    if (ringtoneEnabled) {
                        // Check if we need to request permissions to save the file.
                        if (canWriteSettings()) {
                            saveWithPermissionCheck(RINGTONE_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    return true;
                case MENU_SET_AS_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        // Check if we need to request permissions to save the file.
                        if (canWriteSettings()) {
                            saveWithPermissionCheck(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    return true;
                case MENU_SET_AS_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        // Check if we need to request permissions to save the file.
                        if (canWriteSettings()) {
                            saveWithPermissionCheck(ALARM_SOUND_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    return true;
                case MENU_SHARE:
                    // Share text comes from nowPlayingText, with the app name in the listening_to
                    // format as a fallback; a missing playlist or item shows a toast instead.
                    Intent sendIntent;
                    if (shareEnabled) {
                        AudioItem item1 = null;
                        if (playlist != null) {
                            item1 = playlist.getItem(index);

                            if (item1 != null) {
                                String nowPlaying = nowPlayingText(item1);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying =
                                            getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio264036.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(Audio264036.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                // Both branches only store the item and show the progress dialog; onPrepareDialog
                // decides how to fetch the data.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(index);

                        if (trackInfo != null) {

                            if (trackInfo.type.isLiveStream()) {
                                trackInfoItem = trackInfo;
                                showDialog(GETTING_TRACK_INFO_DIALOG);
                            } else {
                                trackInfoItem = trackInfo;
                                this.showDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    }
                    return true;
                // Live streams and items that are not downloadable are skipped; without a bound
                // cache service the request is sent as a DOWNLOAD intent with the AUTOPLAY extra.
                case MENU_START_CACHING:
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(index);
                        if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackInfo.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", trackInfo.uri);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                // Same as above, but with the autoplay extra false and false as the last argument
                // of the direct call.
                case MENU_START_AND_PLAY_CACHING:
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(index);
                        if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackInfo.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", trackInfo.uri);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs a bound cache service; there is no intent fallback here.
                case MENU_CANCEL_CACHING:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackInfo = playlist.getItem(index);
                        if (trackInfo != null) {
                            cacheService.cancelDownload(trackInfo.uri);
                        }
                    }
                    return true;
                case MENU_PLAY_NOW:
                    playTrack(index);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case MENU_PLAY_WHEN_CACHED:
                    playTrack(index);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;

                // Acts only when the chosen track is the current track of the list the service is
                // playing, and then sends the pause action with autoplay off.
                case MENU_STOP_AFTER_PLAYING:
                    if (audioService != null && playlist != null) {
                        boolean active = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (active) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false); // start only with explicit request
                            Intent targetIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(targetIntent);
                        }
                    }
                    return true;
                // Same check, but sends the stop action instead.
                case MENU_STOP_AFTER_CACHING:
                    if (audioService != null && playlist != null) {
                        boolean active = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (active) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false); // start only with explicit request
                            Intent targetIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(targetIntent);
                        }
                    }
                    return true;
                // A current track is also rewound with seekTo(0); for any track the cache's stored
                // progress for its uri is reset to 0, and the list is redrawn when that reset or
                // rewind happened.
                case MENU_RESTART_TRACK: {
                    // Restart track time at beginning
                    if (audioService != null && playlist != null) {
                        boolean cacheModified = false;
                        boolean active = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (active) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false); // Don't start play until user hits play

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            cacheModified = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                cacheModified = true;
                            }
                        }

                        if (cacheModified) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case MENU_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(index);
                        if (trackInfo != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackInfo.uri);
                            } else {
                                Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", trackInfo.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores dialog and refresh state from the bundle, then
     * obtains the playlist either from resources or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio264036_activity_title);

        // Inflate music control layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the layout has it, so layouts without some controls still
        // work.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Create the recycler view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that content changes do not resize it, avoiding extra
        // layout passes.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (appNameResId == -1) {
            appNameResId = ResourceHelper.getAppNameResId(this);
        }
        boolean showingTrack = false;
        if (savedInstanceState != null) {

            // Load item currently getting metadata
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // Restored before loading begins, so a stream without metadata is not fetched again.
            lastBadHtml = savedInstanceState.getString(LAST_HTML7_BAD);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // If we have an item pending track info at rotate, continue to load
            if (trackInfoItem != null) {
                // A pending track info item makes the playlist load below use a maximum age of 0.
                showingTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restore status text
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restoring the text also sets statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Show progress indicator for refresh action (may not be ready yet)
            progressStartPending = savedInstanceState.getBoolean(Audio264036.START_PROGRESS_WHEN_ACTION_READY);

            // Determines whether to show refresh action
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            // Do we have a playlist to get from the internet?
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Initialize the playlist
        pendingPlaylistRefresh = false;

        // If we are currently loading or expanding a playlist, let it continue
        if (!Audio264036_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determines whether this is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264036_track_types,
                    R.array.Audio264036_track_files);

            // An expandable playlist shows the refresh action and is loaded from the saved file,
            // which may in turn lead to an expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 when track info was pending or showing at save time; otherwise a saved
                // file up to one day old is accepted.
                loadPlaylist(showingTrack || showingTrackInfo ? 0 : MAX_PLAYLIST_AGE_MILLISECONDS);
            } else {
                // A non-expandable playlist is built directly from the files, titles, descriptions
                // and types arrays and shown at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.playlistId = "Audio264036/playlist_746172_633959_264036";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio264036_track_files,
                        R.array.Audio264036_track_titles,
                        R.array.Audio264036_track_descriptions,
                        R.array.Audio264036_track_types);
                // Shuffle and repeat come from the stored preferences, so a rebuilt list keeps the
                // user's modes.
                playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();

                // Recording the owner class lets the playlist be tied back to this activity.
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();

                // Show the playlist
                refreshList();
            }
        } else {
            // If we are expanding, restore view with a progress indicator
            if (savedInstanceState == null) {
                // On a fresh launch during a running load, only the flags are recomputed; a
                // restored instance keeps its saved ones.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio264036_track_types,
                        R.array.Audio264036_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Re-attach progress indicator to expand task
            if (Audio264036_PlaylistManager.isExpanding(this)) {
                // While the manager is expanding, the progress indicator is shown again, or
                // deferred until the menu exists.
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach ads to the content layout
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is recorded only if a display is returned.
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize indicator colors until palette updates them
        applyToolbarColors(Color.WHITE);
    }

    /**
     * The framework calls this once per id and reuses the dialog until removeDialog drops it;
     * onPrepareDialog then fills it on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info view is kept in a field because onPrepareDialog and onSaveInstanceState
            // read its children.
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio264036.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio264036.this.showingTrackInfo = false;
                            }

                        });

                dialog = builder.create();
                break;
            // Cancelling the progress dialog stops a running fetch and forgets the item; with no
            // task running, cancel only dismisses it.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio264036.this.trackInfoTask != null) {
                            Audio264036.this.trackInfoTask.cancel(true);
                            Audio264036.this.trackInfoTask = null;
                            Audio264036.this.trackInfoItem = null;
                            Audio264036.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar; the refresh item is kept only when
     * needRefreshAction is set, and a deferred progress start is replayed once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Do or don't show share action
        if (showShareAction) {
            // Setup action bar share action
            MenuItem item = menu.findItem(R.id.share);
            // Shown as an action with its own icon instead of in the overflow menu.
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show refresh action?
        if (needRefreshAction) {
            // Captured so showRefreshAction and hideRefreshAction can expand and collapse its
            // action view later.
            refreshItem = menu.findItem(R.id.refresh);

            // Show progress indicator if we have loading/expanding pending
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This superclass overload takes the inflater and a flag besides the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Any running fetch is cancelled and the item cleared so no result reaches the destroyed
     * activity; unbinding happens earlier, in onStop.
     */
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio264036.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items count as handled only with a playlist; otherwise the superclass gets
            // the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // With a prepared service the share text uses the service's title, unless it is the
            // no_track placeholder, plus the uri of a remote item; otherwise the activity's
            // current item is used, and an empty result falls back to the app name.
            case R.id.share:
                // Share action
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    // Append the stream url
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the list has a current index.
                    AudioItem item1 = playlist.getCurrentItem();

                    nowPlaying = nowPlayingText(item1);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");

                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so after switching mode the superclass is
            // also offered the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent targetIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(targetIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Anything not handled above goes to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The list position and player state are saved whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        // Reset here and set again only if a configuration change retains an instance.
        configRetained = false;
    }

    /**
     * Runs on every showDialog: the info dialog is filled from the fields, and the progress dialog
     * starts the fetch whose result calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section's heading, divider line and text are shown together only when its
                // field is non-empty, and hidden otherwise.
                if (showingTrackInfo) {
                    // Populate our layout with information
                    if (trackInfoView != null) {
                        TextView textView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // The same show-or-hide pattern repeats for artist, album, year, stream
                        // data and description.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Schedule the scroll after next layout
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling earlier would be limited by the old content
                                // height.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Read once into a final local so the listeners capture this item even if the
                // field changes.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch stream metadata over the network, unless this uri already
                    // returned none, in which case the dialog opens with the item's own data.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            });
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        // Read the track's own metadata
                        trackInfoItem = item;
                        // For non-live items the loaded info triggers showTrackInfo with the empty
                        // metadata object, so the dialog shows the item's title and description.
                        TrackInfoTask.Listener taskCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                showTrackInfo(item, ShoutcastMetadata.empty());
                            }
                        };

                        // Assets are opened as file descriptors from the app's assets, under the
                        // playlist folder when it is set.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String playlistFolder = playlist.folder;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    url = playlistFolder + "/" + url;
                                }

                                // For example, folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3".
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});

                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the dialog still opens with the item's own fields.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read by uri in the background.
                            AsyncTrackInfoLoader taskLoader = new AsyncTrackInfoLoader(taskCallback);
                            trackInfoTask = taskLoader;

                            taskLoader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item pending there is nothing to fetch, so the progress dialog is
                    // dismissed in a later message, after showDialog returns.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                Audio264036.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem selectMenuItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectMenuItem != null) {
                    selectMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Unknown repeat modes fall into the OFF case.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: // Default so fall through intended
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                }
                MenuItem selectMenuItem = repeatMenu.findItem(id);
                if (selectMenuItem != null) {
                    selectMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending save is cleared after every result, granted or not, and also for codes
        // handled by the superclass.
        pendingPermissionIndex = -1;
        pendingPermissionType = -1;
    }

    /**
     * On return to an expandable playlist: an expanded playlist is expanded again, a saved one is
     * reloaded if older than one day, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If playlist is expandable, expand it again.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // The status is asked of the playlist manager, not kept by this activity.
            PlaylistStatus playlistStatus = Audio264036_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload if older than one day
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECONDS);
            }
        }
    }

    /**
     * Only defers to the superclass; restoring happens in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The base activity calls this to set the layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The base activity's custom window colour handling is turned off here.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Marks that a configuration change is retaining state, until the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * This activity uses the toolbar and is not a detail screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Saves the dialog fields, the pending item, the refresh state and the status text; onCreate
     * reads each of them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending item is saved, so its absence on restore means no fetch was running.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_HTML7_BAD, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Get scroll position of text view
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog, so it is saved only while the dialog
            // is showing.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Saved so a progress start requested before the menu existed is replayed after
        // recreation.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the receivers; each step is guarded, so a second onStart
     * without onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the audio service if it is not running; the connection callback
        // finishes the setup.
        if (!serviceBound && !serviceBinding) {
            // Start and bind to audio service
            serviceBinding = true;
            Intent targetIntent = new Intent("com.cynodex.laguostnarutonew.audio.action.START",
                    null, this, AudioService.class);
            targetIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(targetIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The returned flag records whether the bind request was accepted.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a BroadcastReceiver for Audio intents
        if (audioReceiver == null) {
            // Playback state, position, track and error broadcasts from the service go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.ERROR");
            // The default category is added because the filter must list every category the
            // broadcasts carry.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register a BroadcastReceiver for ringtone setting intents
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService arrive here.
            IntentFilter filter = new IntentFilter("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a BroadcastReceiver for playlist intents
        if (playlistReceiver == null) {
            // The playlist manager's load, save, expand and error results for this activity's
            // playlist.
            IntentFilter filter = new IntentFilter("com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Sync the seek bar with the service state
        updateSeekBar();
    }

    /**
     * Stops background work and tears down what onStart set up, in the reverse kind of order, so
     * no callback reaches the stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable) {
            if (!Audio264036_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before its service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind that has not connected yet, and both flags reset so the
            // next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // Unregister BroadcastReceivers
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These references are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the progress indicator and clears any deferred start.
        hideRefreshAction();
    }

    /**
     * Asks the shared checker whether the parent is reachable with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264036_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called with the toolbar's colours; -1 as background means none is given, and only the
     * foreground colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The foreground colour drives the active and inactive tints.
        applyToolbarColors(foregroundColor);
    }

    /**
     * Looks up the label lazily; it is also the view the blinker toggles.
     */
    private void setCurrentTime(String trackTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(trackTime);
        }
    }

    /**
     * Moves the list's cursor first, then looks the item up through the adapter; without an
     * adapter or a service nothing plays, but the cursor has still moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // See if this is a valid track index
        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            // The service receives the whole list with autoplay off, then a play intent naming the
            // index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);

                Intent targetIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                targetIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                startService(targetIntent);

                // Initialize seek bar title as it becomes visible
                trackTitleView = null;

                // If the service is not bound yet, the play intent is reused to bind; the
                // connection callback then updates the seek bar.
                if (!Audio264036.this.serviceBound) {
                    Audio264036.this.serviceBinding = true;

                    // Bind to the service
                    bindService(targetIntent, Audio264036.this.serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    Audio264036.this.updateSeekBar();
                }
            }
        }
    }

    /**
     * Also records the text in statusText, even when the view cannot be found.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Get sound type for displaying to the user
     * @param ringtoneType one of RingtoneManager.TYPE_RINGTONE, NOTIFICATION or ALARM
     * @return name of sound type
     */
    private String getSoundTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Publishes a playlist descriptor with this activity's id, modes and owner as the manager's
     * current playlist, then asks it to expand the track arrays and save the result; the new list
     * comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio264036_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.playlistId = "Audio264036/playlist_746172_633959_264036";
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        // Stored before the intent is sent, so the manager finds it when handling EXPAND.
        Audio264036_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());


        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264036_track_files);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264036_track_titles);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264036_track_descriptions);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264036_track_types);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264036_playlist.json");
        // Makes the manager write the expanded list to the same file loadPlaylist reads.
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress now; PLAYLIST_EXPANDED or an ERROR_EXPANDING error hides it again.
        showRefreshAction();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, scrolls to the saved list
     * position, and may start playback when a refresh is pending.
     */
    private void refreshList() {
        // Initialize the recycler view
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264036));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the last viewed position
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The position comes from this activity's own preferences, a different file from
                // the shared one that holds the modes.
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start playing the latest playlist if we are not already playing it
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                // Play if stopped, or if paused on a different playlist
                boolean hasSameTracks = playlist.matches(audioService.getPlaylist());
                // Playback of track 0 starts when the service is stopped, or paused on a list that
                // does not match this one.
                if (audioService.isStopped() || (audioService.isPaused() && !hasSameTracks)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF; valueOf throws on a name that is not a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Get playlist repeat mode from preferences
        SharedPreferences prefs = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // Reached only when getSharedPreferences returns null; then the playlist, the service and
        // finally OFF are tried.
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        // Get playlist shuffle mode from preferences
        SharedPreferences prefs = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        }
        // Reached only without preferences; the playlist's mode wins over the service's.
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Preserve list position and other data
     */
    private void savePreferences() {
        // The first fully visible row is stored; -1, when no row is fully visible, becomes 0.
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == -1) {
                trackIndex = 0;
            }
            // Resume from last location in list, if we have it
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);

                    // Save the playlist's player state and current track
                    if (playlist != null) {
                        // The player state name and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's list matches this activity's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Do we have permission to change settings? For Pre-6.0 devices, the answer is yes.
     * Use 6.0 api to see if we have permission yet on 6.0+ devices.
     */
    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * @return true if the device we're running on has phone service
     */
    private boolean hasPhoneService() {
        // Without a telephony service the device is assumed to have phone service; with one,
        // PHONE_TYPE_NONE means a Wi-Fi only device.
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // no phone on WI-FI only devices
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    /**
     * Show progress indicator in toolbar, if available.
     */
    private void showRefreshAction() {
        // Without the menu item the request is deferred through progressStartPending.
        if (refreshItem != null) {
            refreshItem.expandActionView();
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Hide progress indicator in toolbar
     */
    private void hideRefreshAction() {
        // Clears the deferred flag even when there is no item to collapse.
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        progressStartPending = false;
    }

    /**
     * Sync up seekbar with audio service - used when we need to restore our UI
     * initial state
     */
    private void updateSeekBar() {
        // The seek bar is found again on each call; it is enabled only while the service plays
        // this activity's list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Initialize default visual state of seek bar
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // When the service is not prepared, the bar stays enabled but reset to 0.
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the service's duration, so progress uses the same units
                    // as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // Get the name of the current track
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Set initial track position, if is playing
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as total time.
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTime(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Schedule first seek update
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop, which stops itself once playback
                        // stops.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add listener to support scrubbing
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek; progress set by the loop and broadcasts also calls
                        // this and is ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                // Seeking needs this list to be the one playing, but the time
                                // label follows the drag in any case.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // User may have dragged to a new location so update time
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Initialize Play/Pause button state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Store playlist contents to json file
     */
    private void savePlaylist() {
        // Hands the playlist to the manager through its static current playlist, then asks it to
        // write the file loadPlaylist reads.
        Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.action.SAVE", null,
                this, Audio264036_PlaylistManager.class);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264036_playlist.json");
        // Set before starting the service so the SAVE handler finds this list.
        Audio264036_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Created by the cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Its receive method does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist: it unmarks files that are
     * unavailable, starts queued downloads, corrects play states, and reports whether anything
     * changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by the cache connection before execute; all inputs are read through it.
         */
        Audio264036 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Read once, as the main thread may replace or clear these while this runs.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService cacheService = activity.cacheService;
            boolean modified = false;
            if (playlist != null && cacheService != null) {
                // With storage unavailable every available entry is unmarked; with storage, only
                // entries whose file is gone.
                boolean deleteUnused = CacheSettings.isStorageAvailable();
                boolean startCaching = CacheSettings.isDownloadAllowed();

                // Scan through playlist to ensure queued items start caching and
                // any items marked as available really exist.
                if (audioService != null) {
                    // Play states are corrected only when the service is on this same list.
                    boolean isBrowsingCurrentList = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem;
                    // On another list the empty item is compared, and every state change for the
                    // current track is also guarded by isBrowsingCurrentList.
                    if (isBrowsingCurrentList) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = playlist.size();
                    // The loop checks for cancellation before each track, so onStop can end a long
                    // pass early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.uri;
                            boolean isMatched = item.matches(currentItem);
                            // Verify presence of any item that we think is available
                            if (cacheService.hasItem(url)) {
                                CacheItem trackItem = cacheService.getItem(url);
                                // Example: storage available and the file present keeps the mark;
                                // storage available and the file gone unmarks it.
                                if (trackItem.available && !(deleteUnused && activity.isCachedFile(url))) {
                                    // Marked available, but not usable from the cache
                                    cacheService.setAvailable(url, false);
                                    modified = true;
                                }

                                CacheItem.CacheState state = trackItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is a downloadable non-live file.
                                if (startCaching && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // This track is marked as playing or streaming, but that's not right
                                    if (!isBrowsingCurrentList || !isMatched) {
                                        // Entries marked playing or streaming that are not the
                                        // service's current item are set to STOPPED.
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Check the playing track for correctness of state.
                            if (isBrowsingCurrentList && isMatched) {
                                // The current track gets STREAMING or PLAYING while the service
                                // plays, PAUSED while it is paused, and no change when stopped.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the availability check runs.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.uri;
                            // Verify presence of any item that we think is available
                            if (cacheService.hasItem(url)) {
                                CacheItem trackItem = cacheService.getItem(url);
                                if (trackItem.available && !(deleteUnused && activity.isCachedFile(url))) {
                                    // Marked available, but not usable from the cache
                                    cacheService.setAvailable(url, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            }

            // The result is a boxed Boolean that onPostExecute unboxes.
            return new Boolean(modified);
        }

        /**
         * Runs on the main thread; the list is redrawn only if the pass changed something, was not
         * cancelled, and the view still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing is needed on cancel, because onPostExecute is skipped for a cancelled task.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's results: installs a loaded or expanded playlist, expands when
     * no saved file loads, and hides progress on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old activity list: true when the service has no list or was on
                // this one.
                final boolean setService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is taken from the manager's static field, with the stored modes
                // applied before anything else sees it.
                Playlist currentPlaylist = Audio264036_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is reconciled first, then the list and indicators are refreshed.
                    inlineSetPlaylist(playlist);

                    // Initialize the data store
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back, which refreshes the saved file.
                    savePlaylist();

                    // A service that had no list or this one receives the new list even if the
                    // reconciliation above kept the old one.
                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Now update values in service
                    updateSeekBar();
                    // After the seek bar update, a paused service on this list makes the time
                    // label blink again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Get the playlist from internet
                expandPlaylist();
            } else if ("com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expand path repeats the load steps without saving, because the expand
                // request already asked the manager to save, and then hides progress.
                final boolean setService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio264036_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    inlineSetPlaylist(playlist);

                    // Initialize the data store
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.cynodex.laguostnarutonew.Audio264036.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status comes as an enum name; valueOf throws on anything that is not a
                // PlaylistStatus constant.
                String errorCode = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    // Only ERROR_EXPANDING changes the UI, by hiding progress; other statuses are
                    // ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorCode);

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

    /**
     * Both ringtone results are received and ignored.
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

    /** Track time indicator flashes when paused */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service is playing this activity's list, so another
         * list's playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                // Show playing status
                if ("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED".equals(action)) {
                    // The state comes as an enum name; valueOf throws on a value that is not a
                    // PlaybackState name.
                    String newState = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                    switch (state) {
                        // Paused shows the play button and starts the label blinking.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        // Preparing shows the new track's title and the pause button, stops
                        // blinking and resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();

                                // Make sure currentTimeView is visible
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio264036.this.seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio264036.this.setCurrentTime("0:00");
                            break;
                        // Playing resyncs the seek bar, which restarts the progress loop, then
                        // stops blinking.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            // Show track position again
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();

                                // Make sure currentTimeView is visible
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Stopped resets the bar and time, shows the play button, and stops
                        // blinking.
                        case Stopped:
                            if (Audio264036.this.seekBar == null) {
                                Audio264036.this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
                            }
                            if (Audio264036.this.seekBar != null) {
                                Audio264036.this.seekBar.setProgress(0);
                            }
                            Audio264036.this.setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            // Show track position again
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();

                                // Make sure currentTimeView is visible
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the status text if it shows a real track
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // After this statusText is "", which is neither null nor no_track,
                                // so while stopped later now-playing texts are also turned into
                                // "".
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Update audio items in list
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    // The list is redrawn after any state change so rows show the new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED".equals(action)) {

                    // Update seek bar position
                    if (Audio264036.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.cynodex.laguostnarutonew.extra.SEEK_POSITION", 0);
                        Audio264036.this.seekBar.setProgress(seekPosition);
                        Audio264036.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string, which the stopped checks treat as
                    // no real track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        // If we're stopped, and the status text reflects a real track, ignore this
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // While stopped, a real track name already on screen is cleared rather
                            // than replaced.
                            nowPlaying = "";
                        }
                    }
                    // Show new track name
                    setTrackTitle(nowPlaying);
                } else if ("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.cynodex.laguostnarutonew.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title with its message; a null message leaves
                    // the title.
                    String errorMessage = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
