/*
 * Holds a list of AudioItems with a current index and computes moves through them in play order,
 * which is either list order or a shuffled permutation of indexes. PlaylistBuilder turns parallel
 * string arrays into items and hands itself to the package-private constructor. Loader reads and
 * writes the JSON form, and the public constructor rebuilds a playlist from a Loader whose load()
 * has finished. One shared Random drives every shuffle. The builder and the loader keep volatile
 * states so another thread can cancel them, and the work checks that state between steps.
 */
package com.ixlerel.dev636428.app798604;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen's playlist, with the current track and the shuffle and repeat modes.
 * The activity and AudioService each hold one; matches() tells whether they are the same list.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * What moves the playlist on: the user (MANUAL) or the end of the current track.
	 */
	public enum AdvanceTrigger {
		MANUAL, TRACK_END
	}

	public enum PlaylistSource {
		/** Built from the bundled track list. */
		AUTOMATIC
	}

	/**
	 * Shared by all playlists and created lazily by ensureInitialized; shuffleTracks calls that
	 * first, so it is never used while null.
	 */
	private static Random random;

	public String name;
	public String id;
	/** The class name of the screen that shows this playlist. */
	public String type;
	public PlaylistSource source;
	/** The asset folder of the ASSET items. */
	public String folder;
	/** The file this playlist was loaded from, if any. */
	public String fileName;
	public String titleTemplate;
	public String descriptionTemplate;
	public String sortOrder;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public long lastModified;
	public List<AudioItem> items;
	/** Track indexes in shuffled play order. */
	public List<Integer> shuffleOrder;
	/**
	 * Read by PlaylistAdapter to decide whether the current row shows its playing indicator.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track. Any value outside 0..size()-1 is treated the same way by
	 * getCurrentItem, getPlayPosition and isCurrentTrack.
	 */
	private int currentIndex = -1;

	Playlist(final PlaylistBuilder builder) {
		this.id = builder.id;
		this.type = builder.playlistType;
		this.source = builder.source;
		this.folder = builder.fileDirectory;
		this.titleTemplate = builder.titleTemplate;
		this.descriptionTemplate = builder.descriptionTemplate;
		this.sortOrder = builder.sortOrder;
		// Null modes from the builder fall back to SEQUENTIAL and OFF, and null items fall back to
		// an empty list, so later code can read these fields without null checks.
		this.shuffleMode = builder.shuffleMode != null ? builder.shuffleMode : ShuffleMode.SEQUENTIAL;
		this.repeatMode = builder.repeatMode != null ? builder.repeatMode : RepeatMode.OFF;
		this.lastModified = builder.timestamp;
		this.items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
		// A shuffling playlist gets its order at once; isShuffling would otherwise create one on
		// the first move.
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			shuffleTracks();
		}
	}

	/**
	 * Builds the playlist that the loader read. The JSON must come from Loader.save().
	 */
	public Playlist(final Loader loader, final Context context) throws IOException {
		try {
			final JSONObject json = loader.json;
			this.name = json.optString("name", null);
			this.id = json.optString("id", null);
			this.type = json.optString("type", null);
			// source, like the other optional fields, is absent from the JSON when it was null at
			// save time, because org.json's put with a null value removes the key.
			this.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
			this.folder = json.optString("folder", null);
			this.titleTemplate = json.optString("titleTemplate", null);
			this.descriptionTemplate = json.optString("descriptionTemplate", null);
			this.sortOrder = json.optString("sortOrder", null);
			// The modes, currentIndex and items are required. A missing key throws JSONException,
			// and an unknown enum name makes valueOf throw IllegalArgumentException; both become
			// the IOException below.
			this.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			this.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// currentIndex is taken as stored, with no range check. An index beyond the items
			// behaves as "no current track".
			this.currentIndex = json.getInt("currentIndex");
			this.items = new ArrayList<>();
			final JSONArray jsonItems = json.getJSONArray("items");
			for (int i = 0; i < jsonItems.length(); i++) {
				final JSONObject jsonItem = jsonItems.getJSONObject(i);
				final AudioItem.Builder builder = new AudioItem.Builder();
				builder.uri = jsonItem.optString("uri", null);
				builder.title = jsonItem.optString("title", null);
				builder.description = jsonItem.optString("description", null);
				builder.author = jsonItem.optString("author", null);
				builder.album = jsonItem.optString("album", null);
				builder.year = jsonItem.optString("year", null);
				builder.type = AudioItem.TrackType.valueOf(jsonItem.getString("type"));
				this.items.add(builder.build());
			}
			// shuffleOrder is optional. If it is missing or its length no longer matches the
			// items, isShuffling makes a fresh order when it is next needed.
			final JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null) {
				this.shuffleOrder = new ArrayList<>();
				for (int i = 0; i < order.length(); i++) {
					this.shuffleOrder.add(order.getInt(i));
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad playlist file " + loader.fileName, e);
		}
		// fileName keeps the full path of the file under the app's files folder, not the bare name
		// the loader was given.
		this.fileName = context.getFileStreamPath(loader.fileName).getPath();
		this.lastModified = loader.lastModified;
	}

	/**
	 * Sets up what the shuffling needs. Safe to call more than once.
	 */
	public static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * The bundled list is expanded by the playlist manager, and saved, when any of its tracks
	 * is not a bundled asset. A list of assets only is built directly.
	 */
	public static boolean hasExpandablePlaylist(final Context context) {
		// Reads the bundled track types resource. For example, {"ASSET","ASSET"} gives false,
		// while any non-ASSET entry gives true at once. An entry that is not a TrackType name
		// makes valueOf throw.
		final String[] types = context.getResources().getStringArray(
				R.array.Audioplayer_1592850990_1048c87eb2_track_types);
		for (final String type : types) {
			if (AudioItem.TrackType.valueOf(type) != AudioItem.TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when both lists belong to the same screen's playlist.
	 */
	public boolean matches(final Playlist other) {
		// Compares id and type only; the items, modes and current index may differ, and a null id
		// matches only another null id.
		return other != null && ObjectUtils.equal(this.id, other.id)
				&& ObjectUtils.equal(this.type, other.type);
	}

	public int size() {
		return this.items != null ? this.items.size() : 0;
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(final int index) {
		this.currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(this.currentIndex);
	}

	public boolean isCurrentTrack(final int index) {
		return isValidIndex(index) && index == this.currentIndex;
	}

	/**
	 * An asset's path under the playlist folder, such as "music/a.mp3"; for other items the URI.
	 */
	public String getItemPath(final int index) {
		final AudioItem item = getItem(index);
		if (item == null) {
			return null;
		}
		// With folder "music" and an asset whose uri is "a.mp3", the result is "music/a.mp3". With
		// a null or empty folder, or a non-asset item, the uri is returned unchanged.
		if (item.isAsset() && this.folder != null && this.folder.length() > 0) {
			return this.folder + "/" + item.uri;
		}
		return item.uri;
	}

	/**
	 * Fills shuffleOrder with the track indexes in a new random order.
	 */
	public void shuffleTracks() {
		ensureInitialized();
		// The order is a permutation of 0..size()-1: with three items, [0,1,2] might become
		// [2,0,1]. An empty playlist gets an empty order.
		final List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		this.shuffleOrder = order;
	}

	/**
	 * Moves to the next track in play order. At the end of a track under ONE_TRACK the track
	 * stays; past the last track only ALL_TRACKS goes round to the first. Returns false, leaving
	 * the index as it is, when there is no next track.
	 */
	public boolean advance(final AdvanceTrigger trigger) {
		if (size() == 0) {
			return false;
		}
		// Only TRACK_END repeats a single track. A MANUAL advance under ONE_TRACK moves on like
		// any other mode. The index must be valid, so with no current track the code moves on
		// below.
		if (trigger == AdvanceTrigger.TRACK_END && this.repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(this.currentIndex)) {
			return true;
		}
		// With no valid current track, getPlayPosition gives -1, so position 0 selects the first
		// track in play order.
		int position = getPlayPosition() + 1;
		// Example with 3 tracks in list order and current 2: position 3 is past the end, so OFF
		// and ONE_TRACK return false, while ALL_TRACKS wraps to 0. Shuffled with order [2,0,1] and
		// current 0: play position 1 becomes 2, and the new index is order[2] = 1.
		if (position >= size()) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		this.currentIndex = getIndexAtPlayPosition(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order. Before the first track only ALL_TRACKS goes
	 * round to the last. Returns false when there is no previous track.
	 */
	public boolean moveToPrevious() {
		if (size() == 0) {
			return false;
		}
		final int current = getPlayPosition();
		// With no current track, moving back selects the first track in play order instead of
		// going before it.
		int position = current == -1 ? 0 : current - 1;
		// From play position 0 the target is -1. Only ALL_TRACKS wraps it to the last position,
		// size()-1; the other modes return false and keep the index.
		if (position < 0) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = size() - 1;
		}
		this.currentIndex = getIndexAtPlayPosition(position);
		return true;
	}

	/**
	 * The current track's place in play order (the shuffle order when shuffling), or -1.
	 */
	private int getPlayPosition() {
		if (!isValidIndex(this.currentIndex)) {
			return -1;
		}
		// isShuffling runs before indexOf and may rebuild the order first, so the lookup uses an
		// order that covers every valid index and cannot give -1 here.
		return isShuffling() ? this.shuffleOrder.indexOf(this.currentIndex) : this.currentIndex;
	}

	private int getIndexAtPlayPosition(final int position) {
		return isShuffling() ? this.shuffleOrder.get(position) : position;
	}

	/**
	 * Not a pure check. Under SHUFFLE it rebuilds shuffleOrder whenever the order is missing or
	 * its length differs from the item count, such as after items changed. This keeps
	 * getPlayPosition and getIndexAtPlayPosition consistent.
	 */
	private boolean isShuffling() {
		if (this.shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		if (this.shuffleOrder == null || this.shuffleOrder.size() != size()) {
			shuffleTracks();
		}
		return true;
	}

	/**
	 * Loads and saves a playlist as JSON in the app's files folder.
	 */
	public static class Loader {
		/**
		 * PENDING until load() or save() runs; RUNNING while it reads or writes. A load ends in
		 * LOADED; a save, or a load stopped by CANCELLED, ends in DONE.
		 */
		public enum State {
			PENDING, RUNNING, LOADED, CANCELLED, DONE
		}

		/**
		 * Public and volatile so another thread can set CANCELLED and load() sees it between
		 * reads. isBusy treats PENDING and RUNNING as busy.
		 */
		public volatile State state = State.PENDING;
		/** The modification time of the file read or written. */
		public long lastModified;
		/**
		 * Package-private so the Playlist constructor can read what load() parsed.
		 */
		String fileName;
		JSONObject json;
		private final Playlist playlist;

		public Loader() {
			this(null);
		}

		/**
		 * A loader that saves the given playlist.
		 */
		public Loader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isBusy() {
			return this.state == State.PENDING || this.state == State.RUNNING;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, and text that is not a
		 * JSON object throws IOException.
		 */
		public void load(final Context context, final String fileName) throws IOException {
			this.fileName = fileName;
			this.state = State.RUNNING;
			try {
				final File file = context.getFileStreamPath(fileName);
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final InputStream in = new FileInputStream(file);
				try {
					final byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						// Cancellation is checked once per 8192-byte chunk, so a cancel ends the
						// read within one chunk and leaves json unset.
						if (this.state == State.CANCELLED) {
							this.state = State.DONE;
							return;
						}
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				// The whole file is decoded as UTF-8 before parsing, the same charset save()
				// writes.
				this.json = new JSONObject(bytes.toString("UTF-8"));
				this.lastModified = file.lastModified();
				// A cancel that arrives during parsing still ends in DONE, even though json has
				// already been filled.
				if (this.state == State.CANCELLED) {
					this.state = State.DONE;
					return;
				}
				this.state = State.LOADED;
			} catch (JSONException e) {
				throw new IOException("Bad playlist file " + fileName, e);
			} finally {
				// An exception thrown while RUNNING, such as a missing file, still leaves the
				// state at DONE, so isBusy stops reporting busy.
				if (this.state == State.RUNNING) {
					this.state = State.DONE;
				}
			}
		}

		/**
		 * Writes the playlist given to the constructor.
		 */
		public void save(final Context context, final String fileName) throws IOException {
			this.fileName = fileName;
			this.state = State.RUNNING;
			try {
				// Needs the playlist passed to the constructor. The JSON is built and encoded
				// before the file is opened, so a JSONException leaves any existing file as it
				// was.
				final byte[] bytes = toJson(this.playlist).toString().getBytes("UTF-8");
				final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				this.lastModified = context.getFileStreamPath(fileName).lastModified();
			} catch (JSONException e) {
				throw new IOException("Could not write playlist " + fileName, e);
			} finally {
				// Every outcome ends in DONE, success and failure alike. save() never reaches
				// LOADED and never checks for CANCELLED.
				this.state = State.DONE;
			}
		}

		private static JSONObject toJson(final Playlist playlist) throws JSONException {
			final JSONObject json = new JSONObject();
			// Null string fields drop their keys here, because org.json's put removes a key given
			// a null value. The constructor's optString(..., null) then reads those fields back as
			// null.
			json.put("name", playlist.name);
			json.put("id", playlist.id);
			json.put("type", playlist.type);
			json.put("source", playlist.source != null ? playlist.source.name() : null);
			json.put("folder", playlist.folder);
			json.put("titleTemplate", playlist.titleTemplate);
			json.put("descriptionTemplate", playlist.descriptionTemplate);
			json.put("sortOrder", playlist.sortOrder);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			final JSONArray items = new JSONArray();
			for (final AudioItem item : playlist.items) {
				final JSONObject jsonItem = new JSONObject();
				jsonItem.put("uri", item.uri);
				jsonItem.put("title", item.title);
				jsonItem.put("description", item.description);
				jsonItem.put("author", item.author);
				jsonItem.put("album", item.album);
				jsonItem.put("year", item.year);
				jsonItem.put("type", item.type.name());
				items.put(jsonItem);
			}
			json.put("items", items);
			if (playlist.shuffleOrder != null) {
				// shuffleOrder is written only when present; when it is absent the loaded playlist
				// regenerates one on demand.
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
			}
			return json;
		}
	}

	/**
	 * Collects what a playlist is made of. withTracks() takes the four parallel track arrays,
	 * which build() turns into items.
	 */
	public static class PlaylistBuilder {
		/**
		 * PENDING until items are filled in; LOADING while they are; LOADED when done. CANCELLED
		 * stops the filling.
		 */
		public enum BuildState {
			PENDING, LOADING, LOADED, CANCELLED
		}

		/**
		 * Volatile so that cancel() called on another thread stops the loop in build() at the next
		 * track.
		 */
		public volatile BuildState state = BuildState.PENDING;
		public final String id;
		public String playlistType;
		public String fileDirectory;
		public PlaylistSource source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String titleTemplate;
		public String descriptionTemplate;
		public String sortOrder;
		public List<AudioItem> items;
		public long timestamp;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;

		/**
		 * A builder for the playlist of the given screen.
		 */
		public PlaylistBuilder(final Context context) {
			// Both id and type are the screen class's name, so two builders from the same activity
			// class build playlists that matches() treats as one.
			this(context.getClass().getName(), context.getClass().getName());
		}

		public PlaylistBuilder(final String id, final String playlistType) {
			this.id = id;
			this.playlistType = playlistType;
		}

		public PlaylistBuilder withTracks(final String[] files, final String[] titles,
				final String[] descriptions, final String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * Turns the tracks given to withTracks() into items. Arrays of unequal length give no
		 * items; each entry of the track types must be a TrackType name. Returns null when
		 * cancelled.
		 */
		public Playlist build() {
			if (this.files != null && this.state != BuildState.CANCELLED) {
				this.state = BuildState.LOADING;
				// Items are reset before filling; if the arrays turn out unusable they stay null,
				// and the Playlist constructor replaces null with an empty list.
				this.items = null;
				// For example, 3 files with 2 titles builds an empty playlist rather than failing.
				// Null titles, descriptions or types do the same.
				if (this.titles != null && this.descriptions != null && this.trackTypes != null
						&& this.files.length == this.titles.length
						&& this.files.length == this.descriptions.length
						&& this.files.length == this.trackTypes.length) {
					final List<AudioItem> tracks = new ArrayList<>(this.files.length);
					for (int i = 0; i < this.files.length; i++) {
						// Checked before each track. A cancel returns null at once, and the partly
						// filled list is discarded.
						if (this.state == BuildState.CANCELLED) {
							return null;
						}
						final AudioItem.Builder builder = new AudioItem.Builder();
						builder.uri = this.files[i];
						builder.title = this.titles[i];
						builder.description = this.descriptions[i];
						// A type string that is not a TrackType name throws
						// IllegalArgumentException out of build().
						builder.type = AudioItem.TrackType.valueOf(this.trackTypes[i]);
						tracks.add(builder.build());
					}
					this.items = tracks;
				}
				this.timestamp = System.currentTimeMillis();
				this.state = BuildState.LOADED;
			}
			// Without files, build() skips the filling and builds from whatever items the public
			// field holds. A builder cancelled earlier always yields null.
			return this.state == BuildState.CANCELLED ? null : new Playlist(this);
		}

		public void cancel() {
			this.state = BuildState.CANCELLED;
		}

		public boolean isCancelled() {
			return this.state == BuildState.CANCELLED;
		}
	}
}
