/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file through loadPlaylist with an age check, EXPAND builds a new playlist
 * from the static currentPlaylist plus four string-array resources and may save it afterwards, and
 * SAVE writes currentPlaylist to a file. Every state change goes through setStatus, which also
 * stores it in SharedPreferences so the static isLoading, isExpanding and isSaving queries can
 * read it from other components. CANCEL is handled on the main thread in onStartCommand through
 * the volatile loader, expander and cancelled fields, which the worker thread checks after its
 * work returns.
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

public class Radio106706_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = getPrefix();

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS";

    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = getPrefix();

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Drops the last character of the prefix, its trailing dot, so the preferences file is named
     * after the prefix without it.
     */
    static final String SHARED_PREFERENCES = BROADCAST_PREFIX.substring(0, BROADCAST_PREFIX.length() - 1);

    static final String PREFERENCE_STATUS = "STATUS";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms; this applies only when a LOAD intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;      // 24 hours

    private LocalBroadcastManager broadcastManager;

    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status;

    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, while EXPAND
     * and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    public static String getPrefix() {
        return "com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {

        // build the intent
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio106706_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the
        // age limit is above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the loader was cancelled or failed, when the file is stale, or when an
     * IOException occurs; only a fresh read returns a playlist and sets FRESH. Example: with a
     * limit of 86,400,000 ms and a file timestamp 90,000,000 ms old, the age exceeds the limit, so
     * the status becomes STALE and null is returned; a negative age (a timestamp in the future) is
     * also treated as stale.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMilliSecs) {
        Playlist playlist = null;

        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The time is taken before load runs, so the time spent loading is not added to
                // the playlist's age.
                final long nowMilliSecs = System.currentTimeMillis();
                loader.load(this, filePath);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long mPlaylistAgeMilliSecs = nowMilliSecs - loader.timestamp;

                    if ((maxAgeMilliSecs > 0L) && ((mPlaylistAgeMilliSecs < 0L) || (mPlaylistAgeMilliSecs > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty path, or an IOException during save all end as ERROR_SAVING
     * plus an error broadcast; only a completed save sets SAVED and broadcasts the path.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        boolean saved = false;
        if ((playlist != null) && (filePath != null) && (!"".equals(filePath))) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced by one wrapping this playlist, so a later onDestroy or
            // CANCEL acts on this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filePath);
                    saved = true;

                    setStatus(PlaylistStatus.SAVED);

                    // broadcast that the playlist was saved
                    broadcastSaved(filePath);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /**
     * Receivers read the failure kind from EXTRA_STATUS, which is the status most recently set;
     * the filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filePath != null) {
            intent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filePath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field serves this instance, and the stored copy serves the static status queries, which
     * have no instance to read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREFERENCE_STATUS, newStatus);
    }

    /**
     * Gives UNKNOWN when the key has never been written.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCE_STATUS)) {
                String statusName = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                newStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return newStatus;
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, value.name());
                // commit writes synchronously, so the stored status is on disk before setStatus
                // returns and the next step runs.
                preferencesEditor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper activity) {
        final PlaylistStatus status = readStatus(activity);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand may
        // be followed by a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper activity) {
        final PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Radio106706_PlaylistManager() {
        super("Radio106706_PlaylistManager");
        // Starting at UNKNOWN means status.name() in the broadcasts has a value even before the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcasts sent by onHandleIntent and savePlaylist rely on this being set in
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running during SAVING so a save in progress is not abandoned; an active
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once instead of waiting behind the intent being processed. The intent is
            // still passed to super and later reaches onHandleIntent, where its branch does
            // nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 hours applies only when the extra is absent; createLoadIntent
                // always passes 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filePath != null) && (!"".equals(filePath))) {
                    Playlist playlist = loadPlaylist(filePath, maxAgeMilliSecs);
                    // Cancellation is checked after loadPlaylist returns and takes priority over
                    // its result, even when a playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // store the playlist as the current playlist
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set during loading, such as STALE or NOT_FOUND,
                            // so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied to a local variable, so the rest of this branch works
                // on one playlist even if the field is reassigned.
                final Playlist from = currentPlaylist;

                Playlist to = null;

                String playlistId = null;

                if (from != null) {
                    playlistId = from.id;

                    final Resources res = this.getResources();

                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra to be true and the path to be non-empty; a null path
                    // passes this test and is then rejected inside savePlaylist as ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filePath)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, from.id);
                    } else if (from != null) {
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(from.id, from.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The playback settings are copied from the source playlist so the
                                // expanded playlist keeps its folder, source, shuffle and repeat
                                // modes.
                                expander.folder = from.folder;
                                expander.source = from.source;
                                expander.shuffleMode = from.shuffleMode;
                                expander.repeatMode = from.repeatMode;

                                to = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation of the expander outranks a built result, so a cancelled expand
                    // never replaces currentPlaylist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (to != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, not
                            // the newly built one.
                            AudioService.onPlaylistExpanded(from);
                            if (to != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // store the playlist as the current playlist
                                currentPlaylist = to;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, to.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(to, filePath);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    // With no current playlist, nothing can be expanded, so the error broadcast
                    // carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, or sets ERROR_SAVING
                // when they are not.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // intentionally empty
            }
        }
    }

}
