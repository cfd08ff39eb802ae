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
 * An {@link IntentService} that loads, expands and saves playlists on a separate worker thread.
 */
public class Radio106708_PlaylistManager extends IntentService
{
	static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.";
	
	static final String EXTRA_PREFIX = "com.mivorio.dev516441.app480089.PlaylistManager.extra.";
	
	/**
	 * The Intent action for loading a playlist.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * The Intent action for expanding a playlist.
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * The Intent action for saving a playlist.
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * The Intent action for cancelling the current load or expand operation.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * The file name of the playlist.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * The IDs of the XML string-arrays containing the file-names, titles, descriptions, and track-types from which a playlist should be expanded.
	 * <p>
	 * Used as an extra in a {@link Radio106708_PlaylistManager#ACTION_EXPAND} intent.
	 * </p>
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * The maximum age (in milli-seconds) for a playlist to be valid.
	 * <p>
	 * A playlist older than this value is treated as stale; a value of 0 or less means no limit. Used as an extra in a {@link Radio106708_PlaylistManager#ACTION_LOAD} intent.
	 * </p>
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * This status is broadcast in the extra of that name if a playlist cannot be loaded, saved, or expanded.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * The ID of the playlist that was loaded, expanded, or could not be processed.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * This boolean Intent extra signals that the expanded playlist should be saved afterwards.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.broadcast.";
	
	/**
	 * Intents containing this action are broadcast when loading, expanding or saving a playlist fails or is cancelled.
	 */
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Intents containing this action are broadcast when a playlist is loaded.
	 */
	static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Intents containing this action are broadcast when a playlist is not loaded.
	 */
	static final String BROADCAST_ACTION_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Intents containing this action are broadcast when a playlist is expanded.
	 */
	static final String BROADCAST_ACTION_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Intents containing this action are broadcast when a playlist is saved.
	 */
	static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	private static final String PREFS_NAME = "com.mivorio.dev516441.app480089.Radio106708.PlaylistManager";
	
	/**
	 * The status is persisted so the static isLoading, isSaving and isExpanding checks can read it
	 * from any ContextWrapper, even when no service instance exists.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * The constructor has to be public for the operating system to access it.
	 */
	public Radio106708_PlaylistManager()
	{
		super("Radio106708_PlaylistManager");
	}

