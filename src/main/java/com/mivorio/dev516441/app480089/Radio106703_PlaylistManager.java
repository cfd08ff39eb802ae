/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by action strings, and reports each outcome through local broadcasts. A LOAD reads a
 * playlist file and keeps it only if it is fresh enough. An EXPAND builds a full playlist from the
 * currently held playlist plus four string-array resources, and a SAVE writes the held playlist to
 * a file. The held playlist lives in a static field shared by all instances and is replaced on
 * each successful load or expand. The current stage is written to SharedPreferences so the static
 * query methods can read it from any component. A CANCEL intent is acted on from onStartCommand on
 * the main thread, flagging the running loader or expander while the worker is busy.
 */
package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio106703_PlaylistManager extends IntentService {
    /**
     * Shared across instances and replaced by broadcastLoaded, broadcastExpanded and
     * setLoadedPlaylist; EXPAND and SAVE act on whatever it holds when their intent is handled,
     * and it stays null until something sets it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile; it
     * is never cleared, so it affects every later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the stage, which setStatus also persists. The broadcast methods read this
     * field, so the status must be set before an error or not-loaded broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy mark it cancelled on the main thread while the
     * worker thread uses it; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio106703_PlaylistManager() {
        super("Radio106703_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as accepting a playlist of any age, so
     * the 24-hour default in onHandleIntent applies only to intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.action.LOAD", null,
                context, Radio106703_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished without cancellation or failure and passed
     * the age check, and null otherwise. A cancelled or failed loader leaves the status at
     * LOADING. The clock is read before loading so the time spent reading does not count toward
     * the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check the age of the playlist; a non-positive maximum age accepts any age.
                    long ageMillis = timestamp - loader.timestamp;
                    // For example, with the 86400000 ms default and a file stamped 10 hours
                    // earlier, ageMillis is 36000000, so the playlist is read and marked FRESH; a
                    // stamp later than now gives a negative age and is STALE unless the limit is
                    // non-positive.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file only yields a null result, so unless cancelled, onHandleIntent
                // sends a not-loaded broadcast carrying NOT_FOUND rather than an error broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getPrefix() {
        return "com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio106703_PlaylistManager.loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so destroying the service does not mark it cancelled; a
        // load is cancelled by setting the loader state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy with an
        // earlier intent, so cancellation is applied here to take effect at once instead of
        // waiting in the queue.
        if (intent != null && "com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass still queues the CANCEL intent; onHandleIntent does nothing with it when
        // it is reached.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Succeeds only for a non-null playlist and a non-empty filename; success returns early, while
     * invalid input or an IOException falls through to ERROR_SAVING and an error broadcast naming
     * the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String playlistId;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load, so a CANCEL arriving mid-load wins
                    // over any result; otherwise a null playlist, including a STALE or NOT_FOUND
                    // one, produces a not-loaded broadcast carrying that status.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Send broadcast about playlist
                            broadcastLoaded(playlist, filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the rest of this expansion works on a single playlist
                // even if the static field changes meanwhile.
                Playlist source = loadedPlaylist;
                if (source != null) {
                    playlistId = source.id;
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off even when the extra asks for it; the save
                    // writes the newly built playlist, not the source.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The expander takes folder, source, shuffle and repeat settings
                                // from the held playlist so the expanded playlist keeps them.
                                expander.folder = source.folder;
                                expander.source = source.source;
                                expander.shuffleMode = source.shuffleMode;
                                expander.repeatMode = source.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled during expand overrides its result, so nothing is
                    // broadcast as expanded or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        /*
                         * Broadcast results
                         */
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(source);
                            broadcastExpanded(playlist);
                            // Saving runs after the expanded broadcast, which has already made the
                            // new playlist the held one.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a held playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is held, so a SAVE before any load or expand ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Updates the field first and then persists it, so later broadcasts from this instance and
     * status queries from other components see the same stage.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.storeStatus("STATUS", status);
    }

    /**
     * The static queries read the persisted value rather than the field, so they work from any
     * component holding a context, with or without a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev516441.app480089.Radio106703.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored status the result is UNKNOWN; a stored name is turned back into the enum
        // with valueOf.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev516441.app480089.Radio106703.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next step, such
                // as a broadcast, runs.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The held playlist is replaced only after a successful, uncancelled load, so a stale
            // or cancelled load never becomes the held one.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which stage failed, for example
        // CANCELLED_LOADING as opposed to ERROR_SAVING.
        broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is whatever the load left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
        // after a loader that failed or was cancelled.
        broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the shared playlist, which is null until a load, an expand or setLoadedPlaylist has
     * set it.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
}
