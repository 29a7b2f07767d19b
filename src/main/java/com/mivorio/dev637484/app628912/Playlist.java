package com.mivorio.dev637484.app628912;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen plays, with a current index, a play order and the shuffle and repeat
 * modes. Indices (rows, menu item ids) always refer to the natural order of the items; the
 * shuffle order only changes where {@link #advance(AdvanceReason)} and {@link #previous()} go.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Where a playlist was made. */
	public enum PlaylistSource {
		/** Built by the screen from its track arrays. */
		AUTOMATIC
	}

	/** Why the playlist moves on to another track. */
	public enum AdvanceReason {
		/** The user asked for the next track: a repeated single track does not hold it back. */
		MANUAL,
		/** The current track played to its end. */
		TRACK_COMPLETED
	}

	private static Random random;

	public String id;
	public String title;
	/** Asset files are opened as assetFolder + "/" + uri (or uri alone when this is empty). */
	public String assetFolder;
	public PlaylistSource source;
	public String activityClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player's state while this playlist is the one it holds; never null. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	// Descriptive fields that the playlist managers carry over into an expanded playlist.
	public String annotation, author, category, creator, description, flags, genre, hint, image,
			imageUrl, info, kind, language, link, locale, modified, sourceName, sourceUrl, tag, url,
			version;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** Item indices in shuffled play order. */
	private int[] order = new int[0];

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Makes sure the shared state used by all playlists (the shuffle random generator) exists.
	 */
	public static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * @return Whether some track of the arrays must be expanded (fetched) before the playlist is
	 *         known, so the screen goes through its playlist manager.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (PlaylistExpander.parseType(types[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return this.items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < this.items.size();
	}

	/**
	 * @return The item at index, or null for an invalid index.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	/**
	 * @return The uri of the item at index, or null for an invalid index.
	 */
	public String getUri(int index) {
		return isValidIndex(index) ? this.items.get(index).uri : null;
	}

	/**
	 * @return The current index, -1 when no track is current.
	 */
	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(this.currentIndex);
	}

	/**
	 * Makes index current; -1 clears it, another invalid index is ignored.
	 */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			this.currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == this.currentIndex;
	}

	/**
	 * @return The index of the first item that is the same track as item, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return The index of the first item with this uri, or -1.
	 */
	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < this.items.size(); i++) {
				if (uri.equals(this.items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * @return Whether other is this very playlist object.
	 */
	public boolean matches(Object other) {
		return this == other;
	}

	/**
	 * @return Whether other is the same playlist (the same id), possibly another instance of it.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (other == this || (this.id != null && this.id.equals(other.id)));
	}

	/**
	 * @return Whether other is the same playlist with the same tracks in the same play order,
	 *         so it needs no shuffle of its own to follow this one.
	 */
	public boolean isIdentical(Playlist other) {
		if (other == this) {
			return true;
		}
		if (!isSamePlaylist(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < this.items.size(); i++) {
			if (!this.items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return Arrays.equals(playOrder(), other.playOrder());
	}

	/**
	 * Makes a new random play order. The current track comes first, so playing goes on from it.
	 */
	public void shuffle() {
		ensureInitialized();
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < this.items.size(); i++) {
			if (i != this.currentIndex) {
				indices.add(i);
			}
		}
		synchronized (Playlist.class) {
			Collections.shuffle(indices, random);
		}
		if (isValidIndex(this.currentIndex)) {
			indices.add(0, this.currentIndex);
		}
		int[] newOrder = new int[indices.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = indices.get(i);
		}
		this.order = newOrder;
	}

	/**
	 * Moves to the next track of the play order. With no current track it goes to the first.
	 * At the end it wraps when all tracks repeat; otherwise a completed track ends the playlist
	 * (no current track) and a manual step stays on the last track. A completed track is played
	 * again when one track repeats.
	 */
	public void advance(AdvanceReason reason) {
		int[] sequence = playOrder();
		if (sequence.length == 0) {
			this.currentIndex = -1;
			return;
		}
		if (reason != AdvanceReason.MANUAL && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
			return;
		}
		int position = positionOf(sequence, this.currentIndex);
		if (position == -1) {
			this.currentIndex = sequence[0];
		} else if (position + 1 < sequence.length) {
			this.currentIndex = sequence[position + 1];
		} else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
			this.currentIndex = sequence[0];
		} else if (reason != AdvanceReason.MANUAL) {
			this.currentIndex = -1;
		}
	}

	/**
	 * Moves to the previous track of the play order. With no current track it goes to the first;
	 * on the first it wraps to the last when all tracks repeat and stays otherwise.
	 */
	public void previous() {
		int[] sequence = playOrder();
		if (sequence.length == 0) {
			this.currentIndex = -1;
			return;
		}
		int position = positionOf(sequence, this.currentIndex);
		if (position == -1) {
			this.currentIndex = sequence[0];
		} else if (position > 0) {
			this.currentIndex = sequence[position - 1];
		} else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
			this.currentIndex = sequence[sequence.length - 1];
		}
	}

	/**
	 * @return The item indices in the order they play: the shuffle order while shuffling (made
	 *         here when the playlist holds none for its items), the natural order otherwise.
	 */
	private int[] playOrder() {
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			if (this.order.length != this.items.size()) {
				shuffle();
			}
			return this.order;
		}
		int[] sequence = new int[this.items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	private static int positionOf(int[] sequence, int index) {
		for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private String[] getMetadata() {
		return new String[] { annotation, author, category, creator, description, flags, genre, hint,
				image, imageUrl, info, kind, language, link, locale, modified, sourceName, sourceUrl, tag,
				url, version };
	}

	private void setMetadata(String[] m) {
		annotation = m[0]; author = m[1]; category = m[2]; creator = m[3]; description = m[4];
		flags = m[5]; genre = m[6]; hint = m[7]; image = m[8]; imageUrl = m[9]; info = m[10];
		kind = m[11]; language = m[12]; link = m[13]; locale = m[14]; modified = m[15];
		sourceName = m[16]; sourceUrl = m[17]; tag = m[18]; url = m[19]; version = m[20];
	}

	private static final String[] METADATA_NAMES = { "annotation", "author", "category", "creator",
			"description", "flags", "genre", "hint", "image", "imageUrl", "info", "kind", "language",
			"link", "locale", "modified", "sourceName", "sourceUrl", "tag", "url", "version" };

	/**
	 * Builds a playlist from track arrays: index i of the four arrays is track i. Screens use
	 * {@link #addTracks} on the main thread; playlist managers use {@link #expand} on their worker
	 * thread, which also fetches remote playlists and replaces them with the tracks they list.
	 */
	public static class PlaylistExpander {

		private enum State {
			PENDING, RUNNING, DONE
		}

		/** The playlist's key, "folder/name"; it becomes the playlist's id and asset folder. */
		public String key;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		public String annotation, author, category, creator, description, flags, genre, hint, image,
				imageUrl, info, kind, language, link, locale, modified, sourceName, sourceUrl, tag, url,
				version;

		private final String title;
		private final String baseUrl;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
			this.title = null;
			this.baseUrl = PodcastPreferences.getMediaBaseUrl(context);
		}

		public PlaylistExpander(String id, String title) {
			this.key = id;
			this.title = title;
			this.baseUrl = PodcastPreferences.getMediaBaseUrl(MivorioApplication.appContext);
		}

		/**
		 * Adds the tracks of the four string arrays as they are, without fetching anything.
		 *
		 * @return This expander.
		 */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			add(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId), false);
			return this;
		}

		/**
		 * Adds the tracks of the arrays, fetching each remote playlist entry and adding the tracks
		 * it lists instead. Stops early when cancelled; a failed fetch makes {@link #build()}
		 * return null.
		 *
		 * @return This expander.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.state = State.RUNNING;
			try {
				add(files, titles, descriptions, trackTypes, true);
			} finally {
				this.state = State.DONE;
			}
			return this;
		}

		/**
		 * @return The playlist, or null when the expansion was cancelled or failed.
		 */
		public Playlist build() {
			if (this.cancelled || this.failed) {
				return null;
			}
			String name = this.title;
			String folder = "";
			if (this.key != null) {
				int slash = this.key.lastIndexOf('/');
				folder = slash > 0 ? this.key.substring(0, slash) : "";
				if (name == null) {
					name = this.key.substring(slash + 1);
				}
			}
			Playlist playlist = new Playlist(this.key, name != null ? name : "");
			playlist.assetFolder = folder;
			playlist.source = this.source;
			playlist.activityClassName = this.activityClassName;
			playlist.shuffleMode = this.shuffleMode != null ? this.shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.repeatMode = this.repeatMode != null ? this.repeatMode : RepeatMode.OFF;
			playlist.setMetadata(new String[] { annotation, author, category, creator, description, flags,
					genre, hint, image, imageUrl, info, kind, language, link, locale, modified, sourceName,
					sourceUrl, tag, url, version });
			playlist.items.addAll(this.items);
			return playlist;
		}

		/**
		 * Stops a running expansion; callable from any thread.
		 */
		public void cancel() {
			this.cancelled = true;
		}

		public boolean isCancelled() {
			return this.cancelled;
		}

		/** @return Whether the expansion has not started yet. */
		public boolean isPending() {
			return this.state == State.PENDING;
		}

		public boolean isRunning() {
			return this.state == State.RUNNING;
		}

		static AudioItem.TrackType parseType(String name) {
			return AudioItem.TrackType.valueOf(name.trim());
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] trackTypes, boolean fetch) {
			for (int i = 0; i < files.length && !this.cancelled && !this.failed; i++) {
				AudioItem.TrackType type = parseType(trackTypes[i]);
				String uri = resolve(files[i], type);
				String trackTitle = i < titles.length ? titles[i] : "";
				String trackDescription = i < descriptions.length ? descriptions[i] : "";
				if (fetch && type.isExpandable()) {
					try {
						addListed(uri, trackDescription);
					} catch (IOException e) {
						e.printStackTrace();
						this.failed = true;
					}
				} else {
					this.items.add(new AudioItem(uri, trackTitle, trackDescription, type));
				}
			}
		}

		/**
		 * Asset entries are relative to the asset folder; other relative entries are relative to
		 * the media server address setting.
		 */
		private String resolve(String file, AudioItem.TrackType type) {
			if (type == AudioItem.TrackType.ASSET || file.contains("://")) {
				return file;
			}
			return this.baseUrl + (file.startsWith("/") ? file.substring(1) : file);
		}

		/**
		 * Fetches an M3U or PLS playlist and adds each remote file it lists.
		 */
		private void addListed(String playlistUri, String trackDescription) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(playlistUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			List<String[]> entries = new ArrayList<String[]>();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUri);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				String pendingTitle = null;
				List<String> plsTitles = new ArrayList<String>();
				while ((line = reader.readLine()) != null && !this.cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.matches("(?i)File\\d+=.*")) {
						entries.add(new String[] { line.substring(line.indexOf('=') + 1).trim(), null });
					} else if (line.matches("(?i)Title\\d+=.*")) {
						plsTitles.add(line.substring(line.indexOf('=') + 1).trim());
					} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
						entries.add(new String[] { line, pendingTitle });
						pendingTitle = null;
					}
				}
				for (int i = 0; i < plsTitles.size() && i < entries.size(); i++) {
					entries.get(i)[1] = plsTitles.get(i);
				}
			} finally {
				connection.disconnect();
			}
			for (String[] entry : entries) {
				String uri = new URL(new URL(playlistUri), entry[0]).toString();
				String entryTitle = entry[1] != null ? entry[1] : uri.substring(uri.lastIndexOf('/') + 1);
				this.items.add(new AudioItem(uri, entryTitle, trackDescription, AudioItem.TrackType.REMOTE));
			}
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private files. The cancel flag
	 * ({@code mode = FileMode.CANCEL}) may be set from another thread while a job runs.
	 */
	public static class PlaylistFile {

		public enum FileMode {
			IDLE, READ, WRITE, DONE, FAILED, CANCEL
		}

		public volatile FileMode mode = FileMode.IDLE;

		/** Modification time of the opened or written file, in ms since the epoch. */
		public long lastModified;

		private final Playlist playlist;
		private File file;

		/** For loading. */
		public PlaylistFile() {
			this(null);
		}

		/** For saving playlist. */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return this.mode == FileMode.CANCEL;
		}

		public boolean hasFailed() {
			return this.mode == FileMode.FAILED;
		}

		public boolean isReading() {
			return this.mode == FileMode.READ;
		}

		public boolean isWriting() {
			return this.mode == FileMode.WRITE;
		}

		/** Moves to newMode unless cancelled. */
		private synchronized boolean setMode(FileMode newMode) {
			if (this.mode == FileMode.CANCEL) {
				return false;
			}
			this.mode = newMode;
			return true;
		}

		/**
		 * Opens the file for {@link #read(Context)} and sets {@link #lastModified}. A file that is
		 * there but cannot be read leaves this file failed.
		 *
		 * @throws FileNotFoundException When there is no such file.
		 */
		public void open(Context context, String filename) throws IOException {
			if (!setMode(FileMode.READ)) {
				return;
			}
			File found = context.getFileStreamPath(filename);
			if (!found.exists()) {
				setMode(FileMode.FAILED);
				throw new FileNotFoundException(found.getPath());
			}
			if (!found.isFile() || !found.canRead()) {
				setMode(FileMode.FAILED);
				return;
			}
			this.file = found;
			this.lastModified = found.lastModified();
		}

		/**
		 * @return The playlist in the opened file, or null when cancelled.
		 * @throws IOException When the file cannot be read or is no playlist.
		 */
		public Playlist read(Context context) throws IOException {
			if (this.file == null) {
				throw new IOException("No playlist file opened");
			}
			InputStream in = new FileInputStream(this.file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled()) {
						return null;
					}
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			try {
				Playlist result = fromJson(new JSONObject(bytes.toString("UTF-8")));
				return setMode(FileMode.DONE) ? result : null;
			} catch (JSONException | IllegalArgumentException e) {
				setMode(FileMode.FAILED);
				throw new IOException("Not a playlist file: " + this.file, e);
			}
		}

		/**
		 * Writes the playlist given to the constructor to the file, replacing it only once the
		 * whole playlist is written.
		 *
		 * @throws InterruptedIOException When cancelled; the old file is then kept.
		 */
		public void write(Context context, String filename) throws IOException {
			if (!setMode(FileMode.WRITE)) {
				throw new InterruptedIOException("Saving cancelled");
			}
			File target = context.getFileStreamPath(filename);
			File temp = new File(target.getPath() + ".tmp");
			try {
				byte[] data;
				try {
					data = toJson(this.playlist).toString().getBytes("UTF-8");
				} catch (JSONException e) {
					throw new IOException("Cannot write playlist " + this.playlist.id, e);
				}
				OutputStream out = new FileOutputStream(temp);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				if (isCancelled()) {
					throw new InterruptedIOException("Saving cancelled");
				}
				if (!temp.renameTo(target)) {
					throw new IOException("Cannot replace " + target);
				}
			} catch (IOException e) {
				temp.delete();
				setMode(FileMode.FAILED);
				throw e;
			}
			this.lastModified = target.lastModified();
			setMode(FileMode.DONE);
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("assetFolder", playlist.assetFolder);
			json.put("source", playlist.source != null ? playlist.source.name() : null);
			json.put("activityClassName", playlist.activityClassName);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			String[] metadata = playlist.getMetadata();
			for (int i = 0; i < METADATA_NAMES.length; i++) {
				json.put(METADATA_NAMES[i], metadata[i]);
			}
			JSONArray order = new JSONArray();
			for (int index : playlist.order) {
				order.put(index);
			}
			json.put("order", order);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("type", item.type.name());
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				items.put(track);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist(optString(json, "id"), json.optString("title", ""));
			playlist.assetFolder = json.optString("assetFolder", "");
			playlist.source = json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source"));
			playlist.activityClassName = json.isNull("activityClassName") ? null : json.getString("activityClassName");
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			String[] metadata = new String[METADATA_NAMES.length];
			for (int i = 0; i < METADATA_NAMES.length; i++) {
				metadata[i] = json.isNull(METADATA_NAMES[i]) ? null : json.getString(METADATA_NAMES[i]);
			}
			playlist.setMetadata(metadata);
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject track = items.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("uri"), optString(track, "title"),
						optString(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
				item.artist = optString(track, "artist");
				item.album = optString(track, "album");
				item.year = optString(track, "year");
				playlist.items.add(item);
			}
			JSONArray order = json.optJSONArray("order");
			if (order != null && order.length() == playlist.items.size()) {
				int[] saved = new int[order.length()];
				for (int i = 0; i < saved.length; i++) {
					saved[i] = order.getInt(i);
					if (!playlist.isValidIndex(saved[i])) {
						throw new JSONException("Bad play order");
					}
				}
				playlist.order = saved;
			}
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}

		private static String optString(JSONObject json, String name) {
			return json.isNull(name) ? null : json.optString(name);
		}
	}
}
