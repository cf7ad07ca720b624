package com.cynodex.laguostnarutonew;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with the place and modes of playback. Its id is the path of the
 * screen's playlist, e.g. "Audio264023/playlist_746172_633959_264023"; the folder before the last
 * '/' holds the screen's assets.
 */
public class Playlist {

	enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * How the screens keep the expandable part up to date; they set AUTOMATIC.
	 */
	enum UpdateMode {
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on: a user's next or previous, or a track that finished playing.
	 */
	enum AdvanceReason {
		MANUAL, COMPLETED
	}

	final String id;
	final String title;
	String description;
	String author;
	long created;
	long modified;
	final String folder;
	UpdateMode updateMode;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	String ownerClassName;
	/**
	 * The player's state, which the screens copy from the player when they hand it the playlist.
	 */
	AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items;
	private int currentIndex;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = new ArrayList<AudioItem>(items);
		folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
		currentIndex = this.items.isEmpty() ? -1 : 0;
	}

	/**
	 * True when any entry of a screen's arrays is a playlist to expand; such a screen's list comes
	 * from its playlist manager.
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.Type.of(at(types, i), files[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the screens before they match a new playlist against the player's. The comparisons
	 * read both playlists as they are, so there is nothing to prepare.
	 */
	static void prepareUpdate() {
	}

	private static String at(String[] values, int i) {
		return values != null && i < values.length ? values[i] : "";
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track. A finished track is played again under ONE_TRACK, and at the end
	 * of the list it stops the playlist (false) unless ALL_TRACKS; a user's next wraps around.
	 */
	boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		int index = currentIndex + 1;
		if (index >= items.size()) {
			if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			index = 0;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Moves to the previous track, from the first to the last.
	 */
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
		return true;
	}

	/**
	 * Puts the tracks in a random order; the current track stays current.
	 */
	void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * The same playlist: equal ids, whatever the tracks.
	 */
	boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * The same tracks in the same order, whatever the ids.
	 */
	boolean hasSameOrder(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The same playlist with the same content, so that its indices mean the same tracks.
	 */
	boolean isEqualTo(Object other) {
		return other instanceof Playlist && matches((Playlist) other) && hasSameOrder((Playlist) other);
	}

	/**
	 * Reads and writes a playlist as JSON in a file of the app's files. The timestamp is the time
	 * the file was last written. The managers set state to CANCELLED from another thread to stop a
	 * read.
	 */
	static class PlaylistFile {

		enum FileState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		volatile FileState state = FileState.PENDING;
		long timestamp;
		private Playlist playlist;
		private JSONObject json;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == FileState.PENDING;
		}

		boolean isRunning() {
			return state == FileState.RUNNING;
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		boolean hasFailed() {
			return state == FileState.FAILED;
		}

		/**
		 * A missing file throws FileNotFoundException; a file that is not a playlist leaves the
		 * state FAILED.
		 */
		void load(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			File file = context.getFileStreamPath(filename);
			InputStream in = context.openFileInput(filename);
			try {
				timestamp = file.lastModified();
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; state != FileState.CANCELLED && (n = in.read(buffer)) != -1; ) {
					text.write(buffer, 0, n);
				}
				if (state != FileState.CANCELLED) {
					json = new JSONObject(text.toString("UTF-8"));
					state = FileState.FINISHED;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				state = FileState.FAILED;
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			} finally {
				in.close();
			}
		}

		Playlist toPlaylist(Context context) {
			List<AudioItem> items = new ArrayList<AudioItem>();
			JSONArray tracks = json.optJSONArray("items");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				items.add(new AudioItem(track.optString("title"), track.optString("artist"),
						track.optString("album"), track.optString("year"), track.optString("description"),
						track.optString("uri"), AudioItem.Type.valueOf(track.optString("type"))));
			}
			Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.created = json.optLong("created");
			playlist.modified = json.optLong("modified");
			if (json.has("updateMode")) {
				playlist.updateMode = UpdateMode.valueOf(json.optString("updateMode"));
			}
			playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.currentIndex = json.optInt("currentIndex", playlist.currentIndex);
			return playlist;
		}

		void save(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			byte[] text;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist)
							.put("album", item.album).put("year", item.year)
							.put("description", item.description).put("uri", item.uri)
							.put("type", item.type.name()));
				}
				text = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("author", playlist.author)
						.put("created", playlist.created).put("modified", playlist.modified)
						.put("updateMode", playlist.updateMode == null ? null : playlist.updateMode.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("ownerClassName", playlist.ownerClassName)
						.put("currentIndex", playlist.currentIndex).put("items", tracks)
						.toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException(e);
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text);
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			} finally {
				out.close();
			}
			if (state == FileState.RUNNING) {
				state = FileState.FINISHED;
			}
		}
	}

	/**
	 * Builds a playlist. A screen sets the id and modes, and takes the tracks from its resource
	 * arrays; a manager expands the arrays, fetching each PLAYLIST entry (an M3U file on the web)
	 * and adding its tracks as remote files. Such a track takes its artist and title from its
	 * "#EXTINF:seconds,artist - title" line (else the title is the file name) and the entry's
	 * description.
	 */
	static class PlaylistExpander {
		String playlistId;
		String title;
		String description;
		String author;
		long created;
		long modified;
		UpdateMode updateMode;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;
		private volatile InputStream stream;

		/**
		 * The playlist takes the title of the screen that builds it.
		 */
		PlaylistExpander(Context context) {
			this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
		}

		PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		boolean isPending() {
			return !started;
		}

		boolean isRunning() {
			return started && !finished && !cancelled;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Stops an expansion, also one waiting on a slow download.
		 */
		void cancel() {
			cancelled = true;
			InputStream in = stream;
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// The read it ends fails, and the expansion counts as cancelled.
				}
			}
		}

		PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds the entries in order. A PLAYLIST entry that cannot be fetched makes build return
		 * null.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.of(at(types, i), files[i]);
					if (type.isExpandable()) {
						addTracksOf(files[i], at(descriptions, i));
					} else {
						items.add(new AudioItem(at(titles, i), "", "", "", at(descriptions, i), files[i], type));
					}
				}
				modified = System.currentTimeMillis();
			} catch (IOException e) {
				if (!cancelled) {
					e.printStackTrace();
					failed = true;
				}
			}
			finished = true;
			return this;
		}

		private void addTracksOf(String file, String description) throws IOException {
			URL url = new URL(file);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			try {
				stream = c.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
				String artist = "";
				String title = null;
				for (String line; !cancelled && (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						String info = line.substring(line.indexOf(',') + 1).trim();
						int dash = info.indexOf(" - ");
						artist = dash < 0 ? "" : info.substring(0, dash);
						title = dash < 0 ? info : info.substring(dash + 3);
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = new URL(url, line).toString();
						items.add(new AudioItem(title != null ? title : uri.substring(uri.lastIndexOf('/') + 1),
								artist, "", "", description, uri, AudioItem.Type.REMOTE));
						artist = "";
						title = null;
					}
				}
			} finally {
				stream = null;
				c.disconnect();
			}
		}

		Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(playlistId, title, items);
			playlist.description = description;
			playlist.author = author;
			playlist.created = created != 0 ? created : System.currentTimeMillis();
			playlist.modified = modified != 0 ? modified : playlist.created;
			playlist.updateMode = updateMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			return playlist;
		}
	}
}
