/*
 * Shows a list of audio tracks, drives a separately bound playback service and a download-cache
 * service, and mirrors their state in a play, pause and seek control bar. The playlist is either
 * built at once from resource arrays or, when those resources call for expansion, loaded or
 * expanded by a playlist manager service that answers by broadcast; each playlist that arrives is
 * passed to the playback service and to the list adapter. The lifecycle order matters: onStart
 * binds both services and registers three receivers, onStop saves the playlist, cancels the cache
 * sync task, unbinds and unregisters them, and onPause stores the list scroll position and the
 * current track. Shuffle and repeat modes are kept in shared preferences and pushed into both the
 * local and the service playlist when they change. A per-track context menu offers track info,
 * sound assignment behind storage and system-settings permission checks, sharing, and cache
 * downloads.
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
 * Serves as its own click listener for the control bar and as the track-click and track-menu
 * listener that the list adapter calls back into.
 */
public class Audio264027 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
	/**
	 * Shared by every instance of the activity and read only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	private static boolean sFirstRun = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private boolean retainingConfig;
	/**
	 * True when the track resources need the playlist manager to expand them. It decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it, and it is carried
	 * across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or list refresh starts track 0 and then clears the
	 * flag.
	 */
	private boolean needsTrackReload;
	/**
	 * Records a request to spin the refresh item that arrived before the options menu existed.
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether the options menu keeps its refresh item. onCreate sets it only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is open. Both of its close paths clear it, and it is
	 * saved so the dialog content survives recreation.
	 */
	boolean showingTrackInfo;
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * Scroll offset of the description inside the track info dialog. It is saved from the live
	 * view and reapplied after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track info dialog, filled by applyTrackInfo and saved in the instance state. A
	 * null or empty value hides that section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) shows. It is saved as a
	 * parcelable so a recreated activity can start the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Uri of the last track whose info dialog was shown with no stream metadata. While a live
	 * stream's uri equals it, onPrepareDialog skips the network fetch and shows the dialog at
	 * once.
	 */
	volatile String lastBad7Html;
	private SeekBar progressSeekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored so the control bar title
	 * survives recreation.
	 */
	private String statusText;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app-name resource has not been resolved yet. onCreate resolves it once for the
	 * share texts.
	 */
	int appNameResId = -1;
	/**
	 * accentColor tints the main controls and texts; secondaryColor tints the shuffle and repeat
	 * indicators when they are off.
	 */
	private int accentColor;
	private int secondaryColor;
	private int toolbarSwatchColor;
	private CacheStore cacheNotifier;
	private SyncCacheTask syncCacheTask;
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart checks both so a bind in flight is not repeated, and onStop unbinds if
	 * either is set.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private ServiceConnection playerConnection;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the result of bindService, so it turns true before the cache connection actually
	 * arrives.
	 */
	private boolean cacheServiceBound;
	private ServiceConnection cacheConnection;
	/**
	 * Each flag gates one context-menu entry or the share action. All of them start true.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Makes the current-time text blink while playback is paused; blinkVisible holds the
	 * visibility the next tick will apply.
	 */
	private BlinkTimer blinkTask;
	private boolean blinkVisible;
	private final Handler handler;
	/**
	 * Self-rescheduling position poller that updateSeekBar and the connection callback start.
	 */
	private Runnable progressUpdater;
	private int displayRotation;
	/**
	 * A single toast reused for every status message.
	 */
	private Toast statusToast;
	private PlayerType playbackMode = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Hold a pending sound request across the permission and settings round trips. The code is the
	 * menu group (1 ringtone, 2 notification, 3 alarm) and the type is the track index; -1 in both
	 * means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

	/**
	 * Creates the service connections, blink timer, handler and progress poller as per-instance
	 * objects. The Handler binds to the constructing thread's looper, which for an activity is the
	 * main thread, so anything posted to it runs there.
	 */
	public Audio264027() {
		// Overwritten by applyThemeColors at the end of onCreate.
		accentColor = -1 ^ (1 << 29);
		secondaryColor = -1 ^ (1 << 29);
		playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder service) {
				// Takes the service instance from the binder's reference. The later calls in this
				// callback rely on audioService being set first.
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				serviceBound = true;
				// Run first so the seek bar, times and play/pause buttons reflect whatever the
				// service is already doing.
				updateSeekBar();
				// A service that is already paused makes the time start blinking at once, the same
				// as a Paused broadcast would.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
				if (playlist != null && audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service receives this playlist without starting playback. A service
					// already holding a matching list wins instead: the local field is pointed at
					// the service's object, so both share one playlist, and the adapter is
					// switched to it.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						final TrackListAdapter adapter = (TrackListAdapter)Audio264027.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// A pending reload starts track 0 only after the service is known to hold the
					// playlist.
					if (needsTrackReload) {
						Audio264027.this.playTrackAt(0);
						needsTrackReload = false;
					}
				}
				// Indicators are redrawn from the stored modes, not from the service's list.
				updateShuffleIndicator(loadShuffleMode());
				updateRepeatIndicator(loadRepeatMode());
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder service) {
				// Selects this activity's own cache file before the sync task reads any cache
				// records.
				audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheServiceBound = true;
				audioCacheService.switchCache("Audio264027_cache.dat");
				// The task gets its activity through a field set before execute, and
				// doInBackground reads the activity's playlist and services from it.
				syncCacheTask = new SyncCacheTask();
				syncCacheTask.activity = Audio264027.this;
				syncCacheTask.execute();
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				cacheServiceBound = false;
				// Clearing the reference makes every cache call in the menu handlers fall back to
				// service intents or skip.
				audioCacheService = null;
				cacheNotifier = null;
			}
		};
		// Each tick flips the current-time text between visible and invisible. The callers that
		// stop the timer set the text visible again.
		blinkTask = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(TextView.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(TextView.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
		handler = new Handler();
		// Polls the service position once a second and reschedules itself only while the service
		// reports playing, so it stops on its own after a pause or stop. A position of -1 shows
		// 0:00.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (progressSeekBar != null) {
						final int position = audioService.getPosition();
						if (position != -1) {
							progressSeekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						}
						else {
							progressSeekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							progressSeekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
		displayRotation = -1;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio264027_activity_title);
		final ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The stub is swapped for the control bar layout. NO_ID keeps the ids that layout
			// declares, so the findViewById calls below still find the buttons.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			final View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only when the fields are still empty, and each is null-checked
		// because a layout may leave a control out.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener((View.OnClickListener)this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener((View.OnClickListener)this);
		}
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener((View.OnClickListener)this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener((View.OnClickListener)this);
		}
		final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener((View.OnClickListener)this);
		}
		final ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener((View.OnClickListener)this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = ResourceHelper.getAppNameResId(this);
		}
		// True when the restored state had the info dialog open or a fetch pending. In that case
		// the playlist load below accepts no cached age.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = this.showingTrackInfo;
			this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			// This saved key holds the pending-spinner flag, so a refresh started before rotation
			// keeps spinning afterwards.
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.needsTrackReload = false;
		// If the manager is neither loading nor expanding, the playlist is decided afresh.
		// Otherwise a result broadcast is still coming, so only the flags and the spinner are set
		// up here.
		if (!Audio264027_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264027_track_types, R.array.Audio264027_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Accepts a saved playlist up to 24 hours old (86,400,000 ms). Restoring track
				// info drops the limit to 0.
				long maxAge = 86400000L;
				if (this.showingTrackInfo || gettingTrackInfo) {
					maxAge = 0L;
				}
				this.startPlaylistLoad(maxAge);
			}
			else {
				// Non-expandable lists are built synchronously from the four resource arrays with
				// the stored shuffle and repeat modes, so the list can show them at once.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio264027/playlist_746172_633959_264027";
				final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio264027_track_files, R.array.Audio264027_track_titles, R.array.Audio264027_track_descriptions, R.array.Audio264027_track_types);
				resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceExpander.shuffleMode = this.loadShuffleMode();
				resourceExpander.repeatMode = this.loadRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.refreshTrackList();
			}
		}
		else {
			// After recreation the restored flags stand; they are computed only on a first
			// creation.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264027_track_types, R.array.Audio264027_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Only an expansion, not a plain load, shows the refresh spinner.
			if (Audio264027_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// 3 is the platform's music stream, so the hardware volume keys adjust playback volume
		// while this screen is in front.
		this.setVolumeControlStream(3);
		AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final WindowManager windowManager = (WindowManager)this.getSystemService("window");
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take the accent from the toolbar theme rather than from a
		// palette swatch.
		this.applyThemeColors(-1);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
			final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		this.applyThemeColors(textColor);
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onPause() {
		// Saves the list position and current track on every pause, so refreshTrackList can scroll
		// back after recreation or a later load.
		super.onPause();
		this.savePlaybackState();
		this.retainingConfig = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			final PlaylistStatus playlistStatus = Audio264027_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int whichButton) {
						Audio264027.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						Audio264027.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				final ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				dialog = (Dialog)gettingTrackInfoDialog;
				gettingTrackInfoDialog.setMessage(this.getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, forgets the pending track and
				// removes the managed dialog, so a late result has nothing to show.
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (Audio264027.this.metadataTask != null) {
							Audio264027.this.metadataTask.cancel(true);
							Audio264027.this.metadataTask = null;
							Audio264027.this.pendingTrackItem = null;
							Audio264027.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A missing or empty title shows a fixed "no title" string instead of a blank
					// line.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					}
					else {
						titleView.setText(this.getString(R.string.track_has_no_title));
					}
				}
				// Artist, album, year, stream statistics and description all follow one pattern.
				// The heading, divider and text are shown with the value when it is non-empty, and
				// all three are hidden otherwise.
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out the new
						// description text.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio264027.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		}
		else if (id == 3) {
			// With no pending track there is nothing to fetch, so the progress dialog is removed
			// on a later message-loop turn.
			if (this.pendingTrackItem != null) {
				final AudioItem trackItem = this.pendingTrackItem;
				// For live streams, stream statistics are fetched over the network unless this uri
				// already gave no metadata last time. In that case the dialog opens at once with
				// the empty metadata value.
				if (trackItem.type.isLiveStream()) {
					if (this.isNewLastBad7Html(trackItem.uri)) {
						this.pendingTrackItem = trackItem;
						final MetadataFetchTask.Listener htmlHandler = new MetadataFetchTask.Listener() {
							@Override
							public final void onMetadataLoaded(final ShoutcastMetadata shoutcastMetadata) {
								Audio264027.this.showTrackInfoDialog(trackItem, shoutcastMetadata);
							}
						};
						final MetadataFetchTask htmlFetchTask = new MetadataFetchTask(htmlHandler);
						this.metadataTask = htmlFetchTask;
						htmlFetchTask.execute(new String[] { trackItem.uri });
					}
					else {
						this.showTrackInfoDialog(trackItem, ShoutcastMetadata.empty());
					}
				}
				else {
					this.pendingTrackItem = trackItem;
					// Both the asset and the uri loaders report here. Completion posts
					// showTrackInfoDialog with null metadata, so applyTrackInfo fills the dialog
					// from the playlist item's title and description.
					final TrackInfoTask.Listener loaderHandler = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
							Audio264027.this.pendingTrackItem = trackItem;
							if (Audio264027.this.handler != null) {
								Audio264027.this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio264027.this.showTrackInfoDialog(trackItem, null);
									}
								});
							}
						}
					};
					// Asset tracks are opened from the app's assets, prefixed with the playlist
					// folder when it has one. For example, folder "audio" and uri "a.mp3" open
					// "audio/a.mp3".
					if (trackItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(loaderHandler);
						this.metadataTask = assetInfoTask;
						try {
							String assetFilename = trackItem.uri;
							final String audioFolder = this.playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetFilename = audioFolder + "/" + assetFilename;
							}
							final AssetFileDescriptor descriptor = this.getAssets().openFd(assetFilename);
							assetInfoTask.execute(new AssetFileDescriptor[] { descriptor });
						}
						catch (IOException ex) {
							ex.printStackTrace();
							this.metadataTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio264027.this.showTrackInfoDialog(trackItem, null);
									}
								});
							}
						}
					}
					else {
						// Any other track is loaded from its uri string.
						final AsyncTrackInfoLoader trackInfoLoader = new AsyncTrackInfoLoader(loaderHandler);
						this.metadataTask = trackInfoLoader;
						trackInfoLoader.execute(new String[] { trackItem.uri });
					}
				}
			}
			else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio264027.this.removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * True only for a non-null url that differs from lastBad7Html. A null url therefore never
	 * triggers a metadata fetch.
	 */
	private boolean isNewLastBad7Html(final String url) {
		return url != null && !url.equals(this.lastBad7Html);
	}

	/**
	 * Clears the fetch state at once, then does all dialog work in a runnable on the main-thread
	 * handler, whichever thread calls it. The progress dialog is removed, the fields are filled,
	 * the scroll is reset and dialog 2 is shown. A null metadata, or the instance
	 * ShoutcastMetadata.empty() returns (compared by reference), records the uri in lastBad7Html.
	 */
	private void showTrackInfoDialog(final AudioItem trackItem, final ShoutcastMetadata metadata) {
		this.metadataTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio264027.this.removeDialog(3);
					Audio264027.this.applyTrackInfo(trackItem, metadata);
					Audio264027.this.trackInfoScrollY = 0;
					Audio264027.this.showingTrackInfo = true;
					Audio264027.this.showDialog(2);
					if ((metadata == null || metadata == ShoutcastMetadata.empty()) && Audio264027.this.isNewLastBad7Html(trackItem.uri)) {
						Audio264027.this.lastBad7Html = trackItem.uri;
					}
				}
			});
		}
	}

	/**
	 * With stream metadata, the title gains the current song after a blank line (for example
	 * "Radio" and "Song" give "Radio", two line separators, then "Song"). A five-line statistics
	 * block is built from it: online when status is non-zero, then listeners, peak, maximum and
	 * bitrate. Artist, album and year are always cleared, so those sections stay hidden.
	 */
	private void applyTrackInfo(final AudioItem trackItem, final ShoutcastMetadata metadata) {
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				this.trackInfoTitle = trackItem.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0 ? this.getString(R.string.metadata_status_online)
					: this.getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			this.trackInfoTitle = trackItem.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = trackItem.description;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio264027_activity_title);
	}
	
	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Audio".toLowerCase() + "_event");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		this.playbackMode = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent intent = new Intent("com.cynodex.laguostnarutonew.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound) {
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			// Playback broadcasts: state, now-playing text, position, track change and error.
			// AudioServiceReceiver ignores all of them unless the service is playing this
			// activity's playlist.
			final IntentFilter intentFilter = new IntentFilter("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cynodex.laguostnarutonew.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = this.new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver((BroadcastReceiver)this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = this.new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver((BroadcastReceiver)this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			// Playlist manager results: loaded, not loaded, saved, expanded and error. They are
			// scoped to this activity's action prefix.
			final IntentFilter intentFilter = new IntentFilter("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver((BroadcastReceiver)this.playlistManagerReceiver, intentFilter);
			}
		}
		// Runs after binding is requested; if the service is not connected yet, it only disables
		// the seek bar, and the connection callback calls it again.
		this.updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding. It then
		// releases everything onStart acquired, in the same order.
		super.onStop();
		if (this.playlistExpandable && !Audio264027_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.syncCacheTask != null) {
			// Cancelling stops the sync loop at its next item check and keeps onPostExecute from
			// redrawing the list.
			this.syncCacheTask.cancel(true);
			this.syncCacheTask = null;
		}
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
			this.audioCacheService = null;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver((BroadcastReceiver)this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver((BroadcastReceiver)this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Dropping the cached title view makes the next updateSeekBar refresh the title from the
		// service.
		this.trackTitleView = null;
		this.progressSeekBar = null;
		this.stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running would otherwise call back into a destroyed activity.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.resumePosition = 0;
					final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					playIntent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// When the service is playing this playlist, prev and next go to the service.
				// Otherwise only the local current index moves and the list is redrawn, with no
				// playback started.
				if (this.isPlayingOurPlaylist()) {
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
			else if (viewId == R.id.next) {
				if (this.isPlayingOurPlaylist()) {
					this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
				// playlist's field.
				if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode each
				// time.
				final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int trackIndex = item.getItemId();
		final int groupId = item.getGroupId();
		boolean result = false;
		if (trackIndex != -1) {
			switch (groupId) {
				case 1: {
					if (this.showRingtoneMenu) {
						// Setting a system sound needs the WRITE_SETTINGS grant first. Without it,
						// the prompt stores the request and resumes it from onActivityResult.
						if (canWriteSettings()) {
							this.setSoundWithPermission(1, trackIndex);
						}
						else {
							this.showWriteSettingsPrompt(1, trackIndex);
						}
					}
					result = true;
					break;
				}
				case 2: {
					if (this.showNotificationMenu) {
						if (canWriteSettings()) {
							this.setSoundWithPermission(2, trackIndex);
						}
						else {
							this.showWriteSettingsPrompt(2, trackIndex);
						}
					}
					result = true;
					break;
				}
				case 3: {
					if (this.showAlarmMenu) {
						if (canWriteSettings()) {
							this.setSoundWithPermission(3, trackIndex);
						}
						else {
							this.showWriteSettingsPrompt(3, trackIndex);
						}
					}
					result = true;
					break;
				}
				case 4: {
					if (this.showShareMenu) {
						// The share text comes from the track's fields. An empty result falls back
						// to "listening to" with the app name.
						Intent shareIntent = null;
						if (this.playlist != null) {
							final AudioItem trackItem = this.playlist.getItem(trackIndex);
							if (trackItem != null) {
								String nowPlaying = this.buildNowPlayingText(trackItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.appNameResId));
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					result = true;
					break;
				}
				case 6: {
					if (this.playlist != null) {
						final AudioItem trackItem = this.playlist.getItem(trackIndex);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							// Showing dialog 3 is what starts the fetch, in onPrepareDialog.
							this.pendingTrackItem = trackItem;
							this.showDialog(3);
						}
					}
					result = true;
					break;
				}
				case 11: {
					if (this.playlist != null) {
						final AudioItem trackItem = this.playlist.getItem(trackIndex);
						// Groups 11 and 12 differ only in the autoplay flag. Live streams and
						// items that are not downloadable are skipped. A bound cache service is
						// called directly; otherwise the cache service is started with a DOWNLOAD
						// intent.
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(trackItem.uri, false, true);
							}
							else {
								final Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", true);
								this.startService(intent);
							}
							getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					result = true;
					break;
				}
				case 12: {
					if (this.playlist != null) {
						final AudioItem trackItem = this.playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(trackItem.uri, false, false);
							}
							else {
								final Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					result = true;
					break;
				}
				case 13: {
					// Cancelling needs the bound cache service; without it the selection is
					// consumed and nothing happens.
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem trackItem = this.playlist.getItem(trackIndex);
						if (trackItem != null) {
							this.audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					result = true;
					break;
				}
				case 14: {
					this.playTrackAt(trackIndex);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					result = true;
					break;
				}
				case 15: {
					this.playTrackAt(trackIndex);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					result = true;
					break;
				}
				case 16: {
					boolean isPlayingCurrentTrack = false;
					// Pause and stop act only when the service is playing this playlist and the
					// chosen row is its current track. Auto-play is switched off first.
					if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						isPlayingCurrentTrack = true;
					}
					if (isPlayingCurrentTrack) {
						this.audioService.resumePosition = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					result = true;
					break;
				}
				case 17: {
					boolean isPlayingCurrentTrack = false;
					if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						isPlayingCurrentTrack = true;
					}
					if (isPlayingCurrentTrack) {
						this.audioService.resumePosition = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					result = true;
					break;
				}
				case 18: {
					// Restart rewinds the service to 0 when the row is the current playing track.
					// For any other row it only zeroes the cached progress, which needs the cache
					// service. The list is redrawn only when something changed.
					if (this.audioService != null && this.playlist != null) {
						boolean refresh = false;
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.resumePosition = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
							}
							refresh = true;
						}
						else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
							refresh = true;
						}
						if (refresh) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				}
				case 19: {
					if (this.playlist != null) {
						final AudioItem trackItem = this.playlist.getItem(trackIndex);
						if (trackItem != null) {
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when the service is not bound.
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteItem(trackItem.uri);
							}
							else {
								final Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", trackItem.uri);
								this.startService(intent);
							}
						}
					}
					result = true;
					break;
				}
			}
		}
		if (!result) {
			return super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			final AudioItem trackItem = this.playlist.getItem(trackIndex);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry depends on isTelephonyUnavailable, which returns true unless the
			// telephony manager reports no phone type. setAsSound applies the same test before
			// setting a ringtone.
			if (this.showRingtoneMenu && this.isTelephonyUnavailable()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationMenu) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmMenu) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareMenu) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// A remote file's cached copy: 12 downloads it while there is none, 19 deletes it.
			if (trackItem != null && trackItem.isDownloadable()) {
				final boolean saved = this.audioCacheService != null && this.audioCacheService.isSaved(trackItem.uri);
				menu.add(saved ? 19 : 12, trackIndex, 0, saved ? R.string.audio_context_menu_delete_download : R.string.audio_context_menu_download);
			}
		}
	}
	
	@Override
	public void onTrackSelected(final int index) {
		if (index >= 0) {
			this.playTrackAt(index);
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				result = true;
				break;
			}
			case R.id.share: {
				// The service's now-playing text is preferred, with a remote track's uri appended.
				// The local current track comes next, and the app name is the last fallback.
				String nowPlaying = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					final String titleText = this.audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 && !titleText.equals(this.getString(R.string.no_track))) {
						nowPlaying = this.getString(R.string.listening_to, titleText);
					}
					final AudioItem cableTrack = this.audioService.getCurrentItem();
					if (cableTrack != null && cableTrack.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += cableTrack.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					final AudioItem trackItem = this.playlist.getCurrentItem();
					nowPlaying = this.buildNowPlayingText(trackItem);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.appNameResId));
				}
				final Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
				this.startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat items count as handled only with a playlist. Without one they fall
				// through to the base class.
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					break;
				}
				result = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					break;
				}
				result = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					break;
				}
				result = false;
				break;
			}
			case R.id.goto_current_track: {
				// This item always answers with the "no current track" toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			default: {
				result = false;
				break;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleMode = shuffleMenuItem.getSubMenu();
			if (shuffleMode != null) {
				final MenuItem selectedItem = shuffleMode.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatMode = repeatMenuItem.getSubMenu();
			if (repeatMode != null) {
				final Playlist.RepeatMode currentRepeatMode = this.loadRepeatMode();
				int repeatSelectedId = -1;
				switch (currentRepeatMode) {
					case ALL_TRACKS: {
						repeatSelectedId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						repeatSelectedId = R.id.repeat_mode_single;
						break;
					}
					case OFF: {
						repeatSelectedId = R.id.repeat_mode_off;
						break;
					}
					default: {
						repeatSelectedId = R.id.repeat_mode_off;
						break;
					}
				}
				final MenuItem repeatSelectedItem = repeatMode.findItem(repeatSelectedId);
				if (repeatSelectedItem != null) {
					repeatSelectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio264027.sParentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	private void savePlaybackState() {
		// Stores the first fully visible row, or 0 when none is fully visible, in activity-private
		// preferences. The playlist's state name and current index go with it. refreshTrackList
		// scrolls back to this row.
		if (this.layoutManager != null) {
			int listPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1) {
				listPosition = 0;
			}
			final SharedPreferences playbackState = this.getPreferences(0);
			if (playbackState != null) {
				final SharedPreferences.Editor playbackStateEditor = playbackState.edit();
				if (playbackStateEditor != null) {
					playbackStateEditor.putInt("listIndex", listPosition);
					if (this.playlist != null) {
						playbackStateEditor.putString("playerState", this.playlist.state.name());
						playbackStateEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					playbackStateEditor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingOurPlaylist() {
		// The test nearly every control and broadcast uses to tell whether the service is playing
		// this activity's playlist or another one.
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Below API 23 writing system settings needs no runtime grant, so it reports true. From 23
		// on, it asks Settings.System.canWrite.
		boolean writeSettingsEnabled = true;
		if (Build.VERSION.SDK_INT >= 23) {
			writeSettingsEnabled = Settings.System.canWrite(this);
		}
		return writeSettingsEnabled;
	}
	
	private boolean isTelephonyUnavailable() {
		// Returns false only when the telephony manager exists and reports phone type 0 (none); a
		// missing manager counts as true.
		boolean telephonyUnavailable = true;
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
			telephonyUnavailable = false;
		}
		return telephonyUnavailable;
	}

	private boolean isCachedFilePresent(final String path) {
		// Called from the sync task's background thread. It needs the cache service and a
		// non-empty path, then checks the cached file on disk.
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
	}
	
	/**
	 * The maximum age tells the manager how old a saved playlist file may be and still be used.
	 */
	private void startPlaylistLoad(final long maxAge) {
		final Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.action.LOAD", null, this, Audio264027_PlaylistManager.class);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264027_playlist.json");
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}
	
	private void startRefreshAnimation() {
		// Expanding the action view shows the spinner. Without the menu item yet, the request is
		// remembered for onCreateOptionsMenu.
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.expandActionView();
			this.refreshSpinning = false;
		}
		else {
			this.refreshSpinning = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.collapseActionView();
		}
		this.refreshSpinning = false;
	}

	// Hands the new playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareUpdate();
				// If the service plays a list other than the local one, the new list is taken only
				// when it matches the service's list. The service's current track is then found in
				// it: first by the service's own index if that still points at the playing item,
				// then by item, then by uri.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						final AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// If the track is not found, the new list keeps its own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied so the new list reports the same state.
				newPlaylist.state = this.audioService.getState();
			}
			// Reached also when the service has no playlist yet, so an empty service always
			// receives the new list.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.resumePosition = 0;
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored while the service is playing some other playlist.
			if (Audio264027.this.isPlayingOurPlaylist()) {
				if ("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.STATE");
					intent.getIntExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; valueOf throws on a null
					// or unknown name.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
						// Preparing shows the new title and the pause button, stops blinking, and
						// resets progress to 0:00.
						case Preparing: {
							if (Audio264027.this.audioService != null) {
								Audio264027.this.setTrackTitle(Audio264027.this.audioService.getNowPlayingText());
							}
							Audio264027.this.updatePlayPauseButtons(true);
							if (Audio264027.this.blinkTask != null && Audio264027.this.currentTimeView != null) {
								Audio264027.this.blinkTask.stop();
								Audio264027.this.currentTimeView.setVisibility(TextView.VISIBLE);
							}
							if (Audio264027.this.progressSeekBar != null) {
								Audio264027.this.progressSeekBar.setProgress(0);
							}
							Audio264027.this.setCurrentTimeText("0:00");
							break;
						}
						case Playing: {
							// Playing restarts the poller through updateSeekBar and stops any
							// blink left from a pause.
							Audio264027.this.updateSeekBar();
							Audio264027.this.updatePlayPauseButtons(true);
							if (Audio264027.this.blinkTask != null && Audio264027.this.currentTimeView != null) {
								Audio264027.this.blinkTask.stop();
								Audio264027.this.currentTimeView.setVisibility(TextView.VISIBLE);
							}
							break;
						}
						case Paused: {
							Audio264027.this.updatePlayPauseButtons(false);
							if (Audio264027.this.blinkTask != null) {
								Audio264027.this.blinkTask.start();
							}
							break;
						}
						case Stopped: {
							// Stopped re-finds the seek bar if onStop dropped it, resets to 0:00
							// and clears a real track title, while the "no track" text stays.
							if (Audio264027.this.progressSeekBar == null) {
								Audio264027.this.progressSeekBar = (SeekBar)Audio264027.this.findViewById(R.id.seekbar);
							}
							if (Audio264027.this.progressSeekBar != null) {
								Audio264027.this.progressSeekBar.setProgress(0);
							}
							Audio264027.this.setCurrentTimeText("0:00");
							Audio264027.this.updatePlayPauseButtons(false);
							if (Audio264027.this.blinkTask != null && Audio264027.this.currentTimeView != null) {
								Audio264027.this.blinkTask.stop();
								Audio264027.this.currentTimeView.setVisibility(TextView.VISIBLE);
							}
							if (Audio264027.this.statusText != null && !Audio264027.this.statusText.equals(Audio264027.this.getString(R.string.no_track))) {
								Audio264027.this.setTrackTitle("");
								break;
							}
							break;
						}
					}
					// Each state change redraws the rows so their per-track state follows
					// playback.
					final RecyclerView.Adapter adapter = Audio264027.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio264027.this.progressSeekBar != null) {
						final int position = intent.getIntExtra("com.cynodex.laguostnarutonew.extra.SEEK_POSITION", 0);
						Audio264027.this.progressSeekBar.setProgress(position);
						Audio264027.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.NOW_PLAYING_TEXT");
					// Empty text shows "no track". While stopped with a real title showing, the
					// title is blanked instead.
					if (text == null || text.length() == 0) {
						text = Audio264027.this.getString(R.string.no_track);
					}
					else if (Audio264027.this.audioService != null && Audio264027.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio264027.this.statusText != null && !Audio264027.this.statusText.equals(Audio264027.this.getString(R.string.no_track))) {
						text = "";
					}
					Audio264027.this.setTrackTitle(text);
				}
				else if ("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED".equals(action)) {}
				else if ("com.cynodex.laguostnarutonew.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE");
					if (message != null) {
						Audio264027.this.setTrackTitle(message);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {}
	}
	
	final class SyncCacheTask extends AsyncTask {
		/**
		 * Set before execute; doInBackground reads its playlist and services, and onPostExecute
		 * uses its list view.
		 */
		Audio264027 activity;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			// Read once, as the main thread may replace or clear these while this runs.
			Playlist playlist = this.activity.playlist;
			AudioService audioService = this.activity.audioService;
			AudioCacheService audioCacheService = this.activity.audioCacheService;
			boolean dirty = false;
			if (playlist != null && audioCacheService != null) {
				final boolean isCacheEnabled = CacheSettings.isStorageAvailable();
				final boolean isQueueEnabled = CacheSettings.isDownloadAllowed();
				if (audioService != null) {
					final boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
					AudioItem currentTrack;
					if (isPlaylistPlaying) {
						currentTrack = audioService.getCurrentItem();
					}
					else {
						currentTrack = AudioItem.empty();
					}
					// The loop checks for cancellation before each item, so onStop's cancel ends
					// it early.
					for (int itemCount = playlist.size(), i = 0; i < itemCount && !this.isCancelled(); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String path = item.uri;
							boolean isCurrent = false;
							isCurrent = item.matches(currentTrack);
							if (audioCacheService.hasItem(path)) {
								final CacheItem cacheItem = audioCacheService.getItem(path);
								// A record marked available becomes unavailable unless storage is
								// usable and the file exists. For example, with storage
								// unavailable every available record is cleared.
								if (cacheItem.available && !(isCacheEnabled && this.activity.isCachedFilePresent(path))) {
									audioCacheService.setAvailable(path, false);
									dirty = true;
								}
								final CacheItem.CacheState cacheItemState = cacheItem.state;
								// Queued downloads restart only when downloads are allowed, and
								// never for live streams or items that are not downloadable.
								if (isQueueEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.startDownload(item.uri, false, false);
									}
								}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrent)) {
									audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (isPlaylistPlaying && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										dirty = true;
									}
									else {
										audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				}
				else {
					// Without a playback service, only the availability check runs.
					for (int itemCount = playlist.size(), j = 0; j < itemCount && !this.isCancelled(); ++j) {
						final AudioItem item = playlist.getItem(j);
						if (item != null) {
							final String path = item.uri;
							if (audioCacheService.hasItem(path) && audioCacheService.getItem(path).available && !(isCacheEnabled && this.activity.isCachedFilePresent(path))) {
								audioCacheService.setAvailable(path, false);
								dirty = true;
							}
						}
					}
				}
			}
			return new Boolean(dirty);
		}
		
		@Override
		protected final void onPostExecute(final Object param) {
			final Boolean dirtyResult = (Boolean)param;
			// A cancelled task leaves the list alone even if it changed records.
			if (!this.isCancelled() && dirtyResult && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the service has no list or
				// its list matches the old local one, and false when there is no service.
				boolean updateService = false;
				if (Audio264027.this.audioService != null) {
					final Playlist servicePlaylist = Audio264027.this.audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.matches(Audio264027.this.playlist)) {
						updateService = false;
					}
					else {
						updateService = true;
					}
				}
				final Playlist.RepeatMode repeatMode = Audio264027.this.loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio264027.this.loadShuffleMode();
				// The result is read from the manager's static current playlist, not from the
				// broadcast.
				final Playlist managerPlaylist = Audio264027_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					Audio264027.this.playlist = managerPlaylist;
					// The stored shuffle and repeat modes override whatever the loaded list
					// carried.
					Audio264027.this.playlist.repeatMode = repeatMode;
					Audio264027.this.playlist.shuffleMode = shuffleMode;
					// this.playlist already holds the new list, so syncServicePlaylist compares
					// the service's list against it.
					Audio264027.this.syncServicePlaylist(Audio264027.this.playlist);
					Audio264027.this.refreshTrackList();
					Audio264027.this.updateShuffleIndicator(Audio264027.this.loadShuffleMode());
					Audio264027.this.updateRepeatIndicator(Audio264027.this.loadRepeatMode());
					// A loaded list is saved right back through the manager. An expanded one is
					// saved by the manager itself, since expandPlaylist asks for that.
					Audio264027.this.savePlaylist();
					if (updateService) {
						Audio264027.this.audioService.setPlaylist(Audio264027.this.playlist);
						Audio264027.this.audioService.resumePosition = 0;
					}
					Audio264027.this.updateSeekBar();
					if (Audio264027.this.audioService != null && Audio264027.this.isPlayingOurPlaylist()) {
						if (Audio264027.this.audioService.getState() == AudioService.PlaybackState.Paused) {
							if (Audio264027.this.blinkTask != null) {
								Audio264027.this.blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, an expansion is requested, which also starts
				// the spinner.
				Audio264027.this.expandPlaylist();
			}
			else if ("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = false;
				if (Audio264027.this.audioService != null) {
					final Playlist servicePlaylist = Audio264027.this.audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.matches(Audio264027.this.playlist)) {
						updateService = false;
					}
					else {
						updateService = true;
					}
				}
				final Playlist.RepeatMode repeatMode = Audio264027.this.loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio264027.this.loadShuffleMode();
				final Playlist managerPlaylist = Audio264027_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					Audio264027.this.playlist = managerPlaylist;
					Audio264027.this.playlist.repeatMode = repeatMode;
					Audio264027.this.playlist.shuffleMode = shuffleMode;
					Audio264027.this.syncServicePlaylist(Audio264027.this.playlist);
					Audio264027.this.refreshTrackList();
					Audio264027.this.updateShuffleIndicator(Audio264027.this.loadShuffleMode());
					Audio264027.this.updateRepeatIndicator(Audio264027.this.loadRepeatMode());
					if (updateService) {
						Audio264027.this.audioService.setPlaylist(Audio264027.this.playlist);
						Audio264027.this.audioService.resumePosition = 0;
					}
				}
				// Stops the spinner even when the manager had no playlist to give.
				Audio264027.this.stopRefreshAnimation();
			}
			else if ("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
			else if ("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String rStatus = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS");
				if (rStatus != null) {
					// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// changes anything here, and it stops the spinner.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(rStatus);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							Audio264027.this.stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Both ringtone service results are received, but neither changes any state here.
			final String action = intent.getAction();
			if (!"com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cynodex.laguostnarutonew.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	private String getSoundTypeName(final int type) {
		// Accepts sound types 1, 2 and 4 and throws for any other. Callers pass setAsSound's type,
		// where the alarm menu code 3 has already become 4.
		String name = null;
		switch (type) {
			case 1: {
				name = this.getString(R.string.ringtone);
				break;
			}
			case 2: {
				name = this.getString(R.string.notification_sound);
				break;
			}
			case 4: {
				name = this.getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	private String buildNowPlayingText(final AudioItem trackItem) {
		// The title comes first, then artist, album and year in parentheses, comma-separated and
		// skipping empty ones. For example, "Song", "A", no album and "1999" give "Song (A,
		// 1999)". A remote track appends a space and its uri. With no title, the uri alone is
		// used, and the result is wrapped in the "listening to" format string.
		String nowPlayingTitle = "";
		String nowPlayingExtras = "";
		if (trackItem != null) {
			final String titleText = trackItem.title;
			if (titleText != null && titleText.length() > 0) {
				nowPlayingTitle = titleText;
				final String artist = trackItem.artist;
				final String album = trackItem.album;
				final String year = trackItem.year;
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingExtras = " (";
					if (hasArtist) {
						nowPlayingExtras += artist;
						if (hasAlbum) {
							nowPlayingExtras = nowPlayingExtras + ", " + album;
						}
						if (hasYear) {
							nowPlayingExtras = nowPlayingExtras + ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlayingExtras += album;
						if (hasYear) {
							nowPlayingExtras = nowPlayingExtras + ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingExtras += year;
					}
					nowPlayingExtras += ")";
				}
				if (trackItem.isRemote()) {
					if (nowPlayingTitle.length() + nowPlayingExtras.length() > 0) {
						nowPlayingExtras += " ";
					}
					nowPlayingExtras += trackItem.uri;
				}
			}
			else {
				final String filePath = trackItem.uri;
				if (filePath != null && filePath.length() > 0) {
					nowPlayingTitle = trackItem.uri;
				}
			}
		}
		String text = nowPlayingTitle + nowPlayingExtras;
		text = this.getString(R.string.listening_to, text);
		return text;
	}

	private void savePlaylist() {
		// The playlist goes through the manager's static slot; only the file name travels in the
		// intent extras.
		final Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.action.SAVE", null, this, Audio264027_PlaylistManager.class);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264027_playlist.json");
		Audio264027_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void applyThemeColors(final int textColor) {
		// -1 takes the accent from the toolbar theme's text colour. If the theme attribute does
		// not resolve, the accent keeps its previous value. The secondary colour is derived from
		// the accent when the theme resolves, and otherwise equals it.
		if (textColor == -1) {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			this.accentColor = textColor;
		}
		this.secondaryColor = this.accentColor;
		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
		}
		// The accent tints the play, pause, prev and next buttons and the title and time texts.
		// The secondary colour tints the shuffle and repeat indicators.
		final ImageView playIndicator = (ImageView)this.findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIndicator = (ImageView)this.findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		final ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String statusMessage) {
		// Shuffling the local list reorders it at once. Switching to SEQUENTIAL only changes the
		// mode field and does not restore the original order.
		if (this.playlist != null) {
			this.playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		// The service's list also gets the mode. It is shuffled only when hasSameOrder does not
		// report it in the local list's order.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			boolean shuffle = true;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					shuffle = !servicePlaylist.hasSameOrder(this.playlist);
				}
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(playlistMode);
		// The mode is stored under PLAYLIST_MODE in a preferences file shared with
		// loadShuffleMode, which the menus and indicators read.
		final SharedPreferences playbackState = this.getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", 0);
		if (playbackState != null) {
			final SharedPreferences.Editor playbackStateEditor = playbackState.edit();
			if (playbackStateEditor != null) {
				playbackStateEditor.putString("PLAYLIST_MODE", playlistMode.name());
				playbackStateEditor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			this.showStatusToast(statusMessage);
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode) {
		// Shuffle on keeps the current icon and tints it with the accent. Any other mode resets
		// the icon and uses the secondary colour.
		final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		// The stored name defaults to SEQUENTIAL, and valueOf throws if an unknown name was
		// stored. The playlist and service fallbacks apply only when no preferences object is
		// returned.
		Playlist.ShuffleMode playlistMode = null;
		final SharedPreferences playbackState = this.getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", 0);
		if (playbackState != null) {
			final String mode = playbackState.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (playlistMode == null) {
			if (this.playlist != null) {
				playlistMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				playlistMode = this.audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		// OFF and unknown modes use the plain icon in the secondary colour. ALL_TRACKS uses the
		// plain icon and ONE_TRACK the repeat-one icon, both in the accent. In ALL_TRACKS the
		// second setColorFilter replaces the first.
		final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String statusMessage) {
		// Sets the mode on the service and the local list, redraws the indicator and stores the
		// name under REPEAT_MODE.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences playbackState = this.getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", 0);
		if (playbackState != null) {
			final SharedPreferences.Editor playbackStateEditor = playbackState.edit();
			if (playbackStateEditor != null) {
				playbackStateEditor.putString("REPEAT_MODE", repeatMode.name());
				playbackStateEditor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			this.showStatusToast(statusMessage);
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		// Mirrors loadShuffleMode: it defaults to OFF and throws on an unknown stored name.
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences playbackState = this.getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", 0);
		if (playbackState != null) {
			final String mode = playbackState.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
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

	private void expandPlaylist() {
		// Places in the manager's static slot a playlist built with only id, stored modes and
		// owner set. The four resource array ids go in the intent for the manager to expand, with
		// a request to save afterwards. The spinner starts at once, and the EXPANDED or ERROR
		// broadcast stops it.
		final Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264027.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio264027_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio264027/playlist_746172_633959_264027";
		playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.loadShuffleMode();
		playlistExpander.repeatMode = this.loadRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio264027_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264027_track_files);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264027_track_titles);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264027_track_descriptions);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264027_track_types);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264027_playlist.json");
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	private void refreshTrackList() {
		// The first call creates the adapter with this activity as all three listeners, and later
		// calls only swap its playlist. The list then scrolls to the row savePlaybackState stored.
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				final TrackListAdapter adapter = new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio264027);
				this.recyclerView.setAdapter(adapter);
			}
			else {
				final TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences playbackState = this.getPreferences(0);
			if (playbackState != null) {
				final int playlistIndex = playbackState.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(playlistIndex);
				}
			}
			// A pending reload starts track 0 only if the service is stopped, or paused on another
			// list, so it never interrupts this list's own playback.
			if (this.needsTrackReload && this.playlist != null && this.audioService != null) {
				final Playlist mediaPlaylist = this.audioService.getPlaylist();
				final boolean isSamePlaylist = this.playlist.matches(mediaPlaylist);
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
					this.playTrackAt(0);
				}
				this.needsTrackReload = false;
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is re-found on every call, since onStop clears it. It is enabled only while
		// the service plays this playlist, and its maximum is the track duration once the service
		// is prepared.
		this.progressSeekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.progressSeekBar != null) {
			if (this.audioService != null && this.isPlayingOurPlaylist()) {
				this.progressSeekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.progressSeekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int progress = this.audioService.getPosition();
					if (progress != -1) {
						this.progressSeekBar.setProgress(progress);
						this.setCurrentTimeText(TimeFormatter.format(progress));
					}
					else {
						this.progressSeekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						this.setTotalTimeText("0:00");
					}
					// The poller is posted only while playing; it then keeps itself going.
					if (this.audioService.isPlaying()) {
						this.progressSeekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.progressSeekBar.setProgress(0);
				}
				// Each call installs a fresh listener. Only user drags seek, and only while this
				// playlist is playing; the time text follows the drag either way.
				this.progressSeekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && Audio264027.this.audioService != null) {
							if (Audio264027.this.isPlayingOurPlaylist()) {
								Audio264027.this.audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				this.progressSeekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Exactly one of the two buttons is visible. Pause shows only while playing this playlist.
		final boolean showPause = isPlaying && this.isPlayingOurPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrackAt(final int trackIndex) {
		// The item is taken from the adapter, so without an adapter nothing plays even though the
		// local index has moved.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
		final AudioItem trackItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (trackItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setAutoPlay(false);
			final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", trackIndex);
			this.startService(playIntent);
			// Dropping the cached title view makes updateSeekBar refresh the title for the new
			// track.
			this.trackTitleView = null;
			// If the service is not bound, it binds with the same play intent and the connection
			// callback refreshes the controls; otherwise they refresh now.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updateSeekBar();
			}
		}
	}

	private void setTrackTitle(final String text) {
		// Views are looked up lazily and cached; onStop clears the title view so it is found again
		// later.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void showStatusToast(final String statusMessage) {
		// Reusing one toast replaces the shown text instead of queueing a toast per tap.
		if (statusMessage != null && statusMessage.length() > 0) {
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.statusToast != null) {
				this.statusToast.setText(statusMessage);
				this.statusToast.show();
			}
		}
	}

	private void setAsSound(final int trackIndex, final int soundType) {
		// Needs mounted external storage, a playlist and a valid track. Live streams are refused.
		// A ringtone needs isTelephonyUnavailable to return true, while other sound types go
		// straight to the ringtone service with the item, folder and type.
		final String storageState = Environment.getExternalStorageState();
		if ("mounted".equals(storageState)) {
			if (this.playlist != null) {
				AudioItem selectedItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					selectedItem = this.playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (this.isTelephonyUnavailable() || soundType != 1) {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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

	private void showWriteSettingsPrompt(final int soundType, final int trackIndex) {
		// The request is stored before the prompt so onActivityResult can resume it. OK (-1) opens
		// the system write-settings screen for this package with request code 50; any other button
		// or a cancel clears the request.
		this.permissionRequestCode = soundType;
		this.permissionRequestType = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case -1: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.cynodex.laguostnarutonew"));
						Audio264027.this.startActivityForResult(intent, 50);
						break;
					}
					case -2:
					default: {
						Audio264027.this.permissionRequestCode = -1;
						Audio264027.this.permissionRequestType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					Audio264027.this.permissionRequestCode = -1;
					Audio264027.this.permissionRequestType = -1;
				}
				});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request 50 is the write-settings round trip. If the grant is now present, the stored
		// request continues to the storage-permission step; otherwise it is dropped.
		switch (requestCode) {
			case 50: {
				if (this.canWriteSettings()) {
					if (this.permissionRequestCode != -1 && this.permissionRequestType != -1) {
						this.setSoundWithPermission(this.permissionRequestCode, this.permissionRequestType);
					}
				}
				else {
					this.permissionRequestCode = -1;
					this.permissionRequestType = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.permissionRequestType, 4);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.permissionRequestType, 2);
				}
				break;
			}
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.permissionRequestType, 1);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.permissionRequestCode = -1;
		this.permissionRequestType = -1;
	}
	
	private void setSoundWithPermission(final int soundType, final int trackIndex) {
		// Stores the request, then checks the storage permission. It shows a rationale dialog or
		// asks directly, using the menu group as request code. With the permission already held,
		// it sets the sound at once, mapping alarm group 3 to type 4, and clears the request.
		this.permissionRequestCode = soundType;
		this.permissionRequestType = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case -1: {
								ActivityCompat.requestPermissions(Audio264027.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio264027.this.permissionRequestCode);
								break;
							}
							case -2:
							default: {
								Audio264027.this.permissionRequestCode = -1;
								Audio264027.this.permissionRequestType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						Audio264027.this.permissionRequestCode = -1;
						Audio264027.this.permissionRequestType = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
			}
		}
		else {
			switch (soundType) {
				case 1: {
					this.setAsSound(trackIndex, 1);
					break;
				}
				case 2: {
					this.setAsSound(trackIndex, 2);
					break;
				}
				case 3: {
					this.setAsSound(trackIndex, 4);
					break;
				}
			}
			this.permissionRequestCode = -1;
			this.permissionRequestType = -1;
		}
	}
	
	/**
	 * One listener serves both buttons and tells them apart by its which argument (-1 positive, -2
	 * negative). The cancel listener handles back presses.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
}
