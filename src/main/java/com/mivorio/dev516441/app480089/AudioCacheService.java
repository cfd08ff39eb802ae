/*
 * Runs an Android service that keeps an in-memory map of audio items for the currently selected
 * cache file, and drives separate loader, saver, updater and downloader services through intents.
 * Commands arrive through onStartCommand or the public methods, which start those helper services.
 * Their results come back as local broadcasts to the four inner receivers registered in onCreate;
 * the receivers update the current map, the pending-URL set and the active-download count, then
 * send this service's own broadcasts to the rest of the app. A static map keyed by cache file name
 * holds the maps that have been selected, loaded or saved, so switching back to a file reuses its
 * map and the saver can be sent just a name. One save and one load are tracked at a time by name,
 * and a non-empty pendingFileName is loaded once the tracked save ends, whatever its outcome.
 */
package com.mivorio.dev516441.app480089;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheRequest, so the item accessors and the download, cancel and delete methods below
 * all act on whichever AudioCacheMap is current. Once onDestroy has cleared cacheMap, those
 * methods fall back to empty or false results instead of touching a map.
 */
public class AudioCacheService extends Service implements CacheRequest {

    // Service commands
    public static final String ACTION_START = "com.mivorio.dev516441.app480089.AudioCache.action.START";
    /**
     * Commands handled in onStartCommand. ACTION_START and ACTION_SET_ITEM are matched there but
     * do no work, so sending either only starts the service; the others map to save, load,
     * download and delete.
     */
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev516441.app480089.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev516441.app480089.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev516441.app480089.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev516441.app480089.AudioCache.action.DELETE";

    // Extras
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev516441.app480089.extra.OVERWRITE";
    /**
     * EXTRA_FROM_URI and EXTRA_TO_PATH are also the keys this service puts on FileDownloader
     * intents, and they are read back from the downloader's broadcasts in FileDownloaderReceiver.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev516441.app480089.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev516441.app480089.extra.TO_PATH";
    /**
     * Set by mergeAndDelete on the loader intent and read back from loader broadcasts, where it
     * separates a merge load from a regular one.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev516441.app480089.extra.MERGE_AND_DELETE";
    /**
     * PendingIntent passed along with a download and fired by the receivers when a finished
     * download carries the AUTOPLAY flag.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT";

    // Broadcast actions
    public static final String BROADCAST_SAVED = "com.mivorio.dev516441.app480089.AudioCache.broadcast.SAVED";
    /**
     * Events this service sends through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in the same process see them.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev516441.app480089.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev516441.app480089.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev516441.app480089.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev516441.app480089.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev516441.app480089.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev516441.app480089.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev516441.app480089.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev516441.app480089.AudioCache.broadcast.STATUS_CHANGE";

    // Broadcast extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089.extra.FILENAME";
    /**
     * EXTRA_FILE holds a URL in status-change and error broadcasts, and is an empty string in the
     * generic error sent by broadcastError.
     */
    public static final String EXTRA_FILE = "com.mivorio.dev516441.app480089.extra.FILE";
    public static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE";

    /**
     * Notification channel id. The channel is created in onCreate on API 26 and later, and
     * getNotificationBuilder uses the id.
     */
    private static final String AUDIO_CACHE_CHANNEL = "audio_cache";

    /**
     * Extra listener that statusListener forwards each item status change to, after broadcasting
     * it. When null, changes are only broadcast.
     */
    private CacheRequest.StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Together with lastChangeTime this drives isDirty: the map needs saving when a change is
     * stamped later than the last reported save. This field is set only when the saver reports
     * SAVED for the tracked file.
     */
    private long lastSaveTime;
    /**
     * Stamped by every item status change, by a completed regular load and by a completed merge.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file whose map is in cacheMap; empty until a switch sets it. Download and
     * cancel intents carry it as AUDIO_CACHE_FILENAME, so downloader broadcasts can be matched
     * back to the file they were started for.
     */
    private String currentFileName = "";
    /**
     * File currently being saved, or empty. startSaver refuses a second save of the same name
     * while it is set, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * File currently being loaded by a regular load, or empty. startLoading refuses the same name
     * while it is set, and loader CANCELLED and ERROR broadcasts are reported only when they name
     * this file.
     */
    private String loadingFileName;
    /**
     * File to load once the tracked save finishes, is cancelled or fails. Empty means nothing is
     * waiting; it is cleared when a load of that name starts or completes.
     */
    private String pendingFileName = "";
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so each progress update edits the same builder and reposts the one
     * download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads holding the foreground notification. startForegroundNotification
     * increments it and the receivers decrement it; it is clamped at zero, and reaching zero saves
     * if dirty and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight. The set is null rather than empty when nothing is pending:
     * isPending checks for null, and every removal sets it to null once it empties.
     */
    private Set<String> pendingUrls;

