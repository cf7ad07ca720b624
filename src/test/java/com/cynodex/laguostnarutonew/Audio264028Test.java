/*
 * Drives the Audio264028 screen as a user would, through its four playlist rows, control strip,
 * options menu and per-track context menu, and checks each outcome on the host's player and cache
 * services, the system default sounds and the intents the screen starts. Results that arrive in
 * the background are awaited with host.runUntil, which polls a condition and returns whether it
 * came true. Calls to reopen, or a stop and restart of the controller, check which state outlives
 * the screen. Only the refresh test saves a one-track playlist file first and opens with 1 instead
 * of 4.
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Screen Audio264028, opened from the launcher and driven as a user would, with the host
 * (ScreenHost) running the app's services and the stand-in stream server. Its playlist: Chime (a
 * bundled asset), Bell (a remote file), Bell radio (the live stream) and Gong (from the expandable
 * web playlist).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio264028Test extends ScreenTestBase<Audio264028> {

    /**
     * URL of the remote Bell row; it is both the cache key in the download test and the link that
     * ends Bell's share text.
     */
    private static final String BELL = "http://127.0.0.1:8764/Audio264028/bell.ogg";

    @Test
    public void launcherOpensTheScreenWithItsPlaylist() {
        // The title and all four rows are checked, titles and descriptions in playlist order.
        open(4);
        assertEquals("Chimes and bells", screen.getTitle().toString());
        String[][] shown = {{"Chime", "A chime bundled with the app."}, {"Bell", "A bell on the web."},
                {"Bell radio", "The bell station's live stream."}, {"Gong", "A gong of the web playlist."}};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i][0], text(rows().getChildAt(i), R.id.row_title));
            assertEquals(shown[i][1], text(rows().getChildAt(i), R.id.row_description));
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlStripFollows() {
        open(4);
        AudioService player = host.audioService;
        // Playback starts in the background; once it runs, the service's current item and the
        // strip title both name Chime, with play hidden and pause shown.
        rows().getChildAt(0).performClick();
        assertTrue(host.runUntil(player::isPlaying));
        assertEquals("Chime", player.getCurrentItem().title);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The chime lasts 2000 ms: the total reads 0:02 and the seek bar's maximum holds the same
        // milliseconds.
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());

        // One second later the current label reads 0:01.
        host.pass(1000);
        assertEquals("0:01", text(R.id.time_current));
        // A user seek to 200 is fed to the listener; after runStarted the player is at 200 ms,
        // below one second, so the label drops back to 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 200, true);
        host.runStarted();
        assertEquals(200, player.getPosition());
        assertEquals("0:00", text(R.id.time_current));

        // Pause and play each wait on the service, and pausing must bring the play button back.
        tap(R.id.pause);
        assertTrue(host.runUntil(player::isPaused));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(host.runUntil(player::isPlaying));
        // Next and prev follow playlist order, Chime to Bell and back, each waiting on both title
        // and playing state.
        tap(R.id.next);
        assertTrue(host.runUntil(() -> "Bell".equals(text(R.id.track_title)) && player.isPlaying()));
        tap(R.id.prev);
        assertTrue(host.runUntil(() -> "Chime".equals(text(R.id.track_title)) && player.isPlaying()));

        // Stop comes from the options menu; the title then falls back to the no_track string.
        select(R.id.stop);
        assertTrue(host.runUntil(player::isStopped));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndPersist() {
        open(4);
        assertFalse(active(R.id.indicator_shuffle));
        // One tap turns shuffle on with a toast and sets the service's mode, so indicator and
        // service must agree.
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(active(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        // A first tap on repeat from its default shows the repeat-one icon and marks the indicator
        // active.
        tap(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertTrue(active(R.id.indicator_repeat));
        // Choosing repeat all from the menu changes the service and swaps the indicator to the
        // plain repeat icon.
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));

        // After reopen both indicators are active and the matching menu items checked, so both
        // modes were kept.
        reopen();
        assertTrue(active(R.id.indicator_shuffle));
        assertTrue(active(R.id.indicator_repeat));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // A tap from repeat all turns repeat off, with a toast, and leaves the indicator inactive.
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertFalse(active(R.id.indicator_repeat));
    }

    @Test
    public void contextMenuSetsATrackAsRingtoneNotificationOrAlarmSound() throws IOException {
        open(4);
        // The write-settings app op starts errored, so the first pick has to go through the
        // rationale and the settings screen.
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_ringtone);
        AlertDialog rationale = latestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(rationale).getMessage());
        // Accepting the rationale starts settings for a result, with data addressing this app's
        // package; runStarted lets the click's work run first.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runStarted();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse("package:com.cynodex.laguostnarutonew"), settings.getData());
        // The app op is set to allowed before the result arrives, as if the user had granted it
        // there.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage write access is asked for next; it is granted and the result handed back with
        // the screen's own request code.
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(screen.getApplication()).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The ringtone default is set in the background and must match the bundled chime.ogg byte
        // for byte.
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null));
        assertArrayEquals(Files.readAllBytes(Paths.get(ScreenHost.ASSETS, "Audio264028", "chime.ogg")),
                read(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)));

        // With permissions held, the alarm is set from the remote bell without any dialog.
        pick(1, R.string.audio_context_menu_alarm_sound);
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null));
        assertArrayEquals(Files.readAllBytes(Paths.get(ScreenHost.FILES, "Audio264028", "bell.ogg")),
                read(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM)));
        // The live stream cannot become a sound: a toast names the notification sound and the
        // default stays unset.
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void contextMenuAndOptionsMenuShareWhatIsPlaying() {
        open(4);
        // Sharing Bell from its context menu gives a send intent with the title then the URL.
        pick(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bell " + BELL, share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing while the bundled Chime plays gives only the title, with no link after it.
        rows().getChildAt(0).performClick();
        assertTrue(host.runUntil(host.audioService::isPlaying));
        select(R.id.share);
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShowsTrackInfoFromFileTagsOrTheStationsStatus() throws IOException {
        open(4);
        pick(0, R.string.audio_context_menu_track_info);
        // The dialog appears after background work, so the showingTrackInfo flag is polled before
        // the latest dialog is read.
        assertTrue(host.runUntil(() -> screen.showingTrackInfo));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // For the bundled file the artist, album and year fields are filled, and the station
        // heading is hidden.
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Bell Tower", text(info, R.id.artist_text));
        assertEquals("Chimes", text(info, R.id.album_text));
        assertEquals("2023", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        // The positive button closes the dialog and clears the flag.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runStarted();
        assertFalse(screen.showingTrackInfo);

        reopen();
        // The server's song title is what appears under the stream's name.
        host.server.setSongTitle("Bell Tower - Noon");
        // The held and read stream connection makes the server count one listener; it closes only
        // once the dialog is showing.
        try (InputStream listener = new URL("http://127.0.0.1:8764/stream").openStream()) {
            listener.read(new byte[100]);
            pick(2, R.string.audio_context_menu_track_info);
            assertTrue(host.runUntil(() -> screen.showingTrackInfo));
        }
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String newline = System.getProperty("line.separator");
        // The title text is the row title, a blank line, then the song title, joined with the
        // platform line separator.
        assertEquals("Bell radio" + newline + newline + "Bell Tower - Noon", text(info, R.id.title_text));
        // One status field per line; the counts of 1 come from the held connection.
        assertEquals(String.join(newline, "Online", "Listeners: 1 (1 unique)", "Peak listeners: 1",
                "Maximum listeners: 32", "Bitrate: 128 kbit/s"), text(info, R.id.shoutcast_text));
        // For the stream the artist field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void contextMenuDownloadsAndDeletesTheCachedCopy() throws IOException {
        open(4);
        AudioCacheService cache = host.cacheService;
        // The live stream row offers no download; its menu dialog stays open, so it is dismissed
        // before the next pick.
        assertFalse(contextMenu(2).contains(screen.getString(R.string.audio_context_menu_download)));
        ShadowDialog.getLatestDialog().dismiss();
        pick(1, R.string.audio_context_menu_download);
        // The copy is found by the remote URL and must match the served bell.ogg byte for byte.
        assertTrue(host.runUntil(() -> cache.isSaved(BELL)));
        File copy = new File(cache.getFilePath(BELL));
        assertArrayEquals(Files.readAllBytes(Paths.get(ScreenHost.FILES, "Audio264028", "bell.ogg")),
                Files.readAllBytes(copy.toPath()));

        // Deleting must remove both the file and the saved state.
        pick(1, R.string.audio_context_menu_delete_download);
        assertTrue(host.runUntil(() -> !copy.exists() && !cache.isSaved(BELL)));

        // A copy that goes missing while the screen is away is no longer counted as saved.
        pick(1, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> cache.isSaved(BELL)));
        // The screen is stopped, its file deleted behind the cache, then restarted; the saved
        // state must then turn false, so it is checked again against the disk.
        controller.pause().stop();
        assertTrue(copy.delete());
        controller.restart().start().resume();
        assertTrue(host.runUntil(() -> !cache.isSaved(BELL)));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws IOException {
        // A playlist saved earlier, before the web playlist held Gong.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio264028/playlist_746172_633959_264028", "Bells");
        // The saved file lists only Chime, so the screen opens with one row.
        Playlist saved = expander.expand(new String[] {"chime.ogg"}, new String[] {"Chime"}, new String[] {""},
                new String[] {"asset"}).build();
        new Playlist.PlaylistFile(saved).save(host.app, "Audio264028_playlist.json");
        open(1);

        // Refresh expands its action view while fetching; the list then grows to four with Gong
        // last, and the view collapses.
        select(R.id.refresh);
        assertTrue(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(host.runUntil(() -> rows().getChildCount() == 4));
        assertEquals("Gong", text(rows().getChildAt(3), R.id.row_title));
        assertTrue(host.runUntil(() -> !optionsMenu().findItem(R.id.refresh).isActionViewExpanded()));
        // The manager saves the expanded playlist after it hands it over.
        assertTrue(host.runUntil(() -> Audio264028_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));
    }
}
