package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a .dat cache index from the app's private files into AudioCacheService's caches, then broadcasts
// LOADED, FILE_NOT_FOUND or ERROR (with FILENAME and the echoed MERGE_AND_DELETE).
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			// Only FileNotFoundException maps to FILE_NOT_FOUND; any other read failure, including
			// an unknown version or state name, is ERROR.
			AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent i = new Intent("com.mivorio.dev516441.app480089.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		// The flag is echoed unchanged (false when absent) so the receiver can decide what to do
		// with the loaded map.
		i.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