    /**
     * Handles AudioCacheLoader results. A regular LOADED only takes effect when it names
     * currentFileName, while a merge LOADED folds the loaded map into the current one and deletes
     * the file. CANCELLED, ERROR and FILE_NOT_FOUND are reported only for the tracked load, except
     * FILE_NOT_FOUND for a merge load, which records the name as missing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED for a file that is no longer current is dropped, so a late load cannot
            // replace the map of a newer selection.
            if ("com.mivorio.dev516441.app480089.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    if (!mergeAndDelete) {
                        // Regular load
                        if (filename.equals(currentFileName)) {
                            // Use the just loaded file
                            switchCache(filename, true);
                            if (filename.equals(pendingFileName))
                                pendingFileName = "";
                            // Stamping the change time makes isDirty true, so the next
                            // saveIfChanged writes the freshly switched map back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFileName lets startLoading request this file again
                            // later, because startLoading skips a name equal to loadingFileName.
                            loadingFileName = "";
                        }
                    } else {
                        // Merge and delete
                        boolean merged = false;
                        // A merge never targets the current file. If no map is registered under
                        // the loaded name, the broadcast is ignored and the file stays on disk.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    // The loaded map takes over this service's delete and status
                                    // listeners, since it is about to become the current map.
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap && cacheMap != null)
                                        map.merge(cacheMap);
                                    // After map.merge(cacheMap), the loaded map replaces cacheMap
                                    // and is stored under currentFileName, not under its own name,
                                    // so later saves write the merged result to the current file.
                                    cacheMap = map;
                                    putCache(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a background task, and
                                // the delete result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // Do nothing on callback;
                                        }
                                    }).execute(path);
                                }
                                // Flagging the name as not found makes mergeAndDelete skip it on
                                // later calls, and removing it from caches drops the map that has
                                // just been absorbed.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (caches != null)
                                        caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // LOADED is broadcast with the merged file's name rather than
                        // currentFileName.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app480089.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the tracked load is reported; a cancel for any other name is ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev516441.app480089.AudioCacheLoader.broadcast.ERROR".equals(action)
                    || "com.mivorio.dev516441.app480089.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load, FILE_NOT_FOUND only records the name so mergeAndDelete stops
                // asking for it, and ERROR is dropped without a broadcast. For a regular load,
                // either action becomes a generic BROADCAST_ERROR, but only for the tracked file.
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if ("com.mivorio.dev516441.app480089.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) && mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the tracked savingFileName. SAVED, CANCELLED and ERROR
     * each clear the tracked save and then start the pending load, so a waiting load runs after
     * the save whatever its outcome. Only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Makes isDirty false until a later change. For example, a change at 5000 ms
                    // followed by a save reported at 6000 ms gives 5000 > 6000, which is false, so
                    // the map counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    // startLoading clears pendingFileName itself when the names match, but it
                    // returns early if that file is already loading. The explicit clear after it
                    // covers that case.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // Load pending
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev516441.app480089.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // Load pending
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev516441.app480089.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // Load pending
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader broadcasts. Each broadcast carries the AUDIO_CACHE_FILENAME the
     * download was started under, and the download counts as current when that name equals
     * currentFileName. A download tagged for another file is still handled when the current map
     * holds its URL. DOWNLOADED, CANCELLED and ERROR release one active-download count only when
     * the download is current or its URL is still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.AUDIO_CACHE_FILENAME");
            boolean current = false;
            if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
                current = true;
            }
            if ("com.mivorio.dev516441.app480089.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // A download tagged for another file is still tracked when the current map
                    // knows the URL, which covers a file switch while the download was running.
                    if (current || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // download() has already added the URL to pendingUrls; the set keeps a
                        // single entry, so adding it again here changes nothing.
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev516441.app480089.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent fires only when the broadcast carries the
                        // AUTOPLAY flag. A cancelled PendingIntent is ignored, and the rest of the
                        // completion steps still run.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // decrement is worked out before the URL leaves pendingUrls, because
                        // isPending returns false afterwards and the count would then never drop
                        // for a non-current download.
                        boolean decrement = (current || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the last counted download ends, the count is clamped at zero,
                        // changes are saved if dirty and the foreground notification is removed.
                        // For example, after two downloads activeDownloads is 2, and only the
                        // second finish triggers the save.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged for another cache file is also recorded in that file
                    // through AudioCacheUpdater, even when the current map holds the URL too. The
                    // original extras are copied first, then the file name, KEY and PATH are set
                    // explicitly, and the updater is started as a foreground service.
                    if (!current) {
                        // Add to alternate cache file
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent intentUpdate = new Intent("com.mivorio.dev516441.app480089.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                intentUpdate.putExtras(intent.getExtras());
                            intentUpdate.putExtra("com.mivorio.dev516441.app480089.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            intentUpdate.putExtra("com.mivorio.dev516441.app480089.extra.KEY", fromUri);
                            intentUpdate.putExtra("com.mivorio.dev516441.app480089.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                        }
                    }
                }
            }
            if ("com.mivorio.dev516441.app480089.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        // Missing byte counts default to 0. The notification text is the last path
                        // segment of TO_PATH, so a path of /data/cache/a.mp3 shows a.mp3.
                        long progress = intent.getLongExtra("com.mivorio.dev516441.app480089.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev516441.app480089.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String name = path != null ? lastPathSegment(path) : "";
                        Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev516441.app480089.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The status is set only when the current map is involved. The count is also
                    // released for a URL that is still pending but no longer in the current map,
                    // so a file switch does not leave the foreground notification up.
                    if (current || cacheMap.hasItem(fromUri))
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (current || cacheMap.hasItem(fromUri) || isPending(fromUri)) {
                        boolean decrement = (current || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev516441.app480089.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri))
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    if (current || cacheMap.hasItem(fromUri) || isPending(fromUri)) {
                        // A downloader message is relayed as a BROADCAST_ERROR that has
                        // EXTRA_ERROR_MESSAGE but no EXTRA_FILE. Without a message, the generic
                        // broadcastError is sent instead.
                        String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, msg);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        boolean decrement = (current || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a non-current cache file. The
     * pending entry is removed and the count released only when the key is still pending here.
     * SAVED broadcasts DOWNLOADED in either case.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.PATH");
                    // The updater intent was given a copy of the downloader's extras, including
                    // AUTOPLAY and the autoplay PendingIntent.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A download whose URL was not in the current map arrives here still pending,
                    // because FileDownloaderReceiver skipped its count handling. This is where
                    // that download's count is released.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev516441.app480089.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error from the updater only release the count for a still-pending
                    // key; nothing is broadcast for them.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app480089.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by every map this service makes current. It reports a deletion as BROADCAST_DELETED,
     * or as a BROADCAST_ERROR whose localized message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Created with the instance. onCreate replaces it only when it is null or AudioCacheMap.EMPTY,
     * and onDestroy detaches its listeners and sets it to null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
    /**
     * Each status change stamps lastChangeTime, which makes isDirty true, then broadcasts
     * STATUS_CHANGE and finally forwards the change to listener when one is set.
     */
    private CacheRequest.StatusListener statusListener = new CacheRequest.StatusListener() {
        @Override
        public final void setItemStatus(String item, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(item, status);
            if (listener != null)
                listener.setItemStatus(item, status);
        }
    };

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Set in onCreate. Every receiver registration and every broadcast method goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Registry of maps by cache file name, created lazily as a ConcurrentHashMap. Being static, it
     * outlives a single service instance.
     */
    private static Map<String, AudioCacheMap> caches;


