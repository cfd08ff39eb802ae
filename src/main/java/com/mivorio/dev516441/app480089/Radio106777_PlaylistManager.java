/*
 * Runs playlist work on a background queue: load intents read a saved playlist and check its age,
 * expand intents build a fuller playlist from four string-array resources, and save intents write
 * the current playlist to a file. Each step records its progress as a status, kept both in a field
 * and in shared preferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from any context. Results go out as local broadcasts. The last loaded or expanded playlist is
 * held in a static field shared with callers. Cancel requests are caught in onStartCommand before
 * they reach the queue.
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

public class Radio106777_PlaylistManager extends IntentService
{
	/**
	 * Extras use a different prefix from actions and broadcasts, so refer to these keys through
	 * the constants rather than by building the strings.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app480089.PlaylistManager.";
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.";
	/**
	 * Name of the preferences file holding the single STATUS key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev516441.app480089.Radio106777.PlaylistManager";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
 	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
 	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
 	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
 	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
 	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
 	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
 	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
	/**
	 * Static, so it outlives each service instance. Loads and expands replace it, saves read it,
	 * and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * onStartCommand runs on the main thread while onHandleIntent runs on the IntentService worker
	 * thread, so the fields touched by both are volatile.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so after a save it holds the saving loader, not the
	 * loading one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	public Radio106777_PlaylistManager()
	{
		super("Radio106777_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of zero makes loadPlaylist accept the saved file however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Radio106777_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Handles one queued intent at a time on the worker thread. Each branch sets a status first
	 * and then ends with a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (24 hours) applies only when the extra is missing;
				// createLoadIntent always sends 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist = null;
				
				// A null or empty name never reaches the loader and is reported as ERROR_LOADING.
				if(fileName != null && !"".equals(fileName))
				{
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// a cancel request may have arrived while the file was being read
					if(cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Reached when loadPlaylist returned null without a cancel. Status then
						// holds STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
						// reported failure without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				
				if(playlist != null)
				{
					playlistId = playlist.id;
					// A missing extra gives id 0, which Resources.getStringArray rejects with
					// NotFoundException, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING and an error broadcast.
					boolean saveAfterExpanding = (!"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if(!cancelled)
					{
						if(playlist != null)
						{
							Resources resources = getResources();
							
							if(resources != null)
							{
								// Stored in the field before expanding, so a cancel that arrives
								// meanwhile can reach it through expander.cancel().
								expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);								
								
								if(expander != null)
								{
									String[] filesArray = resources.getStringArray(filesResId);
								
									String[] titlesArray = resources.getStringArray(titlesResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									String[] trackTypesArray = resources.getStringArray(trackTypesResId);
									
									// carry the playlist's defaults over to the expanded copy
									expander.folder = playlist.folder;
									
									expander.source = playlist.source;
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;
									
									expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					
					// A cancel that interrupts expand is reported here rather than as a result.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if(expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static current one, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the static current playlist is at this moment; a null playlist or
				// an empty name ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, fileName);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// cancel is handled here so it does not wait behind queued work
		if(intent != null)
		{
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				// The flag stays set while this instance lives, so later queued load and expand
				// intents are reported as cancelled.
				cancelled = true;
				
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// Passing the intent on queues it as well, so onHandleIntent still receives the cancel and
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader field holds the saving loader during a save, because savePlaylist replaces
		// it. It is only marked cancelled when the status is not SAVING.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null)
		{			
			try
			{
				long startTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				
				if(!(loader.isCancelled() || loader.hasFailed()))
				{
					// Example: a start of 10000 and a saved timestamp of 4000 give an age of 6000.
					// With a max of 5000 the playlist is STALE and null is returned; with a max of
					// 0 it is read. A timestamp later than the start gives a negative age, which
					// counts as stale unless the max is zero or less.
					long ageMillisecs = startTimeMillisecs - loader.timestamp;
					
					// a max age of zero or less accepts any saved playlist
					if(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
					{
						// Only a fresh playlist is read and handed to AudioService; a stale one
						// leaves the result null.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException ex)
			{
				// FileNotFoundException is caught before IOException because it is a subclass, and
				// it gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Overwrites the shared loader field, which onDestroy checks when deciding what to
			// cancel.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader != null)
			{	
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
					return;
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		// Every path that does not reach the return, including null input and an IOException, ends
		// here with ERROR_SAVING and an error broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change is written through to shared preferences, so the static checks see it
	 * from other contexts.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if(editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// updated before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING also counts as saving here.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values are enum names written by
	 * saveStatus and turned back with valueOf.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(settings != null)
		{
			if(settings.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
}