	/**
	 * Creates an Intent that makes the service load a playlist, regardless of its age.
	 * 
	 * @param pContext
	 *            The Context used to create the Intent.
	 * @param pFileName
	 *            The file name of the playlist to load.
	 */
	static Intent createLoadIntent(Context pContext, String pFileName)
	{
		// The explicit component ensures this Intent is delivered only to this service.
		Intent intent = new Intent(ACTION_LOAD, null, pContext, Radio106708_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pFileName);
		// 0 disables the age check. An ACTION_LOAD intent without this extra falls back to a
		// one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Static so the playlist outlives the service instance, which is destroyed whenever its queue
	 * runs empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private Playlist loadPlaylist(String pFileName, long pPlaylistMaxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading so the load's own duration does not count
				// toward the age. With a maximum age of 86400000 and a timestamp 90000000 ms
				// before now, the age exceeds the limit and the playlist is STALE.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, pFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = (now - playlistLoader.timestamp);
					// A negative age (timestamp later than now) is also treated as stale. With a
					// maximum age of 0 or less, any timestamp is accepted.
					if (pPlaylistMaxAgeMillis > 0 && (age < 0 || age > pPlaylistMaxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// When the playlist is stale, it is never read and null is returned. The
						// caller then broadcasts NOT_LOADED with status STALE.
						loadedPlaylist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist pPlaylist)
	{
		currentPlaylist = pPlaylist;
	}

	private void savePlaylist(Playlist pPlaylist, String pFileName)
	{
		boolean saved = false;
		// A null playlist or a null or empty file name attempts no save and is reported as
		// ERROR_SAVING.
		if (pPlaylist != null && pFileName != null && !("".equals(pFileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(pPlaylist);
			if (playlistLoader == null)
				return;
			
			try
			{
				playlistLoader.save(this, pFileName);
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (saved)
		{
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(pFileName);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Save errors carry the file name but no playlist ID.
			broadcastError(pFileName, null);
		}
	}

	private void setStatus(PlaylistStatus pStatus)
	{
		status = pStatus;
		// The in-memory copy feeds broadcast extras. The persisted copy is written with commit, so
		// it is on disk before this returns.
		saveStatus(STATUS, pStatus);
	}
	
	private void broadcastPlaylistSaved(String pFileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, pFileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String pKey, PlaylistStatus pStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(pKey, pStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String pFileName, String pPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (pFileName != null)
			intent.putExtra(EXTRA_FILENAME, pFileName);
		if (pPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper pContextWrapper)
	{
		return (readStatus(pContextWrapper) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper pContextWrapper)
	{
		PlaylistStatus status = readStatus(pContextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper pContextWrapper)
	{
		PlaylistStatus status = readStatus(pContextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper pContextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = pContextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			// valueOf throws if the stored name matches no constant, so renaming a PlaylistStatus
			// constant breaks values already persisted.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Broadcasts go through LocalBroadcastManager and stay within the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left to finish. Only a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread, one Intent at a time. Cancel requests are handled in {@link #onStartCommand}.
	 * 
	 * @param pIntent
	 *            The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent pIntent)
	{
		if (pIntent != null)
		{
			final String action = pIntent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				{
					// Set before the extras are read, so isLoading reports true from the start of
					// the request.
					setStatus(PlaylistStatus.LOADING);
					
					final String fileName = pIntent.getStringExtra(EXTRA_FILENAME);
					// defaults to one day
					long playlistMaxAgeMillis = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

					if (fileName == null || "".equals(fileName))
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						Playlist loadedPlaylist = loadPlaylist(fileName, playlistMaxAgeMillis);
						// A cancel request for either the loader or the expander ends the load as
						// CANCELLED_LOADING, even if a playlist was read.
						if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName, null);
						}
						else if (loadedPlaylist != null) {
							if (loadedPlaylist != null)
							{
								Intent intent = new Intent();
								intent.setAction(BROADCAST_ACTION_LOADED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only when a playlist was actually
								// loaded.
								currentPlaylist = loadedPlaylist;
								intent.putExtra(EXTRA_FILENAME, fileName);
								intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(intent);
							}
						}
						else {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_ACTION_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(intent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				{
					setStatus(PlaylistStatus.EXPANDING);
					
					Playlist newPlaylist = null;
					Playlist oldPlaylist = currentPlaylist;
					if (oldPlaylist != null)
					{
						final String status_playlist_id = oldPlaylist.id;

						// All four resource IDs must be supplied. getStringArray throws for the
						// default ID 0.
						int filesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String playlistFileName = pIntent.getStringExtra(EXTRA_FILENAME);

						// Only an empty file name disables saving. A null name still reaches
						// savePlaylist, which then reports ERROR_SAVING.
						boolean saveAfterExpanding = pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && (!"".equals(playlistFileName));
						
						// A cancel that arrived before expansion starts skips the expander
						// entirely.
						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, oldPlaylist.id);
						}
						else if (oldPlaylist != null)
						{
							Resources res = this.getResources();
							if (res != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (playlistExpander != null)
								{
									String[] files_array = res.getStringArray(filesResId);
									String[] titles_array = res.getStringArray(titlesResId);
									String[] descriptions_array = res.getStringArray(descriptionsResId);
									String[] types_array = res.getStringArray(trackTypesResId);

									playlistExpander.folder = oldPlaylist.folder;
									playlistExpander.source = oldPlaylist.source;
									playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
									playlistExpander.repeatMode = oldPlaylist.repeatMode;

									newPlaylist = playlistExpander.expand(files_array, titles_array, descriptions_array, types_array).build();
								}
							}
						}
						
						if (playlistExpander != null && playlistExpander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, status_playlist_id);
						}
						else if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is told about the old playlist before currentPlaylist
							// is switched to the new one.
							AudioService.onPlaylistExpanded(oldPlaylist);
							
							if (newPlaylist != null)
							{
								Intent intent = new Intent();
								intent.setAction(BROADCAST_ACTION_EXPANDED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(intent);
							}

							if (saveAfterExpanding)
							{
								// Saving happens after the EXPANDED broadcast, so the status then
								// moves on to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, playlistFileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, status_playlist_id);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist was last loaded, expanded or set through
				// setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				final String fileName = pIntent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// already handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests immediately instead of queueing them, then passes every Intent on to the default implementation.
	 * 
	 * @param pIntent
	 *            The Intent supplied to {@link android.content.Context#startService}; may be null.
	 * @param pFlags
	 *            Additional data about this start request.
	 * @param pStartId
	 *            A unique integer representing this specific request to start.
	 */
	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
	{
		if (pIntent != null)
		{
			String action = pIntent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread at once rather than waiting behind queued work. The
				// worker thread sees the flag because it is volatile.
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				this.stopSelf();
			}
		}

		// The cancel Intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}
}
