/*
 * Keeps a station's tracks and the current index, where -1 means no track. previous() and next()
 * move through playing order: list order, or under SHUFFLE a random permutation of indexes that is
 * made lazily and remade whenever the track count changes. PlaylistExpander gathers tracks from
 * string arrays, fetching .pls and .m3u live-stream lists and replacing them with the streams they
 * name; its build() turns the result into a Playlist. PlaylistLoader writes a playlist to a
 * private JSON file and reads it back, and readAll() serves both classes.
 */
package com.mivorio.dev516441.app480089;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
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
import java.util.TreeMap;

/*
 * A station's list of tracks, with its current track, order and repeat mode.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	public String id;
	public String name;
	public String folder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * The playback state is set elsewhere; PlaylistAdapter reads it to choose between offering
	 * pause/stop and offering play.
	 */
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	private List<Integer> order; // shuffled positions, made when first needed

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Any index out of range, including any index on an empty list, clears the current track
		// to -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equalsIgnoreCase(uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? "" : item.uri;
	}

	public void previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		int pos = position() - 1;
		if (pos < 0) {
			// At the start of playing order, ALL_TRACKS wraps to the last position and other modes
			// stay on the first. With 3 tracks at position 0, OFF gives position 0 and ALL_TRACKS
			// gives 2. Starting from no track (-1) also lands here.
			pos = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = indexAt(pos);
	}

	/*
	 * Moves to the next track in playing order: wraps for ALL_TRACKS, and goes to -1 (no track)
	 * past the end otherwise.
	 */
	public void next(AdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		// From no track (-1) this is position 0, so next() starts at the beginning of playing
		// order.
		int pos = position() + 1;
		if (pos >= items.size()) {
			// Past the end, ALL_TRACKS wraps to position 0 and every other mode, ONE_TRACK
			// included, stops at -1. With 3 tracks at position 2, OFF leaves no current track.
			pos = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		}
		currentIndex = pos == -1 ? -1 : indexAt(pos);
	}

	// position of the current track in playing order
	private int position() {
		// In list order the index is the position. -1 is returned as is, so previous() and next()
		// treat "no track" the same way in both modes.
		if (shuffleMode != ShuffleMode.SHUFFLE || currentIndex == -1) {
			return currentIndex;
		}
		return shuffledOrder().indexOf(currentIndex);
	}

	private int indexAt(int pos) {
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder().get(pos) : pos;
	}

	private List<Integer> shuffledOrder() {
		// When the list size has changed, a new permutation of 0..size-1 is drawn, and the
		// previous shuffle order is lost.
		if (order == null || order.size() != items.size()) {
			order = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) {
				order.add(i);
			}
			Collections.shuffle(order);
		}
		return order;
	}

	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * Compares id, name, folder, source, modes, current index and tracks (by AudioItem.equals),
	 * but not playback state or shuffle order.
	 */
	public boolean matches(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) o;
		return isSamePlaylist(other) && TextUtils.equals(name, other.name) && TextUtils.equals(folder, other.folder)
			&& source == other.source && shuffleMode == other.shuffleMode && repeatMode == other.repeatMode
			&& currentIndex == other.currentIndex && items.equals(other.items);
	}

	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Walks the two parallel arrays up to the length of the shorter one. A type name outside
		// AudioItem.TrackType makes valueOf throw IllegalArgumentException.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (isExpandable(AudioItem.TrackType.valueOf(types[i]), files[i])) {
				return true;
			}
		}
		return false;
	}

	private static boolean isExpandable(AudioItem.TrackType type, String file) {
		String lower = file.toLowerCase();
		// Only live-stream types qualify, and the extension test ignores case: a live "LIST.M3U"
		// counts, but a non-live ".pls" does not.
		return type.isLiveStream() && (lower.endsWith(".pls") || lower.endsWith(".m3u"));
	}

	public static void init() {
	}

	/*
	 * Builds a playlist: from string-array resources (activities), or from a playlist's
	 * string arrays whose .pls/.m3u live streams are fetched and replaced by the streams they list
	 * (PlaylistManagers).
	 */
	public static class PlaylistExpander {
		public String path; // becomes the playlist's id and folder
		public String ownerClassName; // becomes the playlist's name
		public String folder;
		public PlaylistSource source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;

		private String id;
		private String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * The state is volatile so that a cancel() from another thread is seen by the checks in
		 * the expand() loop.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * The context is not used, and id and name stay null, so build() relies on path and
		 * ownerClassName.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			// Each of the other three arrays needs at least as many entries as files. Nothing is
			// fetched, so the state goes straight to FINISHED.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", AudioItem.TrackType.valueOf(types[i])));
			}
			state = PlaylistLoader.LoaderState.FINISHED;
			return this;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				// Cancellation is checked only between entries, so a fetch that is already under
				// way completes first.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
					if (!Playlist.isExpandable(type, files[i])) {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", type));
						continue;
					}
					String body = fetch(files[i]);
					if (files[i].toLowerCase().endsWith(".pls")) {
						TreeMap<Integer, String> streams = new TreeMap<Integer, String>();
						TreeMap<Integer, String> names = new TreeMap<Integer, String>();
						for (String line : body.split("\r?\n")) {
							int eq = line.indexOf('=');
							// Keys are lowercased before matching: "Title3=Jazz" gives key
							// "title3", number 3 and value "Jazz". Lines without '=' give an empty
							// key and are skipped.
							String key = eq < 0 ? "" : line.substring(0, eq).trim().toLowerCase();
							if (key.matches("(file|title)\\d+")) {
								boolean isFile = key.startsWith("file");
								Integer n = Integer.valueOf(key.substring(isFile ? 4 : 5));
								(isFile ? streams : names).put(n, line.substring(eq + 1).trim());
							}
						}
						// The TreeMap keeps streams in numeric order, so File10 comes after File2.
						// A missing or empty TitleN falls back to the resource title.
						for (Integer n : streams.keySet()) {
							String title = TextUtils.isEmpty(names.get(n)) ? titles[i] : names.get(n);
							items.add(new AudioItem(streams.get(n), title, descriptions[i], "", "", "", type));
						}
					} else {
						for (String line : body.split("\r?\n")) {
							line = line.trim();
							// Blank lines and lines starting with '#', such as #EXTINF, are
							// skipped; every other line is taken as a stream address and gets the
							// resource title.
							if (line.length() > 0 && !line.startsWith("#")) {
								items.add(new AudioItem(line, titles[i], descriptions[i], "", "", "", type));
							}
						}
					}
				}
				// After a cancel the state stays CANCELLED, which build() treats as no result.
				if (!isCancelled()) {
					state = PlaylistLoader.LoaderState.FINISHED;
				}
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				if (!isCancelled()) {
					state = PlaylistLoader.LoaderState.FAILED;
				}
			}
			return this;
		}

		/**
		 * Both timeouts are 15 s, and any status other than 200 throws. The connection is closed
		 * once the body has been read or the request has failed.
		 */
		private static String fetch(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				return readAll(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		}

		/*
		 * @return the playlist, or null when expanding failed or was cancelled
		 */
		public Playlist build() {
			// Only FAILED and CANCELLED give null; PENDING and RUNNING still build, using whatever
			// items exist so far.
			if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist();
			// When path is set, it overrides the constructor's id and also serves as the folder
			// when folder is unset.
			playlist.id = path != null ? path : id;
			playlist.name = ownerClassName != null ? ownerClassName : name;
			playlist.folder = folder != null ? folder : path;
			playlist.source = source;
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/*
	 * Saves a playlist to, and loads one from, a JSON file in the app's private files.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * The state is public and volatile, so another thread can set CANCELLED to make load()
		 * drop its result.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp; // when the playlist was saved

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Every key except id, name, folder and source is required, and each track needs all seven
		 * strings. A missing key or an unknown enum name sets FAILED and throws an IOException
		 * naming the file.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			InputStream in = null;
			try {
				in = context.openFileInput(fileName);
				JSONObject json = new JSONObject(readAll(in));
				timestamp = json.getLong("timestamp");
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", null);
				if (json.has("source")) {
					p.source = PlaylistSource.valueOf(json.getString("source"));
				}
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					p.items.add(new AudioItem(t.getString("uri"), t.getString("title"), t.getString("description"),
						t.getString("artist"), t.getString("album"), t.getString("year"),
						AudioItem.TrackType.valueOf(t.getString("type"))));
				}
				p.currentIndex = json.getInt("currentIndex");
				// A cancel that arrives during parsing leaves the earlier playlist and the
				// CANCELLED state in place.
				if (isCancelled()) {
					return;
				}
				playlist = p;
				state = LoaderState.FINISHED;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist file " + fileName, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		/**
		 * Needs a playlist given to the constructor. The timestamp is set while the JSON is built,
		 * before the file is written, and the file is replaced as a whole.
		 */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				// org.json drops a key whose value is put as null, so a null source is simply
				// absent and load() leaves it null.
				json.put("source", playlist.source == null ? null : playlist.source.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject t = new JSONObject();
					t.put("uri", item.uri);
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("artist", item.artist);
					t.put("album", item.album);
					t.put("year", item.year);
					t.put("type", item.type.name());
					tracks.put(t);
				}
				json.put("items", tracks);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist " + fileName, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/*
		 * @return the loaded (or given) playlist, null if none
		 */
		public Playlist readPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}

	/**
	 * Decodes the whole stream as UTF-8 in reads of 4096 chars and leaves closing the stream to
	 * the caller.
	 */
	static String readAll(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		char[] buffer = new char[4096];
		int n;
		while ((n = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, n);
		}
		return sb.toString();
	}
}
