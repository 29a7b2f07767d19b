package com.mivorio.dev637484.app628912;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of a track, named in the screens' track_types arrays.
	 */
	public enum TrackType {
		/** A file in the app's assets; uri is relative to the playlist's asset folder. */
		ASSET,
		/** A remote file that can be downloaded to the cache. */
		REMOTE,
		/** A live stream: never downloaded, never a ringtone. */
		STREAM,
		/** A remote playlist (M3U or PLS) that expansion replaces with the tracks it lists. */
		PLAYLIST,
		/** The type of the empty item. */
		NONE;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** @return Whether expansion must fetch the entry to learn its tracks. */
		boolean isExpandable() {
			return this == PLAYLIST;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.NONE);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		this.title = in.readString();
		this.description = in.readString();
		this.uri = in.readString();
		this.artist = in.readString();
		this.album = in.readString();
		this.year = in.readString();
		this.type = TrackType.valueOf(in.readString());
	}

	/**
	 * @return The shared item that stands for "no item"; it is the same as no other item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe {@link #isSameAs(AudioItem)}: false when either item is null.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	public boolean isAsset() {
		return this.type == TrackType.ASSET;
	}

	/**
	 * @return Whether the track is a remote file that the cache can download.
	 */
	public boolean isDownloadable() {
		return this.type == TrackType.REMOTE;
	}

	/**
	 * @return Whether the uri is a web address worth adding to shared text.
	 */
	public boolean hasShareableUri() {
		return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
	}

	/**
	 * @return Whether other is the same track (uri, type and title); false for null and for the
	 *         empty item.
	 */
	public boolean isSameAs(AudioItem other) {
		if (other == null || other == EMPTY || this == EMPTY) {
			return false;
		}
		return this == other
				|| (equal(this.uri, other.uri) && this.type == other.type && equal(this.title, other.title));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.uri);
		dest.writeString(this.artist);
		dest.writeString(this.album);
		dest.writeString(this.year);
		dest.writeString(this.type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
