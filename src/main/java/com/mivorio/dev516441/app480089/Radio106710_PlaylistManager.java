/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, one queued
 * intent at a time, choosing the work by the intent action. Each step records its progress through
 * setStatus, which keeps the value in a field and also writes it to private shared preferences, so
 * the static isLoading, isSaving and isExpanding checks can read it without a service instance.
 * Results reach other components as local broadcasts carrying filename, playlist id or status
 * extras. The loaded or expanded playlist is kept in a static field; an expand request builds on
 * whatever that field holds, so a load or setCurrentPlaylist call has to come first. Cancel
 * intents are acted on in onStartCommand on the main thread, so they can interrupt work already
 * running.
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

public class Radio106710_PlaylistManager extends IntentService {
    /**
     * Action names, broadcast names and the preferences file name are all built from this prefix,
     * so changing it also moves the stored status to a different preferences file.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106710.PlaylistManager." ;
    static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD" ;
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
    static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE" ;
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;

    static final String BROADCAST_PREFIX                = ACTION_PREFIX + "broadcast." ;
    static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
    static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
    static final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
    static final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
    static final String BROADCAST_ERROR                 = BROADCAST_PREFIX + "ERROR" ;
    
    /**
     * Extra keys use their own prefix rather than ACTION_PREFIX, so senders must use these
     * constants and not rebuild the keys from the action prefix.
     */
    static final String EXTRA_PREFIX          = "com.mivorio.dev516441.app480089.PlaylistManager.extra." ;
    static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS" ;
    static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID" ;
    static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID" ;
    static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ;
    static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ;
    static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;
    static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME" ;
    static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID" ;
    static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS" ;

    /**
     * The prefix ends in a period; cutting the last character makes the preferences file name the
     * prefix without its trailing dot.
     */
    private static final String PREFS_ID  = ACTION_PREFIX.substring (0, ACTION_PREFIX.length() - 1) ;
    private static final String PREFS_KEY_STATUS = "STATUS" ;

    private LocalBroadcastManager broadcastManager ;

    /**
     * Static, so the playlist stays readable through getCurrentPlaylist after this service
     * instance is destroyed, and the expand action reads its input from here.
     */
    private static Playlist currentPlaylist ;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader ;
    private volatile Playlist.PlaylistExpander expander ;

