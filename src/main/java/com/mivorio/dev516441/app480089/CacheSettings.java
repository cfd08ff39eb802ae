package com.mivorio.dev516441.app480089;

import android.os.Environment;

import java.io.File;

public class CacheSettings {
	// The cache works while its storage is usable: external storage mounted, or the app's own files folder writable
	static boolean isEnabled() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return true;
		// Example: a base of .../files/audio_cache checks .../files. Before AudioCacheMap.init,
		// the base is empty, there is no parent, and the result is false.
		File parent = new File(AudioCacheMap.getBaseDirectory()).getParentFile();
		return parent != null && parent.canWrite();
	}

	static boolean isCacheEnabled() {
		return isEnabled();
	}

	// Items left QUEUED may be downloaded when the cache is usable
	static boolean isAutoDownloadEnabled() {
		return isEnabled();
	}
}
