/*
 * An Android screen that lists one playlist of audio tracks, plays them through a bound
 * AudioService and tracks each track's download state through a bound AudioCacheService. In
 * onStart it binds both services and registers receivers for playback broadcasts, ring-tone
 * results and playlist-manager broadcasts; onStop undoes all of that. The playlist is either built
 * at once from resource arrays or loaded and expanded in the background by
 * Audio264035_PlaylistManager, whose broadcasts then install it. Buttons, the seek bar and the
 * list's context menu turn user actions into intents for the audio service, while shuffle and
 * repeat choices are saved in shared preferences and copied into both the local and the service's
 * playlist. A track-info dialog is filled by background tasks, and its contents survive recreation
 * through the saved instance state.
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

public class Audio264035 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener
{
    // Request codes for the storage permission, one per sound type
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    /**
     * These three codes also serve as the values parked in pendingPermissionRequest;
     * applyAudioWithPermission and onRequestPermissionsResult map them to sound types 1, 2 and 4
     * in that order.
     */
    private static final int REQUEST_WRITE_ALARM = 3;

    private static boolean autoPlayEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Background colour from the toolbar swatch, copied onto the music-controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text written to the title view. It is kept even when the view is missing, is saved and
     * restored across recreation, and is compared with the no_track string before the status line
     * is blanked.
     */
    private String statusText;
    /**
     * Set only when the audio service connects and cleared in onDestroy, so it is null before the
     * first connection; nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set both from bindService's return value in onStart and on connection; onStop unbinds only
     * while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started anew on every cache-service connection and cancelled in onStop, so at most one sync
     * started by this screen is held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's scroll view; reset to 0 whenever new info is shown and
     * restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the sections of the info dialog; onPrepareDialog hides a section
     * whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; it is saved under
     * "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back empty; shouldFetchInfo refuses to fetch
     * it again. Volatile, so a write is seen at once by any thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list must come from the playlist manager (load or expand) rather than
     * straight from resources; it decides the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean pendingReload;
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, held only while the options menu keeps it; null means progress
     * requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress should start but the menu item does not exist yet; onCreateOptionsMenu
     * consumes it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be shown; cleared by its OK button or by cancelling
     * it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. After the service connects with a matching list, this may be the
     * very object the service holds, so changes made here reach the service too.
     */
    private Playlist playlist;
    private CacheStore cacheLoader;

    private SeekBar seekBar;
    /**
     * These views are looked up lazily and cached. titleText and seekBar are cleared in onStop,
     * and titleText also in playTrack, so the next update looks them up again.
     */
    private TextView currentTimeText, totalTimeText, titleText;
    private ImageButton playButton, pauseButton;

    /**
     * -1 means the app-name resource has not been resolved yet; onCreate resolves it once.
     */
    int appNameResId = -1;
    /**
     * A sound-setting request and its track position parked across the rationale dialog, the
     * permission prompt and the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1, pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused; showToast only swaps its text before showing it.
     */
    private Toast toast = null;
    /**
     * Both start at the same default; applyControlColors recomputes them from the toolbar theme or
     * from a given colour.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBindRequested covers the gap between bindService and onServiceConnected so onStart
     * does not bind twice; the menu flags gate context-menu entries and their actions; blinkOn
     * alternates the paused-time blink.
     */
    private boolean serviceBound = false, serviceBindRequested = false, ringtoneMenuEnabled = true,
            notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true,
            shareActionEnabled = true, blinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is built, so runnables posted to
     * it run on that thread's looper; background results are moved onto it before touching views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Once bound, the service's playlist and ours are reconciled: a non-empty service list that
     * matches ours replaces our object, an empty or missing one is given ours, and a non-matching
     * one is left alone so this screen does not take over playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder; the service object is read from its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar now that the service can be queried; with no active playlist
            // it is only disabled.
            updateSeekBar();
            isLoggingEnabled();
            // A paused service is shown by blinking the current time.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist remotePlaylist = audioService.getPlaylist();

                if (remotePlaylist != null && remotePlaylist.size() != 0)
                {
                    if (playlist.matches(remotePlaylist))
                    {
                        // From here on this screen and the service share one playlist object, so
                        // the current index and state agree without further copying.
                        playlist = remotePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(isAutoStartEnabled());
                        isAutoStartEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(remotePlaylist);
                    }
                }
                else
                {
                    // The service has no tracks, so ours are handed over; resumePosition 0 asks it
                    // to start a track from the beginning.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(isAutoStartEnabled());
                }

                isAutoStartEnabled();
                // A reload requested before the service arrived is carried out here by playing the
                // first track, and the flag is cleared so it runs once.
                if (pendingReload)
                {
                    playTrack(0);
                    pendingReload = false;
                }
            }

            // Shuffle and repeat icons are read from saved preferences, not from either playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service is read from the binder the same way as the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at this screen's own cache file before the sync task reads
            // any item state.
            audioCacheService.switchCache("Audio264035_cache.dat");
            // The task reads playlist and service fields from the activity when it runs, so it
            // must be given the activity before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio264035.this;
            cacheSyncTask.execute();
            isAutoStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing the reference makes later menu actions fall back to starting the cache
            // service by intent, and a sync still running sees null on its next read.
            cacheServiceBound = false;
            audioCacheService = null;
            cacheLoader = null;
            isAutoStartEnabled();
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; startBlinking and
     * stopBlinking drive it, and stopBlinking forces the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeText != null)
            {
                if (blinkOn)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);

                // Flipped after the visibility change, so ticks alternate visible, invisible,
                // visible and so on.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current-time text to the service's position, then reposts itself one
     * second later only while the service reports playing, so the loop stops on its own when
     * playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the text then shows 0:00.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    isLoggingEnabled();
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from whichever of the three are non-empty, adds the uri
     * for remote tracks and wraps the result in the listening_to string. Example: title "Song",
     * artist "Band", album and year empty gives "Song (Band)"; a track with no title uses its uri
     * alone; with neither, an empty string is passed to listening_to.
     */
    private String formatNowPlaying(AudioItem currentTrack)
    {
        String text;
        if (currentTrack != null)
        {
            text = currentTrack.title;
            if (text != null && text.length() > 0)
            {
                String album = currentTrack.album, artist = currentTrack.artist, year = currentTrack.year;
                boolean useAlbum = album != null && album.length() > 0, useArtist = artist != null && artist.length() > 0,
                        useYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays bare.
                if (useAlbum || useArtist || useYear)
                {
                    text += " (";
                    if (useAlbum)
                    {
                        text += album;
                        if (useArtist)
                            text += ", " + artist;
                        if (useYear)
                            text += ", " + year;
                    }
                    else if (useArtist)
                    {
                        text += artist;
                        if (useYear)
                            text += ", " + year;
                    }
                    else if (useYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                // The title is non-empty on this path, so the space always separates title and
                // uri.
                if (currentTrack.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += currentTrack.uri;
                }
            }
            else if (currentTrack.uri != null && currentTrack.uri.length() > 0)
            {
                text = currentTrack.uri;
            }
            else
            {
                text = "";
            }
        }
        else
        {
            text = "";
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Parks the request and track first so any later callback can resume it. Without the storage
     * permission (0 is PERMISSION_GRANTED), the user either sees a rationale dialog before the
     * system prompt or gets the prompt directly, and the answer arrives in
     * onRequestPermissionsResult; with it, the request code is mapped to sound type 1, 2 or 4 and
     * applied at once.
     */
    private void applyAudioWithPermission(final int request, int trackIndex)
    {
        pendingPermissionRequest = request;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
        {
            // True when the user has already refused once, so an explanation comes before asking
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the parked request code, which equals the request argument
                                // because the dialog is modal.
                                ActivityCompat.requestPermissions(Audio264035.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            // showConfirmDialog routes the Cancel button to this same listener, so
                            // every non-OK press drops the pending request.
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        }
        else
        {
            switch (request)
            {
                case REQUEST_WRITE_RINGTONE:
                    setItemAsSound(trackIndex, 1);
                    break;
                case REQUEST_WRITE_NOTIFICATION:
                    setItemAsSound(trackIndex, 2);
                    break;
                case REQUEST_WRITE_ALARM:
                    setItemAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Cleared only on the granted path; the asking paths leave them set for the result
            // callback.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved JSON playlist; the answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass one day (86400000 ms) or
     * 0 as the age limit.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.action.LOAD", null, this,
                Audio264035_PlaylistManager.class);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264035_playlist.json");
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live stream. The stream title is followed by a blank line
     * and the current song title when there is one, and a block of status, listener counts and
     * bitrate is built from the metadata; artist, album and year are always blanked and the
     * description comes from the track.
     */
    private void setShoutcastTrackInfo(AudioItem track, ShoutcastMetadata info)
    {
        // Compared by reference, so only the exact ShoutcastMetadata.empty() instance counts as
        // empty.
        if (info != null && info != ShoutcastMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = track.title + newline + newline + info.getSongTitle();
            else
                trackInfoTitle = track.title;

            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Called when live-stream metadata is ready or known to be unavailable. It clears the task and
     * pending track, then posts the UI work to handler so it runs on the activity's looper
     * whatever thread called it.
     */
    private void showShoutcastInfo(final AudioItem track, final ShoutcastMetadata info)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates a fresh one.
                    removeDialog(3);
                    setShoutcastTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // An empty result for a uri that was allowed a fetch is remembered, so opening
                    // the info again shows the empty dialog without another network request.
                    if ((info == null || info == ShoutcastMetadata.empty()) && shouldFetchInfo(track.uri)) {
                        lastBadHtml = track.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE only recolours the button with the active colour; SEQUENTIAL and any other mode
     * reset the shuffle drawable and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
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
     * Applies the mode to the local playlist, shuffling it for SHUFFLE, and then to the service's
     * playlist. The service list is shuffled again only when there is no local list or
     * hasSameOrder reports a different order; when both are one object, the local shuffle has
     * already reordered it. The mode is then saved and optionally announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        // The same preferences file and key are read back by loadShuffleMode; commit writes
        // synchronously so a read right after sees the new value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", 0);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and saves it under
     * REPEAT_MODE for loadRepeatMode; the toast is skipped for a null or empty message, as the
     * options-menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", 0);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // back or outside taps reach the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing this screen's playlist, and play otherwise;
     * when both buttons exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isPlayingUpdateEnabled()
    {
        return true;
    }

    /**
     * Runs on the sync task's background thread; false when the cache service is gone, the url is
     * null or empty, or no file exists at the cache path.
     */
    private boolean isCachedFileExisting(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * False for a null uri and for the uri whose metadata last came back empty.
     */
    private boolean shouldFetchInfo(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Parks the request, then asks the user to open the system screen that grants this package
     * write-settings access; onActivityResult with request code 50 resumes the request if access
     * was granted.
     */
    private void requestWriteSettings(int request, int trackIndex)
    {
        pendingPermissionRequest = request;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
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
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                // The index carried over is the service's current index, or, when that slot no
                // longer holds the service's current item, the position of that item in the new
                // list found first by item and then by uri; it is applied only if valid.
                Playlist.prepareUpdate();
                // If the service is playing some other list, the new list is handed over only when
                // it matches the service's list; otherwise the method returns and the service
                // keeps its own.
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.matches(newPlaylist))
                        return;

                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Carries the service's playback state onto the new list so list rows show the
                // right state straight away.
                newPlaylist.state = audioService.getState();
            }
            // Reached with a matching list or when the service has none; the service then plays
            // from the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isLoggingEnabled()
    {
        return false;
    }

    /**
     * -1 means no colour was given: the active colour then comes from the toolbar theme's text
     * colour, or stays as it was when the theme attribute is missing. The inactive colour is the
     * theme's secondary text colour relative to the active one. Shuffle and repeat get the
     * inactive colour here; updateModeIcons later recolours whichever is switched on.
     */
    private void applyControlColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * type is 1 for ring tone, 2 for notification and 4 for alarm, as in getSoundTypeName. The
     * work is done by SetRingtoneService, started with the track, the playlist folder and the
     * type; every check that fails shows a long toast instead. Other type values make
     * getSoundTypeName throw on the storage and live-stream error paths.
     */
    private void setItemAsSound(int position, int type)
    {
        // "mounted" is the external-storage state string meaning readable and writable media is
        // present.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem track;
                if (playlist.isValidIndex(position))
                    track = playlist.getItem(position);
                else
                    track = null;

                if (track != null)
                {
                    // A live stream has no file to copy, so it cannot become a system sound.
                    if (track.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily finds and caches the total-time view; if it is missing the text is dropped.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Selects the position locally, then, only if the adapter has an item there and the service
     * exists, hands over the playlist and sends the play action with TRACK_INDEX. Without a
     * service only the local index moves. If the connection was lost, the same play intent is used
     * to bind again; otherwise the seek bar is refreshed.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar write the service's now-playing
            // text again.
            titleText = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private static boolean isAutoStartEnabled()
    {
        return false;
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The text is stored before the view lookup so it is saved and restored even when the view is
     * absent.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setText(text);
    }

    /**
     * Registers a playlist built from the expander, carrying the id, the saved modes and this
     * class as owner, as the manager's current playlist, then starts an EXPAND request naming this
     * screen's resource arrays and asking for a save afterwards. The spinner starts now; the
     * PLAYLIST_EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio264035_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio264035/playlist_746172_633959_264035";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio264035_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio264035_track_files);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio264035_track_titles);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio264035_track_descriptions);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264035_track_types);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264035_playlist.json");
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the list adapter on first use and later only swaps its playlist, then scrolls to the
     * position saved by saveListState under "listIndex" (0 if none).
     */
    private void showPlaylist()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264035));
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingReload && playlist != null && audioService != null)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(0);
                pendingReload = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf never returns null (it throws for an
     * unknown name), so the fallback chain to the playlist, the service and OFF runs only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", 0);
        if (sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cynodex.laguostnarutonew.AudioActivity", 0);
        if (sharedPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (-1, meaning none, becomes 0) and, with a playlist, its
     * state and current index. Called from onPause and before a refresh so showPlaylist can scroll
     * back.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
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
     * The shared test of whether service events and controls apply to this screen: the service is
     * bound and its playlist matches ours.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // API 23 added a runtime check for write-settings access; older versions count as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Forces the text visible after stopping, so a blink is never left in its hidden phase.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only a phone type of 0, the platform's
     * "none" value, counts as no telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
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
     * Collapses the action view if present and always drops any deferred start.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        startProgressWhenReady = false;
    }

    /**
     * Puts the bar and the current-time text back to zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again, as onStop clears it. The bar is enabled only while the
     * service plays our playlist; once prepared, its max becomes the duration, position and times
     * are shown, and the one-second progress loop starts if playing. A fresh listener forwards
     * user drags to the service, and the play/pause buttons are updated.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // titleText is null after playTrack or onStop, which is the sign that the
                    // status line needs the service's text again.
                    if (titleText == null)
                        setStatusText(audioService.getNowPlayingText());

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
                    // -1 means the service has no duration; 0:00 is shown instead.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser skips the progress changes made by the updater itself; the seek
                        // is sent only while our playlist is active, but the time text follows the
                        // drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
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
     * The playlist is handed over through a static setter before the SAVE intent, as the intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.action.SAVE", null, this,
                Audio264035_PlaylistManager.class);
        intent.putExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.FILENAME", "Audio264035_playlist.json");
        Audio264035_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Both icons come from saved preferences, so they match what the menus and buttons read.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ring-tone entry also needs telephony, as setItemAsSound refuses ring tones on
            // devices without it.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // A remote file's cached copy: 12 downloads it while there is none, 19 deletes it.
            if (track != null && track.isDownloadable())
            {
                // The cache service decides which entry is offered; when it is not bound the
                // download entry is offered.
                boolean saved = audioCacheService != null && audioCacheService.isSaved(track.uri);
                menu.add(saved ? 19 : 12, position, 0, saved ? R.string.audio_context_menu_delete_download : R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio264035_activity_title);
    }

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
    public String[] getParentClassNamesArray()
    {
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
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettings. With access granted and a request
        // still parked, it resumes through applyAudioWithPermission, which may still ask for the
        // storage permission; otherwise the parked request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    applyAudioWithPermission(pendingPermissionRequest, pendingTrackIndex);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the music-control buttons by view id. Play hands our playlist to the service and
     * plays its current index (0 with no playlist). Prev and next go through the service only
     * while our playlist is active; otherwise they just move the local selection and redraw the
     * list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Without a bound service the play button does nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Nothing plays here; only the highlighted track changes.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the saved preference, so it stays in step with the icon.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position put there by onCreateTrackContextMenu; -1 means no
        // position and goes to the superclass.
        int itemId = item.getItemId();
        boolean retVal;
        if (itemId != -1)
        {
            // Groups 1 to 3 set system sounds, 4 shares, 6 shows info, and 11 to 19 handle
            // downloads and playback of one row; any other group is left to the superclass.
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        // Write-settings access is checked before the storage permission; without
                        // it the user is sent to the system screen first and the request resumes
                        // in onActivityResult.
                        if (canWriteSettings())
                            applyAudioWithPermission(REQUEST_WRITE_RINGTONE, itemId);
                        else
                            requestWriteSettings(REQUEST_WRITE_RINGTONE, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            applyAudioWithPermission(REQUEST_WRITE_NOTIFICATION, itemId);
                        else
                            requestWriteSettings(REQUEST_WRITE_NOTIFICATION, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            applyAudioWithPermission(REQUEST_WRITE_ALARM, itemId);
                        else
                            requestWriteSettings(REQUEST_WRITE_ALARM, itemId);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent intent;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null)
                            {
                                String text = formatNowPlaying(track);
                                // If the formatted text were empty, the app name is used in the
                                // listening_to string instead.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            track.type.isLiveStream();
                            // Parks the track and shows the progress dialog; onPrepareDialog for
                            // dialog 3 starts the fetch for the parked track.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Group 11 downloads a remote, non-live track and asks for it to play; group
                    // 12 downloads without playing. Without a bound cache service the download is
                    // requested by starting it with an intent carrying the uri and the AUTOPLAY
                    // flag.
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isRemote() && !track.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(track.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", track.uri);
                                intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isRemote() && !track.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(track.uri, false, false);
                                // Leaves the switch so the intent fallback below is skipped.
                                break;
                            }
                            Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", track.uri);
                            intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                            audioCacheService.cancelDownload(track.uri);
                    }
                    break;
                case 14:
                {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15:
                {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                    // Pause and stop apply only when the row is the service's current track in our
                    // playlist, so other rows never interrupt playback.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewinds a row to its start: the current track is sought to 0 and its stored
                    // progress reset, while any other row only has its stored progress reset; the
                    // list is redrawn when something changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            // Deletes through the bound cache service, or by starting it with a
                            // DELETE intent when not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.cynodex.laguostnarutonew.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports the item as handled, even when a guard skipped the
            // action.
            retVal = true;
        }
        else
        {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Inflates the music controls, wires the buttons and the list, restores the dialog and status
     * state, then obtains the playlist. If the manager is idle, an expandable playlist is loaded
     * in the background and anything else is built from resources at once; if the manager is busy,
     * only expandability and the spinner are set up. Background results arrive by broadcast after
     * onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio264035_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the stub assigns no new id to the inflated view.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = ResourceHelper.getAppNameResId(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Restores the dialog flag and keeps its value for the restoring check below.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key spelling must match the one in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Info is being restored if a fetch was in flight or the dialog was showing.
            restoringTrackInfo = pendingTrack != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        pendingReload = false;
        if (!Audio264035_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264035_track_types,
                    R.array.Audio264035_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The age limit is one day (86400000 ms) normally and 0 when the info dialog is
                // showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio264035/playlist_746172_633959_264035";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio264035_track_files,
                        R.array.Audio264035_track_titles,
                        R.array.Audio264035_track_descriptions,
                        R.array.Audio264035_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // Built synchronously, so the list can be shown straight away without waiting for
                // a broadcast.
                playlist = resourceBuilder.build();
                showPlaylist();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is worked out here; after
            // recreation it came from the saved state.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio264035_track_types,
                        R.array.Audio264035_track_files);
            if (Audio264035_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // 3 is the platform's music stream, so the hardware volume keys adjust media volume on
        // this screen.
        setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Starts from theme colours; onToolbarSwatchReady may recolour the controls later.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, kept in trackInfoView and filled in onPrepareDialog; OK
     * and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the fetch and removes the dialog so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share action always shows in the toolbar with its icon;
        // otherwise it is removed.
        if (shareActionEnabled)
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

        // Keeps the refresh item only for expandable playlists and starts a deferred spinner now
        // that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // Unbinding already happened in onStop; here the fetch is cancelled and the references are
        // dropped so late callbacks find nothing to act on.
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position and expands again; the repeat
     * items need a playlist; share builds text from the service when it is prepared, else from our
     * current track, else from the app name. The shuffle items return false so the superclass also
     * sees them; any unhandled item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retVal = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                    break;
                }
                retVal = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                    break;
                }
                retVal = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                    break;
                }
                retVal = false;
                break;
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a song; for a remote track the uri
                    // is added after a space.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                retVal = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                retVal = true;
                break;
            default:
                retVal = false;
                break;
        }
        return retVal || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position each time the screen leaves the foreground.
        saveListState();
        configurationChanging = false;
    }

    /**
     * For dialog 2, each section's heading, divider and text are shown when its string is
     * non-empty and hidden otherwise; a missing title shows track_has_no_title. For dialog 3, the
     * fetch for pendingTrack is started, or the dialog is removed when there is no pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted to the scroll view's queue so the saved offset is applied
                            // after the newly set text, not before.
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem track = pendingTrack;
            if (track != null)
            {
                if (track.type.isLiveStream())
                {
                    // A live stream gets its metadata fetched unless the last fetch for this uri
                    // came back empty; in that case the empty dialog is shown at once.
                    if (shouldFetchInfo(track.uri))
                    {
                        pendingTrack = track;
                        MetadataFetchTask.Listener shoutcastListener = new MetadataFetchTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata info)
                            {
                                showShoutcastInfo(track, info);
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                    }
                    else
                    {
                        showShoutcastInfo(track, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    pendingTrack = track;
                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo info)
                        {
                            // A null result leaves all four fields null; the title then falls back
                            // to the track's own title.
                            final String title = info != null ? info.title : null, album = info != null ? info.album : null,
                                    artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                            trackInfoTask = null;
                            pendingTrack = null;
                            // The listener may run on any thread, so the dialog work is posted to
                            // handler.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are read from the packaged assets through a file descriptor;
                    // any other track is fetched by uri.
                    if (track.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fileName = track.uri;
                            String folder = playlist.folder;
                            // The path joins folder and file name: folder "music" and uri "a.mp3"
                            // give "music/a.mp3", and a null or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        setShoutcastTrackInfo(track, ShoutcastMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        AsyncTrackInfoLoader urlTask = new AsyncTrackInfoLoader(infoListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{track.uri});
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items from the saved preferences each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode)
                {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant applies the parked track with the matching sound type; denial, or an empty result
     * array when the prompt was interrupted, does nothing. The parked request is cleared in every
     * case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, 1);
                break;
            case REQUEST_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, 2);
                break;
            case REQUEST_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists reload: an EXPANDED status expands again, SAVED reloads with a
        // one-day limit, and any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio264035_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Marks a configuration change in progress; onPause clears it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is in flight, so onCreate reads null otherwise.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view; otherwise nothing is written and
        // onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless bound or already requested, binds the cache service,
     * registers each receiver once (a null field means not registered) and refreshes the seek bar.
     * Broadcasts sent while stopped are not received, as onStop unregisters everything.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.cynodex.laguostnarutonew.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the play button sends.
            intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynodex.laguostnarutonew.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynodex.laguostnarutonew.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves an expanded playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio264035_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds after a bind request even if the connection never arrived, and resets both flags
        // so onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the views are looked up again after restart.
        titleText = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means the swatch gave no background, so the controls bar keeps its colour; the text
        // colour is applied either way.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.cynodex.laguostnarutonew.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.cynodex.laguostnarutonew.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Installs playlists produced by the manager. LOADED and EXPANDED replace our playlist with
     * the manager's current one, apply the saved modes and pass it on to the service; NOT_LOADED
     * falls back to expanding from resources; an ERROR with status ERROR_EXPANDING stops the
     * spinner, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before our playlist is replaced: the service gets the new list only when
                // it is bound and either has no playlist or is playing the one we had.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;

                // Modes come from preferences, overriding whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio264035_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIcons();
                    // Writes the list straight back with the applied modes.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isPlayingUpdateEnabled();
                    updateSeekBar();
                    isLoggingEnabled();
                    // A paused service on our list resumes the time blink after the reload.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    isAutoStartEnabled();
                }
            }
            else if ("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                expandPlaylist();
            }
            else if ("com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio264035_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIcons();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isAutoStartEnabled();
                }
                // Runs even when the manager has no playlist, so the spinner never stays on after
                // an expansion.
                stopRefreshProgress();
            }
            else if (!"com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.cynodex.laguostnarutonew.Audio264035.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.cynodex.laguostnarutonew.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoStartEnabled();
        }
    }

    /**
     * Applies playback broadcasts to the UI, but only while the service is playing this screen's
     * playlist; broadcasts about any other list are ignored. Handles state changes, position
     * updates, now-playing text and errors; TRACK_CHANGED has no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlaylistActive())
            {
                if ("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.STATE");
                    intent.getIntExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing shows the service's now-playing text and the pause button with
                        // progress at zero.
                        case Preparing:
                            if (audioService != null)
                                setStatusText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The status line is blanked on stop unless it already shows the
                            // no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setStatusText("");
                            break;
                        case Playing:
                        {
                            isPlayingUpdateEnabled();
                            // updateSeekBar restarts the one-second progress loop for the new
                            // playback.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows show per-track playback state, so the list is redrawn on every state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra is treated as 0.
                        int position = intent.getIntExtra("com.cynodex.laguostnarutonew.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        isLoggingEnabled();
                    }
                }
                else if ("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    isNowPlayingTextEnabled();
                    String nowPlaying = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; text that arrives while the
                    // service is stopped is blanked unless the status already shows the
                    // placeholder.
                    if (nowPlaying != null && nowPlaying.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                    else
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setStatusText(nowPlaying);
                }
                else if (!"com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cynodex.laguostnarutonew.broadcast.ERROR".equals(action))
                {
                    // A null message leaves the status line unchanged.
                    String errorMessage = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the background work reads all its fields through it.
         */
        Audio264035 activity;

        /**
         * With a bound audio service, each track is checked in turn: a cached entry is marked
         * unavailable when storage is unreadable or its file is gone, a QUEUED download starts if
         * downloads are allowed and the track is remote and not live, a stale PLAYING or STREAMING
         * state on any other track becomes STOPPED, and the current track takes STREAMING, PLAYING
         * or PAUSED from the service. Without the audio service only the availability check runs.
         * The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Read once, as the main thread may replace or clear these while this runs.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService audioCacheService = activity.audioCacheService;
            boolean changed;
            if (playlist != null && audioCacheService != null)
            {
                boolean storageReadable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean playlistActive = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, tracks are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentTrack = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked on every iteration so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            boolean isCurrent = track.matches(currentTrack);
                            if (audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // For example, an entry marked available while storage is
                                // unreadable is marked unavailable even if its file still exists.
                                if (cacheItem.available && !(storageReadable && activity.isCachedFileExisting(url)))
                                {
                                    audioCacheService.setAvailable(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isRemote() && !track.type.isLiveStream())
                                        audioCacheService.startDownload(track.uri, false, false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent))
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set on every pass for the current track, so changed is true whenever
                            // it is playing or paused, even if the stored state already matched.
                            if (playlistActive && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            if (audioCacheService.hasItem(url) && audioCacheService.getItem(url).available
                                    && !(storageReadable && activity.isCachedFileExisting(url)))
                            {
                                audioCacheService.setAvailable(url, false);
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
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // Boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() { }

        /**
         * Runs on the main thread after the background pass; the list is redrawn only when the
         * pass was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
