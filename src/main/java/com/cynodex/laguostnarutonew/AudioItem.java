package com.cynodex.laguostnarutonew;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. An asset's uri is a file name under the playlist's folder in the app's
 * assets; a remote file's or a live stream's uri is its URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types of the screens' Audio2640NN_track_types arrays, written there in lower case.
	 * A playlist entry is not played itself: it names an M3U playlist on the web, which
	 * Playlist.PlaylistExpander expands into remote tracks.
	 */
	public enum Type {
		ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		boolean isExpandable() {
			return this == PLAYLIST;
		}

		/**
		 * An empty or missing type follows the file: a URL is a remote file, anything else an
		 * asset.
		 */
		static Type of(String type, String file) {
			if (!TextUtils.isEmpty(type)) {
				return valueOf(type.trim().toUpperCase(Locale.ROOT));
			}
			return isUrl(file) ? REMOTE : ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Type.ASSET);

	final String title;
	final String artist;
	final String album;
	final String year;
	final String description;
	final String uri;
	final Type type;

	AudioItem(String title, String artist, String album, String year, String description, String uri,
			Type type) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/**
	 * The item that matches no track, for lists showing a playlist the player is not on.
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	static boolean isUrl(String uri) {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Remote files and live streams are played from the network.
	 */
	boolean isRemote() {
		return type == Type.REMOTE || type == Type.LIVE_STREAM;
	}

	/**
	 * Only a remote file can be downloaded to the cache.
	 */
	boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	boolean matches(AudioItem other) {
		return areSame(this, other);
	}

	/**
	 * The same track: every field equal. Two null items are the same.
	 */
	static boolean areSame(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		return a != null && b != null && a.type == b.type && TextUtils.equals(a.uri, b.uri)
				&& TextUtils.equals(a.title, b.title) && TextUtils.equals(a.artist, b.artist)
				&& TextUtils.equals(a.album, b.album) && TextUtils.equals(a.year, b.year)
				&& TextUtils.equals(a.description, b.description);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
