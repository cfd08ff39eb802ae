/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Progress is tracked as a PlaylistStatus held both in a field and in
 * SharedPreferences, so static helpers can query it from any ContextWrapper. LOAD reads a file
 * through Playlist.PlaylistLoader, rejects it as stale when too old, and stores the result in the
 * static currentPlaylist. EXPAND requires that playlist, merges it with four string-array
 * resources through PlaylistExpander, replaces it, and can then save it. CANCEL is caught in
 * onStartCommand on the main thread, so it can stop a loader or expander that is still running.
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

public class Radio106712_PlaylistManager extends IntentService
{
	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist because that
	 * check only applies when maxAge is above zero.
	 */
	static Intent createLoadIntent(Context cntxt, String sFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, cntxt, Radio106712_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, sFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
 	public Radio106712_PlaylistManager()
	{
		super("Radio106712_PlaylistManager");
	}

	@Override
 	public void onCreate()
	{
		super.onCreate();
		// IntentService runs onCreate before any onHandleIntent, so every handler can broadcast
		// through this manager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String sAction = intent.getAction();
			if (ACTION_LOAD.equals(sAction))
			{
				setStatus(PlaylistStatus.LOADING);
				final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day; createLoadIntent always sets it
				// to 0, meaning no limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if (sFilename == null || sFilename.equals(""))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sFilename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(sFilename, maxAge);
					// loadPlaylist can return null after a cancellation without setting a status,
					// so cancellation is checked first to tell it apart from a failed load.
					if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_FILENAME, sFilename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentBroadcast);
						}
						else
						{
							final Intent intentBroadcastFailed = new Intent();
							intentBroadcastFailed.setAction(ACTION_PLAYLIST_NOT_LOADED);
							intentBroadcastFailed.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds whatever loadPlaylist last set: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reported failure
							// without throwing.
							intentBroadcastFailed.putExtra(EXTRA_STATUS, status.name());
							intentBroadcastFailed.putExtra(EXTRA_FILENAME, sFilename);
							broadcaster.sendBroadcast(intentBroadcastFailed);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sFilename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(sAction))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on the static current playlist, so a LOAD or
				// setCurrentPlaylist must come before it.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					Playlist newCurrentPlaylist = null;
					final String sPlaylistID = playlist.id;
					// Each of the four resource ids defaults to 0, so the caller has to supply all
					// of them.
					final int nFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int nTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int nDescsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int nTrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean bSaveAfterExpand = (!"".equals(sFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)  : false);
					final Resources resources;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if ((playlist == null) || ((resources = getResources()) == null)) { }
					else
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							final String[] pasFiles = resources.getStringArray(nFilesResID);
							final String[] pasTitles = resources.getStringArray(nTitlesResID);
							final String[] pasDescs = resources.getStringArray(nDescsResID);
							final String[] pasTrackTypes = resources.getStringArray(nTrackTypesResID);

							// Copies these settings so the expanded playlist keeps the source's
							// folder, source and play modes.
							expander.folder = playlist.folder;
							expander.source = playlist.source;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							// The four arrays are handed to expand together, and build returns the
							// new playlist.
							newCurrentPlaylist = expander.expand(pasFiles, pasTitles, pasDescs, pasTrackTypes).build();
						}
					}
					// A cancelled expander takes priority over any playlist it may have built.
					if ((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sPlaylistID);
					}
					else if ((newCurrentPlaylist != null))
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expansion before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(playlist);
						if (newCurrentPlaylist != null)
						{
							final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newCurrentPlaylist;
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newCurrentPlaylist.id);
							broadcaster.sendBroadcast(intentBroadcast);
						}
						// The save runs after the EXPANDED broadcast, so listeners receive that
						// broadcast before the saved or error broadcast.
						if (bSaveAfterExpand)
							savePlaylist(newCurrentPlaylist, sFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sPlaylistID);
					}
				}
			}
			else if (ACTION_SAVE.equals(sAction))
			{
				// Writes the static current playlist; a null playlist or a missing or empty
				// filename leads to ERROR_SAVING and an error broadcast.
				final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, sFilename);
			}
			else if (ACTION_CANCEL.equals(sAction))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Receivers filter on these prefixed action names; extras use a separate prefix.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app480089.PlaylistManager.extra.";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";		// Param: FILENAME, PLAYLIST_ID
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";		// Param: FILENAME, STATUS
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";  // Param: PLAYLIST_ID
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";  // Param: FILENAME
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";					// Param: STATUS, [FILENAME, -or- PLAYLIST_ID]
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Preference file for the last status, so the static queries can read it without the service
	 * instance.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev516441.app480089.Radio106712.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, which is UNKNOWN if it was never written.
     */
    static boolean isExpanding(ContextWrapper cntxt)
    {
    	return readStatus(cntxt) == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onDestroy()
	{
		// A loader in use for saving is not marked cancelled, so a save in progress keeps its
		// state.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
    	super.onDestroy();
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper cntxt)
	{
		// EXPANDING counts as loading too.
		final PlaylistStatus statusCur = readStatus(cntxt);
		return statusCur == PlaylistStatus.LOADING || statusCur == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		if (intent != null)
		{
			final String sAction = intent.getAction();
			// Handled here on the main thread because a queued intent reaches onHandleIntent only
			// after the current one ends; super still queues CANCEL, which onHandleIntent ignores.
			if (ACTION_CANCEL.equals(sAction))
			{
				cancelled = true;
				if (fileLoader != null) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
    	return super.onStartCommand(intent, flags, startID);
	}

	static boolean isSaving(ContextWrapper cntxt)
	{
		final PlaylistStatus statusCur = readStatus(cntxt);
		// EXPANDING counts too, because an expansion may be followed by a save.
		return statusCur == PlaylistStatus.SAVING || statusCur == PlaylistStatus.EXPANDING;
	}

	private Playlist loadPlaylist(String sFilename, long maxAge)
	{
		Playlist.PlaylistLoader pll = new Playlist.PlaylistLoader();
		// Stored in the field before loading starts so onStartCommand or onDestroy can cancel it
		// mid-load.
		fileLoader = pll;
		if (pll == null)
			return null;
		Playlist playlist = null;
		try
		{
			// The time is taken before the load, so the time spent reading does not count toward
			// the age. With maxAge set to 86,400,000 and a timestamp 90,000,000 ms earlier, the
			// age exceeds maxAge and the result is STALE. A timestamp in the future gives a
			// negative age, which is also STALE.
			final long currentTime = System.currentTimeMillis();
			fileLoader.load(this, sFilename);
			if (fileLoader.isCancelled() || fileLoader.hasFailed())
				return null;
			final long age = currentTime - fileLoader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = fileLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is an IOException, so it must be caught first to report
			// NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist currentPlaylist, String sFilename)
	{
		if (currentPlaylist == null || sFilename == null || sFilename.equals(""))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the fileLoader field, so a cancel arriving during the save changes this
		// loader's state.
		fileLoader = new Playlist.PlaylistLoader(currentPlaylist);
		if (fileLoader == null)
			return;
		try
		{
			fileLoader.save(this, sFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(sFilename);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(sFilename, null);
	}

    /**
     * The field feeds broadcastError and onDestroy in this instance, and the stored copy feeds the
     * static queries.
     */
    private void setStatus(PlaylistStatus newStatus)
	{
		status  = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

    private void broadcastPlaylistSaved(String sFilename)
	{
		final Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ACTION_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, sFilename);
		broadcaster.sendBroadcast(intentBroadcast);
	}

	private void saveStatus(String sName, PlaylistStatus newStatus)
	{
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp == null)
			return;
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null)
			return;
		editor.putString(sName, newStatus.name());
		// commit writes synchronously, so readStatus sees the new value as soon as setStatus
		// returns.
		editor.commit();
	}

	private void broadcastError(String sFilename, String sPlaylistID)
	{
		final Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ACTION_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current field value, which is why every caller sets the status before calling
		// this.
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (sFilename != null)
			intentBroadcast.putExtra(EXTRA_FILENAME, sFilename);
		if (sPlaylistID != null)
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, sPlaylistID);
		broadcaster.sendBroadcast(intentBroadcast);
	}

	private static PlaylistStatus readStatus(ContextWrapper cntxt)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cntxt.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(STATUS_KEY))
			{
				String sStatus = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				readStatus = PlaylistStatus.valueOf(sStatus);
			}
		}
		return readStatus;
	}

	private LocalBroadcastManager broadcaster;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance while the process lives and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
}
