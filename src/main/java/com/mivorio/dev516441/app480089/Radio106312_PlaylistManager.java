/*
 * Runs playlist loading, expansion and saving on a background worker thread, one queued intent at
 * a time, and reports each outcome through local broadcasts. onHandleIntent picks the work by
 * intent action. Loading reads a named playlist and keeps it only if it is recent enough.
 * Expanding builds a new playlist from the current one plus four string-array resources. Saving
 * writes the current playlist to a file. Every status change is written both to a volatile field
 * and to shared preferences, so the static isLoading/isSaving/isExpanding queries work without a
 * service instance. The last loaded or expanded playlist lives in a static field shared with
 * callers.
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

public class Radio106312_PlaylistManager extends IntentService {

    /**
     * The ACTION_* request actions and the broadcast actions below are all built by appending a
     * suffix to this prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Passes a maximum age of 0, which loadPlaylist treats as accepting a saved playlist of any
     * age. A LOAD intent that lacks the extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context ctx, String filenameToLoad) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Radio106312_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filenameToLoad);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    /**
     * Name of the private preferences file that holds the status, stored under PREF_STATUS as the
     * enum constant's name.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev516441.app480089.Radio106312.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    public Radio106312_PlaylistManager() {
        super("Radio106312_PlaylistManager");
    }

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread to cancel running work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and never cleared, so it affects every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives the service instance and is shared with
     * getCurrentPlaylist/setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader created in savePlaylist, so it is
        // not marked cancelled here.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null unless the load succeeded and the playlist is young enough, and sets the status
     * to match. Example: with maxAge 86400000 and a playlist saved two days earlier, the age is
     * 172800000, which exceeds maxAge, so the status becomes STALE and the result is null. A
     * timestamp later than startTime gives a negative age, which is also treated as stale when
     * maxAge is positive.
     */
    private Playlist loadPlaylist(String playlistName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = java.lang.System.currentTimeMillis();
                loader.load(this, playlistName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // a non-positive maximum age accepts a saved playlist of any age
                    long ageMillisecs = startTime - loader.timestamp;
                    if (maxAge <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAge) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the intent has no maximum age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filenameToLoad != null) && !"".equals(filenameToLoad)) {
                    final Playlist loadedPlaylist = loadPlaylist(filenameToLoad, maxAge);
                    // Cancellation is checked after the load because the cancel flags are set from
                    // the main thread while the load runs. Any of the three signals makes the
                    // result count as cancelled.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameToLoad, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent complete = new Intent();
                                complete.setAction(PLAYLIST_LOADED_ACTION);
                                complete.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful,
                                // uncancelled load.
                                currentPlaylist = loadedPlaylist;
                                complete.putExtra(EXTRA_FILENAME, filenameToLoad);
                                complete.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(complete);
                            }
                        } else {
                            // EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart. If the loader failed without throwing, the status is still
                            // LOADING here.
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, filenameToLoad);
                            broadcastManager.sendBroadcast(notLoaded);
                        }
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameToLoad, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared current playlist, so a LOAD or
                // setCurrentPlaylist must come first.
                Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = null;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // All four ids must name string-array resources. The fallback 0 is not a valid
                    // resource id, and getStringArray throws for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the boolean extra set to true and a filename
                    // that is not empty. A missing (null) filename still passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveold = !"".equals(filenameToSave)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        if (sourcePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the source's id and name, and the next lines
                                // copy its folder, source, shuffle and repeat settings, so the
                                // expanded playlist keeps the same identity and playback modes.
                                builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (builder != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descResId);
                                    String[] types = res.getStringArray(typesResId);
                                    Playlist.PlaylistExpander expander = builder;
                                    expander.folder = sourcePlaylist.folder;
                                    expander.source = sourcePlaylist.source;
                                    expander.shuffleMode = sourcePlaylist.shuffleMode;
                                    expander.repeatMode = sourcePlaylist.repeatMode;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // The builder may have been cancelled from onStartCommand or onDestroy while
                    // expand ran.
                    if ((builder != null) && (builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the source playlist, not the expanded
                            // one, before the shared field is replaced.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (expandedPlaylist != null) {
                                Intent complete = new Intent();
                                complete.setAction(PLAYLIST_EXPANDED_ACTION);
                                complete.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on a SAVE request writes the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                complete.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(complete);
                            }
                            // Saving happens after the expanded broadcast, so receivers see
                            // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
                            if (saveold) {
                                savePlaylist(expandedPlaylist, filenameToSave);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. It sets ERROR_SAVING if there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Writes the playlist through a loader created around it, then broadcasts PLAYLIST_SAVED. A
     * null playlist, a null or empty filename, or an IOException all fall through to the
     * ERROR_SAVING status and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy and a cancel request act on this saving
            // loader from now on.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent complete = new Intent();
        complete.setAction(PLAYLIST_SAVED_ACTION);
        complete.addCategory(Intent.CATEGORY_DEFAULT);
        complete.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(complete);
    }

    /**
     * EXTRA_STATUS is read from the status field when sending, so it carries the status the caller
     * set just before.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent complete = new Intent();
        complete.setAction(ERROR_ACTION);
        complete.addCategory(Intent.CATEGORY_DEFAULT);
        complete.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            complete.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            complete.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(complete);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // commit writes synchronously, so a readStatus after setStatus returns sees the new value.
        final SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Otherwise it maps the stored name back
     * with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Keeps the field, which broadcasts use, and the stored copy, which the static queries read,
     * in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already in
     * progress. The cancel intent is still handed to super, where onHandleIntent ignores it.
     * stopSelf with no id ends the service even if other intents are queued, which leads to
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * EXPANDING counts as loading as well as saving, because an expand request may end by saving.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the shared playlist set by the last successful load or expansion, or by
     * setCurrentPlaylist. It is null before either has happened.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
