/*
 * Drives screen Audio264023 through JUnit tests under Robolectric, each of which opens the screen
 * and checks what the user sees against the state of the host's AudioService, AudioCacheService,
 * stream server and saved playlist. The tests act on the screen through the helpers inherited from
 * ScreenTestBase (open, rows, tap, select, pick, reopen) and read results back through text,
 * active, icon and Robolectric's shadows. Background work is awaited with host.runUntil, whose
 * boolean result each test asserts. Row order matters throughout: row 0 is the bundled asset, row
 * 1 the remote file, row 2 the live stream and row 3 the web playlist's track.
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
import android.net.Uri;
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
 * Screen Audio264023, opened from the launcher and driven as a user would, with the host
 * (ScreenHost) running the app's services and the stand-in stream server. Its playlist: Tone A (a
 * bundled asset), Tone B (a remote file), Live radio (the live stream) and Tone C (from the
 * expandable web playlist).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio264023Test extends ScreenTestBase<Audio264023> {

    private static final String TONE_B = "http://127.0.0.1:8764/Audio264023/tone_b.ogg";

    @Test
    public void launcherOpensTheScreenWithItsPlaylist() {
        // Built on its own only to check that the launcher's first entry carries the title the
        // opened screen shows.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Tones and radio", launcher.getListAdapter().getItem(0));
        open(4);
        assertEquals("Tones and radio", screen.getTitle().toString());
        // Title and description pairs in row order; the loop checks row i against pair i, so a
        // reordered playlist needs this table reordered too.
        String[][] shown = {{"Tone A", "A tone bundled with the app."}, {"Tone B", "A tone on the web."},
                {"Live radio", "The station's live stream."}, {"Tone C", "A tone of the web playlist."}};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i][0], text(rows().getChildAt(i), R.id.row_title));
            assertEquals(shown[i][1], text(rows().getChildAt(i), R.id.row_description));
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlStripFollows() {
        open(4);
        AudioService player = host.audioService;
        // Playback starts asynchronously, so the test waits on the service before reading the
        // control strip.
        rows().getChildAt(0).performClick();
        assertTrue(host.runUntil(player::isPlaying));
        assertEquals("Tone A", player.getCurrentItem().title);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Tone A lasts 2000 ms: the seek bar's maximum is that length in milliseconds, and the
        // total label shows it as minutes and seconds, 2000 ms being 0:02.
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());

        // After 1000 ms of host time the current label reads 0:01; progress is checked with >=
        // rather than equality.
        host.pass(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);
        // The user drags the bar back to the start.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 200, true);
        // Calling the listener with fromUser true acts as a drag; once the host runs the work this
        // started, the player sits at 200 ms, which is under a second and so reads 0:00.
        host.runStarted();
        assertEquals(200, player.getPosition());
        assertEquals("0:00", text(R.id.time_current));

        // Pause and play swap which of the two buttons is visible, and each tap is followed by a
        // wait on the player's state.
        tap(R.id.pause);
        assertTrue(host.runUntil(player::isPaused));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        tap(R.id.play);
        assertTrue(host.runUntil(player::isPlaying));
        assertEquals("Tone A", player.getCurrentItem().title);

        // The wait needs both the strip's title and a playing player before it passes.
        tap(R.id.next);
        assertTrue(host.runUntil(() -> "Tone B".equals(text(R.id.track_title)) && player.isPlaying()));
        tap(R.id.prev);
        assertTrue(host.runUntil(() -> "Tone A".equals(text(R.id.track_title)) && player.isPlaying()));

        // Stop comes from the options menu, not the strip; afterwards the title falls back to the
        // no_track string.
        select(R.id.stop);
        assertTrue(host.runUntil(player::isStopped));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndPersist() {
        open(4);
        assertFalse(active(R.id.indicator_shuffle));
        assertFalse(active(R.id.indicator_repeat));

        // One tap both switches the service's shuffle mode and announces it in a toast.
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(active(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        // The repeat indicator cycles: the first tap gives ONE_TRACK with the repeat-one icon, the
        // second ALL_TRACKS with the plain repeat icon, and the indicator stays active in both.
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertTrue(active(R.id.indicator_repeat));
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertTrue(active(R.id.indicator_repeat));
        // The options menu sets the mode directly, here back to ONE_TRACK, so the state carried
        // across reopen is shuffle on and repeat one.
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        // Back to the launcher and in again: the screen shows the modes it was left with.
        reopen();
        assertTrue(active(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        // The options menu's checked items agree with the indicators after reopen.
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        select(R.id.shuffle_mode_off);
        assertFalse(active(R.id.indicator_shuffle));
    }

    @Test
    public void contextMenuSetsATrackAsRingtoneNotificationOrAlarmSound() throws IOException {
        open(4);
        // This app may not change system settings yet, nor write to storage.
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // MODE_ERRORED on WRITE_SETTINGS leaves the app without the right to change system
        // settings, which sends the pick down the rationale path.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Asks to set row 0, the bundled asset, as ringtone.
        pick(0, R.string.audio_context_menu_ringtone);
        AlertDialog rationale = latestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(rationale).getMessage());
        // Accepting the rationale starts the system's write-settings screen for a result,
        // addressed to this package through a package: URI.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runStarted();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.cynodex.laguostnarutonew"), settings.getData());
        // The user allows it in the system settings and comes back.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning RESULT_OK acts as the user coming back from settings; the app then asks for
        // the storage permission, its second step before writing the file.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(screen.getApplication()).grantPermissions(storage);
        // The grant is recorded on the application shadow and the result delivered by hand, with
        // the request code the screen itself used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null));
        // The ringtone URI must lead to the same bytes as the asset under ScreenHost.ASSETS.
        assertArrayEquals(Files.readAllBytes(Paths.get(ScreenHost.ASSETS, "Audio264023", "tone_a.ogg")),
                read(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)));

        // With both granted, the sound is set at once.
        pick(1, R.string.audio_context_menu_alarm_sound);
        // With both rights held, the remote track becomes the alarm with no dialog, and the stored
        // sound matches the file the server serves from ScreenHost.FILES.
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null));
        assertArrayEquals(Files.readAllBytes(Paths.get(ScreenHost.FILES, "Audio264023", "tone_b.ogg")),
                read(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM)));
        // A live stream has no file to set.
        pick(2, R.string.audio_context_menu_notification_sound);
        // For the live stream the app only shows a toast naming the sound type, and the
        // notification sound stays unset.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void contextMenuAndOptionsMenuShareWhatIsPlaying() {
        open(4);
        // Sharing row 1 from its context menu sends ACTION_SEND with the title followed by the
        // track's URL.
        pick(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B " + TONE_B, share.getStringExtra(Intent.EXTRA_TEXT));

        rows().getChildAt(0).performClick();
        assertTrue(host.runUntil(host.audioService::isPlaying));
        // Sharing from the options menu takes the playing track; for the bundled Tone A the text
        // has no URL after the title.
        select(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShowsTrackInfoFromFileTagsOrTheStationsStatus() throws IOException {
        open(4);
        pick(0, R.string.audio_context_menu_track_info);
        // The screen's showingTrackInfo flag is true while the info dialog is up and false once it
        // is dismissed, so the test waits on it.
        assertTrue(host.runUntil(() -> screen.showingTrackInfo));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", text(info, R.id.title_text));
        // Artist, album and year come from the file's tags, the description from the playlist row.
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("Sine Waves", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A tone bundled with the app.", text(info, R.id.description_text));
        // A file has no station status, so that heading stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runStarted();
        assertFalse(screen.showingTrackInfo);

        // Robolectric prepares a managed dialog only when it creates it, so the station's status is
        // asked for on the screen opened anew.
        reopen();
        // Sets the song title the server reports before the status is asked for.
        host.server.setSongTitle("Test Tones - On Air");
        // An open connection that has read 100 bytes counts as one listener; it stays open until
        // the dialog shows, which is why the status reads Listeners: 1.
        InputStream listener = new URL("http://127.0.0.1:8764/stream").openStream();
        try {
            listener.read(new byte[100]);
            pick(2, R.string.audio_context_menu_track_info);
            assertTrue(host.runUntil(() -> screen.showingTrackInfo));
        } finally {
            listener.close();
        }
        info = ShadowDialog.getLatestDialog();
        String newline = System.getProperty("line.separator");
        // The title field holds the row title, a blank line, then the song title, joined with the
        // platform's line separator.
        assertEquals("Live radio" + newline + newline + "Test Tones - On Air", text(info, R.id.title_text));
        assertEquals(String.join(newline, "Online", "Listeners: 1 (1 unique)", "Peak listeners: 1",
                "Maximum listeners: 32", "Bitrate: 128 kbit/s"), text(info, R.id.shoutcast_text));
        // Tag fields are hidden for the stream.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void contextMenuDownloadsAndDeletesTheCachedCopy() throws IOException {
        open(4);
        AudioCacheService cache = host.cacheService;
        // Row 0's menu offers no download; the dialog still showing is dismissed before the next
        // pick.
        assertFalse(contextMenu(0).contains(screen.getString(R.string.audio_context_menu_download)));
        ShadowDialog.getLatestDialog().dismiss();
        pick(1, R.string.audio_context_menu_download);
        // The download runs in the background; the file path is read only once the cache reports
        // it saved.
        assertTrue(host.runUntil(() -> cache.isSaved(TONE_B)));
        File copy = new File(cache.getFilePath(TONE_B));
        // The cached copy must hold exactly the bytes the server serves.
        assertArrayEquals(Files.readAllBytes(Paths.get(ScreenHost.FILES, "Audio264023", "tone_b.ogg")),
                Files.readAllBytes(copy.toPath()));

        // Deleting removes both the file and the saved mark, after which row 1's menu offers
        // download again.
        pick(1, R.string.audio_context_menu_delete_download);
        assertTrue(host.runUntil(() -> !copy.exists() && !cache.isSaved(TONE_B)));
        assertTrue(contextMenu(1).contains(screen.getString(R.string.audio_context_menu_download)));
        ShadowDialog.getLatestDialog().dismiss();

        // A copy that goes missing while the screen is away is no longer counted as saved.
        pick(1, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> cache.isSaved(TONE_B)));
        // The file is deleted while the screen is stopped; on its return the cache no longer
        // reports it saved.
        controller.pause().stop();
        assertTrue(copy.delete());
        controller.restart().start().resume();
        assertTrue(host.runUntil(() -> !cache.isSaved(TONE_B)));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws IOException {
        // A playlist saved earlier, before the web playlist held Tone C.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio264023/playlist_746172_633959_264023", "Tones");
        // The expander takes parallel arrays of one element each, so the saved playlist holds only
        // Tone A.
        Playlist saved = expander.expand(new String[] {"tone_a.ogg"}, new String[] {"Tone A"}, new String[] {""},
                new String[] {"asset"}).build();
        // Saved under the name the screen loads, before open, so the screen starts from this
        // one-track list.
        new Playlist.PlaylistFile(saved).save(host.app, "Audio264023_playlist.json");
        open(1);

        select(R.id.refresh);
        // While the refresh runs, its action view stays expanded as a sign of work in progress.
        assertTrue(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        // Expanding the web playlist adds Tone C as the fourth row.
        assertTrue(host.runUntil(() -> rows().getChildCount() == 4));
        assertEquals("Tone C", text(rows().getChildAt(3), R.id.row_title));
        assertTrue(host.runUntil(() -> !optionsMenu().findItem(R.id.refresh).isActionViewExpanded()));
        // The manager's status reaching SAVED shows that the expanded list was written back.
        assertTrue(host.runUntil(() -> Audio264023_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));
    }
}
