/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and progress is recorded as a PlaylistStatus both
 * in a field and in private shared preferences. A load reads a named file through
 * Playlist.PlaylistLoader, rejects it when its timestamp is outside the allowed age, and publishes
 * the result as the process-wide current playlist. An expand rebuilds that current playlist from
 * four string-array resources and can then save it. The static isLoading, isExpanding and isSaving
 * helpers read the persisted status, while a CANCEL intent is caught in onStartCommand so it can
 * cancel running work.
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

public class Radio106779_PlaylistManager extends IntentService {

    /**
     * Shared by every action and broadcast name below; getActionPrefix exposes it so receivers can
     * match these names.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.";

    private static class Action {
        private static final String LOAD = ACTION_PREFIX + "action.LOAD";
        private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
        private static final String SAVE = ACTION_PREFIX + "action.SAVE";
        private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    }

    private static class Broadcast {
        private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    }

    /**
     * Preferences file holding the last status under KEY_STATUS, so the static query helpers can
     * read it without a service instance.
     */
    private static final String STATUS_PREF_NAME = "com.mivorio.dev516441.app480089.Radio106779.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms), used only when a LOAD intent carries no
     * max-age extra; createLoadIntent puts 0, so its loads skip the age check.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so it outlives the service instance; EXPAND and SAVE both start from whatever is
     * stored here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; nothing shown resets it for the life of the
     * instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio106779_PlaylistManager() {
        super("Radio106779_PlaylistManager");
    }

    /**
     * get the prefix of the actions handled by this service
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 makes the loaded file
     * acceptable whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Action.LOAD, null, context, Radio106779_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts here and in isSaving, so during an expansion isLoading, isExpanding and
     * isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; broadcasts go only to receivers registered in
        // this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // playlistLoader serves both loads and saves; while the status is SAVING it is left
        // untouched, so only a load in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Action.LOAD.equals(action)) {
                // broadcastError reads the status field, so each failure path sets its status
                // before broadcasting.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent, not when it is 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancellation flags discards the loaded result; a CANCEL
                // arriving mid-load sets both cancelled and the loader state.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                // The playlist becomes current before the broadcast, so receivers calling
                // getCurrentPlaylist see it; FRESH was already set in loadPlaylist.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Broadcast.PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status sent tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING
                    // from loadPlaylist, or still LOADING when the loader reported failure.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (Action.EXPAND.equals(action)) {
                // Needs a current playlist from an earlier load or setCurrentPlaylist; otherwise
                // ERROR_EXPANDING is broadcast with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Resources res = null;
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                Playlist expanded = null;
                String basePlaylistId = playlist.id;
                // All four ids must name string-array resources; a missing extra yields 0, which
                // is not a valid resource id, and getStringArray then throws
                // Resources.NotFoundException.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the flag true, savePlaylist is still
                // called and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    // reported as cancelled here, then as an error below since nothing was expanded
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, basePlaylistId);
                } else {
                    res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (playlistExpander != null) {
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] files = res.getStringArray(filesResId);
                            final String[] types = res.getStringArray(trackTypesResId);

                            // The expander's id and name come from its constructor; these four
                            // settings are copied so the expanded playlist keeps the base
                            // playlist's folder, source and play modes.
                            playlistExpander.folder = playlist.folder;
                            playlistExpander.source = playlist.source;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            // The arrays are passed in the order files, titles, descriptions,
                            // types, which differs from the order they were read.
                            expanded = playlistExpander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                // A CANCEL during expand marks the expander cancelled; the built result is then
                // dropped and the current playlist stays the base one.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, basePlaylistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the base playlist, before the current playlist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before broadcasting so receivers reading the current playlist
                        // get the expanded version.
                        setCurrentPlaylist(expanded);

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread after the expanded broadcast, so the
                        // final persisted status becomes SAVED or ERROR_SAVING rather than
                        // EXPANDED.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, basePlaylistId);
                    return;
                }
            } else if (Action.SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or no filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (Action.CANCEL.equals(action)) {
                // currently unnecessary as onStartCommand responds to this action
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so CANCEL takes effect immediately
        // instead of waiting behind queued work; stopSelf then leads to onDestroy.
        if (intent != null && Action.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The super call still queues the intent, including CANCEL, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error,
     * setting STALE, NOT_FOUND or ERROR_LOADING for the last three. The new loader is stored in
     * the field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
       playlistLoader = new Playlist.PlaylistLoader();
       if (playlistLoader != null) {
           try {
               // Taken before loading, so age is measured from when the request started.
               long timeNow = System.currentTimeMillis();
               playlistLoader.load(this, filename);
               if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                   return null;
               }
               // Example: timeNow 1,000,000,000 and timestamp 913,600,000 give an age of
               // 86,400,000, equal to the default and accepted; one millisecond older, or a
               // timestamp after timeNow, gives STALE.
               long loadedAge = timeNow - playlistLoader.timestamp;
               if (maxAgeMillis > 0 && (loadedAge < 0 || loadedAge > maxAgeMillis)) {
                   setStatus(PlaylistStatus.STALE);
                   return null;
               }
               // AudioService is told about the new playlist before onHandleIntent makes it
               // current.
               playlist = playlistLoader.readPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
           } catch (FileNotFoundException e) {
               setStatus(PlaylistStatus.NOT_FOUND);
           } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_LOADING);
           }
       }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader held in playlistLoader; since status is SAVING, onDestroy
     * leaves that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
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
     * The field feeds the broadcast extras, and the preference copy feeds the static query
     * helpers.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(KEY_STATUS, playlistStatus);
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored string names no constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        // save current status in preferences
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus that runs
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(Broadcast.PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status extra comes from the current field, and the filename and playlist id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Broadcast.ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
}
