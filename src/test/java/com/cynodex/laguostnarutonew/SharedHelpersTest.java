/*
 * Checks TrackListAdapter and TimeFormatter. A plain Activity holds a RecyclerView with a linear
 * layout, and the adapter is attached for a two-track playlist. The rows are then read back for
 * their title and description text, the hidden empty description, the background marking the
 * current track, and which listener each tap or long press reaches with which index. The test then
 * checks that the rows follow a new current index after notifyDataSetChanged, and a new playlist
 * given through setPlaylist.
 */
package com.cynodex.laguostnarutonew;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    /**
     * Rows sit inside the list's first child, as on the screens.
     */
    private static View row(RecyclerView list, int index) {
        return ((ViewGroup) list.getChildAt(0)).getChildAt(index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View row) {
        // Assumes the row background is a ColorDrawable; any other drawable fails the cast.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void trackListShowsThePlaylistAndReportsTapsAndMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        // One asset track with a description and one remote track without one, so both description
        // cases show.
        Playlist playlist = new Playlist("Audio264023/list", "List", Arrays.asList(
                new AudioItem("One", "", "", "", "First", "one.mp3", AudioItem.Type.ASSET),
                new AudioItem("Two", "", "", "", "", "http://127.0.0.1/two.mp3",
                        AudioItem.Type.REMOTE)));
        // The second track is current, so row 1 should carry the highlight colour.
        playlist.setCurrentIndex(1);
        final List<Integer> taps = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        TrackListAdapter adapter = new TrackListAdapter(activity,
                new TrackListAdapter.TrackClickListener() {
                    @Override
                    public void onTrackSelected(int index) {
                        taps.add(index);
                    }
                }, new TrackListAdapter.TrackMenuListener() {
                    @Override
                    public void onCreateTrackContextMenu(android.view.ContextMenu menu, int index) {
                        menus.add(index);
                    }
                }, playlist, R.layout.audio_list_row_audio264023);
        list.setAdapter(adapter);

        assertEquals("One", text(row(list, 0), R.id.row_title));
        assertEquals("First", text(row(list, 0), R.id.row_description));
        // An empty description hides its view rather than showing a blank line.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.row_description).getVisibility());
        assertEquals(Color.TRANSPARENT, background(row(list, 0)));
        assertEquals(activity.getColor(R.color.track_list_current), background(row(list, 1)));

        // The tap on row 1 must reach onTrackSelected with 1, and the long press on row 0 must
        // reach the menu listener with 0, each exactly once.
        row(list, 1).performClick();
        row(list, 0).performLongClick();
        assertEquals(Arrays.asList(1), taps);
        assertEquals(Arrays.asList(0), menus);

        // A new current track moves the highlight; another playlist replaces the rows.
        playlist.setCurrentIndex(0);
        // The adapter is told of the new index before the rows are read again.
        adapter.notifyDataSetChanged();
        assertEquals(Color.TRANSPARENT, background(row(list, 1)));
        adapter.setPlaylist(new Playlist("Audio264023/other", "Other", Arrays.asList(
                new AudioItem("Three", "", "", "", "", "three.mp3", AudioItem.Type.ASSET))));
        // The one-track playlist leaves exactly one row.
        assertEquals(1, ((ViewGroup) list.getChildAt(0)).getChildCount());
        assertEquals("Three", text(row(list, 0), R.id.row_title));
    }

    @Test
    public void timeTextIsWholeMinutesAndPaddedSeconds() {
        // Milliseconds are cut to whole seconds, so 999 gives 0:00. 65 000 gives 1 minute and 5
        // seconds, with the seconds padded to "05". 3 661 000 gives 61:01, because minutes are not
        // folded into hours.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("61:01", TimeFormatter.format(3_661_000));
    }
}
