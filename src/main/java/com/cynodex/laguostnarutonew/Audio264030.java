/*
 * Runs an Android screen that lists one fixed audio playlist, plays it through a bound
 * AudioService and tracks each track's cache state through a bound AudioCacheService. The playlist
 * is either built inline from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by Audio264030_PlaylistManager. The manager's results come back as
 * broadcasts, which swap the playlist in and reconcile it with the one the service already holds.
 * Playback state flows back the same way, through service broadcasts and a one-second polling
 * runnable that moves the seek bar and time labels. onStart binds both services and registers the
 * receivers, and onStop saves the playlist and then undoes that setup. Shuffle and repeat modes
 * live in a shared preferences file and are pushed to both the local playlist and the service's
 * playlist whenever they change.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the control bar, and as the row-click and context-menu
 * listener that refreshTrackList passes to TrackListAdapter.
 */
public class Audio264030 extends AndromoActivity implements
    View.OnClickListener,
    TrackListAdapter.TrackClickListener,
    TrackListAdapter.TrackMenuListener
{
    private static boolean autoPlayEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Last swatch color delivered to onToolbarSwatchReady. It is stored and painted onto the music
     * controls only when that color is not -1.
     */
    private int toolbarColor;
    /**
     * Text most recently passed to setTitleText. It outlives the title view, is saved as
     * "StatusText" and restored in onCreate. The Stopped and now-playing handlers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Drives the blinking time label; the Runnable built in the constructor flips the label
     * between visible and invisible on each tick.
     */
    private BlinkTimer blinkRunnable;
    /**
     * Blink phase. On each tick a true value makes the time label VISIBLE and a false value makes
     * it INVISIBLE, and the flag is then inverted, so successive ticks alternate.
     */
    private boolean deprecatedFlagUnused = false;

    /**
     * True when the track list comes through the playlist manager service rather than being built
     * inline from resource arrays. It decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it, and it is kept across recreation as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that showRefreshAction ran before the refresh menu item existed, so that
     * onCreateOptionsMenu can expand the action view once the item is found. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the next service connection or refreshTrackList starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean startProgressPending;

    /**
     * The list this screen shows and hands to the service. It can be replaced by the service's own
     * matching playlist on connection, or by the manager's playlist on a load or expand broadcast,
     * so other code should read the field again rather than hold on to an old reference.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    /**
     * Used both for layout and for reading and restoring the first fully visible row through
     * savePosition and refreshTrackList.
     */
    protected LinearLayoutManager layoutManager;

    // Service
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each of the three receivers is created and registered in onStart, then unregistered and
     * nulled in onStop. A null value means not registered, which also stops onStart from
     * registering one twice.
     */
    private AudioServiceReceiver serviceBroadcastReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set when the cache service connects and cleared on disconnect and in onStop. The context
     * menu and CacheSyncTask treat null as unbound and fall back to start-command intents or skip
     * the work.
     */
    private AudioCacheService cacheService;
    /**
     * True after a successful bindService call until onStop, and set again in the connection
     * callback. A false return from bindService leaves it false, so the next onStart tries again.
     */
    private boolean cacheBound;
    private CacheStore cacheLoader;
    /**
     * A new task is created and executed on every cache service connection, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Service instance taken from the binder. onStop unbinds without clearing this field and only
     * onDestroy sets it to null, so a non-null value does not by itself prove the binding is live;
     * serviceBound tracks that.
     */
    private AudioService audioService;

    // Ui
    private SeekBar seekBar;
    /**
     * Resolved lazily. Setting it back to null, as playTrackAt and onStop do, makes the next
     * updateProgress reload the title from the service's now-playing text.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Color for active controls and labels; this initial value stays only until applyColorTheme
     * replaces it, from onCreate or from onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    /**
     * Dimmer color that applyColorTheme derives from accentColor, used for the shuffle and repeat
     * indicators while those modes are off.
     */
    private int tintColor = -536870913;

    /**
     * Read again from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Callbacks built in the constructor; the same instances must be passed to unbindService in
     * onStop.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding is true from the bind request
     * until onStop. onStart binds only when both are false, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Menu vars
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled= true;
    private boolean alarmEnabled= true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled= true;

    /**
     * Set when the platform retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh menu item captured in onCreateOptionsMenu; null while the menu has not been built or
     * after the item was removed.
     */
    private MenuItem refreshItem;

    // Track info
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description. onSaveInstanceState captures it from the live
     * view and onPrepareDialog scrolls back to it; each newly fetched dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the dialog's sections; a null or empty value hides that section's
     * heading, divider and text. All of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so that, when the progress
     * dialog is prepared again after recreation, the fetch can start over for the same item.
     */
    AudioItem pendingItem;
    /**
     * Background fetch in flight; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * URI of the last live stream whose metadata fetch gave no data. hasNewHtml compares against
     * it, so a second request for the same stream skips the fetch and shows empty metadata. Saved
     * as "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Settings
    private final Handler handler;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    /**
     * String resource id of the app name, resolved once in onCreate and used for the share text
     * fallback.
     */
    int appNameResId;
    /**
     * Pending sound request: the code is 1 for ringtone, 2 for notification and 3 for alarm, and
     * the type carries the track index. Both are -1 when nothing is pending. They survive the trip
     * through the write-settings screen and the permission prompt until the request finishes or is
     * refused.
     */
    private int pendingRequestCode;
    private int pendingRequestType;

    /**
     * Builds the service connections, blink timer and progress runnable up front, so that onStart,
     * onStop and the receivers share the same instances. It starts with no pending sound request
     * and no known rotation.
     */
    public Audio264030()
    {
        super();
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder service) {
                // The binder exposes the service through serviceRef; the cast expects an
                // AudioService there.
                Audio264030.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio264030.this.serviceBound = true;
                // Refreshes the seek bar and buttons at once instead of waiting for the next
                // broadcast.
                Audio264030.this.updateProgress();
                // A paused service starts the blink timer through stopBlink, so the time label
                // flashes while playback is paused.
                if (Audio264030.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio264030.this.stopBlink();
                }
                // Reconciles playlists. A service with an empty playlist receives this one without
                // auto-play. A service holding a matching playlist keeps its instance, which this
                // screen and its adapter adopt. A service on some other playlist is left alone.
                if (Audio264030.this.playlist != null && Audio264030.this.audioService != null) {
                    final Playlist servicePlaylist = Audio264030.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio264030.this.audioService.setPlaylist(Audio264030.this.playlist);
                        Audio264030.this.audioService.resumePosition = 0;
                        Audio264030.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio264030.this.playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and state, so
                        // the list reflects the track that is actually loaded.
                        Audio264030.this.playlist = servicePlaylist;
                        Audio264030.this.audioService.resumePosition = 0;
                        Audio264030.this.audioService.setAutoPlay(false);
                        final TrackListAdapter adapter = (TrackListAdapter) Audio264030.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A start requested before the service was available is carried out now, from
                    // the first track.
                    if (Audio264030.this.startProgressPending) {
                        Audio264030.this.playTrackAt(0);
                        Audio264030.this.startProgressPending = false;
                    }
                }
                // Indicators are redrawn once the playlist exchange is done.
                Audio264030.this.refreshModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag is cleared. serviceBinding stays true, so onStart does not
                // bind again until onStop has run.
                Audio264030.this.serviceBound = false;
            }
        };
        // Switches the cache service to this screen's cache file and only then starts a fresh
        // CacheSyncTask, so the sync works against the right cache.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
                Audio264030.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio264030.this.cacheBound = true;
                Audio264030.this.cacheService.switchCache("Audio264030_cache.dat");
                Audio264030.this.cacheSyncTask = new CacheSyncTask();
                // The task reads the activity's fields through this reference, so it must be set
                // before execute.
                Audio264030.this.cacheSyncTask.activity = Audio264030.this;
                Audio264030.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio264030.this.cacheBound = false;
                Audio264030.this.cacheService = null;
                Audio264030.this.cacheLoader = null;
            }
        };
        this.blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The toggle needs the time label to be resolved; until then a tick does nothing.
                if (Audio264030.this.currentTimeView != null) {
                    if (Audio264030.this.deprecatedFlagUnused) {
                        Audio264030.this.currentTimeView.setVisibility(0);
                    }
                    else {
                        Audio264030.this.currentTimeView.setVisibility(4);
                    }
                    Audio264030.this.deprecatedFlagUnused = !Audio264030.this.deprecatedFlagUnused;
                }
            }
        });
        // Polls the service and reschedules itself 1000 ms later on the seek bar, but only while
        // the service is playing, so pausing or stopping ends the chain. onStop nulls seekBar,
        // which also ends it at the next tick.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio264030.this.audioService != null && Audio264030.this.seekBar != null) {

                    final int position = Audio264030.this.audioService.getPosition();
                    // A position of -1 is shown as 0:00 on the time label.
                    if (position != -1) {
                        Audio264030.this.seekBar.setProgress(position);
                        Audio264030.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio264030.this.seekBar.setProgress(position);
                        Audio264030.this.setCurrentTimeText("0:00");
                    }

                    if (Audio264030.this.audioService.isPlaying()) {
                        Audio264030.this.seekBar.postDelayed(Audio264030.this.progressRunnable, 1000L);
                    }
                }
            }
        };
        this.handler = new Handler();
        this.displayRotation = -1;
    }

    /**
     * Builds the share sentence for one item: the title, then a bracketed list of whichever of
     * artist, album and year are non-empty, then the URI for remote items, all wrapped in the
     * listening_to string. A missing title falls back to the URI alone, and a null item to an
     * empty string, before the wrapping.
     */
    private String describeItem(final AudioItem audioItem) {
        String itemText;
        if (audioItem != null) {
            itemText = audioItem.title;
            if (itemText != null && itemText.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }
                // Example: title "Song", no artist, album "Live" and year "1999" give "Song (Live,
                // 1999)"; with only the year it gives "Song (1999)"; with none of the three the
                // title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = itemText + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    itemText = details + ")";
                }
                // Remote items get a space and then their URI after the title and any bracketed
                // details.
                if (audioItem.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText = itemText + " ";
                    }
                    itemText = itemText + audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = audioItem.uri;
                }
                else {
                    itemText = "";
                }
            }
        }
        else {
            itemText = "";
        }
        return this.getString(R.string.listening_to, itemText);
    }

    /**
     * Title reported for analytics, taken from the screen title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio264030_activity_title);
    }

    /**
     * Type label reported for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared resolver with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. The result code is not read; the grant is checked again with canWriteSettings. If it
     * is granted and a request is pending, the flow goes on to the storage permission step; if
     * not, the pending request is dropped. Every code, 50 included, is also passed to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Dispatches control-bar clicks by view id; a null view is ignored.
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                // Hands this playlist to the service, then sends the play action with the
                // playlist's current index (0 without a playlist) and player type 0. Without a
                // service the tap does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    final Playlist playlist = this.playlist;
                    final int playerTypeCode = 0;
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", playerTypeCode);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next use the service's rewind and skip actions only when it is
                // playing this playlist. Otherwise they just move this playlist's cursor and
                // redraw the list, without starting playback.
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode rather than the
                // playlist's field, and shows a toast naming the new state.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles the saved repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF.
                final Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
                if (loadRepeatMode != Playlist.RepeatMode.OFF) {
                    if (loadRepeatMode != Playlist.RepeatMode.ONE_TRACK) {
                        if (loadRepeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        }
                    }
                    else {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    }
                }
                else {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                }
            }
        }
    }

    /**
     * Builds the screen in a fixed order. Controls and the list come first, so later steps can
     * find their views. Saved state follows, and it decides whether the playlist load may use the
     * one-day age limit. Then come the playlist itself, the ad, the display rotation and finally
     * the colors.
     */
    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio264030_activity_title);

        // Music controls
        final ViewStub viewStub = findViewById(R.id.music_controls);
        // Inflates the control bar into the stub. With an inflated id of -1 (View.NO_ID) the
        // inflated view keeps the id from its own layout. If inflation returns null, the stub is
        // hidden with 8 (GONE).
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }

        // Music control buttons
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when the adapter's contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // Resolved only once; -1 marks it as unknown.
        if (this.appNameResId == -1) {
            this.appNameResId = ResourceHelper.getAppNameResId(this);
        }

        // Restore saved state
        int trackInfoRestored = 0;
        // trackInfoRestored becomes 1 when a track-info dialog was showing or being fetched before recreation. useAgeLimit
        // selects the playlist age limit below.
        int useAgeLimit = 0;
        boolean expanding = false;
        // Restores the dialog and progress state written by onSaveInstanceState; the keys here
        // must match the ones used there.
        if (bundle != null) {
            // Managed dialogs are re-created by the platform after recreation; these fields let
            // onPrepareDialog refill the info dialog or restart the pending fetch.
            final boolean restoredShowingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // trackInfoActive is 1 if a fetch was pending or the info dialog was open. For
            // example, a saved pendingItem gives 1 even when ShowingTrackInfo was false.
            int trackInfoActive;
            if (this.pendingItem != null) {
                trackInfoActive = 1;
            }
            else {
                trackInfoActive = (restoredShowingTrackInfo ? 1 : 0);
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Puts the saved status text back on the title label at once.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            trackInfoRestored = trackInfoActive;
        }
        // A pending start is not carried across recreation.
        this.startProgressPending = false;

        // Init playlist
        if (!Audio264030_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264030_track_types, R.array.Audio264030_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The one-day age limit applies only when no track info dialog is being restored:
                // 86400000 ms is 24 × 60 × 60 × 1000. When a dialog is involved, 0 is passed
                // instead.
                if (!this.showingTrackInfo && trackInfoRestored == 0) {
                    useAgeLimit = 1;
                }
                long maxAgeMillis;
                if (useAgeLimit != 0) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // Non-expandable lists are built here directly from the four resource arrays with
                // the saved shuffle and repeat modes, and they are shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio264030/playlist_746172_633959_264030";
                final Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(
                        this,
                        R.array.Audio264030_track_files,
                        R.array.Audio264030_track_titles,
                        R.array.Audio264030_track_descriptions,
                        R.array.Audio264030_track_types);
                withTracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
                withTracks.shuffleMode = this.loadShuffleMode();
                withTracks.repeatMode = this.loadRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshTrackList();
            }
        }
        else {
            // On a fresh start the flags are computed again; after recreation the restored values
            // are kept.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264030_track_types, R.array.Audio264030_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already running shows the refresh action. If the menu is not built yet,
            // showRefreshAction defers that step to onCreateOptionsMenu.
            if (Audio264030_PlaylistManager.isExpanding(this)) {
                expanding = true;
            }
            if (expanding) {
                this.showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control playback volume
        // while this screen is in front.
        this.setVolumeControlStream(3);

        // Add content ad
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, linearLayout);

        // Get rotation, if possible
        final Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColorTheme to derive the accent from the toolbar theme.
        this.applyColorTheme(-1);
    }

    /**
     * Creates the two managed dialogs; other ids go to super. Because they are managed, the
     * platform calls onPrepareDialog before each showing, and that is where their content is
     * filled and the fetch is started.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
           default: {
               dialog = super.onCreateDialog(id);
               break;
            }
            case DIALOG_TRACK_INFO: {
                // The view is kept in a field so that onPrepareDialog and onSaveInstanceState can
                // reach its fields and its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both ways of dismissing clear showingTrackInfo, so a later recreation does not
                // bring the dialog back.
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            Audio264030.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            Audio264030.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next showDialog
                // builds a fresh one and onPrepareDialog starts a new fetch. With no task in
                // flight, cancelling only dismisses the dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio264030.this.pendingTask != null) {
                            Audio264030.this.pendingTask.cancel(true);
                            Audio264030.this.pendingTask = null;
                            Audio264030.this.pendingItem = null;
                            Audio264030.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share action is put on the toolbar with 2
     * (MenuItem.SHOW_AS_ACTION_ALWAYS), or removed when disabled. The refresh item is kept only
     * when needRefreshAction is set, and an expansion requested before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs after onStop has unbound: cancels any running info fetch and drops the service
     * reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Handles options menu items. The repeat items need a playlist. The shuffle items apply their
     * mode but leave itemSelected false, so super also receives them, as it does any id not listed
     * here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean itemSelected = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                }
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                itemSelected = true;
                break;

            // This item only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                itemSelected = true;
                break;

            // Share text, in order of preference: the service's now-playing text while it is
            // prepared, skipping the no_track placeholder, plus the URI of a remote current item;
            // otherwise the playlist's current item through describeItem; otherwise listening_to
            // with the app name. Example: now-playing "Song" on a remote item gives the
            // listening_to sentence for "Song", a space, then its URI.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        final boolean remote = currentItem.isRemote();
                        // For a remote item whose now-playing text was skipped, the text becomes
                        // just the URI, without a leading space.
                        String textWithUri = shareText;
                        if (remote) {
                            if (shareText.length() > 0) {
                                textWithUri = shareText + " ";
                            }
                            textWithUri += currentItem.uri;
                        }
                        shareText = textWithUri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                String text = shareText;
                if (shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.appNameResId));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);

                itemSelected = true;
                break;

            // Saves the list position first, because expansion replaces the playlist and
            // refreshTrackList scrolls back to the saved row.
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                itemSelected = true;
                break;
        }

        return itemSelected || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stores the scroll position and playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the dialog each time it is shown. In the info dialog, each optional section shows its
     * heading, divider and text (0, VISIBLE) when its string is non-empty, and hides all three (8,
     * GONE) otherwise. For the progress dialog, this is where the fetch for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // update track info dialog if visible
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's layout pass, when the
                            // description has its full height; scrolling earlier would be limited
                            // by a child that has not been measured yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio264030.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied into a final local so the listeners below keep the item after the fields are
            // cleared.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // Live streams ask for stream metadata unless the same URI already failed; in that
                // case the info dialog opens straight away with empty metadata.
                if (pendingItem.type.isLiveStream())
                {
                    if (hasNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(final ShoutcastMetadata metadata) {
                                Audio264030.this.showTrackInfo(pendingItem, metadata);
                            }
                        });
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[] { pendingItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                    }
                }
                else {
                    // Non-stream items read their tag data instead. The listener copies it into
                    // the dialog fields and then swaps the dialogs through the handler.
                    this.pendingItem = pendingItem;
                    final TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
                            // A null result empties the tag fields; the description still comes
                            // from the item, and the shoutcast section is cleared.
                            Audio264030.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            Audio264030.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            Audio264030.this.trackInfoTitle = trackInfo != null ? trackInfo.title : "";
                            Audio264030.this.trackInfoShoutcast = "";
                            Audio264030.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            Audio264030.this.trackInfoDescription = pendingItem.description;
                            Audio264030.this.pendingTask = null;
                            Audio264030.this.pendingItem = null;
                            if (Audio264030.this.handler != null) {
                                Audio264030.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio264030.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Audio264030.this.trackInfoScrollY = 0;
                                        Audio264030.this.showingTrackInfo = true;
                                        Audio264030.this.showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the app package, with the playlist's folder as a
                    // prefix. Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                    // or empty folder leaves "a.mp3".
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        this.pendingTask = assetInfoTask;
                        try {
                            final String uri = pendingItem.uri;
                            final String folder = this.playlist.folder;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio264030.this.showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final AsyncTrackInfoLoader trackInfoLoader = new AsyncTrackInfoLoader(trackInfoListener);
                        this.pendingTask = trackInfoLoader;
                        trackInfoLoader.execute(new String[] { pendingItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio264030.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            boolean sequential;
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    sequential = true;
                }
                else {
                    sequential = false;
                }
                MenuItem checkedShuffleItem;
                if (sequential) {
                    checkedShuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    checkedShuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
                // Starts at the off entry, so a mode outside the three known values leaves off
                // checked.
                int checkedRepeatId = R.id.repeat_mode_off;
                if (loadRepeatMode != Playlist.RepeatMode.OFF) {
                    if (loadRepeatMode != Playlist.RepeatMode.ONE_TRACK) {
                        if (loadRepeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                            checkedRepeatId = R.id.repeat_mode_all;
                        }
                    }
                    else {
                        checkedRepeatId = R.id.repeat_mode_single;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedRepeatId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. Request codes 1, 2 and 3 become sound types 1, 2 and
     * 4 for setAsSound, pendingRequestType holds the track index, and a first result of 0 is
     * PERMISSION_GRANTED. Example: alarm on track 5 arrives as code 3 with pendingRequestType 5
     * and calls setAsSound(5, 4). The pending pair is cleared afterwards for every code, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestType, 4);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return from the stopped state, an expandable list catches up with the manager's last
        // status: EXPANDED expands again and SAVED reloads with the one-day age limit; any other
        // status changes nothing.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Audio264030_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() { super.onResume(); }

    /**
     * Records that the platform is retaining an instance across a configuration change; onPause
     * clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The description scroll is read from the live view only
     * while the info dialog is showing; otherwise the last known value is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with its START action and player type 0, binds the cache service,
     * and registers receivers for the service, ringtone and playlist manager broadcasts; a guard
     * on each keeps a repeated start from doing any of this twice. It ends with updateProgress,
     * which keeps the seek bar disabled until the service plays this playlist.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so that a bind that was requested but has not yet connected is
        // not repeated.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.cynodex.laguostnarutonew.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns false when it cannot bind; cacheBound then stays false and the
            // next onStart tries again.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceBroadcastReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.cynodex.laguostnarutonew.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceBroadcastReceiver = new AudioServiceReceiver();
            if (this.serviceBroadcastReceiver != null) {
                this.registerReceiver(this.serviceBroadcastReceiver, serviceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updateProgress();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters every receiver that onStart registered. Dropping the
     * title and seek bar references makes the next updateProgress resolve them again, and the
     * refresh action is collapsed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Audio264030_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even while the connection is still pending, matching the serviceBinding flag set
        // in onStart and playTrackAt.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.serviceBroadcastReceiver != null) {
            unregisterReceiver(this.serviceBroadcastReceiver);
            this.serviceBroadcastReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        // With seekBar null, the progress runnable stops rescheduling at its next tick.
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Receives the toolbar's palette color. A color of -1 leaves the control bar background as it
     * is, but the controls are still themed with textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, final int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Second step of setting a sound. It records the pending pair and then shows a rationale
     * dialog, asks for WRITE_EXTERNAL_STORAGE directly, or, when the permission is already granted
     * (checkSelfPermission returns 0), calls setAsSound at once and clears the pair. The
     * asynchronous paths finish in onRequestPermissionsResult, with the pending code as the
     * request code.
     */
    private void requestStoragePermission(final int pendingRequestCode, final int pendingRequestType)
    {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // -1 is the positive button (BUTTON_POSITIVE) and asks for the permission;
                        // -2, the negative button, and any other value drop the request.
                        switch (which) {
                            default: {
                                Audio264030.this.pendingRequestCode = -1;
                                Audio264030.this.pendingRequestType = -1;
                                break;
                            }
                            case -2: {
                                Audio264030.this.pendingRequestCode = -1;
                                Audio264030.this.pendingRequestType = -1;
                                break;
                            }
                            case -1: {
                                // The stored code is also the permission request code, which tells
                                // onRequestPermissionsResult which sound type to set.
                                ActivityCompat.requestPermissions(Audio264030.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio264030.this.pendingRequestCode);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio264030.this.pendingRequestCode = -1;
                        Audio264030.this.pendingRequestType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Already granted: codes 1, 2 and 3 map to sound types 1, 2 and 4, as in
            // onRequestPermissionsResult, and the pending pair is cleared right away.
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsSound(pendingRequestType, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingRequestType, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingRequestType, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit on
     * unchanged. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.action.LOAD", null, this, Audio264030_PlaylistManager.class);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264030_playlist.json");
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Only the exact ShoutcastMetadata.empty() instance
     * counts as no metadata. Any other result adds its title under the item title and builds a
     * five-line server status block. Artist, album and year are always cleared.
     */
    private void applyTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            // Example: item title "Station" and song "Tune" give "Station", two line breaks, then
            // "Tune".
            final String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            // A non-zero status reads as online. The block has five lines: status, current and
            // unique listeners, peak, maximum and bitrate.
            this.trackInfoShoutcast = (metadata.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + lineSeparator + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending fetch at once, then through the handler swaps the progress dialog for the
     * info dialog that applyTrackInfo fills.
     */
    private void showTrackInfo(final AudioItem pendingItem, final ShoutcastMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio264030.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio264030.this.applyTrackInfo(pendingItem, metadata);
                    Audio264030.this.trackInfoScrollY = 0;
                    Audio264030.this.showingTrackInfo = true;
                    Audio264030.this.showDialog(DIALOG_TRACK_INFO);
                    // An empty or missing result for a stream URI that had not failed before is
                    // remembered in lastBadHtml, so the next request for that URI skips the fetch.
                    if ((metadata == null || metadata == ShoutcastMetadata.empty()) && Audio264030.this.hasNewHtml(pendingItem.uri)) {
                        Audio264030.this.lastBadHtml = pendingItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Starts a full rebuild of the playlist by the manager. It stores an empty skeleton with this
     * screen's playlist id, saved modes and owner class as the manager's current playlist, then
     * sends the four resource array ids and the file name, with saving after expansion turned on.
     * The refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio264030_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio264030/playlist_746172_633959_264030";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.loadShuffleMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio264030_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264030_track_files);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264030_track_titles);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264030_track_descriptions);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264030_track_types);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264030_playlist.json");
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Builds "audio_event" from the lowercased type label.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Colors the controls. An argument of -1 takes the text color of the toolbar theme when that
     * attribute resolves, and otherwise keeps the current accent; any other value becomes the
     * accent directly. Playback buttons and time labels get the accent. The shuffle and repeat
     * indicators get the tint, which is the theme's secondary text color when the toolbar theme
     * resolves and the accent otherwise; the icon updaters switch them to the accent when a mode
     * is on.
     */
    private void applyColorTheme(final int accentColor) {
        if (accentColor == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.tintColor = this.accentColor;
        final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.accentColor);
        }
        final ImageView playIcon = this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.accentColor);
        }
        final TextView currentTimeLabel = this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.accentColor);
        }
        final ImageView prevIcon = this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.accentColor);
        }
    }

    /**
     * Shows the playlist in the list. It creates the adapter on first use or swaps its playlist,
     * scrolls to the row stored as "listIndex" by savePosition (0 if none), and carries out a
     * pending start.
     */
    private void refreshTrackList()
    {
        if (this.recyclerView != null)
        {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio264030));
            }
            else {
                final TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.startProgressPending) {
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = false;
                    if (this.playlist.matches(this.audioService.getPlaylist())) {
                        samePlaylist = true;
                    }
                    // Starts track 0 only if the service is stopped, or is paused on a different
                    // playlist; a service paused on this same playlist keeps its position.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrackAt(0);
                    }
                    this.startProgressPending = false;
                }
            }
        }
    }

    /**
     * Reads the repeat mode from the shared "AudioActivity" preferences, with OFF when nothing is
     * stored. An unrecognised stored name makes valueOf throw IllegalArgumentException. The
     * playlist and service fallbacks run only if the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeat = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeat = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same as loadRepeatMode but for the shuffle mode, stored under "PLAYLIST_MODE" with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first completely visible row in the activity's private preferences, together with
     * the playlist's state name and current index. When no row is fully visible, for example in an
     * empty list, the position is -1 and 0 is stored instead. commit writes synchronously.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is present, this screen has a playlist and that playlist matches
     * the one the service holds. Most controls use it to choose between commanding the service and
     * moving the local cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the grant is not needed and this returns true; from API 23 it is true only when
     * Settings.System.canWrite allows this app.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 && Settings.System.canWrite(this) || Build.VERSION.SDK_INT < 23;
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one listener, which tells them apart by the
     * which argument; dismissing with back goes to the cancel listener.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Stops the blink timer and leaves the time label VISIBLE, so it is not stuck hidden partway
     * through a blink. Used when playback is preparing, playing or stopped.
     */
    private void startBlink() {
        if (this.blinkRunnable != null && this.currentTimeView != null) {
            this.blinkRunnable.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything other than 0
     * (PHONE_TYPE_NONE), so it is false only on devices that report no phone radio. The ringtone
     * context menu entry is offered only when it is true.
     */
    private boolean isNotGsmPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * First step of setting a sound on API 23 and up when the app cannot yet write system
     * settings. It records the pending pair and explains the need. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult handles
     * the result; Cancel, any other button or dismissing with back drops the pair.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRequestType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    default: {
                        Audio264030.this.pendingRequestCode = -1;
                        Audio264030.this.pendingRequestType = -1;
                        break;
                    }
                    case -2: {
                        Audio264030.this.pendingRequestCode = -1;
                        Audio264030.this.pendingRequestType = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cynodex.laguostnarutonew"));
                        Audio264030.this.startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio264030.this.pendingRequestCode = -1;
                Audio264030.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * True for a non-null URI other than the last one whose metadata came back empty. Example:
     * with lastBadHtml set to stream A, A gives false and stream B gives true.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Reconciles a newly loaded playlist with the service. If the service holds a playlist that
     * matches the new one but is not equal to the current field, the new playlist's cursor moves
     * to the item the service is playing: the service's own index if it still points at that item,
     * otherwise a search by item and then by URI. When it equals the current field, the cursor is
     * left as is. The service's state is then copied over and the new playlist is handed to the
     * service. A non-matching service playlist returns early, with no hand-over.
     */
    private void syncPlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareUpdate();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 no longer holds its current item, so that
                    // item is looked up in the new list. If it is found at 5 the cursor moves to
                    // 5; if it is not found even by URI, -1 fails isValidIndex and the cursor
                    // stays where it was.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, stores
     * the mode as "REPEAT_MODE" and shows the message as a toast when one is given; the menu calls
     * pass null, so they show no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatModeValue, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatModeValue);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatModeValue;
        }
        this.updateRepeatIcon(repeatModeValue);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatModeValue.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies a shuffle mode. The local playlist is reshuffled when shuffle is turned on, then the
     * service's playlist gets the same mode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports that the two orders differ; this avoids a second shuffle when
            // the orders already agree.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * trackIndex is a track index and soundType a sound type: 1 ringtone, 2 notification, 4 alarm. Needs mounted
     * external storage, a playlist and a valid index. Live streams are refused, and ringtones are
     * refused when isNotGsmPhone returns false.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // "mounted" is Environment.MEDIA_MOUNTED; any other storage state gets a toast naming the
        // sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range index gives a null item and the could-not-get-item toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isNotGsmPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type, and its outcome is broadcast as RINGTONE_SET or ERROR.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            this.refreshItem.expandActionView();
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            this.refreshItem.collapseActionView();
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar and current time back to zero, looking up the seek bar first if needed.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Stores the text in statusText even when the label cannot be found, so the text is still
     * saved and restored.
     */
    private void setTitleText(final String text)
    {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor first, then asks the service to play that index after a fresh
     * playlist hand-over. Nothing is sent when the adapter has no item at trackIndex or no service is
     * bound.
     */
    private void playTrackAt(final int trackIndex)
    {
        if (this.playlist != null) {
            // The cursor moves even when nothing is sent, so the chosen index becomes current in
            // the local playlist.
            this.playlist.setCurrentIndex(trackIndex);
        }
        final TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        // The adapter, not the playlist, decides whether the index has an item.
        final AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(trackIndex)) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached label makes updateProgress reload the now-playing title.
            this.titleView = null;
            // Without a live binding, the same play intent is used to bind, and the connection
            // callback refreshes the screen; with one, the screen is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateProgress();
            }
        }
    }

    /**
     * Looks up the current time label lazily; if the layout lacks it, the text is dropped.
     */
    private void setCurrentTimeText(final String text)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Hands the visibility toggle to start(). Called when playback is paused.
     */
    private void stopBlink()
    {
        if (this.blinkRunnable != null) {
            this.blinkRunnable.start();
        }
    }

    /**
     * Checks whether the file the cache service maps this URI to exists on disk. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean isCached(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Looks up the total time label lazily in the same way.
     */
    private void setTotalTimeText(final String text)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Shows the pause button and hides play only when playing is true and the service is on this
     * playlist; in every other case play is shown and pause is hidden (8, GONE).
     */
    private void updatePlaybackButtons(final boolean playing)
    {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Looks up the seek bar again and syncs it with the service. It is enabled only while the
     * service plays this playlist. Once the track is prepared, the maximum becomes the duration,
     * position and total time are shown with -1 read as 0:00, and polling starts if the service is
     * playing. A user drag seeks the service only while it still plays this playlist, but the time
     * label follows the drag either way.
     */
    private void updateProgress()
    {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Only refreshed when the label reference was dropped, so a status text set
                    // elsewhere survives later calls.
                    if (this.titleView == null) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio264030.this.audioService != null) {
                            if (Audio264030.this.isPlayingThisPlaylist()) {
                                Audio264030.this.audioService.seekTo(progress);
                            }
                            Audio264030.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                final boolean playing = this.audioService.isPlaying();
                this.updatePlaybackButtons(playing);
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager takes the playlist from its shared current slot, so the slot is filled before
     * the SAVE command is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.action.SAVE", null, this, Audio264030_PlaylistManager.class);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264030_playlist.json");
        Audio264030_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Maps a sound type to its display name. The shown callers pass setAsSound only 1, 2 or 4, and
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Redraws both mode indicators from the saved modes.
     */
    private void refreshModeIcons() {
        this.updateShuffleIcon(this.loadShuffleMode());
        this.updateRepeatIcon(this.loadRepeatMode());
    }

    /**
     * OFF shows the plain repeat icon in the tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, and both end with the accent color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SHUFFLE only recolors to the accent and keeps whatever drawable is already set; SEQUENTIAL
     * and any other value set the shuffle drawable in the tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Builds a row's context menu when the index is valid. The group id names the action (6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share), and the item id carries the track index,
     * which onContextItemSelected reads back. The ringtone entry also needs isNotGsmPhone to
     * return true. A null item gets a generic header and no info entry, but keeps the other
     * entries.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.isNotGsmPhone()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // A remote file's cached copy: 12 downloads it while there is none, 19 deletes it.
            if (item != null && item.isDownloadable()) {
                // Without a bound cache service the item counts as not saved, so the download
                // entry is offered.
                final boolean saved = this.cacheService != null && this.cacheService.isSaved(item.uri);
                contextMenu.add(saved ? 19 : 12, trackIndex, 0, saved ? R.string.audio_context_menu_delete_download : R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout as this screen's content.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackSelected(final int trackIndex) {
        // Negative indices are ignored; any other index is played through playTrackAt.
        if (trackIndex >= 0) {
            this.playTrackAt(trackIndex);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Runs a context menu action. A menu item id of -1 goes straight to super, as does any group
     * not listed below. Listed groups return true even when their enabled flag or a null check
     * stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {

            // Handle track context menu options
            switch (menuItem.getGroupId()) {
                // The group id selects the action and the item id is the track index, as added in
                // onCreateTrackContextMenu. Setting a sound first needs the system write-settings grant
                // on API 23 and up, then the storage permission. The track index travels as
                // pendingRequestType.
                case 1: // Ringtone
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4: // Share
                    // Shares the item's describeItem text, or the app-name sentence if that text
                    // is empty; a missing playlist or item shows an error toast instead.
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String text = this.describeItem(item);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.appNameResId));
                                }
                                (shareIntent = new Intent(
                                        "android.intent.action.SEND"
                                )).setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // Track info
                    // Stores the item and shows the progress dialog; onPrepareDialog then starts
                    // the metadata or tag fetch for it.
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingItem = item;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11: // Download and autoplay
                    // Downloads a downloadable item that is not a live stream, with auto-play on.
                    // It goes through the bound cache service, or, when the service is not bound,
                    // through a DOWNLOAD start command that carries the URI and AUTOPLAY true.
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(item.uri, false, true);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", true);
                                    this.startService(intent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12: // Download
                    // Same as group 11, but with auto-play off.
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(item.uri, false, false);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancels the item's download; this needs the bound cache service.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 16:
                    // Pause and stop act only when the item is the service's current track on this
                    // playlist; the resume position and auto-play are reset first.
                    if (this.audioService != null && this.playlist != null) {
                        final boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        final boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    // Resets an item's saved progress. For the service's current track it also
                    // seeks to 0; other items only get their cache progress reset, which needs the
                    // bound cache service. The list is redrawn when anything was reset.
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            progressReset = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            progressReset = true;
                        }
                        else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both groups play the track at the item id.
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 19:
                    // Deletes the cached copy, through the bound service or by a DELETE start
                    // command with the URI.
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                            } else {
                                final Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Assigned in the constructor; updateProgress and the runnable itself post it for one-second
     * polling.
     */
    private Runnable progressRunnable;

    /**
     * Background pass that brings this playlist's cache entries in line with storage and playback.
     * It marks entries unavailable when the file is gone or storage is not available, resumes
     * queued downloads when downloads are allowed, clears stale PLAYING and STREAMING marks and
     * marks the service's current item. It returns whether anything changed, and onPostExecute
     * redraws the list when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio264030 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Read once, as the main thread may replace or clear these while this runs.
            AudioService audioService = this.activity.audioService;
            AudioCacheService cacheService = this.activity.cacheService;
            boolean changed;
            if (this.activity.playlist != null && cacheService != null) {
                // Storage and download availability are read once per pass.
                final boolean available = CacheSettings.isStorageAvailable();
                final boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.matches(audioService.getPlaylist());
                    // The current item counts only when the service plays this playlist; otherwise
                    // the item from AudioItem.empty() is used in the match test.
                    final AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final Playlist playlist = this.activity.playlist;
                    final int count = playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so the cancel in onStop stops the
                    // loop between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(current);
                            if (cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                // An entry marked available is set to unavailable when storage is
                                // not available or its file is missing. Example: storage available
                                // and the file present keeps it available; if either is missing,
                                // it is set unavailable.
                                if (cacheItem.available && !(available && this.activity.isCached(uri))) {
                                    cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading when downloads are allowed.
                                // Otherwise, a PLAYING or STREAMING entry that is not the
                                // service's current item on this playlist is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; in any other state its mark is
                            // left as it is.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service, only availability is checked.
                    final Playlist playlist = this.activity.playlist;
                    final int count = playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.hasItem(uri) && cacheService.getItem(uri).available && !(available && this.activity.isCached(uri))) {
                                cacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            // Boxed because this raw AsyncTask returns Object; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Nothing happens when the task was cancelled, as onStop does, or when nothing changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist, apply the saved modes again, reconcile it with the service and redraw; LOADED also
     * saves it and refreshes progress, while EXPANDED collapses the refresh action. NOT_LOADED
     * starts an expansion, SAVED is ignored, and ERROR collapses the refresh action only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                int pushToService = 1;
                // pushToService stays 1 when the service exists and holds either no playlist or this same one;
                // only then is the new playlist pushed to it below. It is computed before
                // this.playlist is replaced, so the comparison uses the old playlist.
                if (Audio264030.this.audioService == null || (Audio264030.this.audioService.getPlaylist() != null && !Audio264030.this.audioService.getPlaylist().matches(Audio264030.this.playlist))) {
                    pushToService = 0;
                }
                final Playlist.RepeatMode loadRepeatMode = Audio264030.this.loadRepeatMode();
                final Playlist.ShuffleMode loadShuffleMode = Audio264030.this.loadShuffleMode();
                // A null playlist from the manager leaves the screen unchanged.
                final Playlist loadedPlaylist = Audio264030_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio264030.this.playlist = loadedPlaylist;
                    Audio264030.this.playlist.repeatMode = loadRepeatMode;
                    Audio264030.this.playlist.shuffleMode = loadShuffleMode;
                    Audio264030.this.syncPlaylist(Audio264030.this.playlist);
                    Audio264030.this.refreshTrackList();
                    Audio264030.this.refreshModeIcons();
                    Audio264030.this.savePlaylist();
                    if (pushToService != 0) {
                        Audio264030.this.audioService.setPlaylist(Audio264030.this.playlist);
                        Audio264030.this.audioService.resumePosition = 0;
                    }

                    Audio264030.this.updateProgress();
                    // A paused service on this playlist starts the blink through stopBlink, as on
                    // connection.
                    if (Audio264030.this.audioService != null && Audio264030.this.isPlayingThisPlaylist() && Audio264030.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio264030.this.stopBlink();
                    }
                }
            }
            else if ("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio264030.this.expandPlaylist();
            }
            else if ("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                int pushToService = 1;
                if (Audio264030.this.audioService == null || (Audio264030.this.audioService.getPlaylist() != null && !Audio264030.this.audioService.getPlaylist().matches(Audio264030.this.playlist))) {
                    pushToService = 0;
                }
                final Playlist.RepeatMode loadRepeatMode = Audio264030.this.loadRepeatMode();
                final Playlist.ShuffleMode loadShuffleMode = Audio264030.this.loadShuffleMode();
                final Playlist expandedPlaylist = Audio264030_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio264030.this.playlist = expandedPlaylist;
                    Audio264030.this.playlist.repeatMode = loadRepeatMode;
                    Audio264030.this.playlist.shuffleMode = loadShuffleMode;
                    Audio264030.this.syncPlaylist(Audio264030.this.playlist);
                    Audio264030.this.refreshTrackList();
                    Audio264030.this.refreshModeIcons();
                    if (pushToService != 0) {
                        Audio264030.this.audioService.setPlaylist(Audio264030.this.playlist);
                        Audio264030.this.audioService.resumePosition = 0;
                    }
                }
                // Collapsed even when the manager returned no playlist.
                Audio264030.this.hideRefreshAction();
            }
            else if (!"com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.cynodex.laguostnarutonew.Audio264030.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusName = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws IllegalArgumentException for a status name that
                        // PlaylistStatus does not define.
                        final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio264030.this.hideRefreshAction();
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies playback service broadcasts to the controls. All of them are ignored unless the
     * service is playing this playlist, so broadcasts about another playlist leave this screen
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio264030.this.isPlayingThisPlaylist()) {
                if ("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.STATE");
                    final int playerTypeCode = intent.getIntExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
                    // Expects the STATE extra; a missing or unknown name makes valueOf throw.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                    	// Preparing shows the new title, switches to the pause button, stops the
                    	// blink and zeroes the position.
                    	case Preparing:
                    	    if (Audio264030.this.audioService != null) {
                                Audio264030.this.setTitleText(Audio264030.this.audioService.getNowPlayingText());
                            }
                            Audio264030.this.updatePlaybackButtons(true);
                            Audio264030.this.startBlink();
                            if (Audio264030.this.seekBar != null) {
                                Audio264030.this.seekBar.setProgress(0);
                            }
                            Audio264030.this.setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            Audio264030.this.updateProgress();
                            Audio264030.this.updatePlaybackButtons(true);
                            Audio264030.this.startBlink();
                            break;

                        // Paused switches back to the play button and starts the blink through
                        // stopBlink.
                        case Paused:
                            Audio264030.this.updatePlaybackButtons(false);
                            Audio264030.this.stopBlink();
                            break;

                        // Stopped zeroes the progress and clears the title, unless the title is
                        // the no_track placeholder.
                        case Stopped:
                            Audio264030.this.resetProgress();
                            Audio264030.this.updatePlaybackButtons(false);
                            Audio264030.this.startBlink();
                            if (Audio264030.this.statusText != null && !Audio264030.this.statusText.equals(Audio264030.this.getString(R.string.no_track))) {
                                Audio264030.this.setTitleText("");
                            }
                            break;

                        default:
                            break;
                    }
                    // The list is redrawn after every state change, so the adapter binds its rows
                    // again with the new state.
                    final RecyclerView.Adapter adapter = Audio264030.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position arrives in the SEEK_POSITION extra, 0 if absent.
                    if (Audio264030.this.seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.cynodex.laguostnarutonew.extra.SEEK_POSITION", 0);
                        Audio264030.this.seekBar.setProgress(seekPosition);
                        Audio264030.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track string. Non-empty text is shown, except that a
                    // stopped service with a status text other than no_track gets an empty title.
                    // Example: while stopped and showing "Song", a new text "Next" is replaced by
                    // "".
                    final String nowPlayingText = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.NOW_PLAYING_TEXT");
                    String title;
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        title = Audio264030.this.getString(R.string.no_track);
                    }
                    else {
                        title = nowPlayingText;
                        if (Audio264030.this.audioService != null) {
                            title = nowPlayingText;
                            if (Audio264030.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                                title = nowPlayingText;
                                if (Audio264030.this.statusText != null) {
                                    title = nowPlayingText;
                                    if (!Audio264030.this.statusText.equals(Audio264030.this.getString(R.string.no_track))) {
                                        title = "";
                                    }
                                }
                            }
                        }
                    }
                    Audio264030.this.setTitleText(title);
                }
                else if (!"com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED".equals(action) && "com.cynodex.laguostnarutonew.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio264030.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cynodex.laguostnarutonew.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
