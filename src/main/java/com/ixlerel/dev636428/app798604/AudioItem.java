/*
 * Describes one track and cannot be changed once built. Items are made through Builder and passed
 * between components as Parcelables. Equality covers all seven fields, while isSameTrack compares
 * only normalized URIs. The type decides how the player opens the track and whether it can be
 * downloaded.
 */
package com.ixlerel.dev636428.app798604;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), how it is shown, and what kind of source it is.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kinds of track. The constant names are the entries of the track types array.
	 */
	public enum TrackType {
		/** A file bundled in the assets, under the playlist's folder. */
		ASSET,
		/** A file on the device. */
		FILE,
		/** A file on the web, played over http(s) and downloadable. */
		URL,
		/** A live stream: no end and no download. */
		STREAM;

		public boolean isStream() {
			return this == STREAM;
		}
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
	 * misreads every later field.
	 */
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final Builder builder = new Builder();
			builder.uri = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			builder.author = in.readString();
			builder.album = in.readString();
			builder.year = in.readString();
			// The type travels as its constant name; valueOf throws for a name the enum does not
			// have.
			builder.type = TrackType.valueOf(in.readString());
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};

	public final String uri;
	public final String title;
	public final String description;
	public final String author;
	public final String album;
	public final String year;
	public final TrackType type;

	/**
	 * Package-private, so items are made only through Builder, CREATOR or createEmpty.
	 */
	AudioItem(final Builder builder) {
		this.uri = builder.uri;
		this.title = builder.title;
		this.description = builder.description;
		this.author = builder.author;
		this.album = builder.album;
		this.year = builder.year;
		this.type = builder.type;
	}

	/**
	 * An item with an empty URI and title, which matches no track.
	 */
	public static AudioItem createEmpty() {
		final Builder builder = new Builder();
		builder.uri = "";
		builder.title = "";
		builder.description = "";
		// author, album and year stay null.
		builder.type = TrackType.FILE;
		return builder.build();
	}

	/**
	 * Trims the URI, lower-cases its scheme and drops a trailing slash, so two spellings of one
	 * address compare equal. Null gives "".
	 */
	public static String normalizeUri(final String uri) {
		if (uri == null) {
			return "";
		}
		String normalized = Uri.parse(uri.trim()).normalizeScheme().toString();
		if (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * True when both items are there and point at the same address, ignoring case.
	 */
	public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
		return a != null && b != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	public boolean isAsset() {
		return this.type == TrackType.ASSET;
	}

	public boolean hasWebUri() {
		return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
	}

	/**
	 * Web files can be downloaded; live streams cannot.
	 */
	public boolean isDownloadable() {
		// Example: a URL item on https is downloadable; a STREAM item at the same address is not.
		return hasWebUri() && !this.type.isStream();
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof AudioItem)) {
			return false;
		}
		final AudioItem item = (AudioItem) other;
		// Kept in step with hashCode, which hashes the same seven fields. AudioService relies on
		// this equality to find its current item in a new playlist.
		return ObjectUtils.equal(this.uri, item.uri)
				&& ObjectUtils.equal(this.title, item.title)
				&& ObjectUtils.equal(this.description, item.description)
				&& ObjectUtils.equal(this.author, item.author)
				&& ObjectUtils.equal(this.album, item.album)
				&& ObjectUtils.equal(this.year, item.year)
				&& this.type == item.type;
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[]{this.uri, this.title, this.description,
				this.author, this.album, this.year, this.type});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.author);
		out.writeString(this.album);
		out.writeString(this.year);
		// name() throws NullPointerException when type is null, so every item that is parcelled
		// needs a type.
		out.writeString(this.type.name());
	}

	/**
	 * Collects the fields of an item; build() makes the item.
	 */
	public static class Builder {
		/**
		 * All fields start null, and build passes them on as they are, without checks.
		 */
		public String uri;
		public String title;
		public String description;
		public String author;
		public String album;
		public String year;
		public TrackType type;

		public AudioItem build() {
			return new AudioItem(this);
		}
	}
}
