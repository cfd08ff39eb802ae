/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by the action of
 * each incoming intent. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can query progress through the static is-helpers. Results
 * go out as LocalBroadcastManager broadcasts that carry filename, playlist id and status extras.
 * The loaded or expanded playlist is kept in a static field that expansion and saving read, so a
 * load or setCurrentPlaylist must come first. Cancel intents are handled in onStartCommand on the
 * main thread, where they flag the running loader or expander instead of waiting in the queue.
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

public class Radio106782_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names include the class-specific segment, while extra keys use the
     * shorter shared prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089." + "Radio106782" + ".PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app480089." + "PlaylistManager.";

    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Intent extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * These worker references are volatile because onHandleIntent writes them on the worker
     * thread, while onStartCommand and onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it without a null check.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last persisted status so broadcastError can put it in the error extra without
     * reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class.
     */
    private volatile boolean cancelled;

    public Radio106782_PlaylistManager() {
        super("Radio106782_PlaylistManager");
    }

    /**
     * Name of the preferences file that holds the last status under PREF_STATUS, so the status
     * outlives this service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app480089." + "Radio106782" + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // The current playlist
    private static Playlist currentPlaylist;

    /**
     * Max age 0 disables the freshness check in loadPlaylist, which only applies it when the age
     * is positive, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context c, String file) {
        return new Intent(ACTION_LOAD_PLAYLIST, null, c, Radio106782_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, file)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        Radio106782_PlaylistManager.currentPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper cw) {
        // EXPANDING is counted by isLoading and isSaving as well, because expansion replaces the
        // playlist and may save it afterwards.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus read = readStatus(cw);
        return read == PlaylistStatus.LOADING || read == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus read = readStatus(cw);
        return read == PlaylistStatus.SAVING || read == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come only from saveStatus as
     * enum names, so valueOf can map them back.
     */
    private static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            returnValue = PlaylistStatus.valueOf(statusString);
        }

        return returnValue;
    }

    private void setStatus(PlaylistStatus s) {
        // The field is updated before the preference so a broadcast sent right after sees the same
        // status.
        status = s;
        saveStatus(PREF_STATUS, s);
    }

    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());

                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value; blocking here is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    // Load the saved playlist
    private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
        // Returns the playlist only when the file loaded, was not cancelled or failed, and passed
        // the age check; otherwise null, with the reason left in status.
        Playlist returnValue = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the load so the age is measured from when the request started.
                long refTime = System.currentTimeMillis();

                // Open input
                loader.load(this, path);

                // On cancellation or failure the status set by the caller (LOADING) is left
                // unchanged and null is returned.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Don't try to load into a playlist
                } else {
                    // Is it fresh enough?
                    final long ageMillisecs = refTime - loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a file stamped two
                    // days earlier, the age is 172,800,000, so it is STALE and nothing is read. A
                    // timestamp in the future gives a negative age and is also stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read the playlist
                        returnValue = loader.readPlaylist(this);
                        // FRESH is recorded and AudioService is told before onHandleIntent sends
                        // the loaded broadcast.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service
                        AudioService.onPlaylistLoaded(returnValue);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass; the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnValue;
    }

    /**
     * Replaces the shared loader with one wrapping p, so a cancel arriving during the save reaches
     * this writer. Success returns early after broadcasting; any other path ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String path) {
        if (p != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);

            if (loader == null) {
                return;
            }

            try {
                // Write the playlist out to the file
                loader.save(this, path);

                setStatus(PlaylistStatus.SAVED);

                // Notify listeners
                broadcastPlaylistSaved(path);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when p is null, the path is null or empty, or the write threw IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    private void broadcastPlaylistSaved(String path) {
        // Local broadcasts reach only receivers registered in this process.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String path, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever setStatus recorded last, such as CANCELLED_LOADING or
        // ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (path != null) {
            intent.putExtra(EXTRA_FILENAME, path);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Radio106782_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless a playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // The status is set to LOADING before the path is checked, so it is persisted even for
            // a bad request.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day (24 × 60 × 60 × 1000 = 86,400,000 ms).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (path != null && !"".equals(path)) {
                    Playlist p = loadPlaylist(path, maxAgeMillisecs);

                    // Was the load cancelled?
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                // Notify listeners
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = p;
                                loadedIntent.putExtra(EXTRA_FILENAME, path);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains why: STALE, NOT_FOUND, ERROR_LOADING, or still
                            // LOADING when the loader reported failure.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, path);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot so a concurrent setCurrentPlaylist cannot swap the
                // playlist mid-expansion.
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist != null) {
                    final String playlistId = expandingPlaylist.id;
                    // All four resource ids must be supplied; 0 is not a valid id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String path = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path passes the empty check, so requesting a save without a filename
                    // leads savePlaylist to reject it and report ERROR_SAVING.
                    boolean saveAfter = !"".equals(path) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // Was the expansion cancelled before it started?
                    if (cancelled) {
                        // A cancel received before this intent ran skips expansion entirely.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                    } else if (expandingPlaylist != null) {
                        Resources r = getResources();

                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);

                            if (expander != null) {
                                // Get the arrays
                                String[] fileList = r.getStringArray(filesResId);
                                String[] titleList = r.getStringArray(titlesResId);
                                String[] descriptionList = r.getStringArray(descriptionsResId);
                                String[] trackTypeList = r.getStringArray(trackTypesResId);
                                // Copies the source playlist's folder, source and playback modes
                                // so the built playlist keeps them.
                                expander.folder = expandingPlaylist.folder;
                                expander.source = expandingPlaylist.source;
                                expander.shuffleMode = expandingPlaylist.shuffleMode;
                                expander.repeatMode = expandingPlaylist.repeatMode;
                                expandedPlaylist = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
                            }
                        }
                    }

                    // Was the expansion cancelled while running?
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service
                        AudioService.onPlaylistExpanded(expandingPlaylist);

                        if (expandedPlaylist != null) {
                            // Notify listeners
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist becomes the expanded one before listeners are
                            // told.
                            currentPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }

                        // If requested, save it
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, path);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or an empty or missing filename ends in ERROR_SAVING
                // with an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has its own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels again any worker still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
