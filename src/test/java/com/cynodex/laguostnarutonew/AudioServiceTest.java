/*
 * Tests AudioService and SoundboardService under Robolectric by sending them start-command
 * intents, then checking the broadcasts, foreground notification and media-player shadow state
 * they produce. setUp plays the host: it binds a real AudioCacheService, makes every data source a
 * ten-second track that prepares at once, and builds a three-track remote playlist. Each test
 * first calls bind, which creates the service, reaches it through its binder and installs the
 * playlist. send then delivers actions, and idle advances the main looper so preparation and
 * completion callbacks run. Assertions read the latest broadcast of an action, because every
 * earlier broadcast stays in the recorded list.
 */
package com.cynodex.laguostnarutonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Duration the media info provider reports for every source; tests idle TRACK_MILLIS + 1 to
     * get past a track's completion at 10000 ms.
     */
    private static final int TRACK_MILLIS = 10000;
    /**
     * Prefix the service puts on its broadcast actions; lastBroadcast appends the suffix, such as
     * STATE_CHANGED, before matching.
     */
    private static final String BROADCAST = "com.cynodex.laguostnarutonew.broadcast.";

    private Application app;
    private Playlist playlist;
    /**
     * Kept so a test can mark a URI as cached at a local file path before asking the service to
     * play it.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: AudioService binds the cache service, which the host hands over.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registers this cache instance's binder for AudioCacheService, so the cache entries the
        // tests set through setFilePath and setAvailable are the ones the audio service sees.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // The host's part: every source is a ten-second track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // MediaInfo takes a duration and a preparation delay; a delay of 0 completes
                // preparation on the next looper pass, which is why tests call idle(0) before
                // expecting Playing.
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        // Three tracks, so skip and rewind can be seen wrapping across both ends of the list.
        playlist = new Playlist("Audio264023/playlist", "Tracks", Arrays.asList(
                remote("One", "one.mp3"), remote("Two", "two.mp3"), remote("Three", "three.mp3")));
    }

    private static AudioItem remote(String title, String file) {
        // Only the title, URI and type matter to these tests; the other text fields are left
        // empty.
        return new AudioItem(title, "", "", "", "", "http://127.0.0.1:8764/" + file, AudioItem.Type.REMOTE);
    }

    /** Binds as the screens do and hands the service the playlist. */
    private <T extends AudioService> T bind(Class<T> serviceClass) {
        Service created = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent("com.cynodex.laguostnarutonew.audio.action.START", null, app, serviceClass);
        // onBind returns a ServiceBinder whose serviceRef holds the service, and the generic cast
        // lets the same helper serve SoundboardService.
        T service = serviceClass.cast(((ServiceBinder<?>) created.onBind(intent)).serviceRef.get());
        service.setPlaylist(playlist);
        // Starts each test at the beginning of a track. Autoplay starts off here; the focus test
        // shows that after a play, regaining focus resumes playback, and clearing autoplay stops
        // that.
        service.resumePosition = 0;
        service.setAutoPlay(false);
        return service;
    }

    private static void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        // A negative index adds no TRACK_INDEX extra, which is how pause, stop, skip and rewind
        // are sent, since they act on the current track.
        if (trackIndex >= 0) {
            intent.putExtra("com.cynodex.laguostnarutonew.extra.TRACK_INDEX", trackIndex);
        }
        // Called directly rather than through startService, so the command's synchronous
        // broadcasts, such as Preparing, can be checked right after send returns.
        service.onStartCommand(intent, 0, 1);
    }

    private static void idle(long millis) {
        // Advances the fake clock and runs delayed main-looper tasks; the shadow player's position
        // follows that clock, so idle(3000) while playing moves it by 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the newest broadcast so the latest match wins; returns null when none
        // matched, and callers then fail on the null.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((BROADCAST + action).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        // The STATE extra holds the playback state's name, for example "Preparing" right after
        // play and "Playing" after idle(0).
        return lastBroadcast("STATE_CHANGED").getStringExtra("com.cynodex.laguostnarutonew.extra.STATE");
    }

    @Test
    public void playsPausesResumesAndStops() {
        AudioService service = bind(AudioService.class);
        // Index 1 selects "Two". The state reads Preparing until the zero-delay preparation runs
        // on the looper.
        send(service, service.getPlayAction(), 1);
        assertEquals("Preparing", lastState());
        assertEquals("Two", service.getNowPlayingText());
        idle(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", lastState());
        assertTrue(shadowOf(service.player).isReallyPlaying());
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        // The notification text is the title followed by the state in parentheses.
        assertEquals("Two (Playing)", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());

        idle(3000);
        send(service, service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertFalse(shadowOf(service.player).isReallyPlaying());
        assertEquals("Two (Paused)", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        idle(2000);
        // The position stays frozen while paused: 3000 ms played, and the 2000 ms idled while
        // paused add nothing.
        assertEquals(3000, service.getPosition());
        // Play on the paused track resumes it where it was; pause toggles as well.
        send(service, service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertEquals(3000, service.getPosition());
        assertEquals("Two (Playing)", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        // Pause toggles: the first send pauses and the second resumes, so the track ends up
        // playing.
        send(service, service.getPauseAction(), -1);
        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPlaying());

        send(service, service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        // After stop the position reads -1, the foreground notification is removed and the
        // now-playing text is broadcast as empty.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("", lastBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.cynodex.laguostnarutonew.extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void playsACachedCopyAndAutoplaysADownloadedTrack() throws Exception {
        AudioService service = bind(AudioService.class);
        idle(0);
        String uri = playlist.getItem(1).uri;
        File copy = new File(app.getCacheDir(), "two.mp3");
        assertTrue(copy.createNewFile());
        // Marks track Two as cached at a file in the cache dir, so playing it should use that path
        // instead of its URI.
        cache.setFilePath(uri, copy.getPath());
        cache.setAvailable(uri, true);

        send(service, service.getPlayAction(), 1);
        assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(service.player).getDataSource());
        // Track One has no cache entry, so its remote URI becomes the data source.
        send(service, service.getPlayAction(), 0);
        assertEquals(DataSource.toDataSource(playlist.getItem(0).uri), shadowOf(service.player).getDataSource());

        // A download asked for with AUTOPLAY plays once the cache has it; one without does not.
        Intent downloaded = new Intent("com.cynodex.laguostnarutonew.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", playlist.getItem(2).uri);
        app.sendBroadcast(downloaded);
        // Without the AUTOPLAY extra the downloaded track is not played and One stays current.
        idle(0);
        assertEquals("One", service.getCurrentItem().title);
        // putExtra changes and returns the same intent, so this second broadcast carries the same
        // URI plus AUTOPLAY.
        app.sendBroadcast(downloaded.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", true));
        idle(0);
        assertEquals("Three", service.getCurrentItem().title);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void skipsForwardAndBackAcrossTheEnds() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 2);
        idle(0);
        // Skip from the last index (2) wraps to the first track and keeps playing.
        send(service, service.getSkipAction(), -1);
        idle(0);
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // Rewind from the first track wraps back to the last one, index 2.
        send(service, service.getRewindAction(), -1);
        idle(0);
        assertEquals("Three", service.getCurrentItem().title);
        assertEquals(2, playlist.getCurrentIndex());
        send(service, service.getRewindAction(), -1);
        idle(0);
        // A second rewind steps from Three to Two, checked here through the now-playing text.
        assertEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void seeksInAFileButNotInALiveStream() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        idle(0);
        // In a file, seekTo moves the position and broadcasts POSITION_CHANGED with the new
        // position in SEEK_POSITION.
        service.seekTo(7000);
        idle(0);
        assertEquals(7000, service.getPosition());
        assertEquals(7000, lastBroadcast("POSITION_CHANGED")
                .getIntExtra("com.cynodex.laguostnarutonew.extra.SEEK_POSITION", -1));

        service.setPlaylist(new Playlist("live/playlist", "Live", Arrays.asList(new AudioItem("Radio", "", "", "",
                "", "http://127.0.0.1:8764/stream", AudioItem.Type.LIVE_STREAM))));
        send(service, service.getPlayAction(), 0);
        idle(1000);
        service.seekTo(7000);
        idle(0);
        // The live stream has played for 1000 ms and ignored the seek to 7000, so the position is
        // still 1000.
        assertEquals(1000, service.getPosition());
        assertTrue(service.isStreaming());
    }

    @Test
    public void repeatModesDecideWhatFollowsATrack() {
        AudioService service = bind(AudioService.class);
        // ONE_TRACK replays the same index when the track completes.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        idle(TRACK_MILLIS + 1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Skip moves from index 1 to 2; under ALL_TRACKS the completion of the last track wraps to
        // index 0.
        send(service, service.getSkipAction(), -1);
        idle(TRACK_MILLIS + 1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(TRACK_MILLIS + 1);
        // With repeat OFF, completion of "One" at index 0 moves on to "Two" and keeps playing.
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service, service.getSkipAction(), -1);
        idle(TRACK_MILLIS + 1);
        // Completion of the last track with repeat OFF stops playback and leaves the index at 2.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void passingFocusLossPausesUntilFocusReturns() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        idle(0);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the following gain resumes because autoplay was set by the
        // play.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // After the user's own pause, focus coming back leaves it paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.setAutoPlay(false);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aTrackThatCannotBeOpenedReportsAnError() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(new Playlist("Audio264023/playlist", "Assets", Arrays.asList(new AudioItem("Gone", "",
                "", "", "", "missing.mp3", AudioItem.Type.ASSET))));
        send(service, service.getPlayAction(), 0);
        assertEquals("Stopped", lastState());
        // The ERROR broadcast carries the audio_error string formatted with the track's title.
        assertEquals(app.getString(R.string.audio_error, "Gone"), lastBroadcast("ERROR")
                .getStringExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE"));
    }

    @Test
    public void soundboardPlayWhilePlayingStartsTheSoundAgain() {
        SoundboardService service = bind(SoundboardService.class);
        send(service, service.getPlayAction(), 0);
        idle(0);
        idle(4000);
        assertEquals(4000, service.getPosition());
        // Unlike AudioService, whose play on the current track resumes, the soundboard restarts
        // the sound from 0.
        send(service, service.getPlayAction(), 0);
        idle(0);
        assertEquals(0, service.getPosition());
        assertTrue(shadowOf(service.player).isReallyPlaying());
    }

    @Test
    public void anUnknownActionDoesNothing() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        idle(0);
        // Broadcast count is taken after playback settles, so any broadcast from the next two
        // sends would show up as a difference.
        int sent = shadowOf(app).getBroadcastIntents().size();
        send(service, "com.cynodex.laguostnarutonew.audio.action.UNKNOWN", 1);
        // The soundboard's stop action is not among AudioService's actions, so it is ignored like
        // the unknown one.
        send(service, "com.cynodex.laguostnarutonew.soundboard.action.STOP", -1);
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
        assertTrue(service.isPlaying());
        assertEquals("One", service.getCurrentItem().title);
    }
}
