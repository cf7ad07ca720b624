/*
 * Drives screen Audio264030 through a Robolectric activity controller and checks what a user would
 * see and what the app's services end up holding. The screen comes from the base class's open and
 * reopen, and is driven through its helpers: tap, select, pick, rows, text and active. ScreenHost
 * supplies the audio service, the cache service and a local stream server on port 8764. The tests
 * wait on background work with host.runUntil, which reports whether the condition came true, and
 * assert on its result. Each test opens its own screen, so shuffle, repeat, ringtone and cache
 * state are checked from a fresh start.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Screen Audio264030, opened from the launcher and driven as a user would, with the host
 * (ScreenHost) running the app's services and the stand-in stream server. Its playlist: Low tone
 * (a bundled asset), High tone (a remote file), Station (the live stream) and Mid Tone (from the
 * expandable web playlist).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio264030Test extends ScreenTestBase<Audio264030> {

    /**
     * URL of the second row on the host's local server; the cache service uses it as its key, and
     * it appears in shared text.
     */
    private static final String HIGH_TONE = "http://127.0.0.1:8764/Audio264030/high_tone.ogg";

    @Test
    public void launcherOpensTheScreenWithItsExpandedPlaylist() {
        // The argument matches the number of rows the playlist holds when the screen opens: 4
        // here, and 1 for the one-track playlist saved in the refresh test.
        open(4);
        assertEquals("Tone sampler", screen.getTitle().toString());
        // Expected title and description of each row, in playlist order.
        String[][] shown = {{"Low tone", "Bundled with the app."}, {"High tone", "From the web."},
                {"Station", "Live on air."}, {"Mid Tone", "From the web playlist."}};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i][0], text(rows().getChildAt(i), R.id.row_title));
            assertEquals(shown[i][1], text(rows().getChildAt(i), R.id.row_description));
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlStripFollows() {
        open(4);
        AudioService player = host.audioService;
        // Clicking row 0 starts it through the audio service, and the control strip then shows its
        // title, swaps play for pause and shows the total length of 0:02.
        rows().getChildAt(0).performClick();
        assertTrue(host.runUntil(player::isPlaying));
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:02", text(R.id.time_total));

        // Advancing the host by 1000 ms moves the current time from 0:00 to 0:01.
        host.pass(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 300 ms; the player only gets the
        // new position once host.runStarted runs the work the listener started.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        host.runStarted();
        assertEquals(300, player.getPosition());
        // At 300 ms the position is under one second, so the shown time drops back from 0:01 to
        // 0:00.
        assertEquals("0:00", text(R.id.time_current));

        // Pause and play each swap which button is visible, and the player state follows after the
        // host runs.
        tap(R.id.pause);
        assertTrue(host.runUntil(player::isPaused));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(host.runUntil(player::isPlaying));

        // Next moves from row 0 to row 1 and prev moves back; the wait needs both the title and
        // the playing state, so a title that changes before playback resumes does not pass.
        tap(R.id.next);
        assertTrue(host.runUntil(() -> "High tone".equals(text(R.id.track_title)) && player.isPlaying()));
        tap(R.id.prev);
        assertTrue(host.runUntil(() -> "Low tone".equals(text(R.id.track_title)) && player.isPlaying()));

        // Stop sits in the options menu; afterwards the title shows the no_track string and play
        // is visible again.
        select(R.id.stop);
        assertTrue(host.runUntil(player::isStopped));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndPersist() {
        open(4);
        // A fresh test starts with shuffle off, so the first tap turns it on and shows the toast.
        assertFalse(active(R.id.indicator_shuffle));
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(active(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        // Repeat goes round: off, the current track, all tracks, off.
        tap(R.id.indicator_repeat);
        // The first repeat tap selects the current track only, which the indicator shows with the
        // repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertTrue(active(R.id.indicator_repeat));
        tap(R.id.indicator_repeat);
        // The third tap closes the cycle: repeat is off, with its toast and an inactive indicator.
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertFalse(active(R.id.indicator_repeat));
        // Turns repeat-all back on through the options menu, so reopen has a non-default repeat
        // mode to restore alongside shuffle.
        select(R.id.repeat_mode_all);

        // Shuffle and repeat-all survive a new screen: both the indicators and the checked menu
        // items come back.
        reopen();
        assertTrue(active(R.id.indicator_shuffle));
        assertTrue(active(R.id.indicator_repeat));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void contextMenuSetsATrackAsRingtoneNotificationOrAlarmSound() {
        open(4);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // Denying the write-settings op makes the screen ask for it before it sets a ringtone.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(latestDialog()).getMessage());
        // The positive button starts the system settings screen for a result; host.runStarted lets
        // that start happen before it is read.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runStarted();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The op is allowed before the result comes back, because the screen checks it again when
        // it gets the result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With write-settings granted, the screen asks next for storage access.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(screen.getApplication()).grantPermissions(storage);
        // Hands the grant back under the request code the screen used, after which the ringtone is
        // set in the background.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null));

        // With both granted, the alarm sound is set at once.
        pick(1, R.string.audio_context_menu_alarm_sound);
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null));
        // Row 2 is the live stream: the screen shows the unable_to_set_live_stream toast with the
        // sound's name, and leaves the notification sound unset.
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void contextMenuAndOptionsMenuShareWhatIsPlaying() {
        open(4);
        // Sharing row 3 from the context menu gives its title, its artist in parentheses and its
        // URL, without playing it.
        pick(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Mid Tone (Tone Lab) http://127.0.0.1:8764/Audio264030/mid_tone.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share uses the playing track; High tone has no artist part in its text.
        rows().getChildAt(1).performClick();
        assertTrue(host.runUntil(host.audioService::isPlaying));
        select(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High tone " + HIGH_TONE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShowsTrackInfoFromFileTagsOrTheStationsStatus() throws IOException {
        open(4);
        // Track info for the bundled file takes title, artist, album and year from its tags, while
        // the description comes from the row.
        pick(0, R.string.audio_context_menu_track_info);
        assertTrue(host.runUntil(() -> screen.showingTrackInfo));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Low Tone", text(info, R.id.title_text));
        assertEquals("Tone Lab", text(info, R.id.artist_text));
        assertEquals("Sampler", text(info, R.id.album_text));
        assertEquals("2023", text(info, R.id.year_text));
        assertEquals("Bundled with the app.", text(info, R.id.description_text));
        // The station status field is hidden for a file.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Robolectric prepares a managed dialog only when it creates it: the screen is opened anew.
        reopen();
        // The song title is set on the server before the dialog is built, so that the dialog reads
        // it.
        host.server.setSongTitle("Tone Lab - Live");
        // An open connection that has read 100 bytes counts as one listener for the server's
        // status; it stays open until the dialog is up.
        try (InputStream listener = new URL("http://127.0.0.1:8764/stream").openStream()) {
            listener.read(new byte[100]);
            pick(2, R.string.audio_context_menu_track_info);
            assertTrue(host.runUntil(() -> screen.showingTrackInfo));
        }
        info = ShadowDialog.getLatestDialog();
        String newline = System.getProperty("line.separator");
        // For the stream, the title is the row title, a blank line, then the server's current
        // song.
        assertEquals("Station" + newline + newline + "Tone Lab - Live", text(info, R.id.title_text));
        // Status lines in order, with listener counts of 1 coming from the connection above.
        assertEquals(String.join(newline, "Online", "Listeners: 1 (1 unique)", "Peak listeners: 1",
                "Maximum listeners: 32", "Bitrate: 128 kbit/s"), text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void contextMenuDownloadsAndDeletesTheCachedCopy() {
        open(4);
        AudioCacheService cache = host.cacheService;
        // The live stream's context menu has no download entry; the menu is dismissed so that the
        // next pick opens its own.
        assertFalse(contextMenu(2).contains(screen.getString(R.string.audio_context_menu_download)));
        ShadowDialog.getLatestDialog().dismiss();
        // Downloading row 1 saves a copy under its URL, and deleting it clears the saved state.
        pick(1, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> cache.isSaved(HIGH_TONE)));
        pick(1, R.string.audio_context_menu_delete_download);
        assertTrue(host.runUntil(() -> !cache.isSaved(HIGH_TONE)));

        // A copy that goes missing while the screen is away is no longer counted as saved.
        pick(1, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> cache.isSaved(HIGH_TONE)));
        // The copy is deleted while the screen is stopped, and after restart the cache no longer
        // reports it as saved.
        controller.pause().stop();
        assertTrue(new File(cache.getFilePath(HIGH_TONE)).delete());
        controller.restart().start().resume();
        assertTrue(host.runUntil(() -> !cache.isSaved(HIGH_TONE)));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws IOException {
        // A playlist saved earlier, before the web playlist held Mid Tone.
        Playlist saved = new Playlist.PlaylistExpander("Audio264030/playlist_746172_633959_264030", "Tones")
                .expand(new String[] {"low_tone.ogg"}, new String[] {"Low tone"}, new String[] {""},
                        new String[] {"asset"}).build();
        // Saved under the file name that the screen loads, so open(1) expects the single saved
        // row.
        new Playlist.PlaylistFile(saved).save(host.app, "Audio264030_playlist.json");
        open(1);

        select(R.id.refresh);
        // While the manager loads, the refresh item shows its expanded action view.
        assertTrue(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        // Once expansion is done the list has four rows, with Mid Tone added last at index 3.
        assertTrue(host.runUntil(() -> rows().getChildCount() == 4));
        assertEquals("Mid Tone", text(rows().getChildAt(3), R.id.row_title));
        assertTrue(host.runUntil(() -> !optionsMenu().findItem(R.id.refresh).isActionViewExpanded()));
        // The refresh item collapses again, and the manager then reports its saved status.
        assertTrue(host.runUntil(() -> Audio264030_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));
    }
}
