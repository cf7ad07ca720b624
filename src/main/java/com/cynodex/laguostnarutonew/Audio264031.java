/*
 * Drives an audio player screen: it shows a track list built from a Playlist, sends play, pause,
 * stop, skip and rewind commands to a bound AudioService through start-service intents, and
 * mirrors that service's broadcasts in a seek bar, time labels, a title and play/pause buttons.
 * The playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio264031_PlaylistManager service, whose broadcasts replace the shared `playlist` field and
 * hand it on to the audio service. Shuffle and repeat choices live in the "AudioActivity" shared
 * preferences and are read back from there each time they are needed. onStart binds the player and
 * cache services and registers three receivers, and onStop undoes all of them, so broadcasts and
 * service calls only reach the screen between those two callbacks. A per-track context menu sets
 * ringtone, notification or alarm sounds after a permission flow, shares tracks, shows track info
 * dialogs and drives downloads in the cache service.
 */
package com.cynodex.laguostnarutonew;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

import com.cynodex.laguostnarutonew.AudioService.PlaybackState;
import com.cynodex.laguostnarutonew.CacheItem.CacheState;
import com.cynodex.laguostnarutonew.Playlist.RepeatMode;
import com.cynodex.laguostnarutonew.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * An activity that plays audio
 */
public class Audio264031 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether a stopped player
	 * should blank the title.
	 */
	private String statusText;

	/**
	 * Set as soon as bindService is called for the player, before the connection arrives; onStop
	 * unbinds when either this or serviceBound is true, so a bind still in flight is released too.
	 */
	private boolean bindRequested = false;
	/**
	 * Taken from bindService's return value in onStart and set again when the connection arrives;
	 * it is cleared in onStop and when the service disconnects.
	 */
	private boolean cacheServiceBound;

	/**
	 * Whether the options menu keeps the refresh item; it is true only for an expandable playlist
	 * and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * These four flags gate both the entries added in onCreateTrackContextMenu and the handling of
	 * those entries in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false,
	 * the item is removed from the menu.
	 */
	private boolean shareActionEnabled = true;

	private Audio264031.SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Broadcast receiver that updates the UI in response to broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			// Every action is ignored unless this screen's playlist matches the one the service
			// holds, so a list started from another screen never moves this seek bar, title or
			// buttons.
			if (isPlayingPlaylist()) 
			{
				//
				// Broadcast: State changed
				//
				if ("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED".equals(action)) 
				{
					String stateName = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.STATE");
					intent.getIntExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
					// Enum valueOf throws if the STATE extra is missing or names no PlaybackState,
					// so the sender must always put a valid constant name.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) 
					{
					// Preparing shows the pause button and resets the position to 0:00 before the
					// service starts reporting positions for the new track.
					case Preparing:
						if (audioService != null) 
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) 
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// On Stopped the title is blanked only when it holds real text; a null title
					// or the no_track text is left as it is.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clear the title unless it is empty or already shows "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) 
						{
							setTrackTitle("");
						}
						break;
					// On Playing, updateSeekBar reads the duration and position and schedules
					// progressUpdater, which keeps the time moving while the track plays.
					case Playing:
						updateSeekBar(); // Sets total time value and calls setProgress()
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// On Paused, the current time blinks through blinkTimer until a later
					// Preparing, Stopped or Playing state calls stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						// Do nothing
						break;
					}
					// Each state change refreshes the whole list so that row icons follow the
					// player state; recyclerView is set in onCreate and is not null-checked here.
					RecyclerView.Adapter ra = recyclerView.getAdapter();
					if (ra != null) 
					{
						ra.notifyDataSetChanged();
					}
				} 
				//
				// Broadcast: Position changed
				//
				else if ("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED".equals(action)) 
				{
					if (seekBar != null) 
					{
						// The same value goes to the seek bar and to TimeFormatter, so it must be
						// in the same unit as getDuration, which sets the seek bar's maximum.
						int seekPos = intent.getIntExtra("com.cynodex.laguostnarutonew.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				} 
				//
				// Broadcast: NOW_PLAYING text changed
				//
				else if ("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
				{
					String nowPlaying = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.NOW_PLAYING_TEXT");
					// A missing or empty text shows no_track; otherwise the text is shown, except
					// that a stopped player blanks it when a real title is on screen.
					if (nowPlaying == null || nowPlaying.length() == 0) 
					{
						nowPlaying = getString(R.string.no_track);
					} 
					else if (audioService != null && audioService.getState() == PlaybackState.Stopped) 
					{
						// While stopped, blank the text unless the title is empty or shows "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) 
						{
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} 
				//
				// Broadcast: Track changed
				//
				else if ("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED".equals(action)) 
				{
					// Nothing to do.
				} 
				//
				// Broadcast: Error
				//
				else if ("com.cynodex.laguostnarutonew.broadcast.ERROR".equals(action)) 
				{
					// A null error message leaves the current title in place.
					String errorMessage = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE");
					if (errorMessage != null) 
					{
						setTrackTitle(errorMessage);
					}
				}
			}

		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	private Audio264031.PlaylistManagerReceiver playlistReceiver;

	/**
	 * Broadcast receiver that updates the UI in response to broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();

			//
			// Broadcast: Playlist loaded
			//
			if ("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				// Computed before `playlist` is replaced: true when the service has no playlist or
				// holds one matching the old list, so the new list only reaches a service that is
				// idle or already playing this screen's tracks.
				boolean needUpdate = (audioService != null) 
						&& (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().matches(playlist));
				// The modes are read from preferences and written onto the loaded playlist, so the
				// user's saved shuffle and repeat choices win over whatever modes were stored with
				// the list.
				RepeatMode savedRepeatMode = getRepeatMode();
				ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio264031_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) 
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// setPlaylistFromManager hands the new list to the service while keeping its
					// current track, then setupList rebinds the adapter and scrolls to the saved
					// position.
					setPlaylistFromManager(playlist);
					setupList();
					//
					updateModeIndicators();
					// Sends the list back to the manager for saving, now carrying the modes taken
					// from preferences.
					savePlaylist();
					if (needUpdate) 
					{
						// Gives the service the list again and clears its resume position, only
						// when the service was idle or already on this list.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					//
					updateSeekBar();
					// Loading replaces the list but does not restart blinking, so a paused player
					// gets its blinking time back here.
					if (audioService != null && isPlayingPlaylist() 
							&& audioService.getState() == PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			} 
			//
			// Broadcast: Playlist not loaded
			//
			else if ("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
			{
				// When no saved list could be used, for example because it is older than the
				// maximum age, the list is expanded from the resource arrays instead, which also
				// starts the refresh animation.
				expandPlaylist();
			} 
			//
			// Broadcast: Playlist expanded
			//
			else if ("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
			{
				// Same handling as a loaded list, except that nothing is saved here
				// (expandPlaylist asks the manager to save after expanding) and the refresh
				// animation is always stopped, even when no playlist came back.
				boolean needUpdate = (audioService != null) 
						&& (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().matches(playlist));
				RepeatMode savedRepeatMode = getRepeatMode();
				ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio264031_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) 
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					setPlaylistFromManager(playlist);
					setupList();
					updateModeIndicators();
					if (needUpdate) 
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			} 
			//
			// Broadcast: Playlist saved
			//
			else if ("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
			{
				// Nothing to do.
			} 
			//
			// Broadcast: Error
			//
			else if ("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.ERROR".equals(action)) 
			{
				// Only ERROR_EXPANDING stops the refresh animation; other statuses leave it
				// running. valueOf throws if the STATUS extra names no PlaylistStatus.
				String statusName = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS");
				if (statusName != null) 
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) 
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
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
	 * Broadcast receiver for broadcasts from the Ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
				// Nothing to do.
			} 
			else if ("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR".equals(action)) 
			{
				// Nothing to do.
			}
		}
	}

	/**
	 * Null until onCreateOptionsMenu runs, or when refresh is not needed; startRefreshAnimation
	 * expands it to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that an animation was asked for before the menu existed; onCreateOptionsMenu replays
	 * it, and the flag is kept in the saved state across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decided by Playlist.isExpandable from the track type and file arrays; it chooses between
	 * loading and building in onCreate, and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Background task that synchronizes state of cached items with status in data cache.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be set by the creator before execute(); doInBackground reads it without a null
		 * check.
		 */
		Audio264031 activity;

		@Override
		protected final Boolean doInBackground(Void... params) 
		{
			// Read once, as the main thread may replace or clear these while this runs.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			AudioCacheService cacheService = activity.cacheService;
			boolean changed = false;

			if (playlist != null && cacheService != null) 
			{
				// Both cache settings are read once per run, so a setting changed mid-run takes
				// effect on the next sync.
				boolean keepCached = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isDownloadAllowed();
				if (audioService != null) 
				{
					// When the service plays a different list, ci is the empty item and the
					// current-track branch below is skipped, since it also needs playingPlaylist.
					boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem ci;
					if (playingPlaylist) 
					{
						ci = audioService.getCurrentItem();
					} 
					else 
					{
						ci = AudioItem.empty();
					}
					// Walks every item and checks isCancelled before each one, so cancelling the
					// task in onStop stops it between items rather than mid-item.
					int size = playlist.size();
					for (int i = 0; i < size; i++) 
					{
						// Don't do anything if we're being cancelled.
						if (isCancelled()) break;
						//
						AudioItem ai = playlist.getItem(i);
						if (ai != null) 
						{
							String url = ai.uri;
							boolean isCurrent = ai.matches(ci);
							if (cacheService.hasItem(url)) 
							{
								CacheItem item = cacheService.getItem(url);
								if (item.available) 
								{
									// Mark as unavailable unless caching is on and the file still exists.
									if (!(keepCached && activity.hasCachedFile(url))) 
									{
										cacheService.setAvailable(url, false);
										changed = true;
									}
								}
								CacheState state = item.state;
								//
								// If the status says queued and we want to auto-queue items, then
								// queue it again if possible.
								if (autoDownload && state == CacheState.QUEUED) 
								{
									// Queued entries are asked to download again only for
									// downloadable items that are not live streams, with the same
									// arguments the "download" context entry uses.
									if (ai.isDownloadable() && !ai.type.isLiveStream()) 
									{
										cacheService.startDownload(ai.uri, false, false);
									}
								} 
								//
								// If status says streaming or playing then stop it, unless
								// the player is actually playing this track of this playlist.
								//
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING) 
								{
									// A cache entry left showing playing or streaming is reset to
									// STOPPED unless it is the track the player is on in this
									// list.
									if (!playingPlaylist || !isCurrent) 
									{
										cacheService.setStatus(url, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Set the status of the current track from the player's state.
							if (playingPlaylist && isCurrent) 
							{
								// The current track's status follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged
								// otherwise.
								if (audioService.isPlaying()) 
								{
									if (audioService.isStreaming()) 
									{
										cacheService.setStatus(url, CacheState.STREAMING);
										changed = true;
									} 
									else 
									{
										cacheService.setStatus(url, CacheState.PLAYING);
										changed = true;
									}
								} 
								else if (audioService.isPaused()) 
								{
									cacheService.setStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} 
				else 
				{
					// Without an audio service only availability is checked; the play status of
					// entries is left untouched.
					int size = playlist.size();
					for (int i = 0; i < size; i++) 
					{
						// Don't do anything if we're being cancelled.
						if (isCancelled()) break;
						//
						AudioItem ai = playlist.getItem(i);
						if (ai != null) 
						{
							String url = ai.uri;
							if (cacheService.hasItem(url) 
									&& cacheService.getItem(url).available 
									&& !(keepCached && activity.hasCachedFile(url))) 
							{
								cacheService.setAvailable(url, false);
								changed = true;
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
			}

			// The flag tells onPostExecute whether any cache entry was changed and the list needs
			// redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed) 
		{
			// A cancelled task does not touch the list, and nothing is redrawn when no entry
			// changed.
			if (!isCancelled() && changed && activity.recyclerView != null) 
			{
				RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
				if (ra != null) 
				{
					ra.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * A new task is created and started on each cache service connection; onStop cancels it and
	 * drops the reference.
	 */
	private Audio264031.CacheSyncTask cacheSyncTask;

	/**
	 * True while the track info dialog (id 2) is meant to be on screen; OK or cancel clears it,
	 * and it is saved so the dialog's fields can be refilled after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Inflated each time dialog 2 is created; onSaveInstanceState reads its scroll view into
	 * trackInfoScrollY, which onPrepareDialog reapplies after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Texts read by onPrepareDialog for dialog 2; a null or empty value hides that row's heading,
	 * line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being loaded behind the progress dialog (id 3); it is saved as a
	 * parcelable so the fetch starts again after recreation, and cleared when the dialog is filled
	 * or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Uri of the last item whose info dialog showed without stream metadata; hasNewHtml compares
	 * against it so a live stream with that uri skips the metadata fetch. Volatile makes writes
	 * visible across threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Fills in the "track info" fields for the given item.
	 * 
	 * @param audioItem
	 */
	private void showTrackInfoDialog(AudioItem audioItem, ShoutcastMetadata metadata) 
	{
		// Only fills the fields; the caller shows dialog 2, whose onPrepareDialog reads them.
		// Artist, year and album are always reset to empty here, so those rows stay hidden.
		String separator = System.getProperty("line.separator");
		//
		// Shoutcast metadata adds the stream title and listener statistics.
		//
		String scTitle = "";
		// The comparison is by reference, so metadata only counts as absent when it is null or the
		// very object empty() returns.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) 
		{
			scTitle = metadata.getSongTitle();
			// With a song title, the title becomes the item's title, a blank line and the stream's
			// song, for example "Station" then an empty line then "Song"; an empty song title
			// leaves just the item's title.
			if (scTitle.length() > 0) 
			{
				trackInfoTitle = (audioItem.title + separator 
						+ separator 
						+ metadata.getSongTitle());
			} 
			else 
			{
				trackInfoTitle = audioItem.title;
			}
			// Builds five lines: online when status is nonzero and offline otherwise, then current
			// with unique listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = ( ((metadata.status != 0) 
					? getString(R.string.metadata_status_online) 
							: getString(R.string.metadata_status_offline)) 
							+ separator 
							+ getString(R.string.metadata_current_listeners, 
									metadata.currentListeners, 
									metadata.uniqueListeners) 
									+ separator 
									+ getString(R.string.metadata_peak_listeners, 
											metadata.peakListeners) 
											+ separator 
											+ getString(R.string.metadata_max_listeners, 
													metadata.maxListeners) 
													+ separator 
													+ getString(R.string.metadata_bitrate, 
															metadata.bitrate));
		} 
		else 
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoAlbum = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Performs the UI side of showing the track info, on the handler's thread.
	 * 
	 * @param audioItem The AudioItem.
	 */
	private void showTrackInfoDialogAsync(final AudioItem audioItem, final ShoutcastMetadata metadata) 
	{
		// Called from fetch listeners; the task and pending item are cleared first, so a later
		// onSaveInstanceState does not store an item whose fetch has already finished.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) 
		{
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The UI work is posted to the handler made on the main thread; the progress
					// dialog is discarded, the fields are filled and dialog 2 opens scrolled to
					// the top.
					removeDialog(3);
					showTrackInfoDialog(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// When no metadata came back, the uri is remembered so that the next info
					// request for the same live stream goes straight to the dialog with empty
					// metadata.
					if ((metadata == null || metadata == ShoutcastMetadata.empty()) && hasNewHtml(audioItem.uri)) {
						lastBadHtml = audioItem.uri;
					}
				}

			});
		}
	}

	/**
	 * @param url
	 * @return Whether the url differs from the last one whose HTML could not be used.
	 */
	private boolean hasNewHtml(String url) {
		// False for a null url or one equal to lastBadHtml; while lastBadHtml is null every
		// non-null url counts as new.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Describes a track for sharing.
	 * 
	 * @return Description of the track.
	 */
	private String describeTrack(AudioItem audioItem) 
	{
		// Builds the text inside the listening_to string. An item without a title uses its uri
		// alone. With a title, artist, album and year follow in brackets: title "Song", artist "A"
		// and album "B" give "Song (A, B)". A remote item then gets a space and its uri appended.
		String title = "";
		if (audioItem != null) 
		{
			title = audioItem.title;
			if (title == null || title.length() <= 0) 
			{
				String url = audioItem.uri;
				if (url != null && url.length() > 0) 
				{
					title = audioItem.uri;
				} 
				else 
				{
					title = "";
				}
			} 
			else
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) 
				{
					title += " (";
					if (haveArtist) 
					{
						title += artist;
						if (haveAlbum) 
						{
							title += ", " + album;
						}
						if (haveYear) 
						{
							title += ", " + year;
						}
					} 
					else if (haveAlbum) 
					{
						title += album;
						if (haveYear) 
						{
							title += ", " + year;
						}
					} 
					else if (haveYear) 
					{
						title += year;
					}
					title += ")";
				}
				if (audioItem.isRemote()) 
				{
					if (title.length() > 0) 
					{
						title += " ";
					}
					title += audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Pending sound type (1 ringtone, 2 notification, 3 alarm) and track index for a permission
	 * request in progress; both are -1 when none is pending and are reset whenever a request ends.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * The pending values are stored first so dialog and result callbacks can read them; the type
	 * also serves as the request code, so onRequestPermissionsResult switches on 1, 2 and 3.
	 */
	private void startSetSound(int type, int trackIndex) 
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) 
		{
			// When a rationale is due, the dialog explains it first: OK requests the permission
			// with the pending type as request code, while Cancel or dismissing the dialog clears
			// the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which) 
					{
						switch (which) 
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio264031.this, 
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} 
			else 
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, 
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						type);
			}
		} 
		else 
		{
			// We actually have the permission - do it.
			switch (type) 
			{
			// Maps the sound type to a RingtoneManager type; any type other than 1, 2 or 3 does
			// nothing but still clears the pending values below.
			case 1:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the `which` argument;
	 * dismissing the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String explanation, 
			DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener cancelListener) 
	{
		new android.app.AlertDialog.Builder(this)
		.setMessage(explanation)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private static boolean defaultFlag = true;
	/**
	 * Shared by all instances; isParentReachable asks it about this activity with the "material"
	 * argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set from the toolbar swatch and used as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * The playlist goes to the manager through its static setter rather than the intent, which
	 * carries only the file name, so the manager saves whatever list is current when it handles
	 * SAVE.
	 */
	private void savePlaylist() 
	{
		Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.action.SAVE", null, 
				this, Audio264031_PlaylistManager.class);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264031_playlist.json");
		Audio264031_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts the refresh animation, or defers it until the menu item exists.
	 */
	private void startRefreshAnimation() 
	{
		// The expanded action view acts as the progress indicator; before the menu exists the
		// request is only recorded, and onCreateOptionsMenu calls this again.
		if (refreshMenuItem != null) 
		{
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} 
		else 
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stops the refresh animation.
	 */
	private void stopRefreshAnimation() 
	{
		if (refreshMenuItem != null) 
		{
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio264031_PlaylistManager.class);
		//
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The expander starts empty, with only id, update mode, modes and owner class set; the
		// manager fills it from the four resource arrays named in the intent.
		expander.playlistId = "Audio264031/playlist_746172_633959_264031";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio264031_PlaylistManager.setCurrentPlaylist(expander.build());
		//
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264031_track_files);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264031_track_titles);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264031_track_descriptions);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264031_track_types);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264031_playlist.json");
		// Asks the manager to save once expanded, which is why the PLAYLIST_EXPANDED handler does
		// not save.
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		//
		startService(intent);
		// The animation stops when the manager broadcasts PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status.
		startRefreshAnimation();
	}

	/**
	 * This screen's list; it is null until built or loaded. Manager broadcasts may replace it, and
	 * onServiceConnected may swap in the service's own Playlist object so that both share current
	 * index and state.
	 */
	private  Playlist playlist;
	private CacheStore cacheTask;

	private SeekBar seekBar;
	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused so that quick mode changes replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * The color for icons that are on
	 */
	private int activeColor = -536870913;
	/**
	 * The color for icons that are off
	 */
	private int inactiveColor = -536870913;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns custom event name for analytics.
	 * 
	 * @return
	 */
	private static String getEventName() 
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio264031_activity_title);
	}

	private boolean serviceBound = false;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) 
		{
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The service instance comes from the ServiceBinder's serviceRef.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			//
			updateSeekBar();
			//
			if (audioService.getState() == PlaybackState.Paused) 
			{
				startBlinking();
			}
			//
			if (playlist != null && audioService != null) 
			{
				// Three cases: a service without tracks takes this list without autoplay; a
				// service on the same tracks lends its own Playlist object, which the adapter is
				// repointed to; a service on another list is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) 
				{
					// The service has no playlist, so give it this one.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				} 
				else if (playlist.matches(servicePlaylist)) 
				{
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					TrackListAdapter pa = (TrackListAdapter) recyclerView.getAdapter();
					if (pa != null) 
					{
						pa.setPlaylist(servicePlaylist);
					}
				}
				//
				if (pendingRefresh)
				{
					// A refresh asked for while unbound plays the first track once the service is
					// available, then the flag is cleared.
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Indicators are refreshed from preferences after any playlist swap.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) 
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() 
	{

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) 
		{
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// Switches the cache service to this screen's cache file before syncing, so the sync
			// task sees this list's entries.
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio264031_cache.dat");
			// A fresh task runs on every connection, with the activity set before execute as
			// doInBackground requires.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio264031.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) 
		{
			cacheServiceBound = false;
			cacheService = null;
			cacheTask = null;
		}

	};


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService cacheService;

	private boolean blinkVisible = false;

	/**
	 * Each tick shows or hides the current time and flips blinkVisible, so successive ticks
	 * alternate visible and invisible; the tick interval is set inside BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
	{

		@Override
		public void run() 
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

	/**
	 * When true, the first track is played once the service is bound or the list is set up;
	 * onCreate clears it.
	 */
	private boolean pendingRefresh;
	/**
	 * Set when the activity is retained for a configuration change and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Created with the no-argument constructor during construction, so it is tied to the main
	 * thread's looper and posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reschedules itself every 1000 ms while the service is playing and stops when playback stops
	 * or once onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() 
	{

		@Override
		public void run() 
		{
			if (audioService != null) 
			{
				if (seekBar != null) 
				{
					int pos = audioService.getPosition();
					// A position of -1 means unknown: the label shows 0:00, and the ProgressBar
					// clamps the -1 progress to its minimum.
					if (pos != -1) 
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} 
					else 
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					// Update time every second, as long as we are playing
					if (audioService.isPlaying()) 
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}

		}

	};

	private int lastRotation = -1;

	private void loadPlaylistIfStale(long maxAgeMilliSecs) 
	{
		// The manager uses the saved file only if it is no older than the maximum age; it answers
		// with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expansion. A
		// maximum age of 0 refuses any stale file.
		Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.action.LOAD", null, 
				this, Audio264031_PlaylistManager.class);
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264031_playlist.json");
		intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected void onToolbarSwatchReady(int dominantColor, int textColor) 
	{
		// -1 means no color for either argument: the controls keep their background, and
		// applyColorScheme falls back to the theme for text.
		if (dominantColor != -1) 
		{
			this.toolbarColor = dominantColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) 
			{
				ll.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColorScheme(textColor);
	}

	/**
	 * Sets the color scheme. If the supplied colorText arg is -1, the color is 
	 * obtained from a known theme resource.
	 * 
	 * @param colorText
	 */
	private void applyColorScheme(int colorText) 
	{
		// With -1 the active color comes from the toolbar theme's text color; if that theme
		// attribute does not resolve, activeColor keeps its previous value.
		if (colorText == -1) 
		{
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, 
					R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) 
			{
				Context themedContext = ThemeUtils.getThemedContext(this, 
						toolbarThemeResId);
				activeColor = ThemeUtils.getTextColor(themedContext);
			}
		} 
		else 
		{
			activeColor = colorText;
		}
		// Inactive color gets set based on the same scheme used by Toolbar for
		// its active/inactive icons.
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, 
				R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) 
		{
			Context themedContext = ThemeUtils.getThemedContext(this, 
					toolbarThemeResId);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
		} 
		// Playback controls, title and times use the active color; the shuffle and repeat
		// indicators start inactive until their update methods recolor them by mode.
		ImageView iv;
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) 
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) 
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv;
		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) 
		{
			tv.setTextColor(activeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) 
		{
			tv.setTextColor(activeColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) 
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) 
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) 
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) 
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) 
		{
			tv.setTextColor(activeColor);
		}
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes); 
	}

	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog pd;
		Dialog dialog;

		// Dialog 3 is the indeterminate progress dialog shown while track info loads, and dialog 2
		// is the info dialog itself; each is built once per id until removeDialog discards it.
		switch (id) 
		{
		case 3: // getting track info
			pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running fetch, clears the pending item and
			// discards the dialog; with no task running nothing happens.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{

				@Override
				public void onCancel(DialogInterface dialog) 
				{
					if (trackInfoTask != null) 
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}

			});
			break;
		case 2: // track info
			// Inflate the dialog's content view
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// A new content view is inflated each time dialog 2 is created, and trackInfoView
			// always points at the latest one, which onPrepareDialog fills.
			dialog = new android.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{

				@Override
				public void onCancel(DialogInterface dialog) 
				{
					showingTrackInfo = false;
				}

			})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Shows a message in a reused toast.
	 */
	private void showToast(String message) 
	{
		// Null or empty messages are ignored; a single toast is created lazily and its text
		// replaced on each call.
		if (message != null && message.length() > 0) 
		{
			if (toast == null) 
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) 
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Common method for setting the repeat mode in the service, playlist, and
	 * settings. The message, if any, is shown as a toast.
	 * 
	 * @param repeatMode The desired repeat mode
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Applies the mode to the service, the playlist, the indicator and the preferences in that
		// order; commit() writes synchronously, so getRepeatMode sees the new value at once.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sp = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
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
	 * Common method for setting the shuffle mode in the service, playlist, and
	 * settings.
	 * 
	 * @param shuffleMode The desired shuffle mode
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) 
	{
		// Shuffling our list changes its order; switching back to SEQUENTIAL only sets the mode
		// field and does not restore the original order here.
		if (playlist != null) 
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) 
			{
				playlist.shuffle();
			}
		}
		Playlist spl;
		if (audioService != null) 
		{
			spl = audioService.getPlaylist();
		} 
		else 
		{
			spl = null;
		}
		if (spl != null) 
		{
			spl.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) 
			{
				boolean mustShuffle;
				// The service's list is shuffled only when its order differs from ours; when both
				// are the same object, as after onServiceConnected, hasSameOrder holds and the
				// list is not shuffled a second time.
				if (playlist != null) 
				{
					// Shuffle if the two playlists are not identical.
					mustShuffle = !spl.hasSameOrder(playlist);
				} 
				else 
				{
					mustShuffle = true;
				}
				if (mustShuffle) 
				{
					spl.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sp = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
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
	 * Updates the shuffle indicator to reflect the current mode.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) 
	{
		// SHUFFLE only recolors the indicator active; SEQUENTIAL also resets the shuffle icon and
		// colors it inactive.
		ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) 
		{
			switch (shuffleMode) 
			{
			case SHUFFLE:
				b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates the repeat indicator to reflect the current mode.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) 
	{
		// ONE_TRACK shows the repeat-one icon in the active color, ALL_TRACKS the plain repeat
		// icon in the active color, and OFF the plain icon in the inactive color.
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) 
			{
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, 
						R.attr.colorPrimary));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates both mode indicators from the saved settings.
	 */
	private void updateModeIndicators() 
	{
		// Both indicators follow the saved preferences rather than the playlist's fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) 
		{
			MenuItem mit = menu.findItem(R.id.share);
			if (mit != null) 
			{
				mit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mit != null) 
				{
					mit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mit.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist is expandable; an animation requested
		// earlier is started now that the item exists.
		if (needRefreshAction) 
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) 
			{
				startRefreshAnimation();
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
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem mit;
		mit = menu.findItem(R.id.shuffle_mode);
		if (mit != null) {
			SubMenu sm = mit.getSubMenu();
			if (sm != null) {
				// The checked submenu entries are set from preferences each time the menu is
				// shown, so they follow changes made with the indicator buttons.
				mit = sm.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL 
						? R.id.shuffle_mode_off 
						: R.id.shuffle_mode_on);
				if (mit != null) {
					mit.setChecked(true);
				}
			}
		}

		mit = menu.findItem(R.id.repeat_mode);
		if (mit != null) {
			SubMenu sm = mit.getSubMenu();
			if (sm != null) {
				mit = null;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					mit = sm.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					mit = sm.findItem(R.id.repeat_mode_all);
					break;
				case OFF:
				default:
					mit = sm.findItem(R.id.repeat_mode_off);
					break;
				}
				if (mit != null) {
					mit.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		int id = item.getItemId();
		switch (id) 
		{
		// This item always shows the no_current_track toast.
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// The shuffle entries leave handled false, so the item also reaches the superclass handler
		// after the mode is set.
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		// The repeat entries only count as handled when a playlist exists; otherwise they fall
		// through to the superclass.
		case R.id.repeat_mode_off:
			if (this.playlist != null) 
			{
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) 
			{
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) 
			{
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.share:
		{
			String nowPlaying = "";
			// Share text, first choice: the prepared service's title (unless it is the no_track
			// text) plus the uri of a remote item; next, a description of the list's current item;
			// last, the app name.
			if (audioService != null && audioService.isPrepared()) 
			{
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 
						&& !trackTitle.equals(getString(R.string.no_track))) 
				{
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
				AudioItem ci = audioService.getCurrentItem();
				if (ci != null && ci.isRemote()) {
					if (nowPlaying.length() > 0) 
					{
						nowPlaying += " ";
					}
					nowPlaying += ci.uri;
				}
			} 
			else if (playlist != null && playlist.getCurrentIndex() != -1) 
			{
				nowPlaying = describeTrack(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) 
			{
				nowPlaying = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameRes));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) 
			{
				// Stop goes to the service as a start-service intent carrying the service's own
				// stop action.
				startService(new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so setupList can restore it when the
			// expanded list arrives.
			saveListState();
			expandPlaylist();
			// Analytics event name and label are computed but not sent.
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Resolved once in onCreate and used to name the app in share texts when no track can be
	 * described; -1 means not yet resolved.
	 */
	int appNameRes = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio264031_activity_title);

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) 
		{
			vs.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout
			// rather than the stub's.
			vs.setInflatedId(-1);
			View vi = vs.inflate();
			if (vi == null) 
			{
				vs.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up only after the stub has been inflated; this activity listens
		// to all six controls and onClick tells them apart by view id.
		if (playButton == null) 
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) 
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) 
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) 
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton b;
		b = (ImageButton) findViewById(R.id.prev);
		if (b != null) 
		{
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) 
		{
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) 
		{
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) 
		{
			b.setOnClickListener(this);
		}

		// The recycler view must exist in the layout: this and many later methods use recyclerView
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// list rows have a fixed size
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) 
		{
			appNameRes = ResourceHelper.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) 
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) 
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			//
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) 
			{
				setTrackTitle(statusText);
			}
			//
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Restored values take over from the defaults, so the refresh item and a pending
			// animation survive recreation.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// While the manager is loading or expanding, the screen waits for its broadcast; otherwise
		// it loads the saved list or builds one synchronously.
		if (!Audio264031_PlaylistManager.isLoadingOrExpanding(this)) 
		{
			// The playlist manager isn't working: either load the saved playlist
			// or build the playlist from resources and set up the list.
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio264031_track_types, 
					R.array.Audio264031_track_files);
			if (playlistExpandable) 
			{
				needRefreshAction = true;
				boolean refreshIfStale = !showingTrackInfo && !gettingTrackInfo;
				// On a normal start the saved list may be up to 86400000 ms (one day) old; when
				// recreated with the info dialog open or loading, 0 refuses stale files.
				long maxAge = refreshIfStale ? 86400000L 
						: 0L; // don't allow stale playlist to be used
				loadPlaylistIfStale(maxAge);
			} 
			else 
			{
				// A non-expandable list is built at once from the four resource arrays with the
				// saved modes, and the manager is not involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio264031/playlist_746172_633959_264031";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio264031_track_files, 
						R.array.Audio264031_track_titles, 
						R.array.Audio264031_track_descriptions, 
						R.array.Audio264031_track_types);
				tracksExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				setupList();
			}
		} 
		else 
		{
			// On first creation while the manager is busy, the refresh item follows isExpandable;
			// on recreation the restored value is kept. A running expansion resumes the animation.
			if (savedInstanceState == null) 
			{
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio264031_track_types, 
						R.array.Audio264031_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio264031_PlaylistManager.isExpanding(this)) 
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach ads
		AdManager.attach(this, 
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation is only recorded here.
		Display display = 
				((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) 
		{
			lastRotation = display.getRotation();
		}

		// Theme colors apply until onToolbarSwatchReady supplies a swatch.
		applyColorScheme(-1);
	}


	@Override
	protected void onActivityResult(int requestCode, 
			int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
		// Request 50 returns from the system write-settings screen; if writing is now allowed and
		// a request is pending, startSetSound retries, which may still ask for storage permission.
		case 50: // write settings request
			if (canWriteSettings()) 
			{
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) 
				{
					startSetSound(pendingPermissionType, pendingPermissionTrack);
				}
			} 
			else 
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The info fetch is cancelled and the service reference dropped after the superclass
		// teardown.
		if (trackInfoTask != null) 
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}


	@Override
	protected void onPause() 
	{
		super.onPause();
		// List position and player state are saved every time the screen leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Save the list position and player state so that we can return to the same
	 * track scroll position when the activity resumes.
	 */
	private void saveListState() 
	{
		if (layoutManager != null) 
		{
			// The first fully visible row is stored, with -1 (no row fully visible) stored as 0;
			// setupList scrolls back to it.
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1) 
			{
				i = 0;
			}
			// These activity-private preferences are separate from the "AudioActivity" ones that
			// hold the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) 
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) 
				{
					editor.putInt("listIndex", i);
					// Player state and current index are only written when a playlist exists.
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


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) 
		{
		case 2: // track info
			// Runs every time dialog 2 is shown; the title falls back to track_has_no_title, and
			// each of the other five sections is shown only when its text is non-empty.
			if (showingTrackInfo && trackInfoView != null) 
			{
				TextView tv;

				// Title
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) 
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) 
					{
						tv.setText(trackInfoTitle);
					} 
					else 
					{
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				//
				// Whether the field is visible depends on whether we have something to show.
				//
				
				// Artist
				View headingView;
				View lineView;
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) 
				{
					if (headingView != null) 
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) 
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) 
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					if (headingView != null) 
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) 
					{
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) 
					{
						tv.setVisibility(View.GONE);
					}
				}
				
				// Album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) 
				{
					if (headingView != null) 
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) 
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) 
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					if (headingView != null) 
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) 
					{
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) 
					{
						tv.setVisibility(View.GONE);
					}
				}
				
				// Year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) 
				{
					if (headingView != null) 
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) 
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) 
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					if (headingView != null) 
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) 
					{
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) 
					{
						tv.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast Info
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) 
				{
					if (headingView != null) 
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) 
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) 
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					if (headingView != null) 
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) 
					{
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) 
					{
						tv.setVisibility(View.GONE);
					}
				}

				// Description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) 
				{
					if (headingView != null) 
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) 
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) 
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// If we have a description, post a runnable that restores the
						// scrollview's position.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) 
						{
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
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
					if (lineView != null) 
					{
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) 
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3: // getting track info
		{
			// Picks the fetch by item kind: a live stream fetches stream metadata unless its uri
			// matches lastBadHtml; an asset is read through its file descriptor; anything else
			// loads by uri. Every path ends in showTrackInfoDialogAsync.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) 
			{
				if (item.type.isLiveStream()) 
				{
					if (hasNewHtml(item.uri)) 
					{
						this.pendingTrackInfoItem = item;
						MetadataFetchTask.Listener metadataListener = new MetadataFetchTask.Listener() 
						{
							@Override
							public void onMetadataLoaded(ShoutcastMetadata metadata) 
							{
								showTrackInfoDialogAsync(item, metadata);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(metadataListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} 
					else 
					{
						showTrackInfoDialogAsync(item, ShoutcastMetadata.empty());
					}
				} 
				else 
				{
					this.pendingTrackInfoItem = item;
					TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() 
					{
						@Override
						public void onTrackInfoLoaded(TrackInfo trackInfo) 
						{
							showTrackInfoDialogAsync(item, ShoutcastMetadata.empty());
						}
					};
					if (item.isAsset()) 
					{
						AssetInfoTask task = new AssetInfoTask(infoListener);
						trackInfoTask = task;
						try 
						{
							String fileName = item.uri;
							String folder = playlist.folder;
							// Assets are opened relative to the playlist folder: folder "music"
							// and uri "a.mp3" give "music/a.mp3", while a null or empty folder
							// uses the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} 
						catch (IOException e) 
						{
							// If the asset cannot be opened, the task and pending item are cleared
							// and the dialog is shown from the item's own fields, posted to the
							// handler.
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (handler != null) 
							{
								handler.post(new Runnable() 
								{
									@Override
									public void run() 
									{
										showTrackInfoDialogAsync(item, ShoutcastMetadata.empty());
									}
								});
							}
						}
					} 
					else 
					{
						// Non-asset, non-stream items are looked up by uri.
						AsyncTrackInfoLoader task = new AsyncTrackInfoLoader(infoListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} 
			else if (handler != null) 
			{
				// Without a pending item, for example after a cancelled fetch, the progress dialog
				// is discarded; posting defers that until after the current prepare call.
				handler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						removeDialog(3);
					}
				});
			}
			break;
		}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// The pending item is only stored when a fetch is in progress, so onCreate restarts it
		// only then.
		if (pendingTrackInfoItem != null) 
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) 
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) 
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		//
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		//
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
		// SAVED reloads with a one-day maximum age, and other statuses do nothing.
		if (playlistExpandable) 
		{
			AdManager.onActivityRestart();
			//
			PlaylistStatus status = Audio264031_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) 
			{
				expandPlaylist();
			} 
			else if (status == PlaylistStatus.SAVED) 
			{
				// Call with a max age of one day.
				loadPlaylistIfStale(86400000L);
			} 
		}
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept for a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();

		// The player type is read again on every start, so a changed preference applies on return
		// to the screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// A bind is started only when neither bound nor pending; the START intent's action and
		// extra go to the service with the bind.
		if (!serviceBound && !bindRequested) 
		{
			bindRequested = true;
			Intent intent = new Intent("com.cynodex.laguostnarutonew.audio.action.START", 
					null, this, AudioService.class);
			intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) 
		{
			// bindService returns whether the bind was requested, so the flag is true before the
			// connection arrives.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for broadcasts on Playback State change
		if (audioServiceReceiver == null) 
		{
			// Each receiver is created and registered only while its field is null; onStop
			// unregisters it and resets the field to null, so the next onStart registers it again.
			IntentFilter filter = 
					new IntentFilter("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED");
			filter.addAction("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED");
			filter.addAction("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED");
			filter.addAction("com.cynodex.laguostnarutonew.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		//
		if (ringtoneReceiver == null) 
		{
			IntentFilter filter = 
					new IntentFilter("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		//
		if (playlistReceiver == null) 
		{
			IntentFilter filter = 
					new IntentFilter("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cynodex.laguostnarutonew.Audio264031.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Usually runs before the service is connected and then disables the seek bar;
		// onServiceConnected updates it again.
		updateSeekBar();
	}

	/**
	 * Returns the saved state of the Shuffle button.
	 * 
	 * @return What should be the current state of the Shuffle button.
	 */
	private ShuffleMode getShuffleMode() 
	{
		// The saved name defaults to SEQUENTIAL, and valueOf throws if the stored name is not a
		// ShuffleMode; the fallbacks below only apply if getSharedPreferences returns null.
		ShuffleMode shuffleMode = null;
		SharedPreferences sp = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", MODE_PRIVATE);
		if (sp != null) 
		{
			String modeName = sp.getString("PLAYLIST_MODE", 
					ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) 
		{
			if (playlist != null) 
			{
				shuffleMode = playlist.shuffleMode;
			} 
			else if (audioService != null) 
			{
				shuffleMode = audioService.getShuffleMode();
			} 
			else 
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Returns the saved state of the Repeat button.
	 * 
	 * @return What should be the current state of the Repeat button.
	 */
	private RepeatMode getRepeatMode() 
	{
		RepeatMode repeatMode = null;
		SharedPreferences sp = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", MODE_PRIVATE);
		if (sp != null) 
		{
			String modeName = sp.getString("REPEAT_MODE", 
					RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) 
		{
			if (playlist != null) 
			{
				repeatMode = playlist.repeatMode;
			} 
			else if (audioService != null) 
			{
				repeatMode = audioService.getRepeatMode();
			} 
			else 
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void setTrackTitle(String title) 
	{
		// The text is recorded even when the view cannot be found, so it can still be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) 
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) 
		{
			trackTitleView.setText(title);
		}
	}

	@Override
	protected void onStop() 
	{
		super.onStop();

		// Saves only an expandable list, and only while the manager is neither saving nor
		// expanding it.
		if (playlistExpandable && !Audio264031_PlaylistManager.isSavingOrExpanding(this)) 
		{
			savePlaylist();
		} 

		// The sync task is cancelled before the services are unbound; its loop checks isCancelled
		// before each item.
		if (cacheSyncTask != null) 
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A pending bind is released too, so onStart can bind again cleanly.
		if (serviceBound || bindRequested) 
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) 
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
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

		// Dropping the view references makes later calls look the views up again; with seekBar
		// null, progressUpdater stops rescheduling.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Sets up the list. This only happens when the list is first set up or 
	 * when the playlist is expanded or loaded.
	 */
	private void setupList() 
	{
		if (recyclerView != null) 
		{
			// The adapter is created once with this activity as its listeners; later calls only
			// give it the new playlist.
			if (recyclerView.getAdapter() == null) 
			{
				RecyclerView.Adapter ra = 
						new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264031);
				recyclerView.setAdapter(ra);
			} 
			else 
			{
				TrackListAdapter pa = (TrackListAdapter) recyclerView.getAdapter();
				if (pa != null) 
				{
					pa.setPlaylist(playlist);
				}
			}
			// Scrolls to the row saved by saveListState, or to the top when none was saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int i = prefs.getInt("listIndex", 0);
				if (layoutManager != null) 
				{
					layoutManager.scrollToPosition(i);
				}
			}
			// A pending refresh plays the first track when the player is stopped, or paused on
			// another list, then clears the flag.
			if (pendingRefresh && playlist != null && audioService != null) 
			{
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				// Play the first track if the player is idle, or paused on another playlist.
				if (audioService.isStopped() 
						|| (audioService.isPaused() && !isPlayingPlaylist)) 
				{
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private boolean isPlayingPlaylist() 
	{
		// True only when the service exists, this screen has a list, and the two lists match.
		return (audioService != null && playlist != null 
				&& playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Handle the result of a permission request.
	 * 
	 * @param requestCode The request code
	 * @param permissions The permissions
	 * @param grantResults Whether each requested permission was granted
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String permissions[], int[] grantResults) 
	{
		// Request codes 1, 2 and 3 come from startSetSound; on a grant the pending track is set as
		// the matching sound. Pending values are cleared for every code, including those passed to
		// the superclass.
		switch (requestCode) 
		{
		case 1:
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		//
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Returns a flag indicating whether we can write the system settings.
	 * 
	 * @return A flag indicating whether we can write the system settings.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() 
	{
		// Below Android M no runtime check exists, so writing is reported as allowed.
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Requests permission to write the system settings.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestWriteSettings(int type, int track) 
	{
		// OK opens the system write-settings screen for this package with request code 50, handled
		// in onActivityResult; Cancel or dismissing the dialog clears the pending values.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		String explanation = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which) 
			{
				switch (which) 
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.cynodex.laguostnarutonew"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		showPermissionDialog(explanation, listener, 
				new DialogInterface.OnCancelListener() 
				{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
				});
	}

	/**
	 * Sets a track item as the ringtone, notification, or alarm sound.
	 * 
	 * @param position The position of the item in the playlist
	 * @param type The type of item to set
	 */
	private void setRingtoneFromItem(int position, int type) 
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a phone service for ringtones; only then does SetRingtoneService get the item,
		// folder and type. getTypeLabel throws for types other than the three RingtoneManager
		// constants.
		boolean externalStorageAvailable = ( 
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
		if (externalStorageAvailable) 
		{
			if (playlist != null) {
				AudioItem ai = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (ai != null) 
				{
					if (ai.type.isLiveStream()) 
					{
						Toast.makeText(
								this, 
								getString(R.string.unable_to_set_live_stream, 
										getTypeLabel(type)), 
								Toast.LENGTH_LONG)
						.show();
					} 
					else if (!hasPhoneService() 
							&& (type == RingtoneManager.TYPE_RINGTONE)) 
					{
						Toast.makeText(
								this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG)
						.show();
					} 
					else 
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_ITEM", ai);
						intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} 
				else 
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} 
		else 
		{
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getTypeLabel(type)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * @return Whether the device has phone service.
	 */
	private boolean hasPhoneService() 
	{
		boolean hasPhoneService = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) 
		{
			// Without a TelephonyManager the device is assumed to have phone service; otherwise
			// PHONE_TYPE_NONE means none.
			hasPhoneService = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhoneService;
	}

	/**
	 * @param type
	 * @return The label for the sound type.
	 */
	private String getTypeLabel(int type) 
	{
		String s;
		switch (type) 
		{
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}

	/**
	 * Shows the pause button while this playlist is playing, else the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) 
	{
		// The pause button shows only when playing and this list is the service's; for example,
		// while another screen's list plays, the play button is shown.
		boolean isPlayingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) 
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) 
		{
			if (isPlayingPlaylist) 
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) 
		{
			if (isPlayingPlaylist) 
			{
				pauseButton.setVisibility(View.VISIBLE);
			} 
			else 
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(String currentTime) 
	{
		if (currentTimeView == null) 
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) 
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) 
	{
		if (totalTimeView == null) 
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) 
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Stops the current time from blinking and leaves it visible.
	 */
	private void stopBlinking() 
	{
		// Requires currentTimeView to have been looked up already; otherwise nothing happens here.
		if (blinkTimer != null && currentTimeView != null) 
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the current time.
	 */
	private void startBlinking() 
	{
		// Starts the blink timer; stopBlinking stops it and leaves the time visible.
		if (blinkTimer != null) 
		{
			blinkTimer.start();
		}
	}

	/**
	 * Moves the SeekBar and the current time back to zero.
	 */
	private void resetSeekBar() 
	{
		// Looks the seek bar up on demand, then sets both bar and label to zero.
		if (seekBar == null) 
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) 
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Update the SeekBar.
	 */
	private void updateSeekBar() 
	{
		// The seek bar is looked up again on every call, because onStop clears it; it stays
		// disabled unless this list is the service's.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) 
		{
			if (audioService == null || !isPlayingPlaylist()) 
			{
				// If there is no audio player instance, or if this playlist isn't
				// the active one, disable the SeekBar.
				seekBar.setEnabled(false);
			} 
			else 
			{
				seekBar.setEnabled(true);
				// Only a prepared player has a duration, which becomes the seek bar's maximum; a
				// position or duration of -1 shows 0:00.
				if (audioService.isPrepared()) 
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the title view is not yet
					// cached, which playTrack forces by clearing it.
					if (trackTitleView == null) 
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int pos = audioService.getPosition();
					if (pos != -1) 
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} 
					else 
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) 
					{
						setTotalTime(TimeFormatter.format(duration));
					} else 
					{
						setTotalTime("0:00");
					}
					// Update time every second, as long as we are playing
					if (audioService.isPlaying()) 
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} 
				else 
				{
					seekBar.setProgress(0);
				}
				// The listener is installed on every update; a user drag seeks the service only
				// while this list is playing, but the time label always follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					{
						if (fromUser) 
						{
							if (audioService != null) 
							{
								if (isPlayingPlaylist()) 
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
						// Do nothing 
					}

				});
				// Buttons follow the service's actual playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Returns whether the cached file for the url exists.
	 */
	private boolean hasCachedFile(String url) 
	{
		// Checks the file system for the cached copy; the sync task calls this from its background
		// thread.
		return cacheService != null && url != null && url.length() > 0 
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service. If the service plays
	 * the same tracks, the current track and player state carry over.
	 * 
	 * @param newPlaylist The new playlist.
	 */
	private void setPlaylistFromManager(Playlist newPlaylist) 
	{
		if (audioService != null && newPlaylist != null) 
		{
			Playlist activePlaylist = audioService.getPlaylist();
			// With no list in the service, the new list is handed over as is.
			if (activePlaylist != null) 
			{
				Playlist.prepareUpdate();
				// When called from the playlist receiver, `playlist` already is newPlaylist, so
				// this checks whether the service already holds an equal list; if so, only the
				// player state is copied over.
				if (!activePlaylist.isEqualTo(playlist)) 
				{
					// A service playing unrelated tracks is left untouched.
					if (!activePlaylist.matches(newPlaylist)) 
					{
						return;
					}
					//
					// Keep the current track of the service's playlist when it still
					// matches the service's current item; otherwise look the item up
					// in the new playlist.
					//
					int currentIndex = activePlaylist.getCurrentIndex();
					// The service's index is kept when its item is still the service's current
					// item. Otherwise the current item is searched in the new list, first as an
					// item and then by uri; for example, an item at index 3 in the old list found
					// at index 2 in the new list makes 2 the new index.
					if (currentIndex == -1 
							|| !AudioItem.areSame(activePlaylist.getItem(currentIndex), 
									audioService.getCurrentItem())) 
					{
						AudioItem servicePlaylistItem = audioService.getCurrentItem();
						if (servicePlaylistItem != null) 
						{
							currentIndex = newPlaylist.indexOf(servicePlaylistItem);
							if (currentIndex == -1) 
							{
								currentIndex = newPlaylist.indexOfUri(servicePlaylistItem.uri);
							}
						} 
						else 
						{
							currentIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) 
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				//
				newPlaylist.state = audioService.getState();
			}

			// The player state is copied onto the new list above, and the list replaces the
			// service's with the resume position cleared.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}


	@Override
	public void onClick(View view) 
	{
		if (view != null) 
		{
			int id = view.getId();
			if (id == R.id.play) 
			{
				if (audioService != null) 
				{
					// Play always hands this list to the service and starts at its current index,
					// or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, 
							this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", index);
					intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} 
			else if (id == R.id.pause) 
			{
				if (audioService != null) 
				{
					startService(new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass()));
				}
			} 
			else if (id == R.id.stop) 
			{
				if (audioService != null) 
				{
					startService(new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass()));
				}
			} 
			else if (id == R.id.prev) 
			{
				// When this list is playing, previous and next become the service's rewind and
				// skip actions; otherwise only the list's current index moves and the rows are
				// redrawn.
				if (isPlayingPlaylist()) 
				{
					startService(new Intent(audioService.getRewindAction(), null, 
							this, audioService.getClass()));
				} 
				else if (playlist != null) 
				{
					playlist.previous();
					RecyclerView.Adapter ra = recyclerView.getAdapter();
					if (ra != null) 
					{
						ra.notifyDataSetChanged();
					}
				} 
				else 
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} 
			else if (id == R.id.next) 
			{
				if (isPlayingPlaylist()) 
				{
					startService(new Intent(audioService.getSkipAction(), null, 
							this, audioService.getClass()));
				} 
				else if (playlist != null) 
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter ra = recyclerView.getAdapter();
					if (ra != null) 
					{
						ra.notifyDataSetChanged();
					}
				} 
				else 
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} 
			else if (id == R.id.indicator_shuffle) 
			{
				// Toggle the shuffle mode; the toast reports the new mode.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) 
				{
					setPlaylistMode(ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} 
				else 
				{
					setPlaylistMode(ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} 
			else if (id == R.id.indicator_repeat) 
			{
				// Cycle through the repeat modes: off, one track, all tracks.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) 
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}

		}

	}

	// Called by {@link TrackListAdapter} when item is clicked. 
	@Override
	public void onTrackSelected(int position) 
	{
		// Negative positions from the adapter are ignored.
		if (position >= 0) 
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Called by {@link TrackListAdapter} when item is long clicked. 
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) 
	{
		if (playlist != null && playlist.isValidIndex(trackIndex)) 
		{
			AudioItem ai = playlist.getItem(trackIndex);
			if (ai != null) 
			{
				menu.setHeaderTitle(ai.title);
				// The group id names the action and the item id carries the track index, for
				// example share on track 5 is group 4 with id 5; onContextItemSelected reads both
				// back.
				menu.add(6, trackIndex, 0, 
						R.string.audio_context_menu_track_info);
			} 
			else 
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with phone service.
			if (ringtoneMenuEnabled && hasPhoneService()) 
			{
				menu.add(1, trackIndex, 0, 
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) 
			{
				menu.add(2, trackIndex, 0, 
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) 
			{
				menu.add(3, trackIndex, 0, 
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) 
			{
				menu.add(4, trackIndex, 0, 
						R.string.audio_context_menu_share);
			}
			// A remote file's cached copy: 12 downloads it while there is none, 19 deletes it.
			if (ai != null && ai.isDownloadable()) 
			{
				// A downloadable track offers delete (group 19) when the cache service reports it
				// saved, and download (group 12) otherwise, including when the cache service is
				// not bound.
				boolean saved = cacheService != null && cacheService.isSaved(ai.uri);
				menu.add(saved ? 19 : 12, trackIndex, 0, saved ? R.string.audio_context_menu_delete_download : R.string.audio_context_menu_download);
			}
		} 
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean handled;
		int position = item.getItemId();
		// An id of -1 carries no track index, so the item goes to the superclass.
		if (position != -1) 
		{
			int groupId = item.getGroupId();
			switch (groupId) 
			{
			case 1: // ringtone
				if (ringtoneMenuEnabled) 
				{
					// Where system settings can already be written, the storage permission flow
					// starts directly; otherwise the write-settings permission is asked for first
					// and the sound is set when onActivityResult sees it granted.
					if (canWriteSettings()) 
					{
						startSetSound(1, position);
					} 
					else 
					{
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2: // notification sound
				if (notificationMenuEnabled) 
				{
					if (canWriteSettings()) 
					{
						startSetSound(2, position);
					} 
					else 
					{
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmMenuEnabled) 
				{
					if (canWriteSettings()) 
					{
						startSetSound(3, position);
					} 
					else 
					{
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4: // share
				if (shareMenuEnabled) 
				{
					Intent shareIntent = null;
					if (playlist != null) 
					{
						AudioItem ai = playlist.getItem(position);
						if (ai != null) 
						{
							String nowPlaying = describeTrack(ai);
							if (nowPlaying.length() == 0) 
							{
								nowPlaying = getString(R.string.listening_to, 
										ResourceHelper.getAppName(this, appNameRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
					if (shareIntent != null) 
					{
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // track info
				// The item is stored as pending and dialog 3 is shown; its onPrepareDialog starts
				// the fetch.
				if (playlist != null) 
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) 
					{
						item2.type.isLiveStream();
						pendingTrackInfoItem = item2;
						showDialog(3);
					}
				} 
				break;
			case 11: // download and play
				if (playlist != null) 
				{
					AudioItem ai = playlist.getItem(position);
					if (ai != null 
							&& ai.isDownloadable() 
							&& !ai.type.isLiveStream()) 
					{
						// Downloads go straight to a bound cache service; without one, an intent
						// starts the service with the uri and an autoplay flag, which is true in
						// this group.
						if (cacheService != null) 
						{
							cacheService.startDownload(ai.uri, false, true);
						} 
						else 
						{
							Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", ai.uri);
							intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // download
				if (playlist != null) 
				{
					AudioItem ai = playlist.getItem(position);
					if (ai != null 
							&& ai.isDownloadable() 
							&& !ai.type.isLiveStream()) 
					{
						if (cacheService != null) 
						{
							cacheService.startDownload(ai.uri, false, false);
						} 
						else 
						{
							Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", ai.uri);
							intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // stop download
				// Stopping a download needs a bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null) 
				{
					AudioItem ai = playlist.getItem(position);
					if (ai != null) 
					{
						cacheService.cancelDownload(ai.uri);
					}
				}
				break;
			case 14: // play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15: // play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only on the track the service is playing from this list;
				// their service intents carry no index.
				if (audioService != null && playlist != null 
						&& playlist.matches(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(position)) 
				{
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass()));
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null 
						&& playlist.matches(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(position)) 
				{
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass()));
				}
				break;
			case 18: // rewind
				// Rewinding the playing track seeks to 0 and clears its cached progress; for any
				// other track only the cached progress is cleared, which needs a bound cache
				// service.
				if (audioService != null && playlist != null) 
				{
					boolean updateUi;
					if (playlist.matches(audioService.getPlaylist()) 
							&& playlist.isCurrentIndex(position)) 
					{
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) 
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						updateUi = true;
					} 
					else if (cacheService != null) 
					{
						// Not the playing playlist; reset the cached progress only.
						cacheService.setProgress(playlist.getUri(position), 0);
						updateUi = true;
					} 
					else 
					{
						updateUi = false;
					}
					if (updateUi) 
					{
						RecyclerView.Adapter ra = recyclerView.getAdapter();
						if (ra != null) 
						{
							ra.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete from storage
				// Deletion goes to a bound cache service, or otherwise through a DELETE intent
				// that starts it.
				if (playlist != null) 
				{
					AudioItem ai = playlist.getItem(position);
					if (ai != null) 
					{
						if (cacheService != null) 
						{
							cacheService.deleteItem(ai.uri);
						} 
						else 
						{
							Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", ai.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result at once and skip setting handled.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} 
		else 
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Starts playing a playlist item.
	 * 
	 * @param position
	 */
	private void playTrack(int position) 
	{
		if (playlist != null) 
		{
			// The current index is set even when the service is missing, so the list still marks
			// the chosen row.
			playlist.setCurrentIndex(position);
		}
		// The item is read from the adapter rather than the playlist, and nothing is sent unless
		// both the item and the service exist.
		TrackListAdapter pa = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem ai = pa != null ? (AudioItem) pa.getItem(position) : null;
		if (ai != null && audioService != null) 
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());
			intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", position);
			startService(intent);
			// Forget the title view so updateSeekBar() sets the new track's title.
			trackTitleView = null;
			// If the player is not bound yet, the play intent is also used to bind it; otherwise
			// the seek bar is refreshed for the new track.
			if (!serviceBound) 
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} 
			else 
			{
				updateSeekBar();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() 
	{
	}

}
