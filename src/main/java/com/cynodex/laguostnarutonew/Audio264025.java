/*
 * Runs an audio playlist screen: it shows tracks in a RecyclerView and drives playback by sending
 * intents to an AudioService that it binds in onStart and unbinds in onStop. The playlist reaches
 * it in one of two ways. It is built from resource arrays, or a playlist manager service loads,
 * expands or saves it, hands it over through a static slot and announces the result by broadcasts
 * that PlaylistManagerReceiver handles. When a service connects, the activity and the service
 * agree on one playlist object, and later playback state arrives through AudioServiceReceiver. A
 * bound AudioCacheService with a background CacheUpdateTask keeps per-track download state, and
 * context-menu actions set tones through a two-step permission chain or open a track info dialog
 * pair.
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
 * Acts as the click listener for every music control button and as the track list adapter's
 * selection and context-menu callback, so the adapter and the controls route into the same
 * playTrack and service-intent paths.
 */
public class Audio264025 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
	// dialog IDs
	private static final int DIALOG_SHOW_A_TRACK_INFO = 2;
	/**
	 * DIALOG_GET_A_TRACK_INFO is the progress dialog whose preparation starts the metadata fetch,
	 * and DIALOG_SHOW_A_TRACK_INFO shows the fields that showTrackInfo fills once the fetch ends.
	 */
	private static final int DIALOG_GET_A_TRACK_INFO = 3;

	private static boolean firstLaunch = true;

	/**
	 * Static, so every instance shares one checker, which isParentReachable asks with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set only by onToolbarSwatchReady when a real swatch (not -1) arrives, and used as the music
	 * controls' background.
	 */
	private int toolbarSwatchColor;

	// status reporters
	private String statusText;

	// The audio service.
	private AudioService audioService;

	// Receiver broadcasts from the service
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * A requested flag is set as soon as bindService is called, so a second onStart before the
	 * connection callback doesn't bind twice, and onStop unbinds when either the bound or the
	 * requested flag is set.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;

	// Receiver for the ringtone setter
	private SetRingtoneReceiver ringtoneReceiver;
	// Receiver for the playlist manager
	private PlaylistManagerReceiver playlistReceiver;

	// Updates the cache states in the background
	private CacheUpdateTask cacheTask;

	/**
	 * Inflated by onCreateDialog for the show dialog, filled by onPrepareDialog, and read by
	 * onSaveInstanceState for its scroll offset.
	 */
	private View trackInfoView;

	// Track info storage

	int trackInfoScrollY;
	/**
	 * These strings are what the show dialog displays, and onSaveInstanceState writes them so the
	 * dialog comes back with the same text after a rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch is wanted or running. It is saved as a parcelable, so
	 * after a rotation onCreate sees it and the progress dialog's preparation restarts the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Holds whichever loader is running (metadata, asset or URI loader) so cancelling the progress
	 * dialog or destroying the activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written by showTrackInfo when a live stream gave no metadata, so a later request for the
	 * same URI skips the network fetch.
	 */
	volatile String lastBadHtml;    // the last bad HTML URI, compared before asking for metadata again

	private boolean playlistExpandable; // true if allowed to refresh the expandable part of the playlist
	private boolean refreshPending; // if true, start playing the first track once the service and playlist are ready
	private boolean retainingConfig;

	/**
	 * Must be set by onCreate before anything else runs: playTrack, onClick and the receivers call
	 * getAdapter on it without a null check.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs with refreshNeeded set, and reset to null when the menu
	 * drops the refresh item.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStartPending; // true if showRefreshAction() was called before the refresh menu item existed
	private boolean refreshNeeded; // true if the refresh menu item is needed
	/**
	 * True from the moment showTrackInfo opens the info dialog until its OK button or cancel
	 * clears it, and saved so the dialog reopens after a rotation.
	 */
	boolean showingTrackInfo;

	// The playlist
	private Playlist playlist;
	private CacheStore cacheLoader;

	// UI widgets
	private SeekBar seekBar;
	/**
	 * Widgets are looked up lazily and cached. onStop clears titleView and seekBar, and playTrack
	 * clears titleView, so the next refresh looks them up again and rewrites the title.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved. onCreate resolves it once, and the share paths use it for the
	 * fallback text.
	 */
	int appNameResId = -1;

	// Pending permission request
	private int pendingPermissionType = -1;
	/**
	 * With pendingPermissionType, carries a tone request (type 1 ringtone, 2 notification, 3
	 * alarm) across the settings screen and the permission dialog. -1 in either means no request
	 * is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One reused toast, so quick taps on shuffle or repeat replace its text rather than queueing
	 * new toasts.
	 */
	private Toast toast = null;

	/**
	 * Placeholder colors. applyColorScheme replaces both in onCreate and again whenever a toolbar
	 * swatch arrives.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Same bound/requested pairing as the cache service flags, for the audio service connection.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Context menu items
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Each flag both adds its context-menu entry and is checked again when that entry is chosen.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// If true, the share menu item is shown on the action bar
	private boolean showShareAction = true;

	// used to blink the current time when the audio is paused
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so the dialog work posted to it from task
	 * callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	// The connection to the audio service
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Takes the service out of the binder, syncs the seek bar and the blink state, then
		// settles on one shared playlist before refreshing the indicators.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is the service's ServiceBinder, and its serviceRef gives the running
			// AudioService instance.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshSeekBar();

			// A service already paused when the screen binds makes the current time start blinking
			// straight away.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// If the service already has a matching playlist, use its version of it
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that matches ours replaces ours, so activity,
				// adapter and service share one object and its current index. An empty or missing
				// one is given ours. A non-matching non-empty one is left as it is.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					if (playlist.matches(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						// Resetting the resume position and turning off autoplay means that
						// binding alone never starts or resumes playback.
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh that asked to start playing waits for the service, and this is where
				// it starts the first track and clears the request.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The cache file must be switched before the update task starts, because the task
			// reads item states from the cache service. The task's activity field is set before
			// execute because doInBackground reads the playlist and services through it.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio264025_cache.dat");
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Audio264025.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Dropping cacheService makes the menu, download and delete paths fall back to sending
			// intents to the cache service.
			cacheServiceBound = false;
			cacheService = null;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, which makes it blink
	 * while paused. stopBlinking forces it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	// recurring task to update the seek bar and current time
	private Runnable progressUpdater = new Runnable()
	{
		// Reschedules itself every 1000 ms only while the service reports playing, so it stops on
		// its own after a pause or stop, and refreshSeekBar starts it again.
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// A position of -1 means the service has none, and the label then reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Get relevant information for a track
	 *
	 * @param item
	 *            the desired playlist item
	 * @return the formatted information
	 */
	private String describeItem(AudioItem item)
	{
		// Builds "title (artist, album, year)" from whichever of the three parts are non-empty,
		// then adds the URI for remote items. A missing title gives just the URI or an empty
		// string. The result is always passed through the listening_to format.
		String desc;

		if (item != null)
		{
			desc = item.title;

			if (desc != null && desc.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotYear = year != null && year.length() > 0;

				// For example, title "Song", artist "A", no album, year "1999" gives "Song (A,
				// 1999)". With no artist, album or year the parentheses are left out.
				if (gotArtist || gotAlbum || gotYear)
				{
					desc += " (";

					if (gotArtist)
					{
						desc += artist;

						if (gotAlbum)
						{
							desc += ", " + album;
						}

						if (gotYear)
						{
							desc += ", " + year;
						}
					}
					else if (gotAlbum)
					{
						desc += album;

						if (gotYear)
						{
							desc += ", " + year;
						}
					}
					else if (gotYear)
					{
						desc += year;
					}

					desc += ")";
				}

				if (item.isRemote())
				{
					if (desc.length() > 0)
					{
						desc += " ";
					}

					desc += item.uri;
				}
			}
			else
			{
				// Without a title the parenthetical and the remote suffix are skipped, and the URI
				// alone becomes the description.
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
				{
					desc = item.uri;
				}
				else
				{
					desc = "";
				}
			}
		}
		else
		{
			desc = "";
		}

		return getString(R.string.listening_to, desc);
	}

	// Request permission to write external storage, then set the sound.
	private void requestFileSavePermission(int type, int trackIndex)
	{
		// The pending fields are stored first because the grant arrives later in
		// onRequestPermissionsResult. The permission type is used as the request code, so that
		// callback can switch on 1, 2 or 3. With permission already held, the sound is set at once
		// and the pending state is cleared.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingPermissionType as the request code, because
							// the rationale dialog's listener runs after this method has returned.
							ActivityCompat.requestPermissions(Audio264025.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining, or any other button, drops the pending request so a later
							// result can't act on it.
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// The callback method gets the result of the request.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Maps the permission types to RingtoneManager types: 1 ringtone, 2 notification, 3
			// alarm. Any other value does nothing but clear the pending state.
			switch (type)
			{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager service to read the saved JSON playlist, with maxAge in
		// milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast to PlaylistManagerReceiver, and the second one triggers an expand.
		Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.action.LOAD", null, this,
				Audio264025_PlaylistManager.class);

		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264025_playlist.json");
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Show information about a track
	 *
	 * @param item
	 *            the track
	 * @param currentShoutcastMetadata
	 *            the Shoutcast metadata, or null if there is none
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata currentShoutcastMetadata)
	{
		// Runs as the end of every fetch path. It clears the task and the pending item at once,
		// then posts the UI work so that it runs on the main thread after the task callback
		// returns.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed rather than dismissed, so the next showDialog
					// for it builds a new one and onPrepareDialog starts a new fetch.
					Audio264025.this.removeDialog(DIALOG_GET_A_TRACK_INFO);

					// Metadata counts as absent when it is null or the very instance
					// ShoutcastMetadata.empty() returns, since == compares references.
					if (currentShoutcastMetadata == null || currentShoutcastMetadata == ShoutcastMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// With a song title the heading becomes the item title, a blank line, then
						// the song, for example "Radio One\n\nSome Song".
						String lineSeparator = System.getProperty("line.separator");

						if (currentShoutcastMetadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + currentShoutcastMetadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Status

						String statusText;

						// Any non-zero status counts as online, and only zero as offline.
						if (currentShoutcastMetadata.status != 0)
						{
							statusText = getString(R.string.metadata_status_online);
						}
						else
						{
							statusText = getString(R.string.metadata_status_offline);
						}

						// Listeners

						String listenersText = getString(R.string.metadata_current_listeners, currentShoutcastMetadata.currentListeners,
								currentShoutcastMetadata.uniqueListeners);

						// Peak listeners

						String peakListenersText = getString(R.string.metadata_peak_listeners, currentShoutcastMetadata.peakListeners);

						// Max listeners

						String maxListenersText = getString(R.string.metadata_max_listeners, currentShoutcastMetadata.maxListeners);

						// Bitrate

						String bitrateText = getString(R.string.metadata_bitrate, currentShoutcastMetadata.bitrate);

						// Combine

						trackInfoShoutcast = statusText + lineSeparator + listenersText + lineSeparator + peakListenersText + lineSeparator +
								maxListenersText + lineSeparator + bitrateText;
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three rows for every track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_A_TRACK_INFO);

					// A live stream that gave no metadata has its URI recorded, so
					// onPrepareDialog's isNewHtml check shows empty metadata for it next time
					// without fetching.
					if ((currentShoutcastMetadata == null || currentShoutcastMetadata == ShoutcastMetadata.empty()) && isNewHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions, which the adapter can pass for no valid row, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventPrefix();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the action and its item id carries the row position, which
		// onContextItemSelected reads back. An invalid position gives no menu at all.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony, and setAsSound checks this again before it acts.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// A remote file's cached copy: 12 downloads it while there is none, 19 deletes it.
			if (item != null && item.isDownloadable())
			{
				// With the cache service unbound, saved is false, so the entry offers a download.
				boolean saved = cacheService != null && cacheService.isSaved(item.uri);
				menu.add(saved ? 19 : 12, position, 0, saved ? R.string.audio_context_menu_delete_download : R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Get activity title for analytics
	 *
	 * @return the title
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio264025_activity_title);
	}

	/**
	 * Get activity type for analytics
	 *
	 * @return the type
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes this activity and the "material" key to the shared checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// 50 is the request code requestWriteSettingsPermission uses when it opens the system
		// write-settings screen. If the user granted the setting, the stored request goes on to
		// the storage permission step; otherwise it is dropped.
		case 50:
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					requestFileSavePermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}

			break;
		}

		// Every request code, including 50, is also passed on to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Each branch returns, so one click runs exactly one control action.
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always hands this screen's playlist to the service, then starts the current
				// index, or 0 with no playlist, with player type 0.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}

			return;
		}

		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

			return;
		}

		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			return;
		}

		if (id == R.id.prev)
		{
			// While the service is on this playlist, Prev and Next go to the service as rewind and
			// skip. Otherwise they only move the local cursor and redraw the list, with no
			// playback.
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			return;
		}

		if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			return;
		}

		if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between its two modes. setShuffleMode stores the choice and shows
			// the toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			return;
		}

		if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing and announcing
			// each step.
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode)
			{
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the row position set in onCreateTrackContextMenu. -1 goes to the
		// superclass.
		int itemId = menuItem.getItemId();

		if (itemId != -1)
		{
			switch (menuItem.getGroupId())
			{
			case 1:
				// The enable flag is checked again here, and the entry returns true even when
				// disabled, so the event is still consumed.
				if (ringtoneMenuEnabled)
				{
					// Setting a tone takes two steps: on Android 6 and later, write-settings
					// access comes first (through the settings screen and onActivityResult), then
					// the storage permission.
					if (canWriteSettings())
					{
						requestFileSavePermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}

				return true;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestFileSavePermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}

				return true;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestFileSavePermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}

				return true;

			case 4:
				if (shareMenuEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);

						if (item != null)
						{
							String desc = describeItem(item);

							// An empty description falls back to "listening to" plus the app name.
							if (desc.length() == 0)
							{
								desc = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, desc);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				return true;
			case 6:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);

					if (item != null)
					{
						item.type.isLiveStream();
						// Storing the item before showDialog matters, because onPrepareDialog
						// reads pendingTrackInfoItem to choose and start the fetch.
						pendingTrackInfoItem = item;

						showDialog(DIALOG_GET_A_TRACK_INFO);	// onPrepareDialog starts the metadata task
					}
				}

				return true;
			case 11:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);

					if (item != null)
					{
						// Only downloadable non-live items are queued. With the cache service
						// unbound, the request goes by intent with the URI and AUTOPLAY extras.
						if (item.isDownloadable() && item.type.isLiveStream() == false)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(item.uri, false, true);
							}
							else
							{
								Intent dlIntent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);

								dlIntent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", item.uri);
								dlIntent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", true);

								startService(dlIntent);
							}

							getEventPrefix();
							getActivityTitleForAnalytics();
						}
					}
				}

				return true;
			case 12:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);

					if (item != null)
					{
						if (item.isDownloadable() && item.type.isLiveStream() == false)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(item.uri, false, false);
							}
							else
							{
								Intent dlIntent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);

								dlIntent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", item.uri);
								dlIntent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", false);

								startService(dlIntent);
							}
						}
					}
				}

				return true;
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(itemId);

					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}

				return true;
			case 14:
				playTrack(itemId);
				getEventPrefix();
				getActivityTitleForAnalytics();
				return true;
			case 15:
				playTrack(itemId);
				getEventPrefix();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				return true;
			case 17:
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				return true;
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean refreshList = false;

					// Restart seeks to 0 when the row is the service's current track and also
					// clears the cached progress. For any other row it only clears the cached
					// progress, and then only with a cache service. Either change redraws the
					// list.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}

						refreshList = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(itemId), 0);
						refreshList = true;
					}

					if (refreshList)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;
			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);

					if (item != null)
					{
						if (cacheService != null)
						{
							// With the cache service unbound, deleting goes by a DELETE intent
							// carrying the URI.
							cacheService.deleteItem(item.uri);
						}
						else
						{
							Intent delIntent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							delIntent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", item.uri);
							startService(delIntent);
						}
					}
				}

				return true;
			default:
				return super.onContextItemSelected(menuItem);
			}
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Do the initial creation of the activity
	 *
	 * @param savedInstanceState
	 *            if not null, this contains the activity's previously frozen state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls and list, restores dialog and UI state from the bundle, then either
		// starts a playlist load or expansion, or builds the playlist from resources. Services and
		// receivers are attached later, in onStart.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio264025_activity_title);

		// Create the music controls

		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicStub != null)
		{
			musicStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
			// layout.
			musicStub.setInflatedId(-1);

			if (musicStub.inflate() == null)
			{
				musicStub.setVisibility(View.GONE);
			}
		}

		// Set listeners on the music control widgets

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The list rows all use the same fixed-size layout, and the adapter is set later by
		// refreshAdapter.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = ResourceHelper.getAppNameResId(this);
		}

		// check for an instance state (might be returning from a screen rotation)

		boolean displayTrackInfo;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys here must match the ones onSaveInstanceState writes, "LastBad7Html"
			// included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// Restoration needs the info dialog back when a fetch was pending or the dialog was
			// open. This also affects the playlist age passed to loadPlaylist.
			displayTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				// The restored status text is written straight into the title view.
				setTitleText(statusText);
			}

			// UI modes

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			displayTrackInfo = false;
		}

		// Playing on refresh is never carried over from a previous instance.
		refreshPending = false;

		// When the manager isn't already loading, an expandable playlist is loaded from its saved
		// JSON and the others are built from the resource arrays. While it is loading, the flags
		// are recomputed on a fresh start, and the refresh spinner is shown if it is expanding;
		// the result then arrives through the receiver.
		if (!Audio264025_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio264025_track_types, R.array.Audio264025_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Load the saved playlist; accept any age while restoring a track info dialog
				loadPlaylist((!showingTrackInfo && !displayTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// Create a playlist from the resource arrays.

				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

				// Uses the same playlist id as expandPlaylist, so the service's matches check
				// treats both builds as the same playlist.
				pe.playlistId = "Audio264025/playlist_746172_633959_264025";

				pe = pe.fromResources(this, R.array.Audio264025_track_files, R.array.Audio264025_track_titles, R.array.Audio264025_track_descriptions,
						R.array.Audio264025_track_types);
				pe.updateMode = Playlist.UpdateMode.AUTOMATIC;
				// The stored shuffle and repeat choices are applied to the new playlist.
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClassName = getClass().getName();

				playlist = pe.build();

				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio264025_track_types, R.array.Audio264025_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio264025_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Set the volume controls to use the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout parentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, parentLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			// The display rotation is recorded at creation.
			displayRotation = display.getRotation();
		}

		// -1 asks applyColorScheme for the toolbar theme's text color, since no swatch has arrived
		// yet.
		applyColorScheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_SHOW_A_TRACK_INFO:
		{
			// The view is inflated again each time the dialog is created, and onPrepareDialog
			// fills it each time it is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					// Clearing the flag on OK or cancel stops a later rotation from reopening the
					// dialog.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});

			return dialogBuilder.create();
		}

		case DIALOG_GET_A_TRACK_INFO:
		{
			ProgressDialog pd = new ProgressDialog(this);

			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the running loader and removes the dialog, so the next
					// request builds a fresh dialog and a fresh fetch.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						removeDialog(DIALOG_GET_A_TRACK_INFO);
					}
				}
			});

			return pd;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action on, share is pinned to the action bar with its icon. Otherwise the
		// item is removed from the menu.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed, and a spinner
		// requested before the menu existed is shown now.
		if (refreshNeeded)
		{
			// keep a reference so we can start or stop the progress animation

			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStartPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A loader still running is cancelled, so its callback can't open a dialog on a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rc;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			rc = true;
			break;
		case R.id.refresh:
			// Saving the scroll position first lets refreshAdapter scroll back to it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			rc = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				rc = true;
			}
			else
			{
				rc = false;
			}

			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				rc = true;
			}
			else
			{
				rc = false;
			}

			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				rc = true;
			}
			else
			{
				rc = false;
			}

			break;
		case R.id.share:
			String shareString = "";

			// Sharing prefers the service's now-playing text, unless it is the "no track"
			// placeholder, plus the URI for a remote item. Without a prepared service it describes
			// the playlist's current item. The last fallback is the app name.
			if (audioService != null && audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					shareString = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRemote())
				{
					if (shareString.length() > 0)
					{
						shareString += " ";
					}

					shareString += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareString = describeItem(playlist.getCurrentItem());
			}

			if (shareString.length() == 0)
			{
				shareString = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
			startActivity(sendIntent);

			rc = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Shuffle items return false after applying the mode, so the superclass also sees
			// them.
			rc = false;

			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			rc = false;

			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			rc = true;
			break;
		default:
			rc = false;
			break;
		}

		// Items not handled here, or handled with false, go to the superclass.
		return rc || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playlist state are saved on every pause, so refreshAdapter can
		// restore the scroll.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// In the info dialog each section's heading, rule and text are shown or hidden together,
		// and only a non-empty string makes a section visible.
		if (id == DIALOG_SHOW_A_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				View headingView;
				View ruleView;

				// Title

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				ruleView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (ruleView != null)
					{
						ruleView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (ruleView != null)
					{
						ruleView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Album

				headingView = trackInfoView.findViewById(R.id.album_heading);
				ruleView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (ruleView != null)
					{
						ruleView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (ruleView != null)
					{
						ruleView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Year

				headingView = trackInfoView.findViewById(R.id.year_heading);
				ruleView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (ruleView != null)
					{
						ruleView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (ruleView != null)
					{
						ruleView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (ruleView != null)
					{
						ruleView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (ruleView != null)
					{
						ruleView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Description

				headingView = trackInfoView.findViewById(R.id.description_heading);
				ruleView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (ruleView != null)
					{
						ruleView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the dialog is laid out, and it
							// restores the offset that onSaveInstanceState captured before a
							// rotation.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (ruleView != null)
					{
						ruleView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_A_TRACK_INFO)
		{
			// Live streams fetch stream metadata unless their URI is already recorded as having
			// none. Other tracks read tag info from an asset or a URI. Every path ends in
			// showTrackInfo, which removes this progress dialog.
			final AudioItem item = pendingTrackInfoItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Live streams get their metadata from the stream's HTML page

					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;

						MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
						{
							@Override
							public final void onMetadataLoaded(ShoutcastMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public final void onTrackInfoLoaded(TrackInfo trackInfo)
						{
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try
						{
							String assetFileName = item.uri;
							String folder = playlist.folder;
							// The asset path is the playlist folder, a slash, then the file name:
							// folder "music" and file "a.mp3" give "music/a.mp3". A null or empty
							// folder gives just "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetFileName : assetFileName;

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e)
						{
							// If the asset can't be opened, the info dialog still opens, showing
							// the item's own title and description.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, ShoutcastMetadata.empty());
									}
								});
							}
						}
					}
					else
					{
						AsyncTrackInfoLoader loader = new AsyncTrackInfoLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Nothing pending (for example, restored after a fetch had finished) means the
				// progress dialog is removed by a post, after preparation is over.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GET_A_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// set the relevant items checked

		MenuItem menuItem;
		MenuItem checkedItem;

		// Checks the submenu items that match the stored shuffle and repeat modes, falling back to
		// off for an unknown repeat mode.
		menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null)
			{
				checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null)
			{
				int id;

				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode)
				{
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

				checkedItem = submenu.findItem(id);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		// Request codes 1 to 3 are the permission types from requestFileSavePermission. A denial
		// or an empty result, as when the request was interrupted, sets nothing. The pending
		// fields are cleared for every request code afterwards.
		switch (requestCode)
		{
		case 1:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		case 2:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		case 3:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are checked. Depending on the manager's last saved status, the
		// playlist is expanded again (EXPANDED) or reloaded with a maximum age of 86400000 ms,
		// which is 24 hours (SAVED).
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus nextStatus = Audio264025_PlaylistManager.readStatus(this);

			if (nextStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (nextStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The retaining flag is raised during a configuration change, and onPause lowers it.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the transient state of the activity
	 *
	 * @param savedInstanceState
	 *            a Bundle in which to save the state
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is written only when present, so onCreate reads null otherwise and
		// doesn't restart a fetch.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				// The live scroll offset is read only while the dialog is open. Otherwise the last
				// stored value is saved again.
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Binds both services and registers the three receivers, each guarded so a repeated
		// onStart does nothing twice, then syncs the seek bar with whatever service is already
		// bound.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the service regardless of whether music is playing

		if (!serviceBound && !bindRequested)
		{
			// The requested flag is set before bindService so the guard holds until
			// onServiceConnected sets serviceBound.
			bindRequested = true;

			Intent intent = new Intent("com.cynodex.laguostnarutonew.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a receiver for state changes that we get from the service

		if (audioServiceReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED");
			iFilter.addAction("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.cynodex.laguostnarutonew.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, iFilter);
			}
		}

		// Register a receiver for the ringtone setter

		if (ringtoneReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, iFilter);
			}
		}

		// Register a receiver for the PlaylistManager

		if (playlistReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, iFilter);
			}
		}

		refreshSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving one.
		if (playlistExpandable && !Audio264025_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// The cache task is cancelled before the cache service is unbound, since its background
		// loop reads the service.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Established and still-connecting bindings are unbound. The flags are reset so that
		// onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheService = null;
			cacheBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these makes refreshSeekBar and setTitleText look the views up again after the
		// restart.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int scheme)
	{
		// Place the toolbar color into the music controls

		if (toolbarSwatchColor != -1)
		{
			this.toolbarSwatchColor = toolbarSwatchColor;

			LinearLayout containerWidget = (LinearLayout)findViewById(R.id.music_controls);

			if (containerWidget != null)
			{
				containerWidget.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		applyColorScheme(scheme);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Set the root content view
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Check if we are allowed to change system settings
	 *
	 * @return if it is granted
	 */
	private boolean canWriteSettings()
	{
		// Before Android 6 the system-settings write access is granted at install time, so it
		// counts as allowed.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * @return true if we have a telephony subsystem, false if not
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager is treated as having telephony, and only PHONE_TYPE_NONE
		// counts as none.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Show the refresh progress in the action bar, or remember to do it once the menu item exists
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.expandActionView();
			progressStartPending = false;
		}
		else
		{
			progressStartPending = true;
		}
	}

	private void hideRefreshAction()
	{
		// The pending flag is cleared even when the menu item doesn't exist yet, so a later menu
		// creation doesn't show a stale spinner.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.collapseActionView();
		}

		progressStartPending = false;
	}

	// Ask the user to allow changing system settings
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		// Stores the request, then offers to open the system screen for changing settings for this
		// package. Its result returns to onActivityResult under code 50, which continues to the
		// storage permission.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.cynodex.laguostnarutonew"));
					Audio264025.this.startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setToastText(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Empty or null text shows nothing.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String duration)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(duration);
		}
	}

	/**
	 * Apply the color scheme to the music controls
	 *
	 * @param themeSwatch
	 *            a color, or -1 to use the toolbar theme's color
	 */
	private void applyColorScheme(int themeSwatch)
	{
		// The accent color comes from the toolbar theme's text color (when -1) or from the swatch.
		// The inactive color is the theme's secondary text color derived from it, or the accent
		// when the theme can't be resolved. Transport buttons, title and times get the accent.
		// Shuffle and repeat get the inactive color until their indicators are updated.
		if (themeSwatch == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			this.accentColor = themeSwatch;
		}

		this.inactiveColor = this.accentColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
		}

		// Set the new color on the relevant elements
		ImageView image;

		image = (ImageView)findViewById(R.id.play);

		if (image != null)
		{
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.pause);

		if (image != null)
		{
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		image = (ImageView)findViewById(R.id.prev);

		if (image != null)
		{
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.next);

		if (image != null)
		{
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_shuffle);

		if (image != null)
		{
			image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_repeat);

		if (image != null)
		{
			image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Set a track as ringtone, notification, or alarm sound.
	 * @param trackIndex
	 * the index of the track
	 * @param type
	 * the Ringtone Manager type to set it as
	 */
	private void setAsSound(int trackIndex, int type)
	{
		// Needs mounted external storage and a valid playlist index. Live streams are refused, and
		// a ringtone also needs telephony. The work is done by SetRingtoneService, which gets the
		// item, the playlist folder and the RingtoneManager type, and broadcasts its outcome to
		// SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Get the tag for analytics events
	 *
	 * @return the tag
	 */
	private static String getEventPrefix()
	{
		// Produces "audio_event".
		String eventPrefix = "Audio".toLowerCase();
		eventPrefix += "_event";

		return eventPrefix;
	}

	/**
	 * Get the display name for a Ringtone Manager sound type
	 *
	 * @param type
	 *            RingtoneManager.TYPE_RINGTONE, _NOTIFICATION, or _ALARM
	 * @return the sound type name string
	 */
	private String getSoundTypeName(int type)
	{
		int stringResId;

		// Only the three RingtoneManager types are valid. Any other value throws
		// IllegalArgumentException, so callers must pass one of them.
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			stringResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringResId);
	}

	private void setTitleText(String title)
	{
		// The text is kept in statusText even with no view, so onSaveInstanceState can carry it
		// across a rotation.
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void expandPlaylist()
	{
		// The playlist id, modes and owner are handed to the manager through its static slot
		// before the service starts. The track arrays come as resource ids, and the manager saves
		// to the JSON file after expanding. The spinner stays until a PLAYLIST_EXPANDED or
		// ERROR_EXPANDING broadcast.
		Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio264025_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

		pe.playlistId = "Audio264025/playlist_746172_633959_264025";

		pe.updateMode = Playlist.UpdateMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = this.getClass().getName();

		Audio264025_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264025_track_files);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264025_track_titles);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264025_track_descriptions);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264025_track_types);

		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264025_playlist.json");
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	private void refreshAdapter()
	{
		// The adapter is created once and afterwards only gets the new playlist, so the
		// RecyclerView keeps its adapter. The list then scrolls to the saved listIndex, 0 if none.
		if (playlistView != null)
		{
			if (playlistView.getAdapter() == null)
			{
				playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264025));
			}
			else
			{
				TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences privatePrefs = getPreferences(MODE_PRIVATE);

			if (privatePrefs != null)
			{
				int idx = privatePrefs.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(idx);
				}
			}

			// If the service is stopped, or paused on a different playlist, start playing at the beginning

			if (refreshPending && playlist != null && audioService != null)
			{
				// A pending refresh starts the first track only when the service is stopped, or
				// paused on a different playlist. Either way the request is consumed.
				boolean sameQueue = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameQueue))
				{
					playTrack(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * Find the user's repeat mode from the last setting they asked for
	 *
	 * @return the repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;

		// The stored name defaults to OFF. valueOf throws on an unknown name, and with the
		// preferences present the fallbacks below are reached only if they are missing.
		SharedPreferences privatePrefs = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", MODE_PRIVATE);

		if (privatePrefs != null)
		{
			result = Playlist.RepeatMode.valueOf(privatePrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Find the user's shuffle mode from the last setting they asked for
	 *
	 * @return the playlist mode
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		// Same pattern as getRepeatMode, with the stored shuffle name defaulting to SEQUENTIAL.
		SharedPreferences privatePrefs = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", MODE_PRIVATE);

		if (privatePrefs != null)
		{
			result = Playlist.ShuffleMode.valueOf(privatePrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Save the topmost list position and the playlist state to the private shared preferences
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and it is saved as 0. commit writes synchronously,
			// which matters because onPause calls this.
			int idx = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (idx == -1)
			{
				idx = 0;
			}

			SharedPreferences privateSharedPrefs = getPreferences(MODE_PRIVATE);

			if (privateSharedPrefs != null)
			{
				SharedPreferences.Editor editor = privateSharedPrefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", idx);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Ask the playlist manager to save the playlist
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.action.SAVE", null, this,
				Audio264025_PlaylistManager.class);

		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264025_playlist.json");
		// The playlist goes through the manager's static slot, which must be filled before the
		// SAVE intent starts the service.
		Audio264025_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Start playing a track.
	 *
	 * @param index
	 *            the track's playlist index
	 */
	private void playTrack(int index)
	{
		// The index is set on the playlist first, but playback needs the adapter to have an item
		// at that index and a service to exist. titleView is cleared so the next refreshSeekBar
		// rewrites the title. An unbound service is bound with the same play intent.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();

		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String duration)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(duration);
		}
	}

	private boolean isCached(String uri)
	{
		// True only when the cache service is bound, the URI is non-empty and the file at the
		// service's path for it exists.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	// Use the service's playlist position for the given playlist if both hold the same tracks
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service's playlist differs from ours but matches the new one, the new playlist
		// takes over the service's current track. It uses the service's index if it still points
		// at the service's current item, otherwise it searches the new playlist by item, then by
		// URI. The playback state is copied, and the service switches to the new playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepareUpdate();

				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						// A service playlist that matches neither ours nor the new one is left
						// alone, and the service isn't switched.
						return;
					}

					int idx = servicePlaylist.getCurrentIndex();

					if (idx == -1 || !AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							idx = newPlaylist.indexOf(currentItem);

							if (idx == -1)
							{
								idx = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							// With no current item the index stays -1, which isValidIndex rejects,
							// so the new playlist's index is left as it was.
							idx = -1;
						}
					}

					if (newPlaylist.isValidIndex(idx))
					{
						newPlaylist.setCurrentIndex(idx);
					}
				}

				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			// The timer is stopped only when the label exists, and the label is forced visible so
			// it isn't left hidden mid-blink.
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			// Resets the seek bar to 0 and the time to 0:00.
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service is on this screen's playlist, so
			// playback of another playlist doesn't touch these controls.
			String action = intent.getAction();

			if (isCurrentPlaylistPlaying())
			{
				if ("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.STATE");
					intent.getIntExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);

					// Preparing and Playing show the Pause button and stop blinking. Stopped
					// resets the seek bar and blanks the title unless it is the "no track"
					// placeholder. Paused shows Play and starts blinking.
					switch (AudioService.PlaybackState.valueOf(stateName))
					{
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}

						break;
					case Playing:
						refreshSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();

						break;
					default:
						break;
					}

					// The list is redrawn after every state change so each row's playing state
					// updates.
					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.cynodex.laguostnarutonew.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String displayState = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the "no track" placeholder. While the service is stopped,
					// other text is blanked unless the title already shows the placeholder.
					if (displayState == null || displayState.length() == 0)
					{
						displayState = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								displayState = "";
							}
						}
					}

					setTitleText(displayState);
				}
				else if ("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to do
				}
				else if ("com.cynodex.laguostnarutonew.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE");

					if (errorMessage != null)
					{
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			boolean updateAudioService;
			String action = intent.getAction();

			if ("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether to push the new playlist to the service is worked out before the
				// playlist field is replaced: the service must have none, or have one matching the
				// old playlist.
				updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist srcPlaylist = Audio264025_PlaylistManager.getCurrentPlaylist();

				if (srcPlaylist != null)
				{
					playlist = srcPlaylist;
					// The user's stored repeat and shuffle choices override the ones that came
					// with the loaded playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateIndicators();
					// The loaded playlist is saved straight back through the manager.
					savePlaylist();

					if (updateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the playlist is expanded from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist srcPlaylist = Audio264025_PlaylistManager.getCurrentPlaylist();

				if (srcPlaylist != null)
				{
					playlist = srcPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateIndicators();

					if (updateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The spinner is hidden even when the manager's slot was empty.
				hideRefreshAction();
			}
			else if ("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.cynodex.laguostnarutonew.Audio264025.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// Only ERROR_EXPANDING changes the UI, by hiding the spinner. valueOf throws
					// on an unknown status name.
					switch (PlaylistStatus.valueOf(status))
					{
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Runs off the main thread to bring each playlist item's cache entry in line with its file and
	 * with the service's playback, returning Boolean true when anything changed, so onPostExecute
	 * redraws the list.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio264025 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task, or one with nothing changed, leaves the list alone.
			if (!isCancelled() && ((Boolean)result).booleanValue() && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Update the cache states of the playlist items
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Read once, as the main thread may replace or clear these while this runs.
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;
			boolean dirty = false;

			if (playlist != null && cacheService != null)
			{
				// With no usable storage every available entry gets marked unavailable, since the
				// file check is skipped.
				boolean cacheUsable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isDownloadAllowed();

				AudioService audioService = activity.audioService;

				if (audioService != null)
				{
					// With the service on another playlist, the current item is the
					// AudioItem.empty() placeholder and sameQueue is false, so the playback-state
					// updates below are skipped.
					boolean sameQueue = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = sameQueue ? audioService.getCurrentItem() : AudioItem.empty();

					int songCount = playlist.size();

					for (int idx = 0; idx < songCount && !isCancelled(); idx++)
					{
						AudioItem playlistItem = playlist.getItem(idx);

						if (playlistItem != null)
						{
							String objKey = playlistItem.uri;
							boolean isCurrent = playlistItem.matches(currentItem);

							if (cacheService.hasItem(objKey))
							{
								CacheItem cacheItem = cacheService.getItem(objKey);

								// Mark it unavailable if its file is gone
								if (cacheItem.available && !(cacheUsable && activity.isCached(objKey)))
								{
									cacheService.setAvailable(objKey, false);
									dirty = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only when automatic download is
								// allowed and the item is downloadable and not live.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isDownloadable() && playlistItem.type.isLiveStream() == false)
									{
										cacheService.startDownload(playlistItem.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameQueue || !isCurrent))
								{
									cacheService.setStatus(objKey, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}

							// Reflect the playback state of the current item

							if (sameQueue && isCurrent)
							{
								// The current track's entry shows STREAMING or PLAYING while
								// playing, and PAUSED while paused. A stopped track keeps whatever
								// state it had.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(objKey, CacheItem.CacheState.STREAMING);
										dirty = true;
									}
									else
									{
										cacheService.setStatus(objKey, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(objKey, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the file availability is checked.
					int songCount = playlist.size();

					for (int idx = 0; idx < songCount && !isCancelled(); idx++)
					{
						AudioItem playlistItem = playlist.getItem(idx);

						if (playlistItem != null)
						{
							String objKey = playlistItem.uri;

							if (cacheService.hasItem(objKey) && cacheService.getItem(objKey).available
									&& !(cacheUsable && activity.isCached(objKey)))
							{
								cacheService.setAvailable(objKey, false);
								dirty = true;
							}
						}
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}

				dirty = false;
			}

			return new Boolean(dirty);
		}
	}

	private void refreshSeekBar()
	{
		// The seek bar is looked up on every call. It is enabled only while the service is on this
		// playlist, with its maximum set to the track duration and its progress and labels filled
		// in; -1 values show as 0:00.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when titleView was cleared, which playTrack and
					// onStop do.
					if (titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progress updater, which stops itself when playback
					// stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is attached again on each refresh. Only user drags seek, and only
				// while the service is on this playlist, but the time label follows the drag in
				// either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Learn if the service is playing this activity's playlist
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		// Checks only that the service's playlist matches this one, so it is also true while that
		// playlist is paused or stopped.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Show the Pause button while this playlist is playing, otherwise the Play button
	 *
	 * @param isPlaying
	 *            true if audio is playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when audio plays and it is this screen's playlist, so another
		// playlist's playback leaves Play showing.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Update the shuffle mode indicator
	 *
	 * @param mode
	 *            the current shuffle mode
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			// Sequential shows the plain icon in the inactive color. Shuffle keeps the current
			// drawable and only applies the accent color.
			switch (mode)
			{
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			switch (mode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// Repeat-one has its own icon in the accent color, and repeat-all keeps the plain icon
			// in the accent color.
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Set the repeat mode, update the indicator, store it, and show an alert.
	 *
	 * @param repeatMode
	 *            the repeat mode
	 * @param alertText
	 *            text for a popup alert, or null to not post anything
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertText)
	{
		// The mode goes to the service and to this playlist, then to the indicator and the
		// preferences file that getRepeatMode reads. A toast follows only for non-empty text.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (alertText != null && alertText.length() > 0)
		{
			setToastText(alertText);
		}
	}

	/**
	 * Set the shuffle mode, update the indicator, store it, and show an alert.
	 *
	 * @param shuffleMode
	 *            the shuffle mode
	 * @param alertText
	 *            text for a popup alert, or null to not post anything
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alertText)
	{
		// Choosing shuffle reshuffles this playlist at once. The service's playlist gets the mode
		// too, and is reshuffled unless it already has the same order as ours, so a shared
		// playlist isn't shuffled twice. The choice is stored under PLAYLIST_MODE for
		// getShuffleMode.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// Shuffle the service's playlist unless it has the same items as ours
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (alertText != null && alertText.length() > 0)
		{
			setToastText(alertText);
		}
	}

	private boolean isNewHtml(String html)
	{
		// A null URI is never treated as new, so it never starts a metadata fetch.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which argument, and
		// cancelling runs a separate listener.
		new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
}
