/*
 * An IntentService that loads, expands and saves a Playlist one intent at a time on its worker
 * thread, and reports each outcome as a local broadcast. The playlist being worked on sits in a
 * static field shared with callers, so expand and save act on whatever a load or
 * setCurrentPlaylist last left there. Each phase writes its PlaylistStatus to private
 * SharedPreferences, and the static isLoading, isExpanding and isSaving read that value back from
 * any ContextWrapper. Cancel intents are caught in onStartCommand on the main thread, so they can
 * mark the active loader or expander cancelled while onHandleIntent is still busy.
 */
package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev516441.app480089.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app480089.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio106768_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; it mirrors the stored preference and stays UNKNOWN until the first
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent, and nothing in this class clears it, so every later load or
	 * expand handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Kept as fields so that main-thread callbacks can reach the job in progress; loader is
	 * replaced by each load and each save.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives each service instance and stays readable through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio106768_PlaylistManager()
	{
		super("Radio106768_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts from this manager go only to receivers registered in this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop the loader if it is still working.
		if( ! status.equals(PlaylistStatus.SAVING)) // If saving, let it finish if possible.
		{
			if(loader != null)
			{
				// Cancels by writing the loader's state field directly, which load is expected to
				// observe.
				if(loader.isPending() || loader.isRunning())
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Stop a running expansion.
		if(expander != null)
		{
			// Unlike the loader, the expander is cancelled whatever the current status.
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	// Cancellation is handled here so that it takes effect while another intent is still being handled.
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// The cancel intent still goes on to super below, so it is queued like any other
				// and reaches the empty branch in onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }
	
    /**
     * Common prefix of this manager's action names.
     */
    public static String getActionPrefix()
    {
    	// For example, ACTION_LOAD becomes
    	// "com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.action.LOAD".
    	return "com.mivorio.dev516441.app480089.Radio106768" + ACTION_PREFIX;
    }
    
	/**
	 * Name of the preference file; instance writes and static reads must use the same name to see
	 * the same status.
	 */
	private static final String playlistManagerName = "com.mivorio.dev516441.app480089.Radio106768.PlaylistManager";
	
	private static final String STATUS_PREF = "STATUS";
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}
	
	private void saveStatus(String pref, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences( playlistManagerName, MODE_PRIVATE );
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(pref, status.name());
				// commit writes synchronously on the calling thread, so a static reader that runs
				// after setStatus returns sees the new value.
				editor.commit();
			}
		}
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences( playlistManagerName, MODE_PRIVATE );
		if(prefs != null)
		{
			if(prefs.contains(Radio106768_PlaylistManager.STATUS_PREF))
			{
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(Radio106768_PlaylistManager.STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private static final String ACTION_PREFIX = ".PlaylistManager.";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ".PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app480089.Radio106768" + BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app480089.Radio106768" + BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app480089.Radio106768" + BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app480089.Radio106768" + BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app480089.Radio106768" + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_PREFIX = ".PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089" + EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089" + EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089" + EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089" + EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089" + EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089" + EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089" + EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app480089" + EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS= "com.mivorio.dev516441.app480089" + EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * 86,400,000 ms; used only when a load intent carries no max-age extra.
	 */
	private static final long C_DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24hr
	

	static Intent createLoadIntent(Context ctx, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio106768_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);	
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check
		// requires maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit.
		return intent;
	}
	
	// The currently loaded playlist, shared between this manager and its callers.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Lets callers supply a playlist to expand or save without loading one first.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored before the filename is checked, so a null or empty name
				// briefly reports LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, C_DEFAULT_MAX_AGE_MILLISECS);
				if(filename != null && ! "".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A result is discarded if a cancel arrived at any point, even after the load
					// had already completed.
					if( ! cancelled && ( (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled()) ) )  // May have finished successfully at same time as being cancelled.
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								final Intent bcIntent = new Intent();
								bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success; a stale, missing or
								// failed load leaves the previous playlist in place.
								currentPlaylist = playlist;
								bcIntent.putExtra(EXTRA_FILENAME, filename);
								bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(bcIntent);
							}
						}
						else
						{
							final Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist left behind, for example STALE for
							// an old file, or still LOADING when the loader reported failure
							// without an exception.
							bcIntent.putExtra(EXTRA_STATUS, status.name());
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bcIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				Playlist playlist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a caller replacing currentPlaylist mid-expansion does not change
				// what is expanded.
				final Playlist unexpandedPlaylist = currentPlaylist; 
				if(unexpandedPlaylist != null)
				{
					final String playlistId = unexpandedPlaylist.id;
					
					// A missing id extra defaults to 0, which getStringArray cannot resolve, so it
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With the flag set, a null filename passes this test; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled)
					{
						// Save no playlist, report failure
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else if(unexpandedPlaylist != null)
					{
						final Resources res = getResources();
						if(res != null)
						{
							// The expander takes the id and name here and folder, source, shuffle
							// and repeat modes below; the four resource arrays supply the tracks.
							expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if(expander != null)
							{
								final String [] files = res.getStringArray(filesResId);
								final String [] titles = res.getStringArray(titlesResId);
								final String [] descriptions = res.getStringArray(descriptionsResId);
								final String [] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = unexpandedPlaylist.folder;
								expander.source = unexpandedPlaylist.source;
								expander.shuffleMode = unexpandedPlaylist.shuffleMode;
								expander.repeatMode = unexpandedPlaylist.repeatMode;
								final Playlist expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								playlist = expandedPlaylist;
							}
						}
					}
					// Checked after expand returns, so a cancellation that lands during expansion
					// is reported even if build produced a playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if( playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the unexpanded playlist, before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						
						// Set the current expanded playlist
						if(playlist != null)
						{
							final Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcIntent);
						}
						
						// Save playlist if requested so
						if(saveAfterExpanding)
						{
							// savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status,
							// which overwrites EXPANDED.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else // no playlist to expand
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist; 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) // Already handled by onStartCommand().
			{
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent loading does not add to the
				// file's age.
				final long curTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed())
				{
					// Nothing to read.
				}
				else
				{
					long ageMillisecs = curTime - loader.timestamp;
					// Example: maxAge 86,400,000 with a timestamp written 25 hours earlier gives
					// an age of 90,000,000, which is over the limit, so the status is STALE and
					// null is returned; a timestamp in the future gives a negative age and is also
					// treated as stale.
					if(maxAge > 0L && (ageMillisecs < 0 || ageMillisecs > maxAge)) // Too old?
					{
						setStatus(PlaylistStatus.STALE);
					}
					else // Retrieve playlist.
					{
						// If readPlaylist returns null, the status still becomes FRESH and the
						// caller broadcasts PLAYLIST_NOT_LOADED.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from an earlier load; while status is SAVING,
			// onDestroy leaves it running.
			loader = new PlaylistLoader(playlist);
			if(loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below, which is reached both for invalid
				// input and for a failed write.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bcIntent);
		
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at send time gives receivers the reason, such as CANCELLED_EXPANDING or
		// ERROR_SAVING.
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bcIntent);
	}
}
