/*
 * Drives the Audio264036 screen through its playlist rows, control strip, options menu and per-row
 * context menu. Each test then checks what the screen shows against what the host's AudioService,
 * AudioCacheService, RingtoneManager and playlist manager report. Playback, downloads, sound
 * setting and playlist expansion finish asynchronously, so after an action the tests wait with
 * host.runUntil rather than asserting straight away. Row indexes in pick and getChildAt follow
 * playlist order: 0 is Tone 523, 1 is Tone 622, 2 is the live stream and 3 is Tone 698.
 */
package com.cynodex.laguostnarutonew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Screen Audio264036, opened from the launcher and driven as a user would, with the host
 * (ScreenHost) running the app's services and the stand-in stream server. Its playlist: Tone 523
 * (a bundled asset), Tone 622 (a remote file), Live stream and Tone 698 (from the expandable web
 * playlist).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio264036Test extends ScreenTestBase<Audio264036> {

    /**
     * Address of the remote track, matched against the share text, which carries it after the
     * title, and used as the key the cache service files the download under.
     */
    private static final String TONE_622 = "http://127.0.0.1:8764/Audio264036/tone_622.ogg";

    @Test
    public void launcherOpensTheScreenWithItsPlaylist() {
        // The argument is 4 in every test whose playlist shows four rows, and 1 in the refresh
        // test, where the saved playlist starts with a single track.
        open(4);
        assertEquals("Tones 36", screen.getTitle().toString());
        // Title and description of each row in display order; row i is checked against entry i, so
        // an extra or reordered track fails here.
        String[][] shown = {{"Tone 523", "A bundled tone"}, {"Tone 622", "A remote tone"},
                {"Live stream", "The station's live stream"}, {"Tone 698", "From a playlist"}};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i][0], text(rows().getChildAt(i), R.id.row_title));
            assertEquals(shown[i][1], text(rows().getChildAt(i), R.id.row_description));
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlStripFollows() {
        open(4);
        AudioService player = host.audioService;
        // Tapping the first row starts Tone 523, and the wait covers the service starting playback
        // asynchronously.
        rows().getChildAt(0).performClick();
        assertTrue(host.runUntil(player::isPlaying));
        assertEquals("Tone 523", text(R.id.track_title));
        // While a track plays, play is GONE; it becomes visible again once paused.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Tone 523's total length reads 0:03, as minutes and seconds.
        assertEquals("0:03", text(R.id.time_total));
        // Advancing the host clock by 1000 ms moves the current time label to 0:01, so the label
        // follows playback as the clock runs.
        host.pass(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would; progress is
        // in milliseconds, so 2500 seeks to 2.5 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        // runStarted is called before the position is read, so the seek has been handled by then.
        host.runStarted();
        assertEquals(2500, player.getPosition());
        // 2500 ms shows as 0:02, not 0:03: the label drops the partial second instead of rounding.
        assertEquals("0:02", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(host.runUntil(player::isPaused));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The time label blinks while paused.
        host.pass(500);
        // Visibility is sampled after the first half second; the next sample, 500 ms later, must
        // differ from it.
        int shown = screen.findViewById(R.id.time_current).getVisibility();
        host.pass(500);
        assertTrue(shown != screen.findViewById(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertTrue(host.runUntil(player::isPlaying));
        // Once playback resumes, the time label is shown steadily again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        tap(R.id.next);
        // next moves to the following row, Tone 622; title and playing state are checked together,
        // so a changed title alone does not pass.
        assertTrue(host.runUntil(() -> "Tone 622".equals(text(R.id.track_title)) && player.isPlaying()));
        tap(R.id.prev);
        assertTrue(host.runUntil(() -> "Tone 523".equals(text(R.id.track_title)) && player.isPlaying()));
        // Stop comes from the options menu; afterwards the title shows the no_track text and the
        // time is back at 0:00.
        select(R.id.stop);
        assertTrue(host.runUntil(player::isStopped));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndPersist() {
        open(4);
        // A tap on the shuffle indicator shows a toast, lights the indicator and changes the
        // service's shuffle mode, and all three are checked.
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(active(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // The first tap on repeat selects ONE_TRACK, repeating only the current track.
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertTrue(active(R.id.indicator_repeat));

        // Reopening checks that both modes outlive the activity; repeat is read back through the
        // checked options menu item.
        reopen();
        assertTrue(active(R.id.indicator_shuffle));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        // Choosing repeat off from the menu clears the indicator and returns the service to OFF.
        select(R.id.repeat_mode_off);
        assertFalse(active(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
    }

    @Test
    public void contextMenuSetsATrackAsRingtoneNotificationOrAlarmSound() throws IOException {
        open(4);
        // WRITE_SETTINGS is denied for this app first, so setting a sound has to pass through the
        // permission steps.
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Row 1 is Tone 622; the dialog that follows is confirmed with its positive button.
        pick(1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runStarted();
        // The system screen is started for a result with the MANAGE_WRITE_SETTINGS action, and the
        // test answers it below.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Switching the op to allowed before the result comes back plays the part of the user
        // granting it in settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // After the settings result the screen asks for storage; the grant goes onto the shadow
        // and the result is handed back with the screen's own request code.
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        shadowOf(screen.getApplication()).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The default notification sound appears only after the copy is written, hence the wait.
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null));
        // The notification sound holds exactly the bytes the server holds for Tone 622, so the
        // remote file is copied in full.
        assertArrayEquals(Files.readAllBytes(Paths.get(ScreenHost.FILES, "Audio264036", "tone_622.ogg")),
                read(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION)));

        // Tone 523 as alarm is set with no dialog clicked, since write settings and storage were
        // already granted above.
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null));
        // Row 2 is the live stream, which cannot become a sound: a toast names the ringtone type
        // and the default ringtone stays unset.
        pick(2, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void contextMenuAndOptionsMenuShareWhatIsPlaying() {
        open(4);
        pick(1, R.string.audio_context_menu_share);
        // Sharing a remote row from the context menu sends its title followed by its address,
        // though nothing is playing yet.
        assertEquals("Listening to Tone 622 " + TONE_622, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        rows().getChildAt(0).performClick();
        assertTrue(host.runUntil(host.audioService::isPlaying));
        // The options menu share names the playing track; for the bundled Tone 523 no address
        // follows the title.
        select(R.id.share);
        assertEquals("Listening to Tone 523", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShowsTrackInfoOfAFileOrTheStationsStatus() throws IOException {
        open(4);
        // Track info for the bundled track fills in title and description and hides the station
        // status.
        pick(0, R.string.audio_context_menu_track_info);
        // The wait lets the dialog appear before its views are read.
        assertTrue(host.runUntil(() -> screen.showingTrackInfo));
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone 523", text(view, R.id.title_text));
        assertEquals("A bundled tone", text(view, R.id.description_text));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());

        // Robolectric prepares a managed dialog only when it creates it: the screen is opened anew.
        reopen();
        // The server is given a song title so the station status carries it.
        host.server.setSongTitle("On Air");
        // The connection stays open while the info is asked for, so the server counts one
        // listener; reading first means the server is already sending to it. It closes at the end
        // of the try block, after the dialog shows.
        try (InputStream listener = new URL("http://127.0.0.1:8764/stream").openStream()) {
            listener.read(new byte[100]);
            pick(2, R.string.audio_context_menu_track_info);
            assertTrue(host.runUntil(() -> screen.showingTrackInfo));
        }
        view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String newline = System.getProperty("line.separator");
        // The live row's title is its name, a blank line, then the current song, joined with the
        // platform line separator.
        assertEquals("Live stream" + newline + newline + "On Air", text(view, R.id.title_text));
        // Only the start of the status is checked: online, then one listener, who is also the one
        // unique listener.
        assertTrue(text(view, R.id.shoutcast_text).startsWith("Online" + newline + "Listeners: 1 (1 unique)"));
    }

    @Test
    public void contextMenuDownloadsAndDeletesTheCachedCopy() {
        open(4);
        // The host's cache service, which the screen's download and delete actions go through.
        AudioCacheService cache = host.cacheService;
        pick(1, R.string.audio_context_menu_download);
        // The download ends asynchronously; the path is read only after the cache reports it
        // saved.
        assertTrue(host.runUntil(() -> cache.isSaved(TONE_622)));
        File copy = new File(cache.getFilePath(TONE_622));
        assertTrue(copy.exists());
        pick(1, R.string.audio_context_menu_delete_download);
        // Deleting from the context menu removes both the file and the saved mark.
        assertTrue(host.runUntil(() -> !copy.exists() && !cache.isSaved(TONE_622)));

        // A copy that goes missing while the screen is away is no longer counted as saved.
        pick(1, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> cache.isSaved(TONE_622)));
        // Pausing and stopping takes the screen away; the copy is deleted meanwhile, and restart,
        // start and resume bring the screen back.
        controller.pause().stop();
        assertTrue(copy.delete());
        controller.restart().start().resume();
        assertTrue(host.runUntil(() -> !cache.isSaved(TONE_622)));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws IOException {
        // A playlist saved earlier, before the web playlist was there.
        Playlist saved = new Playlist.PlaylistExpander("Audio264036/playlist_746172_633959_264036", "Tones 36")
                .expand(new String[] {"tone_523.ogg"}, new String[] {"Tone 523"}, new String[] {""}, new String[] {"asset"}).build();
        // Saved under the file name the screen loads its playlist from, so the screen opens with
        // this one row.
        new Playlist.PlaylistFile(saved).save(host.app, "Audio264036_playlist.json");
        open(1);
        // Refresh expands the menu item's action view while it works and collapses it when done.
        select(R.id.refresh);
        assertTrue(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        // Expansion through the web playlist adds the missing tracks, leaving Tone 698 last of
        // four rows.
        assertTrue(host.runUntil(() -> rows().getChildCount() == 4));
        assertEquals("Tone 698", text(rows().getChildAt(3), R.id.row_title));
        assertTrue(host.runUntil(() -> !optionsMenu().findItem(R.id.refresh).isActionViewExpanded()));
        // The playlist manager then reports the expanded playlist as SAVED.
        assertTrue(host.runUntil(() -> Audio264036_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));
    }
}
