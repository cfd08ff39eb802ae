/*
 * Uses the service's map for the file when it holds one, otherwise reads the file, and starts an
 * empty map when the file doesn't exist yet. The three setters run before write, so the saved
 * index holds the new name, flag and state.
 */
package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Marks KEY as downloaded (file PATH) in a cache index other than the service's current one, and saves
// it. Broadcasts SAVED (KEY, PATH, echoing AUTOPLAY and AUTOPLAY_INTENT) or ERROR (KEY). Started in the foreground.
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Its notification id is one above the saver's, so the two don't share one notification.
		startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		String fileName = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				}
			}
			// Only the file's name is stored; getFilePath joins it to the cache folder later.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, fileName);
			result = "SAVED";
		} catch (IOException e) {
		}
		Intent i = new Intent("com.mivorio.dev516441.app480089.AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so receivers get KEY, PATH and the AUTOPLAY extras
		// back.
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		stopForeground(true);
	}
}
