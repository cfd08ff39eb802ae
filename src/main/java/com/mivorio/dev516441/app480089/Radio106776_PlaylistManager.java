/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus both in the instance field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving checks can be answered from any ContextWrapper
 * without reaching the service. A successful load or expand replaces the static current playlist,
 * which expand and save then take as their input, so a load must come before them. Results go out
 * as local broadcasts carrying the status name, file name or playlist id as extras.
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

public class Radio106776_PlaylistManager extends IntentService
{
    /**
     * Actions dispatched by onHandleIntent; CANCEL is also intercepted in onStartCommand before it
     * is queued.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent after each request; ERROR broadcasts carry the status name so
     * receivers can tell which step ended it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file and key holding the name of the last PlaylistStatus, written by setStatus
     * and read by readStatus.
     */
    private static final String SHARED_PREF_NAME = "com.mivorio.dev516441.app480089.Radio106776.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Extra keys used both in request intents and in outgoing broadcasts; they use a shorter
     * prefix than the action and broadcast strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Expand request extras: string-array resource ids for files, titles, descriptions and track
     * types, plus whether to save the result to the FILENAME path.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these as
     * cancelled while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here, so any load this instance handles afterwards reports
     * CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the common prefix of the ACTION_ and BROADCAST_ strings above; the EXTRA_ keys use a
     * different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.";
    }

    /**
     * True while a load or an expand is in progress, judged by the persisted status rather than by
     * the running service.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as well, so during an expand both isLoading and isSaving report true.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise maps the stored name back to
     * the enum with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS))
        {
            final String statusText = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }

        return status;
    }

    //Static current playlist
    private static Playlist currentPlaylist;
    /**
     * Process-wide rather than per service instance: it outlives a stopped service and is the
     * input read by the expand and save handlers.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * Builds a load request with a max age of 0, which turns off the freshness check in
     * loadPlaylist so any successfully loaded file is accepted however old; without this extra the
     * handler defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio106776_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return  intent;
    }

    ////Playlist Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio106776_PlaylistManager()
    {
        super("Radio106776_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are handled here so they are not queued behind running work
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                // Set on the main thread, so these take effect while the worker thread may still
                // be inside load or expand.
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if(expander != null)
                    expander.cancel();

                // Stopping leads to onDestroy, which also cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader working for a save is left alone so an in-progress save is not marked
        // cancelled; any other pending or running load is.
        if(status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sets 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L); //1 day default

                // A missing or empty file name fails at once with ERROR_LOADING, before any loader
                // is created.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = null;
                playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Cancellation from any source wins over the result: a playlist loaded just before
                // a cancel is not made current and is reported as CANCELLED_LOADING.
                if(!(cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                       ))
                {
                    if (playlist == null)
                    {
                        // A null result covers a failed load (status still LOADING), STALE,
                        // NOT_FOUND and ERROR_LOADING; the status extra tells them apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            // Set before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            setCurrentPlaylist(playlist);

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expansion works on the playlist left by an earlier load or expand; with none,
                // the request ends in ERROR_EXPANDING with neither file name nor id.
                Playlist currentPlaylist = getCurrentPlaylist();

                if(currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;

                    // All four ids are required: the default 0 is not a valid resource id, so
                    // getStringArray would throw for a missing extra.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String expandedFilePath = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty path; a null path passes this test and
                    // then makes savePlaylist report ERROR_SAVING.
                    boolean saveExpanded = !"".equals(expandedFilePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if(currentPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Kept in the field so a cancel arriving during the expand can reach
                            // it; it takes folder, source, shuffle and repeat settings from the
                            // current playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                expander.folder = currentPlaylist.folder;
                                expander.source = currentPlaylist.source;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled mid-expand overrides any result it built.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told using the playlist as it was before expansion,
                            // since the current playlist is only replaced below.
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if(playlist != null)
                            {
                                setCurrentPlaylist(playlist);

                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if (saveExpanded)
                            {
                                // Moves the status on from EXPANDED to SAVED or ERROR_SAVING.
                                savePlaylist(playlist, expandedFilePath);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if(ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filePath = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filePath);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null)
        {
            try
            {
                // Taken before loading as the reference time for the age check below.
                long saveTimeMilliSecs = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                    playlist = null;
                else
                {
                    // decide if loaded playlist is usable
                    long tempLong = saveTimeMilliSecs - loader.timestamp;

                    // Example: now at 10,000 ms and a file timestamp of 4,000 gives an age of
                    // 6,000, fresh under a one-day limit; a timestamp later than now gives a
                    // negative age and is stale. With max age 0 every loaded file counts as fresh.
                    if (maxAgeMilliSecs > 0 && (tempLong < 0 || tempLong > maxAgeMilliSecs)) // max age exists and new playlist file is not between 0 secs and max age ago
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        // Only a fresh file is read into a Playlist; a stale one leaves the result
                        // null with status STALE.
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filePath)
    {
        // Starts as failed so every path that does not reach a successful save falls through to
        // the error report.
        boolean error = true;

        if(playlist != null && filePath != null && !"".equals(filePath))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, which onDestroy leaves uncancelled while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;

            try
            {
                loader.save(this, filePath);
                error = false;
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filePath);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if(error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    private void broadcastPlaylistSaved(String filePath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filePath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filePath, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name is the only extra always present; file name and playlist id are added
        // only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filePath != null)
            intent.putExtra(EXTRA_FILENAME, filePath);

        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Persisted on every change so the static query methods can see it from outside the
        // service.
        saveStatusPref(STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus statusValue)
    {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(key, statusValue.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast.
                edit.commit();
            }
        }
    }
}
