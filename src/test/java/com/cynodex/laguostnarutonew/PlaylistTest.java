/*
 * Checks the Playlist rules with Robolectric. It covers how next and previous move the current
 * index under each repeat mode, and that shuffle keeps the current track. It shows how the three
 * comparisons (matches, hasSameOrder, isEqualTo) weigh id against order, which resources count as
 * expandable, and that an AudioItem survives a trip through a parceled Bundle. The helpers build
 * playlists from numbered local URLs, so two built with the same arguments hold equal items in the
 * same order.
 */
package com.cynodex.laguostnarutonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules playback and the track list rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * A remote item whose URI ends in the given name, with every other text field empty.
	 */
	private static AudioItem track(String name) {
		return new AudioItem(name, "", "", "", "", "http://127.0.0.1:8764/" + name, AudioItem.Type.REMOTE);
	}

	/**
	 * Builds a playlist with the given id and tracks t0 to t(n-1), so three tracks give indexes 0
	 * to 2. The same URL array goes in as the first two arguments, and empty arrays as the last
	 * two.
	 */
	private static Playlist playlist(String id, int tracks) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Tones");
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "http://127.0.0.1:8764/t" + i;
		}
		return expander.expand(files, files, new String[0], new String[0]).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = playlist("a/list", 3);
		// Index 2 is the last of the three tracks.
		playlist.setCurrentIndex(2);
		// A finished last track ends the playlist unless all tracks repeat.
		assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		// A manual next wraps from the last track to the first, and previous wraps back again: 2
		// to 0 to 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());

		// With one track repeating, a completed track stays at index 0, while a manual next still
		// moves on to 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndComparisonsTellIdFromOrder() {
		// Twenty tracks make it all but certain that a shuffle changes the order, which the
		// hasSameOrder check below relies on.
		Playlist playlist = playlist("a/list", 20);
		Playlist same = playlist("a/list", 20);
		playlist.setCurrentIndex(7);
		AudioItem current = playlist.getCurrentItem();
		assertTrue(playlist.isEqualTo(same));

		playlist.shuffle();
		// The current item stays current as an object, and its new index agrees with a lookup by
		// its URI.
		assertSame(current, playlist.getCurrentItem());
		assertEquals(7, same.indexOf(current));
		assertEquals(playlist.getCurrentIndex(), playlist.indexOfUri(current.uri));
		// matches ignores order but not id, hasSameOrder ignores id but not order, and isEqualTo
		// needs both to agree.
		assertTrue(playlist.matches(same));
		assertFalse(playlist.hasSameOrder(same));
		assertFalse(playlist.isEqualTo(same));
		assertFalse(playlist.matches(playlist("b/list", 20)));
		assertTrue(same.hasSameOrder(playlist("b/list", 20)));
		assertFalse(same.isEqualTo(playlist("b/list", 20)));
	}

	@Test
	public void onlyAScreenWithAPlaylistEntryIsExpandable() {
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio264023_track_types,
				R.array.Audio264023_track_files));
		// Without a type, a URL is a remote file and a name an asset.
		Playlist fixed = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
				.expand(new String[] {"a.mp3", "http://h/b.mp3"}, null, null, new String[] {"", ""}).build();
		assertTrue(fixed.getItem(0).isAsset());
		assertTrue(fixed.getItem(1).isDownloadable());
	}

	@Test
	public void anAudioItemSurvivesTheSavedState() {
		// Every text field is filled and the type is not the default remote one, so a field lost
		// in parceling would show.
		AudioItem item = new AudioItem("T", "Ar", "Al", "1999", "D", "http://127.0.0.1:8764/stream",
				AudioItem.Type.LIVE_STREAM);
		Bundle state = new Bundle();
		state.putParcelable("GettingTrackInfo", item);
		// Writing the Bundle into a Parcel and reading it back from position 0 sends the item
		// through its Parcelable code. Putting it in the Bundle alone would keep the same object.
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The class loader lets the Bundle find AudioItem's creator when it unparcels.
		Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
		AudioItem copy = restored.getParcelable("GettingTrackInfo");
		// Not the same object, so the copy was rebuilt from the parcel.
		assertNotSame(item, copy);
		assertTrue(AudioItem.areSame(item, copy));
		assertTrue(copy.type.isLiveStream());
		assertFalse(copy.matches(AudioItem.empty()));
	}
}
