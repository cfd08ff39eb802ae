/*
 * Runs playlist loading, expansion and saving as queued requests on the background thread of an
 * Android IntentService, and reports each outcome as an in-process local broadcast. onHandleIntent
 * dispatches on the intent action: it calls loadPlaylist or savePlaylist, or expands the current
 * playlist through Playlist.PlaylistExpander. The static currentPlaylist links the steps, since
 * load and expand store their result there and expand and save read from it. Every status change
 * goes through setStatus into SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks can read it with only a Context. Cancel requests are handled in onStartCommand on the
 * main thread.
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

/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio106774_PlaylistManager extends IntentService {
    /**
     * Builds the action and broadcast names below, so they are scoped to this class and do not
     * clash with other intents in the app.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    static final String PREFS_NAME = "com.mivorio.dev516441.app480089.Radio106774.PlaylistManager";
    static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes these while onDestroy and cancel read or change
     * them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance and the static accessors can
     * reach it after the service stops.
     */
    private static Playlist currentPlaylist;
    /**
     * LocalBroadcastManager delivers intents only inside this app's process, so results reach only
     * in-app receivers.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Radio106774_PlaylistManager() {
        super("Radio106774_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * without any limit on the age of the saved playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The 0L maximum age tells loadPlaylist to accept a saved playlist of any age.
        Intent intent = new Intent(context, Radio106774_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the saved playlist only if the loader neither failed nor was cancelled and the save
     * is young enough; otherwise it returns null and leaves the reason in status. A maxAge of zero
     * or less accepts any age. Example: with maxAge 86400000 and a timestamp two hours before now,
     * age is 7200000, which is in range, so the playlist is read. A timestamp later than now gives
     * a negative age and the result is STALE. On cancel or failure the status stays as the caller
     * set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load runs, so the time spent loading is not counted toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                long loaderCreated = loader.timestamp;
                long age = now - loaderCreated;
                if (loader.isCancelled()) {
                } else if (loader.hasFailed()) {
                } else {
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is left alone while saving, so that closing the service does not cut
        // off a save that savePlaylist is writing through that loader.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, so a load,
        // expand and save sent in that order run in that order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Any cancel flag wins over the result, so a playlist read just before a cancel is
                // dropped and not broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing was loaded, for example STALE or
                    // NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on whatever an earlier load, expand or setCurrentPlaylist left
                // here. Without one, it ends with ERROR_EXPANDING and an error broadcast that has
                // no filename or playlist id.
                Playlist incompletePlaylist = currentPlaylist;
                if (incompletePlaylist != null) {
                    String playlistId = incompletePlaylist.id;

                    // Resource ids of parallel string arrays, read through getStringArray below
                    // and passed to the expander together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename other than the
                    // empty string; savePlaylist still checks for null.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                    } else if (incompletePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);
                            if (expander != null) {
                                String[] playlistUrls = resources.getStringArray(filesResId);
                                String[] playlistTitles = resources.getStringArray(titlesResId);
                                String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                                String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the playback settings and origin from the incomplete
                                // playlist, so the expanded one keeps them.
                                expander.folder = incompletePlaylist.folder;
                                expander.source = incompletePlaylist.source;
                                expander.shuffleMode = incompletePlaylist.shuffleMode;
                                expander.repeatMode = incompletePlaylist.repeatMode;
                                expandedPlaylist = expander.expand(playlistUrls, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives during expansion
                    // still becomes CANCELLED_EXPANDING even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(incompletePlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the incomplete one, so a later
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread before the next queued intent, so the
                            // status moves on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current shared playlist, so it depends on an earlier load or expand,
                // or on setCurrentPlaylist, having stored one.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Writes the playlist by wrapping it in a PlaylistLoader and storing that in the loader field,
     * which is what onDestroy protects while status is SAVING. A null playlist or a null or empty
     * filename gives ERROR_SAVING before any write. An IOException falls through to the same error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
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
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the stored copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PREFS_STATUS, value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread goes on to the next step.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * known, so receivers must allow for either being absent.
     */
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

    /**
     * Sets the shared flag and also stops the loader and expander directly, so work already in
     * progress sees the cancel as well as checks made later.
     */
    private void cancel() {
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
    }

    /**
     * Also true while expanding, because expansion is reported as part of loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the status that setStatus stored, so it works from any component with a Context even
     * when no service instance is running. It returns UNKNOWN if nothing was ever stored.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Radio106774_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Radio106774_PlaylistManager.PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Radio106774_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a
     * worker-thread request is still running. The intent still goes to super, but onHandleIntent
     * has no branch for ACTION_CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
