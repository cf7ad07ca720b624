package com.cynodex.laguostnarutonew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import java.io.File;

import java.io.IOException;

/**
 * Plays a Playlist through a PlaybackControl. The screens bind to it to read its state and hand it
 * their playlist, and send it the commands below as started intents; it reports back with
 * broadcasts in the DEFAULT category.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    enum AudioFocus {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    /**
     * The actions are the prefix plus PLAY, PAUSE (toggles), STOP, SKIP, REWIND, URL,
     * PAUSE_IF_PLAYING and PLAY_IF_PAUSED. The screens bind with START.
     */
    private static final String ACTION_PREFIX = "com.cynodex.laguostnarutonew.audio.action."; //$NON-NLS$
    private static final String NOTIFICATION_CHANNEL = "playback";
    private static final float DUCK_VOLUME = 0.1f;

    PlaybackControl player;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /**
     * Where the next prepared track starts, in milliseconds; used once.
     */
    int resumePosition;
    /**
     * Set when a passing loss of audio focus paused playback, so that it resumes when focus
     * returns. The screens clear it when the user takes over.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private int playerType;
    private String nowPlayingText = "";
    private String notificationText = "";
    /**
     * The cache, once bound: a remote file it holds plays from its copy.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A download asked for with AUTOPLAY plays once it is in the cache, when it is in the playlist.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", false) && index != -1) {
                playlist.setCurrentIndex(index);
                play(playlist.getCurrentItem(), playlist.folder);
            }
        }
    };

    /**
     * Asks for audio focus and follows its changes: a passing loss pauses (and resumes once focus
     * returns), a loss that allows ducking lowers the volume, a lasting loss pauses.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocus = AudioFocus.Focused;
                    if (player != null) {
                        player.setVolume(1.0f, 1.0f);
                    }
                    if (autoPlay && playbackState == PlaybackState.Paused) {
                        setPlaybackState(PlaybackState.Playing);
                    }
                    autoPlay = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    audioFocus = AudioFocus.NoFocusCanDuck;
                    if (player != null) {
                        player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    audioFocus = AudioFocus.NoFocusNoDuck;
                    if (playbackState == PlaybackState.Playing) {
                        pause(false);
                        autoPlay = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioFocus = AudioFocus.NoFocusNoDuck;
                    pause(false);
                    autoPlay = false;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper();
        // Android 8 shows a notification only through a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.cynodex.laguostnarutonew.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.cynodex.laguostnarutonew.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory("android.intent.category.DEFAULT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        releasePlayer();
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognized action does nothing; START only names the service for
        // binding.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ((ACTION_PREFIX + "URL").equals(action)) {
                playUrl(intent);
            } else if ((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    /**
     * Plays the playlist's track at the TRACK_INDEX extra (default: its current track). The track
     * already loaded carries on, and resumes when paused.
     */
    void startPlayback(Intent intent) {
        playerType = intent.getIntExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", playerType);
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            return;
        }
        if (playbackState != PlaybackState.Stopped && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // A track still preparing starts by itself once it is ready.
            if (playbackState != PlaybackState.Preparing) {
                setPlaybackState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        play(playlist.getCurrentItem(), playlist.folder);
    }

    /**
     * Plays the intent's data, a URL, outside the playlist.
     */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            play(new AudioItem("", "", "", "", "", uri.toString(), AudioItem.Type.REMOTE), "");
        }
    }

    private void play(AudioItem item, String folder) {
        currentItem = item;
        if (player == null) {
            player = new PlaybackControl();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        onPlaybackReset();
        try {
            player.setAudioStreamType(getStreamType());
            String cached = cacheService != null && cacheService.isSaved(item.uri) ? cacheService.getFilePath(item.uri) : null;
            player.setSource(this, folder, item, cached != null && new File(cached).exists() ? cached : null);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        onTrackChanged(getTrackTitle(), playlist != null ? playlist.getCurrentIndex() : -1);
        setPlaybackState(PlaybackState.Preparing);
    }

    /**
     * Pauses while playing; with toggle set, a paused track plays on.
     */
    void pause(boolean toggle) {
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        } else if (toggle && playbackState == PlaybackState.Paused) {
            setPlaybackState(PlaybackState.Playing);
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            startPlayback(intent);
        }
    }

    /**
     * Plays the next track, from the last to the first.
     */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentItem(), playlist.folder);
        }
    }

    /**
     * Plays the previous track, from the first to the last.
     */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            play(playlist.getCurrentItem(), playlist.folder);
        }
    }

    void stop() {
        releasePlayer();
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        audioFocus = AudioFocus.NoFocusNoDuck;
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
    }

    /**
     * Playing starts the player, with audio focus, and shows it in the notification; Paused pauses
     * it. Every state is broadcast.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (state == PlaybackState.Playing) {
            restoreState();
            player.start();
            setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            updateNotification();
        } else if (state == PlaybackState.Paused) {
            player.pause();
        }
        Intent intent = new Intent("com.cynodex.laguostnarutonew.broadcast.STATE_CHANGED");
        intent.putExtra("com.cynodex.laguostnarutonew.extra.STATE", state.name());
        intent.putExtra("com.cynodex.laguostnarutonew.extra.PLAYER_TYPE", playerType);
        sendServiceBroadcast(intent);
    }

    private void sendServiceBroadcast(Intent intent) {
        intent.addCategory("android.intent.category.DEFAULT");
        sendBroadcast(intent);
    }

    /**
     * Requests audio focus unless it is held.
     */
    void restoreState() {
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(getStreamType())) {
            audioFocus = AudioFocus.Focused;
        }
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getNotificationId() {
        return 1;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0 && player.supports(PlaybackControl.Feature.SEEK_TO)) {
            player.seekTo(resumePosition);
        }
        resumePosition = 0;
        setPlaybackState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message goes out after the stop, whose broadcasts would clear it from the screens.
        stop();
        Intent intent = new Intent("com.cynodex.laguostnarutonew.broadcast.ERROR");
        intent.putExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE", getString(R.string.audio_error, getTrackTitle()));
        sendServiceBroadcast(intent);
        return true;
    }

    /**
     * A new track is loaded: its title becomes the now-playing text.
     */
    protected void onTrackChanged(String title, long trackId) {
        nowPlayingText = title;
        onTitleChanged(title);
        sendServiceBroadcast(new Intent("com.cynodex.laguostnarutonew.broadcast.TRACK_CHANGED"));
    }

    protected void onTitleChanged(String title) {
        Intent intent = new Intent("com.cynodex.laguostnarutonew.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.cynodex.laguostnarutonew.extra.NOW_PLAYING_TEXT", title);
        sendServiceBroadcast(intent);
    }

    /**
     * The player was emptied for a new track: the position is back at the start.
     */
    protected void onPlaybackReset() {
        sendPosition(0);
    }

    protected void onPlaybackPaused() {
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        updateNotification();
    }

    /**
     * Nothing plays now, so there is no now-playing text.
     */
    protected void onPlaybackStopped() {
        nowPlayingText = "";
        onTitleChanged(nowPlayingText);
    }

    /**
     * Moves on as the repeat mode says, or stops at the end of the playlist.
     */
    protected void onPlaybackCompleted() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentItem(), playlist.folder);
        } else {
            stop();
        }
    }

    private void sendPosition(int position) {
        Intent intent = new Intent("com.cynodex.laguostnarutonew.broadcast.POSITION_CHANGED");
        intent.putExtra("com.cynodex.laguostnarutonew.extra.SEEK_POSITION", position);
        sendServiceBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification text while the service plays, keeping the service in the foreground.
     */
    void updateNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL) : new Notification.Builder(this);
        Notification notification = builder.setSmallIcon(R.drawable.ic_notification_audio)
                .setContentTitle(getString(R.string.app_name)).setContentText(notificationText)
                .setOngoing(true).build();
        startForeground(getNotificationId(), notification);
    }

    /**
     * The current track's title, or its uri when it has none.
     */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    PlaybackState getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * A track is loaded and ready: playing or paused.
     */
    boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /**
     * The track comes from the network.
     */
    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * In milliseconds; -1 without a loaded track.
     */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 without a loaded track.
     */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Only a loaded track that can seek moves; the new position is broadcast.
     */
    void seekTo(int position) {
        if (isPrepared() && player.supports(PlaybackControl.Feature.SEEK_TO)) {
            player.seekTo(position);
            sendPosition(position);
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
