/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * queries work without a service instance. The static currentPlaylist is set by a successful load
 * or expand, and is the input for later expand and save requests. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can flag and cancel the loader or expander while the
 * worker is still busy.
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

public class Radio106771_PlaylistManager extends IntentService
{
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on every load or save and read from onStartCommand and onDestroy on the main
	 * thread, so it is volatile to keep the latest one visible there.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE start from whatever the last
	 * load, expand or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;

	public Radio106771_PlaylistManager()
	{
		super("Radio106771_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(getActionPrefix() + "action.LOAD",
			null, 	// uri
			context, 
			Radio106771_PlaylistManager.class);
		
		// The age check runs in loadPlaylist; without this extra, onHandleIntent falls back to a
		// one-day limit instead.
		result.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check
		result.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null)
		{
			try
			{
				// The time is taken before the load, so the file's age is measured against the
				// moment the request began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A cancelled or failed loader returns null here and leaves the status unchanged,
				// normally LOADING as set by onHandleIntent.
				if(!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
				{
					// Check max age
					long age = now - playlistLoader.timestamp;

					// A negative age means the stored timestamp lies after now, which is treated
					// as stale too; for example, with maxAge 86400000 and a timestamp 90000000 ms
					// old, the age exceeds the limit, so the status becomes STALE and no playlist
					// is read.
					if((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to be told apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty name fails without touching storage, which also covers SAVE with no
		// current playlist.
		if((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader is built around the playlist to write it; keeping it in the field lets
			// onDestroy see the save, but CANCEL can still flag it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Callers must set the status before broadcastError or the not-loaded broadcast, because those
	 * copy the field's value into the STATUS extra.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(
			"com.mivorio.dev516441.app480089.Radio106771.PlaylistManager", Context.MODE_PRIVATE);
		
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the static status queries see the new value as
				// soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller just set, which tells receivers why the request failed.
		broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = (getStatus(context) == PlaylistStatus.EXPANDING);
		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so both queries report
		// busy during an expansion.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
			"com.mivorio.dev516441.app480089.Radio106771.PlaylistManager", Context.MODE_PRIVATE);
		
		// When nothing is stored yet the result stays UNKNOWN; a stored value must be the name of
		// a PlaylistStatus constant, or valueOf throws IllegalArgumentException.
		if((settings != null) && settings.contains("STATUS"))
		{
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast method uses it without a
		// null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader in the middle of a save is left to finish, so only a pending or running load is
		// marked cancelled on teardown.
		if(status != PlaylistStatus.SAVING)
		{
			if((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status is.
		if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if((getActionPrefix() + "action.LOAD").equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
				// Without this extra a load accepts files up to one day old; createLoadIntent
				// always passes 0 to disable the check.
				final long maxAge = intent.getLongExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
				
				if((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);

					// The cancel flags are read after the load, so a CANCEL that arrives during it
					// turns any result into CANCELLED_LOADING and the loaded playlist is dropped.
					boolean loaderCancelled = (playlistLoader == null) ? false : playlistLoader.isCancelled();
					boolean expanderCancelled = (playlistExpander == null) ? false : playlistExpander.isCancelled();
					
					if(cancelled || loaderCancelled || expanderCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist == null)
						{
							// The STATUS extra holds the reason loadPlaylist left behind, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success, so a failed or
								// cancelled load keeps the previous playlist available to EXPAND
								// and SAVE.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist is copied into a local once, so the whole expansion works from one
				// base even if the static field changes meanwhile.
				Playlist basePlaylist = currentPlaylist;
				String basePlaylistId = null;
				Playlist newPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;

				if(basePlaylist != null)
				{
					basePlaylistId = basePlaylist.id;
					
					// Each of the four resource ids defaults to 0 when its extra is missing; the
					// matching string arrays are what the expander turns into tracks.
					filesResId = intent.getIntExtra(
						"com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", 0);

					titlesResId = intent.getIntExtra(
						"com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", 0);

					descriptionsResId = intent.getIntExtra(
						"com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					trackTypesResId = intent.getIntExtra(
						"com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					saveAfterExpanding = intent.getBooleanExtra(
						"com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					filename = intent.getStringExtra(
						"com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
					
					// Only an empty name turns saving off here; a null name is left for
					// savePlaylist, which reports ERROR_SAVING.
					if("".equals(filename))
					{
						saveAfterExpanding = false;
					}
				}

				if(basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
				else
				{
					// A CANCEL that arrived before this point skips the expansion completely and
					// reports CANCELLED_EXPANDING with the base playlist's id.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, basePlaylist.id);
					}
					else if(basePlaylist != null)
					{
						// Expand the playlist
						Resources res = getResources();
						
						if(res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.name);
							
							if(playlistExpander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// These settings are copied from the base, so the expanded
								// playlist keeps its folder, source, shuffle mode and repeat mode.
								playlistExpander.folder = basePlaylist.folder;
								playlistExpander.source = basePlaylist.source;
								playlistExpander.shuffleMode = basePlaylist.shuffleMode;
								playlistExpander.repeatMode = basePlaylist.repeatMode;
								newPlaylist = playlistExpander
									.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// This check also catches a CANCEL that arrived during expand; in that case
					// the new playlist is thrown away and currentPlaylist stays as it was.
					if(((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, basePlaylistId);
					}
					else
					{
						if(newPlaylist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, basePlaylistId);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);
							// The callback receives the base playlist and runs before
							// currentPlaylist is switched to the expanded one below.
							AudioService.onPlaylistExpanded(basePlaylist);

							if(newPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							if(saveAfterExpanding)
							{
								// Saving runs after the expanded broadcast, so receivers get
								// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error, and
								// the status ends as SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						}
					}
				}
			}
			else if((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
					"com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
				// Saves whatever the last load or expand left in currentPlaylist.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so it can reach work
			// already running on the worker; onHandleIntent has no CANCEL branch, so the queued
			// intent does nothing there.
			if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				
				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// stopSelf leads to onDestroy, which repeats the cancel for any loader or expander
				// still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
