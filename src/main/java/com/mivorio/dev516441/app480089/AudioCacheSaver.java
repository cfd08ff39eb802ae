package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the cache map AudioCacheService keeps for FILENAME to that file in the app's private files,
// then broadcasts SAVED or ERROR with FILENAME. Started in the foreground.
public class AudioCacheSaver extends IntentService {
	/**
	 * AudioCacheUpdater uses NOTIFICATION_ID + 1 so the two services' notifications don't replace
	 * each other.
	 */
	static final int NOTIFICATION_ID = 0x5AFE;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Only a map the service currently holds is written. Without one the result is ERROR and
		// the file is untouched.
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
			}
		}
		Intent i = new Intent("com.mivorio.dev516441.app480089.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		stopForeground(true);
	}
}
