/*
 * Shows a list of audio tracks with player controls and drives playback through a bound audio
 * service, while a bound cache service records downloads, saved copies and per-track playback
 * state. The playlist is either built at once from resource arrays or, when Playlist.isExpandable
 * says so, loaded, expanded and saved by a separate playlist manager service that answers with
 * broadcasts. onStart binds both services and registers three receivers, and onStop undoes this,
 * so service references and looked-up views are checked for null throughout. Shuffle and repeat
 * modes live in shared preferences and are copied onto both this activity's playlist and the
 * service's.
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
import android.media.MediaMetadataRetriever;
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

public class Audio264037 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Request codes for the storage permission request, one per sound type. The same value waits
     * in pendingPermissionRequest while the write-settings screen or the rationale dialog is open,
     * and both onRequestPermissionsResult and requestStoragePermissionForSound map it back to a
     * RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_ALARM = 3;
    /**
     * Request code for the system screen that grants permission to modify system settings;
     * onActivityResult matches it and, if the permission is now held, resumes the pending sound
     * request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids. onCreateTrackContextMenu puts the action in the group id and the
     * track's list position in the item id, and onContextItemSelected switches on the group and
     * reads the position back from the item id, so every group value must differ from the others.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_ENQUEUE_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
    private static final int MENU_GROUP_STOP_PLAYBACK = 17;
    private static final int MENU_GROUP_CLEAR_TRACK = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;
    /**
     * Name of the shared preferences file holding the shuffle and repeat modes. The list index,
     * player state and current track keys go instead to getPreferences, the activity's own
     * preferences file.
     */
    private static final String PREFS_NAME = "com.cynodex.laguostnarutonew.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Keys written by savePreferences; refreshTrackList reads back only the list index, to restore
     * the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * One day, passed as the maximum age when the playlist is loaded from its file by onCreate or
     * onRestart.
     */
    private static final long DAY_IN_MILLISECONDS = 86400000L;
    private static boolean firstRun = true;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * for the tablet variant named below.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Keys for the instance state bundle. onSaveInstanceState writes them (the pending item only
     * when there is one, the scroll offset only while the info dialog shows) and onCreate reads
     * them back.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_PENDING = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * File names handed to other services: the playlist file to the playlist manager on load,
     * expand and save, and the cache name to the cache service through switchCache when it
     * connects.
     */
    private static final String FILENAME_PLAYLIST = "Audio264037_playlist.json";
    private static final String FILENAME_CACHE = "Audio264037_cache.dat";
    /**
     * Track details shown by dialog 2. setTrackInfo fills them for live streams and failed asset
     * reads, the tag listener in onPrepareDialog for other items; they are saved with the instance
     * state so the dialog can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is cleared when the
     * fetch ends, fails or is cancelled, and is saved in the instance state while set, so a
     * recreated activity that prepares dialog 3 again starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata request gave no data; setTrackInfo writes it and
     * isHtmlChanged compares against it, so a repeated request for that stream skips the fetch.
     * Volatile, so a value written on one thread is seen on others.
     */
    volatile String lastHtml;
    /**
     * Starting value of the text and accent colours until applyThemeColors sets them from the
     * theme.
     */
    private static final int TRANS_WHITE = -536870913;
    /**
     * Fixed settings of this screen. With SHOW_DESCRIPTIONS_IN_DIALOG true, the context menu
     * offers a track info item and onPrepareDialog loads details for dialog 3.
     */
    private static final boolean HANDLE_CUSTOM_WINDOW_COLOR = false;
    private static final boolean DETAIL_ACTIVITY = false;
    private static final String ANALYTICS_ACTIVITY_TITLE = "Audio";
    private static final boolean TOOLBAR_ENABLED = true;
    private static final PlayerType PLAY_TYPE_IN_CODE = PlayerType.STREAM;
    private static final boolean SHOW_DESCRIPTIONS_IN_DIALOG = true;
    private static final String TABLET_VARIANT = "material";
    /**
     * Resource id of the app name used in shared text when a track has no title; -1 means not
     * looked up yet, and onCreate fills it in.
     */
    int defaultTitleId = -1;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it decides whether onStop saves the playlist file and whether onRestart asks the manager for
     * its status.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first playlist to reach the list or the bound service starts playing track 0;
     * refreshTrackList and the audio service connection clear it after acting on it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configurationChanging;
    /**
     * The refresh action's menu item, kept only when needRefreshAction left it in the menu; while
     * it is null, spinner requests are remembered in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Pending permission request code and the list position of the track it is for; -1 in both
     * means nothing is pending. They carry the request across the settings screen or the
     * permission prompt and are reset once the request ends, whether granted, refused or
     * cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private CacheStore cacheHelper;
    /**
     * Starts with the value fixed in code and is replaced in onStart with the value from
     * PodcastPreferences.
     */
    private PlayerType playerType = PLAY_TYPE_IN_CODE;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so it is true from the bind request on, before the
     * connection callback has supplied audioCacheService.
     */
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheRefreshTask cacheTask;
    private Toast toast = null;
    private int defaultTextColor = TRANS_WHITE;
    private int accentColor = TRANS_WHITE;
    private int toolbarColor;
    /**
     * serviceBound turns true only in the connection callback, while serviceBindingStarted marks a
     * bind in flight; checking both keeps onStart from binding twice and lets onStop unbind a
     * connection that has not called back yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;
    /**
     * Which visibility the blink runnable applies next; it flips on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * run on the UI thread, where dialogs and views may be changed.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to the playback service. On connect it takes the service from the binder, brings
     * the seek bar up to date and reconciles playlists: a matching non-empty playlist in the
     * service replaces this activity's own object, an empty service receives this activity's
     * playlist, and a service holding some other playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {
            // The binder carries a reference to the service object itself, which is how the
            // service is reached here without any interface calls.
            Audio264037.this.audioService = (AudioService) ((ServiceBinder) binder)
                    .serviceRef.get();
            Audio264037.this.serviceBound = true;
            Audio264037.this.updateSeekBar();

            // Binding may complete while playback is already paused, so the paused blink is
            // started here as well as on a state broadcast.
            if (Audio264037.this.audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                if (Audio264037.this.blinkController != null) {
                    Audio264037.this.blinkController.start();
                }
            }
            if (Audio264037.this.playlist != null) {
                if (Audio264037.this.audioService != null) {

                    // Try to reuse the audio service's playlist
                    final Playlist servicePlaylist
                            = Audio264037.this.audioService.getPlaylist();
                    if ((servicePlaylist != null)
                            && (servicePlaylist.size() != 0)) {
                        // Adopting the very object the service plays from means index moves made
                        // by the service show directly in the list; the adapter is then pointed at
                        // that object.
                        if (Audio264037.this.playlist.matches(servicePlaylist)) {
                            // Use the same playlist object as the service.
                            Audio264037.this.playlist = servicePlaylist;

                            // resumePosition is cleared and auto play turned off whenever this
                            // class hands over or adopts a playlist, here as in playTrack and the
                            // pause and stop menu actions.
                            Audio264037.this.audioService.resumePosition = 0;
                            Audio264037.this.audioService.setAutoPlay(
                                    false);

                            // Refresh the track list so it uses the new
                            // playlist object
                            final TrackListAdapter adapter
                                    = (TrackListAdapter)Audio264037.this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The audio service has no playlist yet, so give it ours.
                        Audio264037.this.audioService.setPlaylist(
                                Audio264037.this.playlist);
                        Audio264037.this.audioService.resumePosition = 0;
                        Audio264037.this.audioService.setAutoPlay(
                                false);
                    }
                    // A refresh requested before the service existed is acted on now by starting
                    // the first track.
                    if (Audio264037.this.pendingPlaylistRefresh) {
                        Audio264037.this.playTrack(0);
                        Audio264037.this.pendingPlaylistRefresh = false;
                    }
                }
            }
            // Indicators are updated after connecting because getShuffleMode and getRepeatMode can
            // fall back on the service's values.
            Audio264037.this.updateShuffleIndicator(Audio264037.this.getShuffleMode());
            Audio264037.this.updateRepeatIndicator(Audio264037.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio264037.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it points the service at this screen's cache
     * file and only then starts a CacheRefreshTask, so the task reads the right cache; on
     * disconnect the references are dropped.
     */
    private ServiceConnection cacheServiceConnection
            = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {
            Audio264037.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
                    .serviceRef.get();
            Audio264037.this.cacheServiceBound = true;
            Audio264037.this.audioCacheService.switchCache(FILENAME_CACHE);
            // A new task per connection, since an AsyncTask instance can execute only once; onStop
            // cancels it.
            Audio264037.this.cacheTask = new CacheRefreshTask();
            Audio264037.this.cacheTask.activity = Audio264037.this;
            Audio264037.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio264037.this.cacheServiceBound = false;
            Audio264037.this.audioCacheService = null;
            Audio264037.this.cacheHelper = null;
        }
    };
    /**
     * Blinks the current time while playback is paused: each run shows or hides the text according
     * to blinkVisible and then flips the flag, so two runs make one on-off cycle. It does nothing
     * before the text view has been looked up.
     */
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (Audio264037.this.currentTimeText != null) {
                        if (Audio264037.this.blinkVisible) {
                            Audio264037.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        else {
                            Audio264037.this.currentTimeText.setVisibility(View.INVISIBLE);
                        }
                        Audio264037.this.blinkVisible = (!Audio264037.this.blinkVisible);
                    }
                }
            }
    );
    /**
     * Keeps the seek bar and current time text moving while the service plays. Each run reposts
     * itself one second later only while isPlaying is true, so the chain ends on pause or stop and
     * updateSeekBar starts it again; it also ends once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio264037.this.audioService != null) {
                if (Audio264037.this.seekBar != null) {

                    int position = Audio264037.this.audioService.getPosition();

                    // -1 means we're calling getCurrentPosition()during a seek.
                    if (position != -1) {
                        Audio264037.this.seekBar.setProgress(position);
                        Audio264037.this.setCurrentTimeText(
                                TimeFormatter.format(position));
                    }
                    else {
                        Audio264037.this.seekBar.setProgress(position);
                        Audio264037.this.setCurrentTimeText("0:00");
                    }
                    if (Audio264037.this.audioService.isPlaying()) {
                        // Posted on the seek bar view itself, so the delay is in milliseconds and
                        // the runnable runs on the UI thread.
                        Audio264037.this.seekBar.postDelayed(Audio264037.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the text shared for one track: the title, then any artist, album and year in
     * parentheses separated by commas, then the URI for remote items, all passed into the
     * listening_to string. For example title "Song", artist "A", no album, year "2001" gives "Song
     * (A, 2001)". An item with no title contributes only its URI and a null item an empty string,
     * but the listening_to string is applied in every case.
     */
    private String buildTrackTitle(final AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                trackTitle = title;

                // Artist, album, and year
                String artist = item.artist;
                if (artist == null) {
                    artist = "";
                }
                String album = item.album;
                if (album == null) {
                    album = "";
                }
                String year = item.year;
                if (year == null) {
                    year = "";
                }
                // Each part is shown only when non-empty, after null was mapped to an empty string
                // above.
                boolean showArtist = ((artist.length() > 0) ? true : false);
                boolean showAlbum = ((album.length() > 0) ? true : false);
                boolean showYear = ((year.length() > 0) ? true : false);
                // Only the first shown part goes without a leading comma: with no artist, album
                // "B" and year "1999" give " (B, 1999)".
                if (showArtist || showAlbum || showYear) {
                    trackTitle += " (";
                    if (showArtist) {
                        trackTitle += artist;
                        if (showAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (showYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (showAlbum) {
                        trackTitle += album;
                        if (showYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (showYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // Shareable URI
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0) ) {
                    trackTitle += item.uri;
                }
            }
        }
        String message
                = getString(R.string.listening_to, trackTitle);
        return message;
    }

    /**
     * Called by the adapter when a row is tapped. Negative positions, such as RecyclerView's
     * NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position >= 0) {
            playTrack(position);

            // Analytics
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one track. Every entry carries the track's position as its
     * item id and the action as its group, which onContextItemSelected reads back. Which entries
     * appear depends on the enabled flags, on telephony for ringtones and, for downloadable items,
     * on whether the cache service reports a saved copy.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {

                // Get the title of the track
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    if (SHOW_DESCRIPTIONS_IN_DIALOG) {
                        menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, 0,
                                R.string.audio_context_menu_track_info);
                    }
                }
                else {
                    // A valid index can still hold a null item; the menu then gets a generic
                    // header and no track info entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Set as ringtone
                if (this.ringtoneEnabled) {
                    // Devices whose phone type is none get no ringtone entry; setAsSound checks
                    // the same case again.
                    if (hasTelephony()) {
                        menu.add(MENU_GROUP_RINGTONE, position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }

                // Set as notification sound
                if (this.notificationEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                // Set as alarm sound
                if (this.alarmEnabled) {
                    menu.add(MENU_GROUP_ALARM, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                // Share
                if (this.shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }

                // A remote file's cached copy: downloaded while there is none, else deleted
                if ((item != null) && item.isDownloadable()) {
                    // While the cache service is not bound the item counts as not saved, so the
                    // download entry is offered.
                    final boolean saved = (this.audioCacheService != null) && this.audioCacheService.isSaved(item.uri);
                    menu.add(saved ? MENU_GROUP_DELETE_CACHED_FILE : MENU_GROUP_DOWNLOAD, position, 0,
                            saved ? R.string.audio_context_menu_delete_download : R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Audio264037.this.getString(R.string.Audio264037_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TITLE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return HANDLE_CUSTOM_WINDOW_COLOR;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return DETAIL_ACTIVITY;
    }

    /**
     * Delegates to the shared static checker with the tablet variant name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, TABLET_VARIANT);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return TOOLBAR_ENABLED;
    }

    /**
     * Handles the return from the system write-settings screen. When the permission is now held
     * and a sound request is pending, it moves on to the storage permission step with the saved
     * code and track position; otherwise the pending request is dropped. The base class is called
     * for every request code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // We have permission to modify the system settings.
                    if (this.pendingPermissionRequest != -1) {
                        if (this.pendingRingtoneType != -1) {
                            requestStoragePermissionForSound(
                                    this.pendingPermissionRequest,
                                    this.pendingRingtoneType);
                        }
                    }
                }
                else {
                    this.pendingPermissionRequest = -1;
                    this.pendingRingtoneType = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons by view id. Play, pause and stop send intents to the
     * service's own actions; previous and next move playback when the service plays this playlist
     * and otherwise only move the list's current index; shuffle toggles and repeat cycles the
     * saved mode.
     */
    @Override
    public final void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is given this playlist and its current index each time Play is
                    // pressed, so play starts from what the list shows as current; with no
                    // playlist the index sent is 0.
                    this.audioService.setPlaylist(
                            this.playlist);
                    this.audioService.resumePosition = 0;
                    // The intent names the service's own action and class, so startService
                    // delivers the command to the same service this activity is bound to.
                    final Intent playIntent = new Intent(
                            this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    final int trackIndex = (this.playlist != null)
                            ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(
                            "com.cynodex.laguostnarutonew.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent); // Play

                    // Analytics
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent pauseIntent = new Intent(
                            this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(
                            this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {

                // Decide whether to move the selection or playback
                if (isCurrentPlaylistPlaying()) {
                    final Intent prevIntent = new Intent(
                            this.audioService.getRewindAction(),
                            null, this, this.audioService.getClass());
                    startService(prevIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {

                // Decide whether to move the selection or playback
                if (isCurrentPlaylistPlaying()) {
                    final Intent nextIntent = new Intent(
                            this.audioService.getSkipAction(),
                            null, this, this.audioService.getClass());
                    startService(nextIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled, so the button turns shuffling
                // off in that case.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            Audio264037.this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            Audio264037.this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                Audio264037.this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                Audio264037.this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                Audio264037.this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen from a track's context menu. The item id is the track's position, as
     * set in onCreateTrackContextMenu, and the group id selects the action; a position of -1 or an
     * unknown group goes to the base class, whose result is returned.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {

                // Set as ringtone
                case MENU_GROUP_RINGTONE:
                    // Setting a sound takes two permission steps: write access to system settings
                    // first, asked through requestWriteSettingsPermission, then storage access
                    // through requestStoragePermissionForSound, which sets the sound once both are
                    // held.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(
                                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_RINGTONE,
                                    position);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_RINGTONE, position);
                        }
                    }
                    break;

                // Set as notification sound
                case MENU_GROUP_NOTIFICATION:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(
                                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_NOTIFICATION,
                                    position);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_NOTIFICATION,
                                    position);
                        }
                    }
                    break;

                // Set as alarm sound
                case MENU_GROUP_ALARM:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(
                                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_ALARM,
                                    position);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_ALARM,
                                    position);
                        }
                    }
                    break;

                // Share
                case MENU_GROUP_SHARE:
                    if (this.shareEnabled) {
                        // The intent stays null when there is no playlist or no item at the
                        // position, and then only the error toast is shown.
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {

                                // Include the track title in what we're sharing.
                                String message = buildTrackTitle(audioItem);
                                if (message.length() == 0) {

                                    // If the track doesn't have a title, we just use the app title.
                                    message = Audio264037.this.getString(R.string.listening_to,
                                            ResourceHelper.getAppName(Audio264037.this, Audio264037.this
                                                    .defaultTitleId));
                                }
                                intent = new Intent(
                                        Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Show track info
                case MENU_GROUP_SHOW_TRACK_INFO:
                    if (SHOW_DESCRIPTIONS_IN_DIALOG) {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                // The item must be stored before showDialog, because
                                // onPrepareDialog for dialog 3 reads it to start the fetch.
                                this.pendingTrackInfoItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // Play
                case MENU_GROUP_PLAY_TRACK:
                    playTrack(position);

                    // Analytics
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                // Enqueue
                case MENU_GROUP_ENQUEUE_TRACK:
                    playTrack(position);

                    // Analytics
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case MENU_GROUP_PAUSE_PLAYBACK:
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track; any other row leaves playback alone.
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            if (this.playlist.matches(this.audioService.getPlaylist())) {
                                if (this.playlist.isCurrentIndex(position)) {
                                    this.audioService.resumePosition = 0;
                                    this.audioService.setAutoPlay(
                                            false);
                                    final Intent pauseIntent = new Intent(
                                            this.audioService.getPauseAction(),
                                            null, this, this.audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                        }
                    }
                    break;

                // Stop
                case MENU_GROUP_STOP_PLAYBACK:
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            if (this.playlist.matches(this.audioService.getPlaylist())) {
                                if (this.playlist.isCurrentIndex(position)) {
                                    this.audioService.resumePosition = 0;
                                    this.audioService.setAutoPlay(
                                            false);
                                    final Intent stopIntent = new Intent(
                                            this.audioService.getStopAction(),
                                            null, this, this.audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                    break;

                // Reset progress
                case MENU_GROUP_CLEAR_TRACK:
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.matches(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(position)) {

                                // Stop playback
                                this.audioService.resumePosition = 0;
                                this.audioService.setAutoPlay(
                                        false);
                                this.audioService.seekTo(0);

                                // Update the database
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(
                                            this.playlist.getUri(position), 0);
                                }
                                changed = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(
                                        this.playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Download and play
                case MENU_GROUP_PLAY:
                    // Downloads a track and plays it when done. With the cache service bound the
                    // call goes to it directly; otherwise the same request is sent as an intent
                    // that starts the service. The third startDownload argument follows the
                    // AUTOPLAY extra of that intent, true here and false for a plain download.
                    // Live streams are never downloaded.
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri,
                                        false, true);
                            }
                            else {
                                final Intent downloadIntent = new Intent(
                                        "com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.cynodex.laguostnarutonew.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }

                            // Analytics
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Download without autoplay
                case MENU_GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri,
                                        false, false);
                            }
                            else {
                                final Intent downloadIntent = new Intent(
                                        "com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.cynodex.laguostnarutonew.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancel pending download
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null) {
                        if (this.audioCacheService != null) {
                            final AudioItem audioItem
                                    = this.playlist.getItem(position);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Delete cached file
                case MENU_GROUP_DELETE_CACHED_FILE:
                    // Removes the saved copy, directly through the bound cache service or with a
                    // DELETE intent when it is not bound.
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(
                                        audioItem.uri);
                            }
                            else {
                                final Intent downloadIntent = new Intent(
                                        "com.cynodex.laguostnarutonew.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.cynodex.laguostnarutonew.extra.FROM_URI", audioItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen: inflates the player controls, wires the buttons, prepares the track
     * list, restores saved state and then chooses where the playlist comes from. The playlist is
     * either built here from resources or arrives later through PlaylistManagerReceiver when the
     * manager loads or expands it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio264037_activity_title);

        // Show the player controls
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflating yields no view the stub is hidden; the buttons looked up below are then
            // null and their listeners are skipped.
            final View inflatedView = stub.inflate();
            if (inflatedView != null) {
                // Success
            }
            else {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize the player control buttons
        if (this.playButton == null) {
            this.playButton
                    = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton
                    = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton
                = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton
                = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the list view
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so updates need no
        // full relayout.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.defaultTitleId == -1) {
            this.defaultTitleId = ResourceHelper.getAppNameResId(this);
        }

        // Track info
        boolean gettingTrackInfo = false;
        // Restores track info and refresh state. gettingTrackInfo becomes true when a fetch was
        // pending or the info dialog was showing, which later selects a zero age limit for the
        // playlist load.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(
                    KEY_SHOWING_TRACK_INFO);
            this.lastHtml = savedInstanceState.getString(
                    KEY_LAST_HTML);
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    KEY_TRACK_INFO_PENDING);
            gettingTrackInfo = (this.pendingTrackInfoItem != null)
                    ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString(
                    KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(
                    KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(
                    KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(
                    KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(
                    KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(
                    KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(
                    KEY_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored status line is shown again at once.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(
                    KEY_START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(
                    KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(
                    KEY_IS_PLAYLIST_EXPANDABLE);
        }

        // Refresh the list view
        this.pendingPlaylistRefresh = false;
        // When the manager is idle, the playlist comes either from the manager's file or from
        // resources built here. When it is busy, its broadcast will deliver the playlist, so no
        // request is started.
        if (! Audio264037_PlaylistManager.isLoadingOrExpanding(this)) {

            // The playlist manager service isn't loading or expanding.
            this.playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio264037_track_types,
                    R.array.Audio264037_track_files);
            if (this.playlistExpandable) {

                // Load the playlist from the playlist manager; it's only
                // expanded when the user taps the refresh button.
                this.needRefreshAction = true;
                // Sends a maximum age of 0 while track info is showing or being fetched, and of
                // one day otherwise.
                loadPlaylistFromFile(((this.showingTrackInfo || gettingTrackInfo)
                        ? 0 : DAY_IN_MILLISECONDS));
            }
            else {

                // Expand the playlist.
                final Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                // The same playlist id is used in expandPlaylist.
                expander.playlistId = "Audio264037/playlist_746172_633959_264037";
                // Builds the playlist from four parallel resource arrays of files, titles,
                // descriptions and types, with the saved shuffle and repeat modes, and shows it at
                // once without the manager.
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio264037_track_files,
                        R.array.Audio264037_track_titles,
                        R.array.Audio264037_track_descriptions,
                        R.array.Audio264037_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else {

            // Playlist manager is loading or expanding.
            if (savedInstanceState == null) {
                // Computed only on a fresh start; after recreation the restored flags are kept.
                this.playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio264037_track_types,
                        R.array.Audio264037_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows the spinner; if the menu does not exist yet, the request
            // waits in startProgressWhenReady.
            if (Audio264037_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the screen rotation
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Kept in lastRotation; the display may be null, in which case the field stays -1.
            this.lastRotation = display.getRotation();
        }

        // Obtain a theme color and apply it
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows a track's details from the trackInfo fields, filled
     * each time in onPrepareDialog, and 3 is the progress dialog shown while those details are
     * fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                final LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills its views and onSaveInstanceState
                // reads its scroll offset.
                this.trackInfoView = trackInfoInflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog,
                                                      final int id) {
                                Audio264037.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                Audio264037.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the fetch and clears both
                                // the task and the pending item, so preparing dialog 3 again does
                                // not restart it; removeDialog makes the next showDialog(3) build
                                // a fresh dialog.
                                if (Audio264037.this.trackInfoTask != null) {
                                    Audio264037.this.trackInfoTask.cancel(true);

                                    // Don't retry the same item later.
                                    Audio264037.this.trackInfoTask = null;
                                    Audio264037.this.pendingTrackInfoItem = null;
                                    Audio264037.this.removeDialog(
                                            3);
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

    /**
     * Inflates the options menu. The share item is pinned to the action bar or removed, and the
     * refresh item is kept only when the playlist can be expanded, in which case a spinner request
     * made before the menu existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOnActionBar) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // startProgressWhenReady was set by showRefreshSpinner while refreshMenuItem was still
            // null.
            if (this.startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends with the base class's three-argument overload, which receives the window colour
        // flag.
        return super.onCreateOptionsMenu(inflater, menu,
                HANDLE_CUSTOM_WINDOW_COLOR);
    }

    /**
     * Cancels a running track info fetch and drops the pending item and the service reference once
     * the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != this.trackInfoTask) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position and starts an expansion; share
     * builds text from what plays now or else from the list's current track; the mode items set
     * shuffle or repeat without a toast. Items not marked handled go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // Refresh
            case R.id.refresh:
                // The list position is saved first, since the expanded playlist rebuilds the list
                // and refreshTrackList scrolls back to the saved index.
                savePreferences();
                expandPlaylist();

                // Analytics
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share
            case R.id.share:
                Intent intent = null;
                String msg = "";
                // With a prepared track in the service, its now-playing text is used unless it is
                // empty or the no_track text, and a remote track's URI is appended after a space.
                if ((this.audioService != null) && this.audioService.isPrepared()) {

                    // We're playing something.
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && ! trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem item2 = this.audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isRemote())){
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item2.uri;
                    }
                }
                else if (this.playlist != null) {
                    // An index of -1 means no current track, so no track text is built.
                    if (this.playlist.getCurrentIndex() != -1) {
                        final AudioItem audioItem = this.playlist.getCurrentItem();

                        // Include the track title in what we're sharing.
                        msg = buildTrackTitle(audioItem);
                    }
                }
                // Falls back to the app name when no track text was found.
                if (msg.length() == 0) {

                    // If the track doesn't have a title, we just use the app title.
                    msg = getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, this.defaultTitleId));
                }
                intent = new Intent(
                        Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;

            // Turn on shuffle mode
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Turn off shuffle mode
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat the current song
            case R.id.repeat_mode_single:
                // The repeat entries are marked handled only when a playlist exists.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Repeat all songs
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Turn off repeating
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Go to the currently playing track
            case R.id.goto_current_track:
                // Only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stop
            case R.id.stop:
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(
                            this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Pass on to the app
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position, player state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        this.configurationChanging = false;
    }

    /**
     * Fills the dialogs just before they show. For dialog 2, each of artist, album, year, stream
     * details and description shows its heading, divider and text only when its text is non-empty
     * and hides all three with GONE otherwise. For dialog 3 it starts the fetch for
     * pendingTrackInfoItem, choosing the method by the kind of item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView textView = (TextView)this.trackInfoView.findViewById(
                            R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        if ((this.trackInfoTitle != null)
                                && (this.trackInfoTitle.length() > 0)) {
                            textView.setText(this.trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null)
                            && (this.trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null)
                            && (this.trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null)
                            && (this.trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast details
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null)
                            && (this.trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null)
                            && (this.trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable, so it
                                // runs after the dialog's views are laid out; it is 0 for new info
                                // and the saved value after recreation.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, Audio264037.this.trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            if (SHOW_DESCRIPTIONS_IN_DIALOG) {
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    // Live streams take their details from a status page: a fetch starts only when
                    // the stream's URI differs from lastHtml, and otherwise the dialog opens at
                    // once with empty metadata. Other items read embedded tags, either from an
                    // asset or from a file or stream by URI.
                    if (item.type.isLiveStream()) {
                        if (this.isHtmlChanged(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            // A status page that could not be had or read gives null metadata,
                            // which setTrackInfo treats the same as no data.
                            final MetadataFetchTask.Listener htmlListener = new MetadataFetchTask.Listener() {
                                @Override
                                public final void onMetadataLoaded(final ShoutcastMetadata result) {
                                    ShoutcastMetadata metadata = null;
                                    // A null or empty result is passed on as null, which
                                    // setTrackInfo handles like empty metadata.
                                    if (result != null) {
                                        metadata = result;
                                        if (metadata == ShoutcastMetadata.empty()) {
                                            metadata = null;
                                        }
                                    }
                                    Audio264037.this.setTrackInfo(item, metadata);
                                }
                            };
                            final MetadataFetchTask htmlFetchTask = new MetadataFetchTask(
                                    htmlListener);
                            // Stored so cancelling the progress dialog or destroying the activity
                            // can cancel it.
                            this.trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{item.uri});
                        }
                        else {

                            // Use the cached Shoutcast metadata
                            this.setTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else {
                        this.pendingTrackInfoItem = item;
                        final TrackInfoTask.Listener assetInfoListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoLoaded(
                                    final TrackInfo metadata) {
                                // The work is posted to the main-thread handler, so dialogs and
                                // fields change on the UI thread whichever thread delivers the
                                // result.
                                if (Audio264037.this.handler != null) {
                                    Audio264037.this.handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    Audio264037.this.removeDialog(3);
                                                    Audio264037.this.pendingTrackInfoItem = null;
                                                    if (metadata != null) {
                                                        String artist
                                                                = metadata.artist;
                                                        // Null tags become empty strings so onPrepareDialog
                                                        // hides those sections.
                                                        Audio264037.this.trackInfoArtist  = ((artist != null) ? artist : "");
                                                        String album = metadata.album;
                                                        Audio264037.this.trackInfoAlbum = ((album != null) ? album : "");
                                                        String year = metadata.year;
                                                        Audio264037.this.trackInfoYear = ((year != null) ? year : "");
                                                        // The year falls back to the date tag only when no
                                                        // year tag was found: year null and date "2001-05"
                                                        // give "2001-05", while year "2001" stays "2001".
                                                        String yearOnly = Audio264037.this.trackInfoYear;
                                                        final String date = metadata.date;
                                                        if (date != null) {
                                                            if (yearOnly.length() == 0) {
                                                                yearOnly = date;
                                                            }
                                                        }
                                                        Audio264037.this.trackInfoYear = yearOnly;
                                                    }
                                                    else {
                                                        Audio264037.this.trackInfoArtist = "";
                                                        Audio264037.this.trackInfoAlbum = "";
                                                        Audio264037.this.trackInfoYear = "";
                                                    }
                                                    // Title and description always come from the
                                                    // playlist item, not from the tags.
                                                    Audio264037.this.trackInfoTitle = item.title;
                                                    Audio264037.this.trackInfoDescription
                                                            = item.description;
                                                    Audio264037.this.trackInfoScrollY = 0;
                                                    Audio264037.this.showingTrackInfo = true;
                                                    Audio264037.this.showDialog(2);
                                                }
                                            }
                                    );
                                }
                            }
                        };
                        if (! item.isAsset()) {
                            // Use the file or stream's embedded metadata.
                            final AsyncTrackInfoLoader trackInfoLoader
                                    = new AsyncTrackInfoLoader(assetInfoListener);
                            this.trackInfoTask = trackInfoLoader;
                            trackInfoLoader.execute(new String[]{
                                    item.uri});
                        }
                        else {
                            // This must be an embedded file. We need
                            // to know the offset and length.
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoListener);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                // Asset paths are prefixed with the playlist's folder when it is
                                // set: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                                // or empty folder leaves the URI as is.
                                final String dataDir = this.playlist.folder;
                                if ((dataDir != null) && !"".equals(dataDir)) {
                                    fileName = dataDir + "/" + fileName;
                                }
                                final AssetFileDescriptor assetFd = getAssets().openFd(
                                        fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                            }
                            catch (final IOException exception) {
                                // If the asset cannot be opened the fetch is abandoned, and the
                                // dialog opens with only the item's own title and description.
                                exception.printStackTrace();

                                // Don't retry the same item later.
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    Audio264037.this.removeDialog(3);
                                                    Audio264037.this.setTrackInfo(item,
                                                            ShoutcastMetadata.empty());
                                                }
                                            }
                                    );
                                }
                            }
                        }
                    }
                }
                else if (this.handler != null) {
                    this.handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Audio264037.this.removeDialog(3);
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the saved modes each time the menu
     * is about to show; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Shuffle
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int idToSelect = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem menuItem = subMenu.findItem(idToSelect);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int idToSelect = 0;
                switch (repeatMode) {
                    case OFF:
                        idToSelect = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        idToSelect = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        idToSelect = R.id.repeat_mode_all;
                        break;

                    default:
                        idToSelect = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(idToSelect);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer. For the three sound codes a grant sets the pending
     * track as the matching sound type, and a refusal or cancel does nothing; other codes go to
     * the base class. The pending code and position are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission requested and granted.
                    setAsSound(this.pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(this.pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(this.pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, asks the manager's saved status what to do on return: EXPANDED
     * expands again, SAVED reloads the file with a one-day age limit, and any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Audio264037_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromFile(DAY_IN_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState ) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Retain the custom non configuration instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info and refresh state for onCreate. The dialog's scroll offset is read live
     * only while the info dialog shows; otherwise the scroll key is not written and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(
                    KEY_TRACK_INFO_PENDING, this.pendingTrackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_HTML, this.lastHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y,
                            this.trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        savedInstanceState.putBoolean(KEY_IS_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds to the playback and cache services and registers the three broadcast receivers, each
     * only once thanks to its flag or null check, then brings the seek bar up to date. onStop
     * undoes all of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (! this.serviceBound) {
            if (! this.serviceBindingStarted) {

                // Bind to the service so we can get the results.
                this.serviceBindingStarted = true;
                // The bind intent carries the service's start action and a player type of 0;
                // BIND_AUTO_CREATE creates the service if it is not running.
                final Intent audioServiceIntent = new Intent(
                        "com.cynodex.laguostnarutonew.audio.action.START",
                        null, this, AudioService.class);
                audioServiceIntent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE",
                        0);
                bindService(audioServiceIntent, this.audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        if (! this.cacheServiceBound) {
            // bindService's return value is kept, so a failed bind leaves the flag false and the
            // next onStart tries again.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register receivers so we'll know when the service is broadcasting.
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track changes and errors,
            // handled by AudioServiceReceiver.
            final IntentFilter filter
                    = new IntentFilter("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Success and error results from the ringtone service.
            final IntentFilter filter = new IntentFilter(
                    "com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Results from the playlist manager, handled by PlaylistManagerReceiver.
            final IntentFilter filter = new IntentFilter(
                    "com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Start the status updater.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops the title and seek
     * bar views. audioService itself is kept until onDestroy, while audioCacheService is cleared
     * here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (! Audio264037_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still in flight is unbound too, so a connection callback cannot arrive after the
        // activity stopped.
        if (this.serviceBound || this.serviceBindingStarted) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindingStarted = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        this.audioCacheService = null;
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Clearing trackTitleText makes the next updateSeekBar fetch the now-playing text again,
        // and clearing seekBar ends the progress updater's chain.
        this.trackTitleText = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Called with the toolbar's colour once it is known; -1 leaves the controls' background
     * unchanged, while the theme value is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int theme) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(theme);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Also keeps the text in statusText, which is saved in the instance state and compared by the
     * receivers against no_track. The view is looked up lazily because onStop and playTrack clear
     * the reference.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    private void setCurrentTimeText(final String currentTimeString) {
        if (this.currentTimeText == null) {
            this.currentTimeText
                    = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(currentTimeString);
        }
    }

    private void setTotalTimeText(final String totalTimeString) {
        if (this.totalTimeText == null) {
            this.totalTimeText
                    = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(totalTimeString);
        }
    }

    /**
     * The playlist is handed to the manager through its static setLoadedPlaylist before the SAVE
     * intent starts it; the intent itself carries only the file name.
     */
    private void savePlaylistFile() {
        final Intent saveIntent = new Intent(
                "com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.action.SAVE", null, this,
                Audio264037_PlaylistManager.class);
        saveIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
                FILENAME_PLAYLIST);
        Audio264037_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Makes position the current index, then, if the adapter has an item there and a service
     * reference exists, hands the playlist to the service and starts it at that index. Without an
     * adapter item or service only the index changes. Binding is started again if the connection
     * has not called back yet, and the seek bar is updated otherwise.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final AudioItem audioItem;
        final TrackListAdapter adapter = (TrackListAdapter)this.trackList.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(position);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                this.audioService.setAutoPlay(false);
                final Intent playIntent = new Intent(
                        this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                playIntent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX",
                        position);
                startService(playIntent); // Play
                // Clearing the title view reference makes updateSeekBar refresh the title from the
                // service.
                this.trackTitleText = null;
                if (! this.serviceBound) {
                    this.serviceBindingStarted = true;
                    bindService(playIntent, this.audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else {

                    // Start the status updater.
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastHtml: with lastHtml "a", "b" gives true,
     * "a" gives false and null gives false.
     */
    private boolean isHtmlChanged(final String html) {
        return (html != null) && ! html.equals(this.lastHtml);
    }

    /**
     * True when the cache service is bound, the URI is non-empty and the file at the service's
     * path for it exists on disk.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        String ringtoneTypeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(
                        R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Asks the playlist manager to load the playlist file, passing the maximum age in
     * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts.
     */
    private void loadPlaylistFromFile(final long maxAgeMillis) {

        // Specify the filename and the maximum metadata age
        final Intent loadIntent = new Intent(
                "com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.action.LOAD",
                null, this, Audio264037_PlaylistManager.class);
        loadIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
                FILENAME_PLAYLIST);
        loadIntent.putExtra(
                "com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save it
     * afterwards. A playlist built here with the saved modes and this class as owner is handed
     * over first through setLoadedPlaylist; the spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio264037_PlaylistManager.class);
        final Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio264037/playlist_746172_633959_264037";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        final Playlist expandedPlaylist = expander.build();
        Audio264037_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
        expandIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio264037_track_files);
        expandIntent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio264037_track_titles);
        expandIntent.putExtra(
                "com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio264037_track_descriptions);
        expandIntent.putExtra(
                "com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264037_track_types);
        expandIntent.putExtra(
                "com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME",
                FILENAME_PLAYLIST);
        expandIntent.putExtra(
                "com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and scrolls to
     * the saved list index. If a refresh is pending and a service reference exists, track 0 starts
     * when the service is stopped, or when it is paused on some other playlist; a service paused
     * on this playlist keeps its place.
     */
    private void refreshTrackList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new TrackListAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio264037));
            }
            else {
                final TrackListAdapter adapter = (TrackListAdapter)this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Restore the list position
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingPlaylistRefresh && (this.playlist != null) && (this.audioService != null)) {
                final boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrack(0);
                }
                this.pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Looks up the seek bar and enables it only while the service plays from this playlist. For a
     * prepared track it sets the range to the duration, shows position and total time, starts the
     * progress updater when playing and refreshes the title if the view was dropped; an unprepared
     * track shows progress 0. The listener is attached again on each call.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)findViewById(
                R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null)
                    && (isCurrentPlaylistPlaying())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The range is the service's duration, so positions from getPosition map
                    // straight onto the bar.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleText == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    // A position of -1 is shown as 0 and "0:00"; a duration of -1 likewise shows
                    // "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format((position)));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format((duration)));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    // Audio isn't prepared yet.
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only changes made by the user seek, so the updater's own
                                // setProgress calls never feed back into the service.
                                if (fromUser) {
                                    if (Audio264037.this.audioService != null) {
                                        if (Audio264037.this.isCurrentPlaylistPlaying()) {
                                            // Seek to the desired position.
                                            Audio264037.this.audioService.seekTo(progress);
                                        }

                                        // Update the display.
                                        Audio264037.this.setCurrentTimeText(
                                                TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(final SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(final SeekBar seekBar) {}
                        }
                );
                // Play and pause follow isPlaying here, and updatePlayPauseButtons again requires
                // this playlist.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Finishes a track info request for a live stream, or for an asset that could not be opened.
     * It clears the task and pending item at once and posts the rest to the main thread: remove
     * the progress dialog, fill the trackInfo fields and show dialog 2.
     */
    private void setTrackInfo(final AudioItem item,
                              final ShoutcastMetadata info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Audio264037.this.removeDialog(3);

                            // Title
                            final String lineSeparator
                                    = System.getProperty("line.separator");
                            // With real metadata the song title goes under the item title after
                            // two line separators, so "Radio" playing "Tune" shows "Radio", a
                            // blank line and "Tune"; an empty song title leaves just "Radio". The
                            // stream details become five lines: online or offline by a non-zero
                            // status, current and unique listeners, peak, maximum and bitrate.
                            if ((info != null) && (info != ShoutcastMetadata.empty())) {
                                if (info.getSongTitle().length() > 0) {
                                    Audio264037.this.trackInfoTitle
                                            = item.title
                                            + lineSeparator
                                            + lineSeparator
                                            + info.getSongTitle();
                                }
                                else {
                                    Audio264037.this.trackInfoTitle
                                            = item.title;
                                }

                                // Shoutcast page
                                Audio264037.this.trackInfoShoutcast = ""
                                        + ((info.status != 0) ?
                                        getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + lineSeparator
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSeparator
                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSeparator
                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSeparator
                                        + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                            }
                            else {
                                Audio264037.this.trackInfoTitle = item.title;
                                Audio264037.this.trackInfoShoutcast = "";
                            }

                            // Artist
                            Audio264037.this.trackInfoArtist = "";

                            // Album
                            Audio264037.this.trackInfoAlbum = "";

                            // Date
                            Audio264037.this.trackInfoYear = "";

                            // Description
                            Audio264037.this.trackInfoDescription
                                    = item.description;

                            // Show the dialog box
                            Audio264037.this.trackInfoScrollY = 0;
                            Audio264037.this.showingTrackInfo = true;
                            Audio264037.this.showDialog(2);
                            // The URI is remembered only when no metadata came back, so a repeat
                            // request for the same stream opens the dialog without fetching; a
                            // successful fetch leaves lastHtml alone and the next request fetches
                            // again.
                            if ((info == null || info == ShoutcastMetadata.empty()) && isHtmlChanged(item.uri)) {
                                Audio264037.this.lastHtml = item.uri;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Lets the service use a newly loaded playlist without losing its place. A service with no
     * playlist simply receives it. If the service holds something not equal to this activity's
     * playlist, that must match the loaded playlist or nothing changes; the service's current
     * track is then looked up in the loaded playlist. When the service had a playlist, its
     * playback state is copied onto the loaded one before the handover.
     */
    private void usePlaylistInService(final Playlist loadedPlaylist) {
        if ((this.audioService != null) && (loadedPlaylist != null)) {
            final Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareUpdate();
                if (! currentPlaylist.isEqualTo(this.playlist)) {
                    if (! currentPlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // Match the service's current track with its position in the new playlist.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item there is its current
                    // item; otherwise the item is searched for, first as an item and then by URI.
                    // Example: index 3 holds a different track and the current item sits at 5 in
                    // the loaded list, so index 5 is set. Only an index that isValidIndex accepts
                    // is set.
                    if ((trackIndex == -1)
                            || ! AudioItem.areSame(currentPlaylist.getItem(trackIndex),
                            this.audioService.getCurrentItem())) {
                        final AudioItem serviceAudioItem = this.audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            trackIndex = loadedPlaylist.indexOf(serviceAudioItem);
                            if (trackIndex == -1) {
                                // Fall back to matching the URI
                                trackIndex = loadedPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                loadedPlaylist.state = this.audioService.getState();
            }

            // Let the audio service use this playlist
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((this.audioService != null)
                && (this.playlist != null)
                && (this.playlist.matches(this.audioService.getPlaylist())));
    }

    /**
     * Sets the control colours. A value other than -1 is used directly as the text colour; -1
     * takes the text colour of the toolbar theme attribute when it resolves. The accent, used by
     * the shuffle and repeat indicators, is the theme's secondary text colour, or the text colour
     * if the attribute does not resolve.
     */
    private void applyThemeColors(final int theme) {
        if (theme != -1) {
            this.defaultTextColor = theme;
        }
        else {
            final int resId
                    = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.defaultTextColor
                        = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }

        // Obtain an accent color and apply it
        this.accentColor = this.defaultTextColor;
        final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, resId), this.defaultTextColor);
        }

        // Playback buttons
        final ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.defaultTextColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage
                = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.defaultTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Track title
        final TextView titleText
                = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.defaultTextColor);
        }

        // Current time
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.defaultTextColor);
        }

        // Previous track
        final ImageView prevImage
                = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.defaultTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Next track
        final ImageView nextImage
                = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.defaultTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Shuffle
        final ImageView shuffleImage
                = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Repeat
        final ImageView repeatImage
                = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Total time
        TextView durationText
                = (TextView)findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(this.defaultTextColor);
        }
    }

    /**
     * Reads the shuffle mode from shared preferences, defaulting to SEQUENTIAL when none is saved;
     * the stored string must be a ShuffleMode name, since Enum.valueOf throws on any other. The
     * playlist, the service and SEQUENTIAL are the fallbacks, in that order, used only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final String modeString = settings.getString(
                    PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode for the repeat mode, with OFF as the default and last
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final String modeString = settings.getString(
                    REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, and with a playlist
     * also its state name and current index. commit writes synchronously, so the values are stored
     * before this method returns.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int listIndex
                    = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences settings
                    = Audio264037.this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                                this.playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK,
                                this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below Android 6.0 no special grant exists, so writing system settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        ? Settings.System.canWrite(this)
                : true);
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view; without the item yet,
     * the request is remembered and onCreateOptionsMenu carries it out.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and drops any remembered request.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Second step of setting a sound. The code and track position are stored first, so they
     * survive the rationale dialog and the system permission prompt. Without storage permission it
     * shows the rationale or asks at once, and onRequestPermissionsResult finishes the job; with
     * permission it sets the sound now and clears the pending values.
     */
    private void requestStoragePermissionForSound(final int requestCode, final int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // Explain why the permission is needed before asking for it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio264037.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio264037.this.pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio264037.this.pendingPermissionRequest = -1;
                                        Audio264037.this.pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                Audio264037.this.pendingPermissionRequest = -1;
                                Audio264037.this.pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                // The answer arrives in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * First step of setting a sound when system settings cannot be written yet. After the user
     * agrees, the system screen opens for this package and onActivityResult continues with
     * REQUEST_WRITE_SETTINGS; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.cynodex.laguostnarutonew"));
                                Audio264037.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio264037.this.pendingPermissionRequest = -1;
                                Audio264037.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio264037.this.pendingPermissionRequest = -1;
                        Audio264037.this.pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Final step: checks that external storage is mounted, that the position holds an item, that
     * it is not a live stream and, for ringtones, that the device has telephony, showing a toast
     * when a check fails. Otherwise the ringtone service does the work in the background, given
     * the item, the playlist's folder and the RingtoneManager type.
     */
    private void setAsSound(final int position,
                            final int ringtoneType) {
        final String storageState
                = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused with the
                    // sound type named in the toast.
                    if (audioItem.type.isLiveStream()) {
                        final String ringtoneTypeName = getSoundTypeName(ringtoneType);
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if ((! hasTelephony())
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        final Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {

                        // Set the ringtone in the background
                        final Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra(
                                "com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra(
                                "com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            final String ringtoneTypeName = getSoundTypeName(ringtoneType);
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * True unless the telephony manager reports a phone type of none; with no manager available
     * the device counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager manager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Shows an OK and Cancel dialog with one listener for both buttons, which tells them apart by
     * the which argument; cancelling the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies a shuffle mode to this playlist, to the service's playlist, to the indicator and to
     * the saved preference, then shows the message when non-empty. A null message, as from the
     * options menu, shows nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {

        // Update the current list, if available
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Update the service
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {

            // Update the service playlist. When music was playing,
            // the two objects may be different.
            servicePlaylist.shuffleMode = mode;

            // Only shuffle the service playlist if it isn't the same object.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The test is on order, so a separate service object whose order already matches
                // this playlist is left as it is; with no playlist here the service's list is
                // always shuffled.
                if ((this.playlist != null)
                        ? ! servicePlaylist.hasSameOrder(this.playlist)
                        : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        // Save the setting
        final SharedPreferences settings
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        // Show a prompt
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, updates the indicator, saves the
     * preference and shows a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {

        // Update the service and the playlist
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // Update the indicator
        updateRepeatIndicator(mode);

        // Save the setting
        final SharedPreferences settings
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        // Show a prompt
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * SHUFFLE only re-tints the current icon with the text colour; SEQUENTIAL or any other mode
     * restores the plain shuffle icon tinted with the accent colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleImage
                = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleImage.setColorFilter(this.defaultTextColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending with the
     * text colour; OFF shows the repeat icon in the accent colour. In ALL_TRACKS the second
     * setColorFilter replaces the first.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatImage
                = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(this.defaultTextColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatImage.setColorFilter(this.defaultTextColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while the service plays this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {

        // Only the current playlist can be playing
        final boolean playlistPlaying
                = isPlaying && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playlistPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playlistPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queueing behind it.
     * Empty or null messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "",
                            Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED swap in the manager's playlist while
     * keeping the saved shuffle and repeat modes, NOT_LOADED starts an expansion, and an
     * ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service should switch to the loaded playlist when it has none
                // or is already using this activity's playlist.
                final boolean audioPlayerIsNotNull
                        = (Audio264037.this.audioService != null);
                // Decided before the swap, against the old playlist: true when a service reference
                // exists and the service either has no playlist or holds one matching this
                // activity's.
                final boolean serviceUsesThisPlaylist
                        = audioPlayerIsNotNull && (
                        (Audio264037.this.audioService.getPlaylist()
                                != null)
                                ? Audio264037.this.audioService.getPlaylist()
                                .matches(Audio264037.this.playlist)
                                : true);
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist
                        = Audio264037_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio264037.this.playlist = loadedPlaylist;
                    // The saved modes win over those stored with the loaded playlist.
                    Audio264037.this.playlist.repeatMode = oldRepeatMode;
                    Audio264037.this.playlist
                            .shuffleMode = oldShuffleMode;
                    Audio264037.this.usePlaylistInService(Audio264037.this.playlist);
                    Audio264037.this.refreshTrackList();
                    Audio264037.this
                            .updateShuffleIndicator(getShuffleMode());
                    Audio264037.this
                            .updateRepeatIndicator(getRepeatMode());
                    // Saved again right after loading, so the file carries the modes applied
                    // above.
                    Audio264037.this.savePlaylistFile();
                    if (serviceUsesThisPlaylist) {
                        Audio264037.this
                                .audioService.setPlaylist(Audio264037.this.playlist);
                        Audio264037.this.audioService.resumePosition = 0;
                    }
                    Audio264037.this.updateSeekBar();
                    // Restarts the paused blink if the service is paused on the new playlist.
                    if ((Audio264037.this.audioService != null)
                            && Audio264037.this.isCurrentPlaylistPlaying()) {
                        if (Audio264037.this.audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (Audio264037.this.blinkController != null) {
                                Audio264037.this.blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // We need to expand the playlist.
                Audio264037.this.expandPlaylist();
            }
            else if ("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                final boolean audioPlayerIsNotNull
                        = (Audio264037.this.audioService != null);
                final boolean serviceUsesThisPlaylist
                        = audioPlayerIsNotNull && (
                        (Audio264037.this.audioService.getPlaylist()
                                != null)
                                ? Audio264037.this.audioService.getPlaylist()
                                .matches(Audio264037.this.playlist)
                                : true);
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist loadedPlaylist
                        = Audio264037_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio264037.this.playlist = loadedPlaylist;
                    Audio264037.this.playlist.repeatMode = oldRepeatMode;
                    Audio264037.this.playlist
                            .shuffleMode = oldShuffleMode;
                    Audio264037.this.usePlaylistInService(Audio264037.this.playlist);
                    Audio264037.this.refreshTrackList();
                    Audio264037.this.updateShuffleIndicator(getShuffleMode());
                    Audio264037.this.updateRepeatIndicator(getRepeatMode());
                    if (serviceUsesThisPlaylist) {
                        Audio264037.this
                                .audioService.setPlaylist(Audio264037.this.playlist);
                        Audio264037.this.audioService.resumePosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist was delivered.
                Audio264037.this.hideRefreshSpinner();
            }
            else if ("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.cynodex.laguostnarutonew.Audio264037.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra(
                        "com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name, since Enum.valueOf throws on
                    // any other; statuses other than ERROR_EXPANDING need no reaction here.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:

                            Audio264037.this.hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the player controls from playback broadcasts, but only while the service's playlist
     * matches this one; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio264037.this.isCurrentPlaylistPlaying()) {
                if ("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED".equals(action)) {
                    final String extraState = intent.getStringExtra(
                            "com.cynodex.laguostnarutonew.extra.STATE");
                    intent.getIntExtra(
                            "com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState, since Enum.valueOf throws
                    // otherwise.
                    final AudioService.PlaybackState state
                            = AudioService.PlaybackState.valueOf(extraState);
                    // Preparing shows the new title, pause and a reset time; Stopped resets the
                    // time, shows play and clears any title other than no_track; Paused shows play
                    // and starts blinking; Playing restarts the seek bar updates and stops
                    // blinking. Blinking stops only once the time view has been looked up.
                    switch (state) {
                        case Preparing:
                            if (Audio264037.this.audioService != null) {
                                setTrackTitle(Audio264037.this.audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (Audio264037.this.blinkController != null) {
                                if (Audio264037.this.currentTimeText != null) {
                                    Audio264037.this.blinkController.stop();
                                    Audio264037.this.currentTimeText.setVisibility(View.VISIBLE);
                                }
                            }
                            if (Audio264037.this.seekBar != null) {
                                Audio264037.this.seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (Audio264037.this.seekBar == null) {
                                Audio264037.this.seekBar = (SeekBar)findViewById(
                                        R.id.seekbar);
                            }
                            if (Audio264037.this.seekBar != null) {
                                Audio264037.this.seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            Audio264037.this.updatePlayPauseButtons(false);
                            if (Audio264037.this.blinkController != null) {
                                if (Audio264037.this.currentTimeText != null) {
                                    Audio264037.this.blinkController.stop();
                                    Audio264037.this.currentTimeText.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((Audio264037.this.statusText != null)
                                    && (! Audio264037.this.statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            Audio264037.this.updatePlayPauseButtons(false);
                            if (Audio264037.this.blinkController != null) {

                                // Blink
                                Audio264037.this.blinkController.start();
                            }
                            break;

                        case Playing:
                            Audio264037.this.updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (Audio264037.this.blinkController != null) {
                                if (Audio264037.this.currentTimeText
                                        != null) {
                                    Audio264037.this
                                            .blinkController.stop();
                                    Audio264037.this.currentTimeText
                                            .setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                    }

                    // After any state change the list redraws so rows reflect the new playback
                    // state.
                    final RecyclerView.Adapter adapter
                            = Audio264037.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position comes from the broadcast, 0 when absent, and is ignored while
                    // the seek bar view is not looked up.
                    if (Audio264037.this.seekBar != null) {
                        final int position = intent.getIntExtra(
                                "com.cynodex.laguostnarutonew.extra.SEEK_POSITION", 0);
                        Audio264037.this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format((position)));
                    }
                }
                else if ("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra(
                            "com.cynodex.laguostnarutonew.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the service is stopped, any other
                    // incoming text is blanked when the title shown is set and differs from
                    // no_track, and shown otherwise.
                    if ((trackTitle == null)
                            || (trackTitle.length() == 0)) {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if ((Audio264037.this.audioService != null)
                            && (Audio264037.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((Audio264037.this.statusText != null)
                                && (! Audio264037.this.statusText.equals(getString(R.string.no_track)))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.cynodex.laguostnarutonew.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra(
                            "com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Errors replace the title line; a broadcast without a message changes
                        // nothing.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the device
     * and the player. For each track with a cache entry it marks saved copies unavailable when
     * CacheSettings.isStorageAvailable is false or the file is gone, starts queued downloads when
     * allowed and resets out-of-date PLAYING or STREAMING states to STOPPED; then it sets the
     * current track's state from the service. A true result makes onPostExecute redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask<Object,Object,Object> {
        /**
         * Set by the creator before execute; the task reads the activity's fields from the
         * background thread.
         */
        Audio264037 activity;

        @Override
        protected final Object doInBackground(final Object... notUsed) {
            // Read once, as the main thread may replace or clear these while this runs.
            AudioService audioService = this.activity.audioService;
            AudioCacheService audioCacheService = this.activity.audioCacheService;
            boolean changed = false;
            if ((this.activity.playlist != null) && (audioCacheService != null)) {
                // Both settings are read once for the whole pass.
                final boolean autoDelete = CacheSettings.isStorageAvailable();
                final boolean autoQueue = CacheSettings.isDownloadAllowed();
                if (audioService != null) {
                    final boolean isCurrentPlaylist
                            = this.activity.playlist.matches(audioService.getPlaylist());
                    // When the service holds another playlist, entries are compared against
                    // AudioItem.empty() rather than the service's item.
                    final AudioItem serviceAudioItem = (isCurrentPlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty());
                    // The playlist reference and size are taken once, so the loop walks one list
                    // even if the main thread assigns a new playlist meanwhile.
                    final Playlist snapshot = this.activity.playlist;
                    final int itemCount = snapshot.size();
                    // Stops between items once cancelled, which onStop does.
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        final AudioItem nextItem = snapshot.getItem(i);
                        if (nextItem != null) {
                            final String uri = nextItem.uri;
                            final boolean matchesNext = nextItem.matches(serviceAudioItem);
                            if (audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem
                                        = audioCacheService.getItem(uri);
                                // A copy marked available stays so only while storage is available
                                // and its file still exists on disk.
                                if (cacheItem.available) {
                                    if (! autoDelete) {
                                        audioCacheService.setAvailable(uri,false);
                                        changed = true;
                                    }
                                    else {
                                        if (! this.activity.isCachedFileAvailable(uri)) {
                                            audioCacheService.setAvailable(uri,false);
                                            changed = true;
                                        }
                                    }
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED entry starts downloading only when downloads are
                                // allowed and the item is downloadable and not a live stream.
                                if (autoQueue && (status == CacheItem.CacheState.QUEUED)) {
                                    if (nextItem.isDownloadable()) {
                                        if (! nextItem.type.isLiveStream()) {
                                            audioCacheService.startDownload(nextItem.uri,
                                                    false, false);
                                        }
                                    }
                                }
                                else {
                                    // PLAYING or STREAMING on a track the service is not on is out
                                    // of date and becomes STOPPED: track 2 still marked PLAYING
                                    // while the service is on track 4 is reset.
                                    if ((status == CacheItem.CacheState.PLAYING)
                                            || (status == CacheItem.CacheState.STREAMING)) {
                                        if ((! isCurrentPlaylist) || (! matchesNext)) {
                                            audioCacheService
                                                    .setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track then gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; this runs even for tracks without a
                            // cache entry.
                            if (isCurrentPlaylist) {
                                if (matchesNext) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService
                                                    .setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        }
                                        else {
                                            audioCacheService
                                                    .setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if (audioService.isPaused()) {
                                        audioCacheService
                                                .setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {

                    // Without a playback service only the availability of saved copies is checked.
                    final Playlist snapshot = this.activity.playlist;
                    final int itemCount = snapshot.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        final AudioItem nextItem = snapshot.getItem(i);
                        if (nextItem != null) {
                            final String uri = nextItem.uri;
                            if (audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = audioCacheService
                                        .getItem(uri);
                                if (cacheItem.available) {
                                    if (! autoDelete) {
                                        audioCacheService
                                                .setAvailable(uri, false);
                                        changed = true;
                                    }
                                    else {
                                        if (! this.activity.isCachedFileAvailable(uri)) {
                                            audioCacheService.setAvailable(uri,false);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list redraws only when the task was not cancelled and some
         * entry changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (! isCancelled()) {
                if (changed) {
                    if (this.activity.trackList != null) {
                        final RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
