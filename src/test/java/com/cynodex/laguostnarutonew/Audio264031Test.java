/*
 * Drives screen Audio264031 through a Robolectric activity controller and checks the results in
 * the views, in the audio and cache services, in the ringtone settings and in the files. Each test
 * opens the screen and waits on host.runUntil for background work. The screen is destroyed after
 * each test before the host closes. Beyond the state checks, the ringtone and download tests
 * compare bytes: the ringtone against the bundled asset, and the downloaded copy against the file
 * the local server provides.
 */
package com.cynodex.laguostnarutonew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Screen Audio264031, opened from the launcher and driven as a user would, with the host
 * (ScreenHost) running the app's services and the stand-in stream server. Its playlist: Chime (a
 * bundled asset), Bell (a remote file), Bell radio (the live stream) and Gong (from the
 * expandable web playlist).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio264031Test extends ScreenTestBase<Audio264031> {

    /**
     * URL of the Bell row on the host's local server; the cache service uses it as its key, and it
     * appears in shared text.
     */
    private static final String BELL = "http://127.0.0.1:8764/Audio264031/bell.ogg";

    @Override
    @After
    public void stopHost() {
        // Leaving the screen unregisters its receivers, so that no late broadcast of a playlist
        // manager reaches it in the next test.
        if (controller != null) {
            // Stopping before destroying walks the full lifecycle; with no controller the
            // lifecycle steps are skipped and host.close still runs.
            controller.pause().stop().destroy();
        }
        host.close();
    }

    @Test
    public void launcherOpensTheScreenWithItsPlaylist() {
        // 4 is the row count the playlist holds when the screen opens.
        open(4);
        assertEquals("Bells and radio", screen.getTitle().toString());
        // Expected title and description of each row, in playlist order.
        String[][] shown = {{"Chime", "A chime bundled with the app."}, {"Bell", "A bell on the web."},
                {"Bell radio", "The bell station's live stream."}, {"Gong", "A bell of the web playlist."}};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i][0], text(rows().getChildAt(i), R.id.row_title));
            assertEquals(shown[i][1], text(rows().getChildAt(i), R.id.row_description));
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlStripFollows() {
        open(4);
        AudioService player = host.audioService;
        // Playing row 0 shows Chime, a visible pause button and a total of 0:01.
        rows().getChildAt(0).performClick();
        assertTrue(host.runUntil(player::isPlaying));
        assertEquals("Chime", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:01", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user seek to 600 ms; the player takes the position only after host.runStarted runs the
        // work the listener started.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.runStarted();
        assertEquals(600, player.getPosition());

        tap(R.id.pause);
        assertTrue(host.runUntil(player::isPaused));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next from Chime plays Bell, and prev returns; each wait needs the title and the playing
        // state together.
        tap(R.id.next);
        assertTrue(host.runUntil(() -> "Bell".equals(text(R.id.track_title)) && player.isPlaying()));
        tap(R.id.prev);
        assertTrue(host.runUntil(() -> "Chime".equals(text(R.id.track_title)) && player.isPlaying()));

        // Stop from the options menu resets the title to the no_track string and the current time
        // to 0:00.
        select(R.id.stop);
        assertTrue(host.runUntil(player::isStopped));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndPersist() {
        open(4);
        // One tap turns shuffle on, and the audio service holds SHUFFLE.
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(active(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // One repeat tap gives single-track repeat, with its toast and ONE_TRACK in the service.
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        // After reopen, both indicators are active and the single-repeat menu item is checked;
        // choosing repeat_mode_off from the menu clears the indicator.
        reopen();
        assertTrue(active(R.id.indicator_shuffle));
        assertTrue(active(R.id.indicator_repeat));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        select(R.id.repeat_mode_off);
        assertFalse(active(R.id.indicator_repeat));
    }

    @Test
    public void contextMenuSetsATrackAsRingtoneAfterThePermissionSteps() throws IOException {
        open(4);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // The write-settings op is denied, so picking a ringtone first shows the permission
        // request dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(latestDialog()).getMessage());
        // The positive button starts the settings screen for a result, which host.runStarted lets
        // happen.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runStarted();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The op is allowed before the result is delivered, so the screen's next check passes and
        // it asks for storage access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(screen.getApplication()).grantPermissions(storage);
        // The grant goes back under the request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null));
        // The ringtone's content is byte for byte the bundled chime asset.
        assertArrayEquals(Files.readAllBytes(Paths.get(ScreenHost.ASSETS, "Audio264031", "chime.ogg")),
                read(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)));

        // Row 2 is the live stream, so the alarm pick ends in the unable_to_set_live_stream toast.
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuAndOptionsMenuShareWhatIsPlaying() {
        open(4);
        // Sharing row 1 from the context menu gives its title and URL.
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Bell " + BELL,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The options share uses the playing track; for the bundled Chime the text has no URL.
        rows().getChildAt(0).performClick();
        assertTrue(host.runUntil(host.audioService::isPlaying));
        select(R.id.share);
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShowsTrackInfoOfAFileOrTheStationsStatus() {
        open(4);
        // Views of the dialog are read from its window's decor view.
        pick(0, R.string.audio_context_menu_track_info);
        assertTrue(host.runUntil(() -> screen.showingTrackInfo));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Chime", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A chime bundled with the app.", text(info.getWindow().getDecorView(), R.id.description_text));
        // File info hides the station status field.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Robolectric prepares a managed dialog only when it creates it: the screen opens anew.
        reopen();
        // The song title is set before the stream's dialog is built; no listener connection is
        // opened here, so only the last status line is checked.
        host.server.setSongTitle("Bell Ringers - On Air");
        pick(2, R.string.audio_context_menu_track_info);
        assertTrue(host.runUntil(() -> screen.showingTrackInfo));
        info = ShadowDialog.getLatestDialog();
        String newline = System.getProperty("line.separator");
        // Row title, a blank line, then the server's song.
        assertEquals("Bell radio" + newline + newline + "Bell Ringers - On Air",
                text(info.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).endsWith("Bitrate: 128 kbit/s"));
    }

    @Test
    public void contextMenuDownloadsAndDeletesTheCachedCopy() throws IOException {
        open(4);
        AudioCacheService cache = host.cacheService;
        // Downloading Bell saves a copy under its URL.
        pick(1, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> cache.isSaved(BELL)));
        File copy = new File(cache.getFilePath(BELL));
        // The copy matches the file the server gives out for Bell.
        assertArrayEquals(Files.readAllBytes(Paths.get(ScreenHost.FILES, "Audio264031", "bell.ogg")),
                Files.readAllBytes(copy.toPath()));
        pick(1, R.string.audio_context_menu_delete_download);
        // Deleting removes both the file and the saved state.
        assertTrue(host.runUntil(() -> !copy.exists() && !cache.isSaved(BELL)));

        // A copy that goes missing while the screen is away is no longer counted as saved.
        pick(1, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> cache.isSaved(BELL)));
        // The copy is deleted while the screen is stopped; after restart the cache no longer
        // counts it as saved.
        controller.pause().stop();
        assertTrue(copy.delete());
        controller.restart().start().resume();
        assertTrue(host.runUntil(() -> !cache.isSaved(BELL)));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws IOException {
        // A playlist saved earlier, before the web playlist held Gong.
        Playlist saved = new Playlist.PlaylistExpander("Audio264031/playlist_746172_633959_264031", "Bells")
                .expand(new String[] {"chime.ogg"}, new String[] {"Chime"}, new String[] {""}, new String[] {"asset"}).build();
        // Saved under the file name the screen loads, so the screen opens with one row.
        new Playlist.PlaylistFile(saved).save(host.app, "Audio264031_playlist.json");
        open(1);

        select(R.id.refresh);
        // The refresh item stays expanded while the manager loads, then collapses.
        assertTrue(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        // Expansion adds Gong as the fourth row.
        assertTrue(host.runUntil(() -> rows().getChildCount() == 4));
        assertEquals("Gong", text(rows().getChildAt(3), R.id.row_title));
        assertTrue(host.runUntil(() -> !optionsMenu().findItem(R.id.refresh).isActionViewExpanded()));
        // The manager finally reports its saved status.
        assertTrue(host.runUntil(() -> Audio264031_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));
    }
}
