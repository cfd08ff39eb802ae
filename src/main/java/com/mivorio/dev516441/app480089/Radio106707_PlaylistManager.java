/*
 * A background service that loads, expands and saves a Playlist on its worker thread in response
 * to action intents. It reports results through local broadcasts and stores its progress status in
 * SharedPreferences, so other components can check progress through the static isLoading,
 * isExpanding and isSaving helpers. Load reads a file with PlaylistLoader, checks its age and
 * keeps the result in the static lastPlaylist. Expand builds a full playlist from lastPlaylist
 * plus four string-array resources, and save writes lastPlaylist to a file. Expand and save
 * therefore need an earlier load or setLastPlaylist. Cancel is caught in onStartCommand, so it can
 * reach the loader or expander that is running.
 */
package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio106707_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, so receivers must filter on these
     * exact strings. The extras use a separate prefix that lacks the Radio106707 segment.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev516441.app480089.Radio106707.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Kept in memory as well as in preferences, because broadcastError reads this field and
     * onDestroy checks it on the main thread. It is volatile because onHandleIntent writes it on
     * the worker thread.
     */
    private volatile PlaylistStatus      status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the instance that
     * onHandleIntent is currently using on the worker thread.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean                cancelled;
    private          LocalBroadcastManager  broadcaster;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors.
     * Expand and save read it, while a successful load or expand replaces it.
     */
    private static   Playlist               lastPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because the test 0 < maxAge
     * fails. Any file that loads without failing is then treated as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio106707_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Reads the status from preferences rather than from a live instance, so it works even when
     * the service is not running. EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper owner) {
        final PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper owner) {
        final PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper owner) {
        final PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not the name of an enum constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper owner) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = owner.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            if (preferences.contains(PREFS_KEY_STATUS)) {
                final String statusName = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    public Radio106707_PlaylistManager() {
        super("Radio106707_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (24 × 60 × 60 × 1000) applies only when the extra
                // is absent. createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading finishes. If the service flag, the loader or the
                    // expander is cancelled, the result is discarded and reported as
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || null != loader && loader.isCancelled() || null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            if (null != playlist) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers can fetch it with
                                // getLastPlaylist. loadPlaylist has already set the status to
                                // FRESH.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist and no cancellation. EXTRA_STATUS carries whatever
                            // loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. If the loader
                            // failed without throwing, it is still LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist compactPlaylist = lastPlaylist;
                if (null != compactPlaylist) {
                    final String id = compactPlaylist.id;
                    // The resource ids default to 0. Resources.getStringArray throws
                    // NotFoundException for an id that does not exist, so the caller must supply
                    // all four.
                    final int filesArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int  descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If saving is requested with a
                    // null filename, savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;
                    // Catches a cancel that arrived before expansion started, so no resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compactPlaylist.id);
                        expandedPlaylist = null;
                    } else {
                        if (null != compactPlaylist) {
                            final Resources resources = getResources();
                            if (null != resources) {
                                // The expander copies folder, source and the shuffle and repeat
                                // modes from the compact playlist. It then takes the four arrays
                                // in files, titles, descriptions, track types order.
                                expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.name);
                                if (null != expander) {
                                    final String[] files = resources.getStringArray(filesArrayRes);
                                    final String[] titles = resources.getStringArray(titlesArrayRes);
                                    final String[] descriptions = resources.getStringArray(descriptionsRes);
                                    final String[] trackTypes = resources.getStringArray(trackTypesArrayRes);
                                    expander.folder = compactPlaylist.folder;
                                    expander.source = compactPlaylist.source;
                                    expander.shuffleMode = compactPlaylist.shuffleMode;
                                    expander.repeatMode = compactPlaylist.repeatMode;
                                    final Playlist.PlaylistExpander withArrays = expander.expand(files, titles, descriptions, trackTypes);
                                    expandedPlaylist = withArrays.build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // The expander may have been cancelled from onStartCommand while expand ran.
                    // In that case the outcome is CANCELLED_EXPANDING, whatever build returned.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (null != expandedPlaylist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the compact playlist. lastPlaylist is switched
                            // to the expanded one just before the broadcast.
                            AudioService.onPlaylistExpanded(compactPlaylist);
                            if (null != expandedPlaylist) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                            if (shouldSave) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no earlier load or expand, lastPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the load succeeds and the file is within maxAge. The current time is
     * taken before loading, so the load's own duration does not count toward the age. For example,
     * with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the playlist is STALE and
     * null is returned. A timestamp in the future (negative age) is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader was cancelled or failed, no status is set here and the caller
                // sees a null result.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (0 < maxAgeMilliseconds && (0 > age || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING without touching the
     * loader field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy acts on this save's loader
            // rather than on an earlier load's.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    // The status is set before broadcasting so preferences already read SAVED when
                    // receivers react.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so destroying the service does not flag
        // an ongoing save as cancelled. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Callers must call this before broadcastError, because the broadcast reads the in-memory
     * field for EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id are added only when non-null. Receivers must therefore expect
     * either one, both or neither, depending on which step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
