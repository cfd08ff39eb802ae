/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome to in-app receivers through local broadcasts. A load reads a named file,
 * may reject it as stale by age, and keeps the result in a static slot. An expand takes that
 * stored playlist plus four string-array resources, builds a fuller playlist, replaces the slot
 * and can then save it; a save writes the slot to a file. Every status change is mirrored into
 * private shared preferences, so the static isLoading, isSaving and isExpanding checks can answer
 * without a service instance. A cancel intent is caught in onStartCommand and flags any loader or
 * expander this instance holds.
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

/**
 * IntentService that loads, expands and saves playlists off the main thread.
 */
public class Radio106308_PlaylistManager extends IntentService {

    /**
     * Both prefixes end in a dot, so each action, broadcast and extra name is a prefix plus a
     * suffix; getActionPrefix hands the action prefix to other classes.
     */
    private final static String ACTION_BASE = "com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.";
    private final static String EXTRA_BASE = "com.mivorio.dev516441.app480089.PlaylistManager.";

    // Actions to be performed by the service
    private final static String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private final static String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private final static String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private final static String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    // Broadcast notifications sent via local broadcast
    private final static String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    // Designators for intent 'extras' values
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

    // Names and keys for static shared preferences
    private final static String PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is what getLoadedPlaylist returns; a
     * successful load fills it, an expand replaces it, and expand and save both read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread; once set, cancelled stays true for this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the stored preference,
     * and error broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio106308_PlaylistManager() {
        super("Radio106308_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio106308_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or fails; in the first three cases the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    if (maxAgeMillis > 0L) {

                        // Example: a max age of 86,400,000 ms and a timestamp 90,000,000 ms before
                        // now gives an age above the limit, so STALE; a timestamp later than now
                        // gives a negative age and is stale as well.
                        long ageMillis = now - loader.timestamp;

                        if ((ageMillis < 0L) || (ageMillis > maxAgeMillis)) {

                            // The loaded playlist is too old
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    // AudioService is told only after the status is FRESH, and only about a
                    // playlist that passed the age check.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static public String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio106308_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty name ends at ERROR_SAVING before any loader is
        // created.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Callers set the status before calling broadcastError, because that broadcast copies the
     * current status into its extras.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String tag, PlaylistStatus value) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            // commit writes synchronously, so the new status can be read by the static checks as
            // soon as this returns; it runs on the worker thread.
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(tag, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * With no stored value the answer is UNKNOWN; saveStatus stores constant names, which valueOf
     * parses back.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class is sent through this manager, so it must exist before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left alone, so shutting down does not mark a save in progress
        // as cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored first, so isLoading reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loading, so a cancel that arrives mid-load wins over any result and
            // receivers get CANCELLED_LOADING instead of a loaded broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The static slot is filled before sending, so receivers calling getLoadedPlaylist
                // see this playlist.
                loadedPlaylist = playlist;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(i);

            } else {

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs an earlier successful load; without one it fails at once with
            // ERROR_EXPANDING and no playlist id.
            Playlist playlistInfo = loadedPlaylist;
            String playlistId = null;
            Playlist playlist = null;

            if (playlistInfo != null) {
                playlistId = playlistInfo.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // All four ids must name string arrays; the default 0 names no resource, and
            // getStringArray throws for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so save can be true; savePlaylist then ends at
            // ERROR_SAVING.
            final boolean save = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                // No return here: with no expanded playlist the error path below runs as well
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

            } else if (playlistInfo != null) {

                final Resources res = getResources();

                if (res != null) {

                    expander = new Playlist.PlaylistExpander(playlistId, playlistInfo.name);

                    if (expander != null) {

                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Copy some meta data from the loaded playlist
                        expander.folder = playlistInfo.folder;
                        expander.source = playlistInfo.source;
                        expander.shuffleMode = playlistInfo.shuffleMode;
                        expander.repeatMode = playlistInfo.repeatMode;

                        // And now expand the actual playlist
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expanding, so a cancel during expansion reports CANCELLED_EXPANDING
            // and the result is dropped.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was loaded, before the slot is replaced
                // by the expanded one below.
                AudioService.onPlaylistExpanded(playlistInfo);

                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the slot makes a later save or expand work on the expanded
                    // playlist.
                    loadedPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }

                // The save runs in this same call, so its saved or error broadcast follows the
                // expanded broadcast.
                if (save) {
                    savePlaylist(playlist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no loaded playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so this reaches a
        // load or expand still running on the worker thread; the cancel intent itself is still
        // queued and does nothing in onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which again cancels any loader or expander still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
