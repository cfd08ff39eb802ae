/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist file, EXPAND
 * builds a fuller playlist from four string-array resources, and SAVE writes a playlist back to a
 * file. Results go into the static loadedPlaylist, which other components read through
 * getLoadedPlaylist, and each outcome is announced by a local broadcast. Every status change is
 * written both to a volatile field and to a private preferences file, so the static isLoading,
 * isExpanding and isSaving checks can read it without a service instance. A CANCEL intent is acted
 * on in onStartCommand by flagging and cancelling the current loader or expander.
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
 * An IntentService that loads a stored playlist into a static Playlist object, expands the
 * loaded playlist from the track data in string array resources, and saves the current
 * playlist to a file. Progress is kept in shared preferences and reported through local
 * broadcasts.
 */
public class Radio106709_PlaylistManager extends IntentService {

    /**
     * Static so it outlives this service instance; it is set when a load or expansion is broadcast
     * and read by EXPAND and SAVE, so a playlist must be loaded or set before expanding or saving.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the last status written by setStatus; the broadcasts read it, so a status must be
     * set before any broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader is current, either the one reading a file or the one writing it,
     * since savePlaylist replaces it; onDestroy uses status to tell which.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set from onStartCommand while onHandleIntent runs on the worker thread, hence volatile;
     * nothing resets it, so every later LOAD handled by the same instance reports
     * CANCELLED_LOADING and every later EXPAND with a loaded playlist skips expansion.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio106709_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Radio106709_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 makes loadPlaylist accept
     * a stored file of any age, whereas a LOAD intent without that extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String xmlFilename) {
        Intent intent = new Intent(getActionPrefix()+"action.LOAD",
                null, context, Radio106709_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", xmlFilename);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so a caller waiting on
        // either also waits out an expansion.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    private static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been stored yet; stored values come only from saveStatus
        // via name(), so valueOf maps them back to the same constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String savedStatus = "STATUS";
            if (prefs.contains(savedStatus)) {
                String statusName = prefs.getString(savedStatus, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader writing the file, so it is left alone;
        // an expander still running or pending is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String xmlFileName = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
                final long maxFileAgeMillisecs = intent.getLongExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (xmlFileName != null && !"".equals(xmlFileName)) {
                    playlist = loadPlaylist(xmlFileName, maxFileAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back, and that playlist is not
                    // stored in loadedPlaylist; otherwise the not-loaded broadcast carries the
                    // status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                    // when the loader fails without throwing.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(xmlFileName, null);
                    }
                    else if (playlist != null)
                        broadcastPlaylistLoaded(playlist, xmlFileName);
                    else
                        broadcastPlaylistNotLoaded(xmlFileName);
               }
                else {
                    // A missing or empty file name ends at ERROR_LOADING without any attempt to
                    // read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(xmlFileName, null);
                 }
            }
            else if ("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the shared loadedPlaylist; without one it ends at
                // ERROR_EXPANDING with a null playlist id in the error broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // These ids default to 0, so the caller must supply all four array ids;
                    // Resources.getStringArray throws for an id it cannot find.
                    int filesArrayId = intent.getIntExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesArrayId = intent.getIntExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String xmlFileName = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off; a null one passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(xmlFileName) && intent.getBooleanExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] trackFiles = res.getStringArray(filesArrayId);
                                String[] trackTitles = res.getStringArray(titlesArrayId);
                                String[] trackDescriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(typesArrayId);
                                // Folder, source, shuffle and repeat settings are carried over
                                // from the loaded playlist, so only the track list comes from the
                                // resources.
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.source = playlist.source;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Expander cancellation is checked first, so a playlist finished just as
                    // CANCEL arrived is not broadcast or saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is stored and broadcast before saving;
                        // broadcastPlaylistExpanded replaces loadedPlaylist with the expanded one,
                        // and savePlaylist then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, xmlFileName);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; a null playlist or a missing
                // file name gives ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String xmlFileName = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, xmlFileName);
                }
            else if ("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time on its worker thread, so a CANCEL queued
        // there would wait behind the job it should stop; acting here lets it reach the running
        // loader or expander. The intent still goes to super and reaches onHandleIntent, which
        // ignores it.
        if (intent != null && "com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.action.CANCEL".equals(intent.getAction())){
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the stored playlist with the given file name.
     *
     * @param xmlFileName The name of the playlist file.
     * @param maxFileAgeMillisecs The maximum age in milliseconds of the stored file; 0 or less
     *                            accepts a file of any age.
     * @return Playlist, or null if it is stale, cancelled or fails to load.
     */
    private Playlist loadPlaylist(String xmlFileName, long maxFileAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the file's age is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, xmlFileName);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    // With maxFileAgeMillisecs 86400000, a timestamp 90000000 ms before now gives
                    // an age of 90000000, over the limit, so STALE; a timestamp 1000 ms after now
                    // gives -1000, also STALE; with 0 neither test runs.
                    long fileAgeMillisecs = now - playlistLoader.timestamp;
                    // a file that is too old or dated in the future is not used
                    if (maxFileAgeMillisecs > 0 && (fileAgeMillisecs < 0 ||
                            fileAgeMillisecs > maxFileAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, only for a fresh load, before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    private void savePlaylist(Playlist playlist, String xmlFileName) {
        if (playlist != null && xmlFileName != null && !"".equals(xmlFileName)) {
            // Set again because the EXPAND path arrives here with EXPANDED; onDestroy relies on
            // SAVING to leave the saving loader created next alone.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, xmlFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(xmlFileName);
                    // Returning skips the error report; every other path, whether a null playlist,
                    // an empty or null name, or an IOException, falls through to ERROR_SAVING.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(xmlFileName, null);
    }


    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences, and both before any broadcast, so
        // broadcasts and the static checks agree on the status.
        this.status = status;
        String statusCategory = "STATUS";
        saveStatus(statusCategory, status);
    }

    private void saveStatus(String category, PlaylistStatus aStatus) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(category, aStatus.name());
                // commit writes before returning, so the status is stored by the time the
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String xmlFileName) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending, so a receiver that calls getLoadedPlaylist gets this
            // playlist.
            loadedPlaylist = playlist;
            broadcast.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", xmlFileName); // Data to broadcast
            broadcast.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", playlist.id); // Data to broadcast
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String xmlFileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale, missing or unreadable file apart.
        broadcast.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS", status.name()); // Data to broadcast
        broadcast.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", xmlFileName); // Data to broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
            // track list.
            loadedPlaylist = playlist;
            broadcast.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", playlist.id); // Data to broadcast
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String xmlFileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", xmlFileName); // Data to broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Either identifier may be null and is then left out; load and save errors pass the file name,
     * expansion errors the playlist id.
     */
    private void broadcastError(String xmlFileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS", status.name());
        if (xmlFileName != null)
            broadcast.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", xmlFileName);
        if (playlistId != null)
            broadcast.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        // Replaces the shared playlist that later EXPAND and SAVE intents work on, without sending
        // any broadcast.
        Radio106709_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
}
