/*
 * Drives the Audio264027 screen end to end through its playlist rows, control strip, options menu
 * and per-track context menu, and checks each outcome against the host's player and cache
 * services, the system default sounds and the intents the screen starts. Each test begins with
 * open, passing 4 for the full playlist or 1 when a one-track playlist file was saved beforehand.
 * Results that arrive in the background are awaited with host.runUntil, which polls a condition
 * and returns whether it came true. Calls to reopen, or a stop and restart of the controller,
 * check which state outlives the screen being rebuilt.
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
import android.app.Dialog;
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
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Screen Audio264027, opened from the launcher and driven as a user would. Its playlist: Tone 440
 * (a bundled asset), Tone 660 (a remote file), Live stream, and Tone 880 (from the expandable web
 * playlist, by Tone Maker).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio264027Test extends ScreenTestBase<Audio264027> {

    /**
     * URL of the remote second track, used both as the cache key in the download test and as the
     * link the share text ends with.
     */
    private static final String TONE_660 = "http://127.0.0.1:8764/Audio264027/tone_660.wav";

    @Test
    public void launcherOpensTheScreenWithItsPlaylist() {
        // The launcher is built on its own: the position of this screen's class in
        // launcher_classes must also be the position of its title in the launcher list, so the two
        // stay in the same order.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> classes = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes));
        assertEquals("Tones 27", launcher.getListAdapter().getItem(classes.indexOf(Audio264027.class.getName())));
        // The argument 4 matches the four rows checked below; the refresh test passes 1 when only
        // one track is saved.
        open(4);
        assertEquals("Tones 27", screen.getTitle().toString());
        String[][] shown = {{"Tone 440", "A bundled tone"}, {"Tone 660", "A remote tone"},
                {"Live stream", "The station's live stream"}, {"Tone 880", "From a playlist"}};
        // Titles and descriptions are compared row by row in playlist order, so a reordered
        // playlist fails here.
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i][0], text(rows().getChildAt(i), R.id.row_title));
            assertEquals(shown[i][1], text(rows().getChildAt(i), R.id.row_description));
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlStripFollows() {
        open(4);
        AudioService player = host.audioService;
        // Playback of the first row does not start at once, so the test polls until the service
        // reports playing before reading the strip.
        rows().getChildAt(0).performClick();
        assertTrue(host.runUntil(player::isPlaying));
        assertEquals("Tone 440", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The bundled tone lasts 2000 ms: the seek bar's maximum holds that length in
        // milliseconds, and the total label shows it as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        // After host.pass(1000) the current label reads 0:01, halfway through the tone.
        host.pass(1000);
        assertEquals("0:01", text(R.id.time_current));
        // A user drag to 200 is fed straight to the seek bar's listener with fromUser true; once
        // runStarted lets it through, the player sits at 200 ms, which is under one second and so
        // shows as 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 200, true);
        host.runStarted();
        assertEquals(200, player.getPosition());
        assertEquals("0:00", text(R.id.time_current));

        // Pausing swaps the strip's buttons: play becomes visible and pause is gone, the reverse
        // of the playing state checked above.
        tap(R.id.pause);
        assertTrue(host.runUntil(player::isPaused));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        tap(R.id.play);
        assertTrue(host.runUntil(player::isPlaying));
        // Next and prev follow playlist order, Tone 440 to Tone 660 and back, and each wait checks
        // the title and the playing state together.
        tap(R.id.next);
        assertTrue(host.runUntil(() -> "Tone 660".equals(text(R.id.track_title)) && player.isPlaying()));
        tap(R.id.prev);
        assertTrue(host.runUntil(() -> "Tone 440".equals(text(R.id.track_title)) && player.isPlaying()));

        // Stop is an options-menu item rather than a strip button; afterwards the title falls back
        // to the no_track string and play shows again.
        select(R.id.stop);
        assertTrue(host.runUntil(player::isStopped));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndPersist() {
        // Shuffle starts off; one tap turns it on, shows a toast and changes the service's mode,
        // so indicator and service must agree.
        open(4);
        assertFalse(active(R.id.indicator_shuffle));
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(active(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // A first tap on repeat, from its default, selects repeating the current track, shown by
        // the repeat-one icon.
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        // reopen rebuilds the screen, so the indicators and the checked menu item here can only
        // come from modes that were kept.
        reopen();
        assertTrue(active(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        // The options menu sets the same modes the indicators do: repeat all reaches the service,
        // and shuffle off clears the indicator.
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        select(R.id.shuffle_mode_off);
        assertFalse(active(R.id.indicator_shuffle));
    }

    @Test
    public void contextMenuSetsATrackAsAlarmRingtoneOrNotificationSound() throws IOException {
        open(4);
        // The write-settings app op is set to errored first, so choosing a sound has to pass
        // through the rationale dialog and the system settings screen.
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog rationale = latestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(rationale).getMessage());
        // Accepting the rationale starts the manage-write-settings screen for a result; runStarted
        // lets the click's work run before the started intent is read.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runStarted();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The app op is switched to allowed before the result is delivered, as if the user had
        // granted it in settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Next the screen asks for storage write access; the grant is recorded on the application
        // and the result handed back with the request code the screen used.
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(screen.getApplication()).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The alarm default is set in the background; its content must equal the bundled
        // tone_440.wav byte for byte.
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null));
        assertArrayEquals(Files.readAllBytes(Paths.get(ScreenHost.ASSETS, "Audio264027", "tone_440.wav")),
                read(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM)));

        // With both permissions now held, picking the second row sets the ringtone without a
        // dialog, and its content comes from the remote file.
        pick(1, R.string.audio_context_menu_ringtone);
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null));
        assertArrayEquals(Files.readAllBytes(Paths.get(ScreenHost.FILES, "Audio264027", "tone_660.wav")),
                read(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)));
        // The live stream has no file to copy, so the pick only shows a toast naming the
        // notification sound, and the notification default stays unset.
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void contextMenuAndOptionsMenuShareWhatIsPlaying() {
        open(4);
        // Sharing the fourth row from the context menu needs nothing playing; its text puts the
        // artist in parentheses between title and URL.
        pick(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 880 (Tone Maker) http://127.0.0.1:8764/Audio264027/tone_880.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        rows().getChildAt(1).performClick();
        assertTrue(host.runUntil(host.audioService::isPlaying));
        // The options-menu share uses the track now playing; Tone 660 has no artist, so the text
        // is the title then the URL with no parentheses.
        select(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone 660 " + TONE_660, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShowsTrackInfoOfAFileOrTheStationsStatus() throws IOException {
        open(4);
        pick(0, R.string.audio_context_menu_track_info);
        // The dialog appears after background work, so the test polls the screen's
        // showingTrackInfo flag before taking the latest dialog.
        assertTrue(host.runUntil(() -> screen.showingTrackInfo));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone 440", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A bundled tone", text(info.getWindow().getDecorView(), R.id.description_text));
        // For a file the station heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runStarted();
        // Closing with the positive button clears the flag again.
        assertFalse(screen.showingTrackInfo);

        reopen();
        // The server's song title is what the dialog shows under the stream's name.
        host.server.setSongTitle("Tone Maker - On Air");
        // A connection to the stream is held open and read from, so the server counts one listener
        // while the status is fetched; try-with-resources closes it only after the dialog is up.
        try (InputStream listener = new URL("http://127.0.0.1:8764/stream").openStream()) {
            listener.read(new byte[100]);
            pick(2, R.string.audio_context_menu_track_info);
            assertTrue(host.runUntil(() -> screen.showingTrackInfo));
        }
        info = ShadowDialog.getLatestDialog();
        String newline = System.getProperty("line.separator");
        // The stream's title text is the row title, a blank line, then the song title, joined with
        // the platform line separator.
        assertEquals("Live stream" + newline + newline + "Tone Maker - On Air", text(info.getWindow().getDecorView(), R.id.title_text));
        // Each status field is its own line; the listener and peak counts of 1 come from the
        // connection held above.
        assertEquals(String.join(newline, "Online", "Listeners: 1 (1 unique)", "Peak listeners: 1",
                "Maximum listeners: 32", "Bitrate: 128 kbit/s"), text(info.getWindow().getDecorView(), R.id.shoutcast_text));
    }

    @Test
    public void contextMenuDownloadsAndDeletesTheCachedCopy() throws IOException {
        open(4);
        AudioCacheService cache = host.cacheService;
        // The bundled track's menu offers no download; contextMenu leaves its dialog open, so it
        // is dismissed before the next pick.
        assertFalse(contextMenu(0).contains(screen.getString(R.string.audio_context_menu_download)));
        ShadowDialog.getLatestDialog().dismiss();
        pick(1, R.string.audio_context_menu_download);
        // The copy is found by the remote URL and must match the served file byte for byte.
        assertTrue(host.runUntil(() -> cache.isSaved(TONE_660)));
        File copy = new File(cache.getFilePath(TONE_660));
        assertArrayEquals(Files.readAllBytes(Paths.get(ScreenHost.FILES, "Audio264027", "tone_660.wav")),
                Files.readAllBytes(copy.toPath()));
        // Deleting must remove both the file on disk and the saved state.
        pick(1, R.string.audio_context_menu_delete_download);
        assertTrue(host.runUntil(() -> !copy.exists() && !cache.isSaved(TONE_660)));

        // A copy that goes missing while the screen is away is no longer counted as saved.
        pick(1, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> cache.isSaved(TONE_660)));
        // The screen is stopped, its file deleted behind the cache, then restarted; the saved
        // state must then turn false, so it is checked again against the disk.
        controller.pause().stop();
        assertTrue(copy.delete());
        controller.restart().start().resume();
        assertTrue(host.runUntil(() -> !cache.isSaved(TONE_660)));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws IOException {
        // A playlist file holding only Tone 440 is saved under the screen's file name before
        // opening, so the screen starts with one row.
        Playlist saved = new Playlist.PlaylistExpander("Audio264027/playlist_746172_633959_264027", "Tones")
                .expand(new String[] {"tone_440.wav"}, new String[] {"Tone 440"}, new String[] {""},
                        new String[] {"asset"}).build();
        new Playlist.PlaylistFile(saved).save(host.app, "Audio264027_playlist.json");
        open(1);

        // Refresh expands its action view while the web playlist is fetched; the list then grows
        // to four rows with Tone 880 last.
        select(R.id.refresh);
        assertTrue(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(host.runUntil(() -> rows().getChildCount() == 4));
        assertEquals("Tone 880", text(rows().getChildAt(3), R.id.row_title));
        // The action view collapses once the rows are in, and the manager's status must then reach
        // SAVED.
        assertTrue(host.runUntil(() -> !optionsMenu().findItem(R.id.refresh).isActionViewExpanded()));
        assertTrue(host.runUntil(() -> Audio264027_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));
    }
}
