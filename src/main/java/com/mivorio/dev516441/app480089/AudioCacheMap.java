/*
 * Keeps the index in an access-ordered LinkedHashMap, whose removeEldestEntry evicts entries past
 * capacity, deletes each evicted item's downloaded file and tells deleteListener. The setters
 * create entries on demand through obtain and report changes to statusListener outside the lock.
 * getStatus and getItem give NONE or an empty item for unknown keys. read and write share one
 * binary layout: a version int, a count, then per item the key, file name, downloaded flag, state
 * name and progress. Until init runs, baseDirectory is empty, so file paths come out as "/" plus
 * the name.
 */
package com.mivorio.dev516441.app480089;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The audio cache index: track URL -> CacheItem, least recently used first. Over capacity the eldest
// entry is dropped and its file deleted. Saved as a .dat file in the app's private files.
public class AudioCacheMap {
	interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * A zero-capacity map: each put is evicted at once, so it stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/**
	 * Written first in every index file; read rejects any other value.
	 */
	private static final int VERSION = 1;
	/**
	 * Static, so every map shares one folder.
	 */
	private static String baseDirectory = "";

	DeleteListener deleteListener;
	/**
	 * Told of each setStatus, and of each setDownloaded that changes the flag.
	 */
	CacheRequest.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// Access order (the third argument, true) makes get and put move an entry to the end, so
		// the eldest entry is the least recently used one.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each put; with capacity 2, a third key pushes the size to 3 and the
				// eldest entry is dropped.
				if (size() <= capacity)
					return false;
				CacheItem item = eldest.getValue();
				// Only a downloaded item with a file name has a file to delete; any other item is
				// just dropped from the index.
				if (item.downloaded && item.fileName.length() > 0) {
					String path = baseDirectory + "/" + item.fileName;
					// A missing file counts as deleted, so success is false only when delete
					// fails.
					boolean success = !new File(path).exists() || new File(path).delete();
					if (AudioCacheMap.this.deleteListener != null)
						AudioCacheMap.this.deleteListener.onDeleted(item.key, path, success);
				}
				return true;
			}
		};
	}

	// Sets where the audio files go: the app's external music folder, else its private files
	static void init(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		if (dir == null)
			dir = context.getFilesDir();
		baseDirectory = new File(dir, "audio_cache").getAbsolutePath();
	}

	static String getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * Callers hold the lock; adding a new item may evict the eldest through removeEldestEntry.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	private void notifyStatus(String key, CacheItem.CacheState state) {
		// The field is read once so it can't turn null between the check and the call.
		CacheRequest.StatusListener l = statusListener;
		if (l != null)
			l.setItemStatus(key, state);
	}

	final void merge(AudioCacheMap other) {
		List<CacheItem> list;
		// The other map is read under its own lock and this one is written under its own, so the
		// two locks are never held together; the same CacheItem objects end up in both maps, and
		// an existing key takes the other map's item.
		synchronized (other) {
			list = new ArrayList<>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : list)
				items.put(item.key, item);
		}
	}

	final synchronized boolean hasItem(String key) {
		// containsKey doesn't count as an access, so this leaves the LRU order alone, unlike the
		// get in isStored and getStatus.
		return key != null && items.containsKey(key);
	}

	final synchronized boolean isStored(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.downloaded && item.fileName.length() > 0;
	}

	final void setStatus(String key, CacheItem.CacheState state) {
		// Empty or null keys are ignored; an unknown key gets a new item, which counts as its
		// latest use.
		if (key == null || key.length() == 0)
			return;
		synchronized (this) {
			obtain(key).state = state;
		}
		notifyStatus(key, state);
	}

	final synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	final void setDownloaded(String key, boolean downloaded) {
		if (key == null || key.length() == 0)
			return;
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = obtain(key);
			// An unchanged flag returns without notifying; a change reports the item's current
			// state.
			if (item.downloaded == downloaded)
				return;
			item.downloaded = downloaded;
			state = item.state;
		}
		notifyStatus(key, state);
	}

	final synchronized void setProgress(String key, int progress) {
		if (key != null && key.length() > 0)
			obtain(key).progress = progress;
	}

	final void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
		// Two separately locked steps, so another thread may see the new progress before the new
		// state.
		setProgress(key, progress);
		setStatus(key, state);
	}

	final synchronized void setFileName(String key, String name) {
		if (key != null && key.length() > 0)
			obtain(key).fileName = name != null ? name : "";
	}

	// The local path of a key's file; a bare file name (no key) gives its path in the cache folder
	final synchronized String getFilePath(String key) {
		if (key == null || key.length() == 0)
			return "";
		CacheItem item = items.get(key);
		if (item != null)
			return item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
		// For a key not in the map, only a value without '/' counts as a bare file name: "a.mp3"
		// gives the folder plus "/a.mp3", while a URL gives "".
		return key.indexOf('/') < 0 ? getDirectory() + "/" + key : "";
	}

	final synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// Unknown keys get a fresh empty item that isn't stored, so changing it doesn't touch the
		// index.
		return item != null ? item : CacheItem.empty();
	}

	final synchronized String getItemName(String key) {
		return getItem(key).fileName;
	}

	final String getDirectory() {
		return baseDirectory;
	}

	// A local name unique to the URL, keeping its last segment (and so its extension)
	final String createFileName(String fromUri) {
		String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
		int end = name.indexOf('?');
		if (end >= 0)
			name = name.substring(0, end);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(fromUri.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
	}

	// Reads the index file fileName from the app's private files
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		// Entries are put in file order, so the first one written becomes the eldest; a file with
		// more entries than defaultCapacity evicts the earliest, deleting their files.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		DataInputStream in = new DataInputStream(new FileInputStream(context.getFileStreamPath(fileName)));
		try {
			if (in.readInt() != VERSION)
				throw new IOException("Unknown cache file version");
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = new CacheItem(in.readUTF());
				item.fileName = in.readUTF();
				item.downloaded = in.readBoolean();
				// valueOf throws IllegalArgumentException for an unknown state name, which is
				// rethrown below as an IOException.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(item.key, item);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		return map;
	}

	// Writes the index to the app's private file fileName (through a temporary file)
	final void write(Context context, String fileName) throws IOException {
		File file = context.getFileStreamPath(fileName);
		File tmp = context.getFileStreamPath(fileName + ".tmp");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
		try {
			// The lock keeps setters from changing the map during the loop; iterating values()
			// leaves the access order as it is.
			synchronized (this) {
				out.writeInt(VERSION);
				out.writeInt(items.size());
				for (CacheItem item : items.values()) {
					out.writeUTF(item.key);
					out.writeUTF(item.fileName);
					out.writeBoolean(item.downloaded);
					out.writeUTF(item.state.name());
					out.writeInt(item.progress);
				}
			}
		} finally {
			out.close();
		}
		// A write that throws never reaches the rename, so the previous index stays in place.
		if (!tmp.renameTo(file))
			throw new IOException("Unable to write " + file);
	}
}