    /**
     * Nothing in this class sets this back to false, so once a cancel arrives it stays set for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled ;
    private volatile PlaylistStatus status ;

    public Radio106710_PlaylistManager() {
        super("Radio106710_PlaylistManager");
        status = PlaylistStatus.UNKNOWN ;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent without this
     * extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent (ACTION_LOAD, null, context, Radio106710_PlaylistManager.class) ;
        intent.putExtra (EXTRA_FILENAME, filename) ;
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L) ;
        return intent ;
    }

    /**
     * Returns the saved playlist only when the load succeeds and is young enough, and returns null
     * when it is stale, missing, unreadable, cancelled or failed. For example, with maxAge
     * 86,400,000 and a file saved one hour ago, age is 3,600,000, so it is read and marked FRESH.
     * A timestamp later than now gives a negative age, which is STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist (String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader() ;
        Playlist playlist = null ;

        if (loader == null) {
            return playlist ;
        }
        try {
            // The time is taken before loading, so the time the load takes does not count toward
            // the playlist's age.
            long now = System.currentTimeMillis() ;

            loader.load(this, filename);

            // A loader that reports cancellation or failure without throwing sets no status here,
            // so the caller's LOADING value stays stored and null is returned.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;

                // a non-positive maximum age accepts any saved playlist
                if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                    playlist = loader.readPlaylist(this);
                    setStatus (PlaylistStatus.FRESH) ;
                    AudioService.onPlaylistLoaded (playlist) ;
                } else {
                    setStatus (PlaylistStatus.STALE) ;
                }
            }
        } catch (FileNotFoundException e) {
            setStatus (PlaylistStatus.NOT_FOUND) ;
        } catch (IOException e) {
            e.printStackTrace() ;
            setStatus (PlaylistStatus.ERROR_LOADING) ;
        }
        return playlist ;
    }

    /**
     * Empty or null input reports ERROR_SAVING with an error broadcast and does not touch the
     * loader.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals (filename)) {
            setStatus (PlaylistStatus.ERROR_SAVING) ;
            String playlistId = null ;
            sendErrorBroadcast (filename, playlistId) ;
            return ;
        }

        // SAVING has to be set before the save starts: onDestroy leaves the loader running while
        // this status is stored, so destroying the service does not cancel a save in progress.
        setStatus (PlaylistStatus.SAVING) ;
        loader = new Playlist.PlaylistLoader (playlist) ;
        if (loader == null) {
            return ;
        }

        try {
            loader.save (this, filename) ;
            setStatus (PlaylistStatus.SAVED) ;
            sendPlaylistSavedBroadcast (filename) ;
        } catch (IOException e) {
            e.printStackTrace() ;
            setStatus (PlaylistStatus.ERROR_SAVING) ;
            String playlistId = null ;
            sendErrorBroadcast (filename, playlistId) ;
        }
    }

    /**
     * The field feeds the status extra of outgoing broadcasts, and the stored copy feeds the
     * static query methods; both always receive the same value.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status ;
        saveStatus (PREFS_KEY_STATUS, status) ;
    }

    private void saveStatus (String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE) ;
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit() ;

            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread sends the next broadcast, and a receiver that checks isLoading sees it.
                edit.commit();
            }
        }
    }

    private void sendPlaylistLoadedBroadcast (
            String filename,
            String playlistId) {
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra (EXTRA_FILENAME, filename) ;
        broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId) ;
        broadcastManager.sendBroadcast(broadcastIntent) ;
    }

    private void sendPlaylistExpandedBroadcast (String playlistId) {
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId) ;
        broadcastManager.sendBroadcast(broadcastIntent) ;
    }

    private void sendPlaylistSavedBroadcast (String filename) {
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra (EXTRA_FILENAME, filename) ;
        broadcastManager.sendBroadcast(broadcastIntent) ;
    }

    private void sendPlaylistNotLoadedBroadcast (String filename) {
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING or an unchanged
        // LOADING apart, since all of them arrive as this one broadcast.
        broadcastIntent.putExtra (EXTRA_STATUS, status.name()) ;
        broadcastIntent.putExtra (EXTRA_FILENAME, filename) ;
        broadcastManager.sendBroadcast(broadcastIntent) ;
    }

    /**
     * Null filename or id values are left out of the intent entirely, so receivers should use
     * hasExtra rather than expect null entries.
     */
    private void sendErrorBroadcast (String filename, String playlistId) {
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra (EXTRA_STATUS, status.name()) ;
        if (filename != null) {
            broadcastIntent.putExtra (EXTRA_FILENAME, filename) ;
        }
        if (playlistId != null) {
            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId) ;
        }
        broadcastManager.sendBroadcast(broadcastIntent) ;
    }

    /**
     * Reads the stored status rather than the instance field, so it works when the service is not
     * running and gives false if no status was ever stored.
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus (contextWrapper) ;
        return status == PlaylistStatus.EXPANDING ;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist ;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * with a save.
     */
    static boolean isLoading (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus (contextWrapper) ;
        return
            (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING) ;
    }

    static boolean isSaving (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus (contextWrapper) ;
        return
            (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING) ;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE) ;
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String string = prefs.getString (PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()) ;
            status = PlaylistStatus.valueOf(string) ;
        }
        return status ;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX ;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist ;
    }

    @Override
    public void onCreate() {
        super.onCreate() ;
        // The broadcast manager is created here, before any intent is handled, and every send
        // method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this) ;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction() ;

            if (ACTION_CANCEL.equals (action)) {
                cancelled = true ;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf() ;
            }
        }

        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the save can finish; an active expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel() ;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent == null) {
            return ;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus (PlaylistStatus.LOADING) ;

            String filename = intent.getStringExtra (EXTRA_FILENAME) ;
            // The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, computed as an int and
            // widened to long.
            long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000) ;
            if (filename == null || "".equals (filename)) {
                setStatus (PlaylistStatus.ERROR_LOADING) ;
                String playlistId = null ;
                sendErrorBroadcast (filename, playlistId) ;
                return ;
            }

            Playlist playlist = loadPlaylist (filename, maxAge) ;

            // Cancellation is checked before the result, so even a playlist that was read is not
            // stored or announced. The expander test can also see an expander left over from an
            // earlier expand in this instance.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus (PlaylistStatus.CANCELLED_LOADING) ;
                String playlistId = null ;
                sendErrorBroadcast (filename, playlistId) ;
            } else if (playlist != null) {
                if (playlist != null) {
                    currentPlaylist = playlist;
                    sendPlaylistLoadedBroadcast(filename, playlist.id);
                }
            } else {
                // A null playlist with no cancellation means stale, missing, unreadable or failed;
                // the status extra says which.
                sendPlaylistNotLoadedBroadcast (filename) ;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion copies id, name, folder, source and shuffle and repeat modes from the
            // current playlist and fills in tracks from four string-array resources.
            setStatus (PlaylistStatus.EXPANDING) ;

            Playlist suppliedPlaylist = currentPlaylist ;
            if (suppliedPlaylist == null) {
                setStatus (PlaylistStatus.ERROR_EXPANDING) ;
                String playlistId = null ;
                // With no playlist there is no id, and no filename is used in this branch, so both
                // extras are left out.
                sendErrorBroadcast (playlistId, playlistId) ;
                return ;
            }

            String playlistId = suppliedPlaylist.id ;
            // A missing id extra becomes 0, which getStringArray cannot resolve, so callers must
            // supply all four resource ids.
            int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0) ;
            int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0) ;
            int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0) ;
            int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0) ;
            String filename = intent.getStringExtra (EXTRA_FILENAME) ;
            // A null filename passes this test; if saving was requested, savePlaylist then rejects
            // it with ERROR_SAVING after the expanded broadcast has gone out.
            boolean saveAfterExpanding =
                    !"".equals (filename)
                            && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false) ;

            Playlist playlist = null ;
            if (cancelled) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING) ;
                String filenameForBroadcast = null ;
                sendErrorBroadcast (filenameForBroadcast, suppliedPlaylist.id) ;
            } else if (suppliedPlaylist != null) {
                Resources res = getResources() ;
                if (res != null) {
                    expander = new Playlist.PlaylistExpander (
                            suppliedPlaylist.id, suppliedPlaylist.name) ;
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.folder = suppliedPlaylist.folder;
                        expander.source = suppliedPlaylist.source;
                        expander.shuffleMode = suppliedPlaylist.shuffleMode;
                        expander.repeatMode = suppliedPlaylist.repeatMode;
                        playlist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // An expander cancelled during expand wins over any playlist it returned, so
            // currentPlaylist stays unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING) ;
                sendErrorBroadcast((String) null, playlistId) ;
            } else if (playlist != null) {
                setStatus (PlaylistStatus.EXPANDED) ;
                // AudioService gets the playlist that was supplied, not the newly built one that
                // goes into currentPlaylist.
                AudioService.onPlaylistExpanded(suppliedPlaylist);
                if (playlist != null) {
                    currentPlaylist = playlist;
                    sendPlaylistExpandedBroadcast(playlist.id);
                }
                // Saving comes after the expanded broadcast, so receivers get EXPANDED and then
                // either SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus (PlaylistStatus.ERROR_EXPANDING) ;
                sendErrorBroadcast((String) null, playlistId) ;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist replaces SAVING
            // with ERROR_SAVING and sends an error broadcast.
            setStatus (PlaylistStatus.SAVING) ;
            savePlaylist (
                    currentPlaylist,
                    intent.getStringExtra (EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
}
