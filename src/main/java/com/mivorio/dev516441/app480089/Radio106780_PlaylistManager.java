/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome through in-process local broadcasts. The playlist being worked on is kept
 * in a static field that other components read and set through the static accessors. Each step
 * writes a status value to shared preferences, so the static isLoading, isSaving and isExpanding
 * checks answer without a service instance. A cancel request is caught in onStartCommand on the
 * main thread, where it sets flags and cancels the live loader or expander; the worker thread
 * checks these after each step. An expand needs a current playlist, set by an earlier load, expand
 * or setCurrentPlaylist call.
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

public class Radio106780_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions share the action prefix and are sent only through LocalBroadcastManager,
     * so only receivers in this process get them.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Both readStatus and persistStatus use this file name, so a status written by the service is
     * what the static checks read back.
     */
    public static final String PLAYLIST_PREFERENCES_FILE =
        "com.mivorio.dev516441.app480089.Radio106780.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev516441.app480089.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; if the extra is missing,
     * one day is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, worked out in long arithmetic because of the
     * cast.
     */
    private static final long ONE_DAY_MILLISECS = (long)24 * 60 * 60 * 1000;
    /**
     * Static, so it outlives a single service instance between intents; the loaded and expanded
     * broadcast methods replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the value last persisted under PREF_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never reset, so once this instance is cancelled every later
     * LOAD or EXPAND it handles is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy reach the running one
     * through this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * A maximum age of 0 skips the staleness check, so a stored playlist loads whatever its
     * timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio106780_PlaylistManager.class);
        intent.putExtra(Radio106780_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio106780_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than the instance field, so any ContextWrapper can call it
     * while no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio106780_PlaylistManager() {
        super("Radio106780_PlaylistManager");
    }

    /**
     * EXPANDING counts here and also in isSaving, so while an expand runs both checks return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING)
            || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING)
            || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
            PLAYLIST_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String statusName = preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and onCreate runs before any onHandleIntent
        // call, so it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running or pending load is marked
        // cancelled through its state field.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued intent after another.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoading returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(Radio106780_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillis =
                    intent.getLongExtra(Radio106780_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECS);

                // A null or empty filename fails at once with ERROR_LOADING and an error broadcast
                // that has no filename extra.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a load cancelled late reports
                    // CANCELLED_LOADING even if a playlist was read. A cancelled expander left
                    // over from an earlier expand in this instance also counts.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING as set
                        // by loadPlaylist. It stays LOADING when the loader itself reported
                        // cancellation or failure.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                // With no current playlist there is nothing to expand, so it stops at
                // ERROR_EXPANDING.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // A missing resource-id extra gives 0, which Resources.getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId =
                    intent.getIntExtra(Radio106780_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(Radio106780_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(
                        Radio106780_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(
                        Radio106780_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                    intent.getStringExtra(Radio106780_PlaylistManager.EXTRA_FILENAME);
                // A null filename still passes the empty-string test, so saving can be requested
                // with no name; savePlaylist then rejects it and sends ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename))
                    && intent.getBooleanExtra(
                        Radio106780_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist newPlaylist;
                if (cancelled) {
                    newPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Held in the field so a cancel arriving on the main thread can stop it
                        // mid-expand.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] programs = resources.getStringArray(filesResId);
                            final String[] programNames = resources.getStringArray(titlesResId);
                            final String[] programIds =
                                resources.getStringArray(descriptionsResId);
                            final String[] programTypes =
                                resources.getStringArray(trackTypesResId);
                            // These settings are copied so the expanded playlist keeps the folder,
                            // source, shuffle and repeat modes of the one it replaces.
                            expander.folder = playlist.folder;
                            expander.source = playlist.source;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            newPlaylist =
                                expander.expand(programs, programNames, programIds, programTypes)
                                    .build();
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                } else {
                    newPlaylist = null;
                }

                // Checked after the expand returns, so a cancel during expansion reports
                // CANCELLED_EXPANDING even when a new playlist was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist from before the expand, while the
                        // broadcast, and with it the current playlist, gets the new one.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(newPlaylist);

                        // The save runs after the expanded broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(Radio106780_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request began, not
                // from when reading finished.
                final long intentStart = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a timestamp three hours before the start, the age is
                    // 10,800,000, which is at most 86,400,000, so the playlist is fresh under the
                    // one-day default. A negative age, from a timestamp after the start, counts as
                    // stale unless the limit is zero or less.
                    final long playlistAgeMillis = intentStart - loader.timestamp;
                    if ((maxAgeMillis <= 0L)
                        || ((playlistAgeMillis >= 0L) && (playlistAgeMillis <= maxAgeMillis))) {
                        // The playlist is read only after the age check passes, and AudioService
                        // hears of it before the loaded broadcast goes out.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only a save that completes sets SAVED and sends the saved broadcast; a null playlist, a null
     * or empty filename or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader while the status is SAVING makes onDestroy leave this write
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step or broadcast,
     * and a receiver that calls isLoading or isSaving sees it.
     */
    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so receivers that
            // call getCurrentPlaylist get the new one.
            setCurrentPlaylist(playlist);
            intent.putExtra(Radio106780_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Radio106780_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio106780_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(Radio106780_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it is when sent, which tells receivers why no playlist came back.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(Radio106780_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every failure and cancel path comes here; the filename and playlist id extras are added only
     * when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio106780_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio106780_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