    // Stores the cache map for the given file name, or removes it when map is null
    public static void putCache(String fileName, AudioCacheMap map) {
        // A null or empty name is ignored, so no map is ever stored under an empty key.
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.caches == null)
                AudioCacheService.caches = new ConcurrentHashMap<>();
            if (AudioCacheService.caches != null) {
                if (map != null)
                    AudioCacheService.caches.put(fileName, map);
                else
                    AudioCacheService.caches.remove(fileName);
            }
        }
    }

    // Returns the stored cache map for the given file name
    public static AudioCacheMap getCache(String fileName) {
        // Returns null for a null or empty name, for an unknown name, or before any putCache.
        // switchCache treats null as a cue to create a fresh map and start a load.
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.caches != null)
                return AudioCacheService.caches.get(fileName);
        }
        return null;
    }

    /**
     * Stores a flag under "notfound_" plus the name in the AudioCacheService preferences. apply
     * writes it asynchronously, and mergeAndDelete reads the flag to skip the file.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(fileName), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each call counts one more active download before showing the foreground notification. A
     * receiver must later decrement the count, or the notification stays up.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a ServiceBinder built around this instance, so bound clients can call the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.init(this);

        // Notifications
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later a foreground notification needs a channel. This one is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(AUDIO_CACHE_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // A map left null or set to the shared EMPTY instance is replaced by a fresh one, so the
        // status listener is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once, guarded by its null field, and onDestroy
        // unregisters it and sets it back to null. The saver and loader registrations also reset
        // their tracked file names to empty.
        if (downloaderReceiver == null) {
            IntentFilter downloadIntentFilter = new IntentFilter("com.mivorio.dev516441.app480089.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.mivorio.dev516441.app480089.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.mivorio.dev516441.app480089.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.mivorio.dev516441.app480089.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.mivorio.dev516441.app480089.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev516441.app480089.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev516441.app480089.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev516441.app480089.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev516441.app480089.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev516441.app480089.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.mivorio.dev516441.app480089.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev516441.app480089.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev516441.app480089.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.mivorio.dev516441.app480089.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.mivorio.dev516441.app480089.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saving runs after the receivers are gone, so this instance never sees the saver's
        // result. It must run before cacheMap is cleared below, because it saves cacheMap under
        // currentFileName.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Save and load fall back to currentFileName when EXTRA_FILENAME is absent or empty.
        // START_NOT_STICKY stops the system from restarting the service after it is killed.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // ONLY_IF_CHANGED makes the save depend on isDirty; without it the save runs
            // unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev516441.app480089.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(fileName);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoading(fileName);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * The CacheRequest setters forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setItemProgress(String item, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(item, progress);
    }

    public final void setItemProgressStatus(String item, int progress, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setProgressStatus(item, progress, status);
    }

    public final void setItemStatus(String item, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(item, status);
    }

    public final void setItemDownloaded(String item, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(item, downloaded);
    }

    /**
     * Starts a download without overwrite or autoplay and returns download's result.
     */
    public final boolean requestDownload(String item) {
        return download(item, false, false, null);
    }

    /**
     * A cancel is sent to FileDownloader only for an item that is QUEUED or DOWNLOADING, tagged
     * with currentFileName. The status change and count release happen later, when the CANCELLED
     * broadcast arrives.
     */
    public final void cancelDownload(String item) {
        if (cacheMap != null && item != null && item.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(item);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev516441.app480089.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, item);
                intent.putExtra("com.mivorio.dev516441.app480089.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the item is stored, even if the path is empty
     * or the delete later fails. A missing file is reset to READY at once; an existing one is
     * reset only after the background delete succeeds.
     */
    public final boolean deleteCache(final String item) {
        if (cacheMap != null && item != null && item.length() > 0 && CacheSettings.isEnabled() && cacheMap.isStored(item)) {
            final String filePath = cacheMap.getFilePath(item);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                cacheMap.setDownloaded(item, false);
                                cacheMap.setStatus(item, CacheItem.CacheState.READY);
                                broadcastDeleted(item, filePath);
                            } else
                                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, filePath));
                        }
                    });
                    fileDeleteTask.execute(filePath);
                } else {
                    cacheMap.setDownloaded(item, false);
                    cacheMap.setStatus(item, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Skips files flagged as not found, and the current file. Otherwise it asks AudioCacheLoader
     * to load the file with EXTRA_MERGE_AND_DELETE, and the loader receiver does the merge and
     * delete on LOADED. Unlike startLoading, it does not set loadingFileName, so it can run
     * alongside a regular load.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_".concat(fileName), false);
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    // Load into temporary map, merge into current map and delete
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Selecting the current file returns at once. Leaving a named file first registers and saves
     * its map, then switches without overlay, so the old map is not merged into the new one. With
     * no previous name, overlay stays true and the existing map is merged into the selected file's
     * map.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            boolean overlay = true;
            if (cacheMap != null) {
                if (!fileName.equals(currentFileName)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        putCache(currentFileName, cacheMap);
                        saveCache(currentFileName);
                        overlay = false;
                    }
                } else
                    return;
            }
            switchCache(fileName, overlay);
        }
    }

    /**
     * The getters fall back to CacheItem.empty(), false or an empty string when cacheMap is null.
     */
    public final CacheItem getItem(String item) {
        if (cacheMap != null)
            return cacheMap.getItem(item);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String item) {
        if (cacheMap != null)
            return cacheMap.hasItem(item);
        else
            return false;
    }

    public final boolean isStored(String item) {
        if (cacheMap != null)
            return cacheMap.isStored(item);
        else
            return false;
    }

    public final String getFilePath(String item) {
        if (cacheMap != null)
            return cacheMap.getFilePath(item);
        else
            return "";
    }

    public final String getItemName(String item) {
        if (cacheMap != null)
            return cacheMap.getItemName(item);
        else
            return "";
    }

    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        else
            return "";
    }

    /**
     * Ignores null or empty names, and the name already loading. Otherwise it records the name as
     * loading before starting AudioCacheLoader, which is what lets loader broadcasts be matched; a
     * pending request for the same name is used up here.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * With no registered map, a fresh empty map becomes current, is registered and a load is
     * started; the LOADED for that name then calls this method again to pick up whatever map is
     * registered under it. With a registered map, that map takes over the listeners, receives the
     * previous map via merge when overlay is set, and becomes current. currentFileName changes in
     * both cases.
     */
    private void switchCache(String fileName, boolean overlay) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCache(fileName, cacheMap);
            startLoading(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (overlay && cacheMap != null && newCache != cacheMap)
                newCache.merge(cacheMap);
            cacheMap = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * Saves the current map under the given name, without the dirty check that saveIfChanged
     * applies.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Saves under currentFileName only when isDirty. Called when the last counted download ends,
     * and from onDestroy.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            long lastSaveTime = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Ignores an empty name, a null map and a name already being saved. The map is registered
     * under the name before the intent is sent, because the intent carries only the file name. The
     * saver is started as a foreground service.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    putCache(fileName, map);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    savingFileName = fileName;
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    /**
     * Returns true when the download is already pending, when the stored file already exists
     * (broadcasting ALREADY_IN_CACHE), or when a new download is sent. Returns false for a null or
     * empty URI, a null map or caching disabled. overwrite only skips the existing-file check; the
     * downloader always receives OVERWRITE false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri))
            return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isStored(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    // Already in cache
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (CacheSettings.isEnabled()) {
                // The count increment and foreground notification come before the downloader
                // starts, and the URL joins pendingUrls after it; the receivers' decrement pairs
                // with this increment.
                Notification notification = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(notification);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory if it is missing, then generates and stores a file
                // name for the URL, so getFilePath returns the target path sent as EXTRA_TO_PATH.
                new File(cacheMap.getDirectory()).mkdirs();
                String filename = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, filename);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev516441.app480089.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev516441.app480089.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev516441.app480089.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Every broadcast method sends a CATEGORY_DEFAULT intent through localBroadcastManager, so it
     * reaches only receivers in this process.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends EXTRA_FILE as an empty string and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String file, String msg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        broadcastIntent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent as the enum's name() string, so status must not be null.
     */
    void broadcastStatusChange(String url, CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, url);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save does not
     * count as dirty.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the application context and reused. download() resets its text to empty and
     * progress updates set text and bar on the same builder, so earlier settings carry over into
     * later notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last slash, or after the last backslash when there is no slash.
     * For example, "dir/sub/a.mp3" gives "a.mp3", and a name with neither separator is returned
     * whole.
     */
    private static String lastPathSegment(String name) {
        if (name == null)
            return "";
        else {
            String result = name;
            int idx = name.lastIndexOf('/');
            if (idx < 0)
                idx = name.lastIndexOf('\\');
            if (idx >= 0)
                result = name.substring(idx + 1);
            return result;
        }
    }

    /**
     * Creates the set on first use, matching the rule that pendingUrls is null when empty.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * Returns false for a null URL, or when no set exists.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

}
