/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each request is an intent whose action and extras are built from the two private prefixes.
 * Every outcome goes through setStatus, which keeps the status in a field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding queries can read it from
 * any ContextWrapper. Results go out as local broadcasts, and a loaded or expanded playlist is
 * kept in a static field that the expand and save actions read back. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the instance and cancels the live loader or
 * expander that onHandleIntent is using.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio106704_PlaylistManager extends IntentService 
	{
	public  Radio106704_PlaylistManager()
		{
		// IntentService uses this name for its worker thread.
		super("Radio106704_PlaylistManager");
		}
	
	/**
	 * Builds an explicit load request for this service; the caller does not need to know the
	 * prefixes.
	 */
	static Intent createLoadIntent(final Context context,final String strFilename) 
		{
		final Intent intent = new Intent(ACTION_PREFIX + ACTION_LOAD,
										null,
										context, 
										Radio106704_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, strFilename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age, because the check
		// for max age at or below zero short-circuits the freshness test.
		intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
		return intent;
		}


	/**
	 * Returns the prefix used when defining intent actions, categories, etc.
	 */
	public static String getActionPrefix() 
		{
		return ACTION_PREFIX;
		}
	
	/**
	 * Callers seed the shared playlist here before sending an expand or save request, since both
	 * actions read it rather than an extra.
	 */
	static void setCurrentPlaylist(final Playlist pl)
    	{
    	Radio106704_PlaylistManager.currentPlaylist = pl;
    	}

	/**
	 * Returns the playlist only when the load finished without cancel or failure and the file
	 * passes the age test. In every other case it returns null, and the status says why (STALE,
	 * NOT_FOUND or ERROR_LOADING). On a plain cancel or failure the status is left as the caller
	 * set it.
	 */
	private Playlist loadPlaylist(final String filename, final long l_MaxPlaylistAgeMilliSecs)
    	{
       	Playlist.PlaylistLoader loader = null;
    	Playlist pl = null;
       	// The loader is stored in the field before loading, so onStartCommand and onDestroy can
       	// mark it cancelled while load() runs.
       	this.loader = new Playlist.PlaylistLoader();
    	loader = this.loader;
		if(loader != null)
			{
			try
				{
				final long l_CurrentTimeStampMilliSecs = System.currentTimeMillis();
				loader.load(this,filename);
				if(!(loader.isCancelled())
					&&
				   !(loader.hasFailed())	)
					{
					// For example, with the default max of 86,400,000 ms and a file stamped
					// 90,000,000 ms before now, the age exceeds the max and the result is STALE. A
					// timestamp later than now gives a negative age, which is also STALE unless
					// the max is at or below zero.
					final long l_PlaylistAgeMilliSecs = l_CurrentTimeStampMilliSecs - loader.timestamp;
				    if(	
				   	 	(l_MaxPlaylistAgeMilliSecs <= 0)||
				   	 	((	(l_PlaylistAgeMilliSecs >= 0)&&
				     		(l_PlaylistAgeMilliSecs <= l_MaxPlaylistAgeMilliSecs	)
				     	)						)		
				  	  )
						{
						pl = loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh playlist, and before any
						// broadcast is sent.
						AudioService.onPlaylistLoaded(pl);	
						}
					else
						{
						this.setStatus(PlaylistStatus.STALE);
						}
	    			}
				}
			catch(final FileNotFoundException e)
				{
				// FileNotFoundException is caught first because it is a subclass of IOException
				// and would otherwise be reported as ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch(final IOException e) 
				{
				e.printStackTrace();
			    this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
    	return pl;
		}

    /**
     * Writes pl under the given name. A null playlist, a null or empty name, or an IOException all
     * fall through to ERROR_SAVING plus an error broadcast. Success returns early after SAVED and
     * a saved broadcast. While the status is SAVING, onDestroy leaves the loader alone.
     */
    private void savePlaylist(final Playlist pl, final String strFilename)
    	{
    	if(	
	    	(pl !=null)&&	
    		(strFilename != null)&&
    		(!("".equals(strFilename)))
    	  )
	    	{
	    	this.setStatus(PlaylistStatus.SAVING);
			// Create playlist holder.
			this.loader = new Playlist.PlaylistLoader(pl);
	    	if(this.loader == null)
	    		{
	    		return;
	    		}
    		try
				{
	    		this.loader.save(this,strFilename);
	    		this.setStatus(PlaylistStatus.SAVED);
		        this.broadcastSaved(strFilename);
		        return;
				}
	    	catch(final IOException e) 
	    		{
				e.printStackTrace();
	    		}
	    	}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(strFilename,null);
		}

	/**
	 * Order matters for callers: the field feeds the STATUS extra of later broadcasts, and the
	 * preference feeds the static getStatus.
	 */
	private void setStatus(final PlaylistStatus playlistStatus)
    	{
    	this.status = playlistStatus;
    	this.saveStatusPref(PREF_KEY_STATUS,playlistStatus);
    	}
	
	private void broadcastSaved(final String strFilename)
    	{
        final Intent intent = new Intent();
        // Outgoing actions follow the pattern prefix + "broadcast." + name, which receivers must
        // match exactly.
        intent.setAction(ACTION_PREFIX + "broadcast." + ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, strFilename);
        this.broadcastManager.sendBroadcast(intent);
    	}
	
	private void saveStatusPref(final String strKey, final PlaylistStatus playlistStatus) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null){
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(strKey, playlistStatus.name());
				// commit() writes synchronously, so the new status is readable through getStatus
				// before the following broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra takes the current field value, so setStatus must run before this; the
	 * filename and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(final String strFilename,final String strPlaylistID)
		{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast." + ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, this.status.name());
		if(strFilename != null)
	    	{
	       	intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, strFilename);	
	    	}
		if(strPlaylistID != null)
	    	{
	       	intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, strPlaylistID);	
	    	}
		this.broadcastManager.sendBroadcast(intent);
		}
	
	static boolean isExpanding(final ContextWrapper cw)
    	{
		// Reads the stored status, so it reflects whichever service instance last wrote it.
		return((Radio106704_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING));
    	}
	
	static Playlist getCurrentPlaylist()
   		{
	   	return Radio106704_PlaylistManager.currentPlaylist;
   		}
   	
	static boolean isLoading(final ContextWrapper cw)
   		{
		// EXPANDING counts as loading here and also as saving in isSaving, so both report true
		// during an expansion.
		final PlaylistStatus status = Radio106704_PlaylistManager.getStatus(cw);
	   	return (
	   			(status == PlaylistStatus.LOADING)			||
	   			(status == PlaylistStatus.EXPANDING)			
	   		 );
   		}
   
	static boolean isSaving(final ContextWrapper cw)
	   	{
		final PlaylistStatus status = Radio106704_PlaylistManager.getStatus(cw);
	   	return (
	   			(status == PlaylistStatus.SAVING)			||
	   			(status == PlaylistStatus.EXPANDING)			
	   		 );
	   	}

	/**
	 * Returns UNKNOWN when the key has never been written. Stored values always come from name()
	 * in saveStatusPref, so valueOf maps them back to the constant.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper cw)
		{
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(
    		(prefs != null)	&&
    		(prefs.contains(PREF_KEY_STATUS))
    	  )
    		{
    		final String strStatus = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        	playlistStatus = PlaylistStatus.valueOf(strStatus);		
    		}
		return playlistStatus;
		}
	   	
	@Override
   	public void onCreate() 
	   	{
       	super.onCreate();
       	// Every broadcast method uses this manager, so it has to exist before any intent is
       	// handled.
       	this.broadcastManager = LocalBroadcastManager.getInstance(this);
	   	}
   	 
	/**
	 * The loader is cancelled by setting its state directly, and only if it is pending or running.
	 * The expander is cancelled whatever the status.
	 */
	@Override
   	public void onDestroy() 
		{
		// Don't cancel the loader while the playlist is being saved,
		// so that a complete file is written before stopping.
   		if(this.status != PlaylistStatus.SAVING)
   			{
   			if(this.loader != null)
   				{
   		       	if(
   		       		(this.loader.isPending())||
   		       		(this.loader.isRunning())
   		       	  )
   					{
   					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   					}
   				}
   			}
		if(this.expander != null)
			{
			if(
				(this.expander.isRunning())||
				(this.expander.isPending())
			  )
				{
				this.expander.cancel();
				}
			}
   		super.onDestroy();
   	    }
   	        
   	/**
   	 * Runs on the worker thread. A CANCEL intent reaches here after onStartCommand has already
   	 * acted on it, so that branch does nothing.
   	 */
   	@Override
   	protected void onHandleIntent(final Intent intent) 
		{
   		final String strAction;
   		if(intent != null) 
   			{
   			strAction = intent.getAction();
   			if((ACTION_PREFIX + ACTION_LOAD).equals(strAction)) 
   				{
   				this.setStatus(PlaylistStatus.LOADING);
				final String strFilename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				// Without the extra, a file older than 24 hours is treated as stale;
				// createLoadIntent passes 0 to turn the age test off.
				final long l_MaxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_PLAYLIST_AGE_MILLISECS,Radio106704_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				final Playlist pl;
				if(
					(strFilename == null)||
					("".equals(strFilename))
			  	  )
		    		{
		    		this.setStatus(PlaylistStatus.ERROR_LOADING);
		    		this.broadcastError(strFilename,null);
		    		return;
		    		}
				pl = this.loadPlaylist(strFilename,l_MaxPlaylistAgeMilliSecs);
				// Cancellation is checked after loading, so a cancel that arrives mid-load reports
				// CANCELLED_LOADING even if a playlist was read.
				if(
					this.cancelled						||
					(
						(this.loader != null)			&&
						this.loader.isCancelled()		
					)									||
					(
						(this.expander != null)			&&
						this.expander.isCancelled()		
					)	
				  )
					{
    				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
    		        this.broadcastError(strFilename,null);
					}
				else if(pl != null)
					{
					this.broadcastLoaded(pl,strFilename);
					}
				else
					{
					// The NOT_LOADED broadcast carries the status loadPlaylist left. That is
					// STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed
					// without throwing.
					this.broadcastNotLoaded(strFilename);
					}
   				}
   			else if((ACTION_PREFIX + ACTION_EXPAND).equals(strAction)) 
				{
   				this.setStatus(PlaylistStatus.EXPANDING);
   				final Resources res;
   				final String[] astrFilenames;
   				final String[] astrTitles;
   				final String[] astrDescriptions;
   				final String[] astrTrackTypes;
   				final String strPlaylistID;
   				// Expansion works on the shared playlist; without one the request ends with
   				// ERROR_EXPANDING and no IDs.
   				final Playlist plToExpand = Radio106704_PlaylistManager.currentPlaylist;
    			if(plToExpand != null)
    				{
    				strPlaylistID = plToExpand.id;	
    				}
    			else
    				{
        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			this.broadcastError(null,null);
        			return;
    			    }
				// Resource IDs default to 0 when absent, and each is passed straight to
				// getStringArray.
				final int i_FilesResourceID = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RESOURCE_ID,0);
				final int i_TitlesResourceID = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RESOURCE_ID,0);
				final int i_DescriptionsResourceID = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RESOURCE_ID,0);
				final int i_TrackTypesResourceID = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RESOURCE_ID,0);
				final String strFilename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				// An empty filename disables saving. A null filename keeps the extra's value, and
				// if that is true, savePlaylist then ends with ERROR_SAVING.
				final boolean b_SaveAfterExpanding = ("".equals(strFilename)    												  ? 
												      false																	            : 
													  intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING,false)	);
	    		final Playlist pl;
    			if(this.cancelled)
					{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	this.broadcastError(null,plToExpand.id);
		        	pl = null;
					}
    			else if(
    					(plToExpand != null)&&
    					((res = this.getResources()) != null)
    				   )
					{
    		    	// The new expander is stored in the field so a cancel can reach it during
    		    	// expand(). It takes the ID and name, then folder, source, shuffle and repeat
    		    	// modes, from the source playlist, and builds from the four resource arrays.
    		    	this.expander = new Playlist.PlaylistExpander(plToExpand.id,plToExpand.name);
    		    	if(this.expander != null)
    		    		{
    		    		astrFilenames = res.getStringArray(i_FilesResourceID);
    		    		astrTitles = res.getStringArray(i_TitlesResourceID);
    		    		astrDescriptions = res.getStringArray(i_DescriptionsResourceID);
    		    		astrTrackTypes = res.getStringArray(i_TrackTypesResourceID);
    		    		this.expander.folder = plToExpand.folder;
    		    		this.expander.source = plToExpand.source;
    		    		this.expander.shuffleMode = plToExpand.shuffleMode;
    		    		this.expander.repeatMode = plToExpand.repeatMode;
    		    		pl = this.expander.expand(
    		    				astrFilenames,
    		    				astrTitles,
    		    			   	astrDescriptions,
    		    			   	astrTrackTypes
    		    			     ).build();
    		    		}
    		    	else
    		    		{
    		    		pl = null;
    		    		}
    				}
    		    else
    		    	{
    		    	pl = null;
    		    	}
				// A cancel during expand() wins over any built result, so nothing is broadcast or
				// saved.
				if(
					(this.expander != null)&&
					(this.expander.isCancelled() )
				  )
					{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null,plToExpand.id);
					return;
					}
				else if(pl != null)
	    			{
	    			// AudioService receives the source playlist, while broadcastExpanded replaces
	    			// the shared playlist with the newly built one.
	    			this.setStatus(PlaylistStatus.EXPANDED);
	    			//  Tell AudioService about the expansion
	    			AudioService.onPlaylistExpanded(plToExpand);
	    	        // Broadcast result to anyone listening.
	    			this.broadcastExpanded(pl);
	    			if(b_SaveAfterExpanding)
	    				{
	    				this.savePlaylist(pl, strFilename);
	    				}
	    			}
				else
		        	{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	this.broadcastError(null,strPlaylistID);
	    			}
				return;
				}
			else if((ACTION_PREFIX + ACTION_SAVE).equals(strAction)) 
				{
				// Saves whatever shared playlist is current; savePlaylist reports ERROR_SAVING if
				// there is none.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist pl = Radio106704_PlaylistManager.currentPlaylist;
				final String strFilename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				
				this.savePlaylist(pl,strFilename);
	            return;
	            }
			else if((ACTION_PREFIX + ACTION_CANCEL).equals(strAction)) 
				{
				// Cancelling is handled in onStartCommand.
				}
			}
		}
	   
   	/**
   	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
   	 * still busy. Every intent, including the cancel, is still handed to super, which queues it
   	 * for onHandleIntent.
   	 */
   	@Override
   	public int onStartCommand(final Intent intent, final int flags, final int startId) 
   		{
   		final String strAction;
   		if(intent != null) 
   			{
   			strAction = intent.getAction();
   			if((ACTION_PREFIX + ACTION_CANCEL).equals(strAction)) 
   				{
   				// onHandleIntent checks this flag after loading and before expanding.
   				this.cancelled = true;
       			if(this.loader != null)
       				{
       				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
       				}
       			if(this.expander != null)
       				{
       				this.expander.cancel();
       				}
   	       		this.stopSelf();
   				}
   			}
   		return super.onStartCommand(intent, flags, startId);
   		}

	
   	// Broadcasts

	private void broadcastNotLoaded(final String strFilename)
		{
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast." + ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, strFilename);
        this.broadcastManager.sendBroadcast(intent);
		}
	
	private void broadcastLoaded(final Playlist pl, final String strFilename)
		{
		final Intent intent;
		
    	if(pl != null)
			{
			intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast." + ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is updated before sending, so receivers can read it through
            // getCurrentPlaylist.
            Radio106704_PlaylistManager.currentPlaylist = pl;
	        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, strFilename);
	        intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID,pl.id);
            // Broadcasts the Intent to receivers in this app.
            this.broadcastManager.sendBroadcast(intent);
			}
		}
	
	private void broadcastExpanded(final Playlist pl)
	   	{
		final Intent intent;
		if(pl != null)
			{
			intent = new Intent();
			intent.setAction(ACTION_PREFIX + "broadcast." + ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The built playlist becomes the shared one before receivers hear of it.
	        Radio106704_PlaylistManager.currentPlaylist = pl;
	        intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID,pl.id);
	        // Broadcasts the Intent to receivers in this app.
	        this.broadcastManager.sendBroadcast(intent);
			}
	   	}
	
	// Prefix for intent actions.
	private static final String ACTION_PREFIX							= "com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.";
	// Prefix for intent extras.
	private static final String EXTRA_PREFIX							= "com.mivorio.dev516441.app480089.PlaylistManager.extra.";
	static final String ACTION_EXPAND 									= "action.EXPAND";
	static final String ACTION_LOAD 									= "action.LOAD";
    static final String ACTION_SAVE 									= "action.SAVE";
    static final String ACTION_CANCEL 									= "action.CANCEL";
    public static final String ACTION_PLAYLIST_SAVED                	= "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED                	= "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_LOADED                	= "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED            	= "PLAYLIST_NOT_LOADED";
	static final String ACTION_ERROR                                    = "ERROR";
	// Extras:
	static final String EXTRA_FILENAME 									= "FILENAME";
	static final String EXTRA_PLAYLIST_ID								= "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING						= "SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RESOURCE_ID 						= "FILES_RES_ID";
	static final String EXTRA_TITLES_RESOURCE_ID						= "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RESOURCE_ID					= "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RESOURCE_ID					= "TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS                                    = "STATUS";
	static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS				= "MAX_AGE_MILLISECS";
	/**
	 * Private preferences file shared by the instance writer and the static status readers.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev516441.app480089.Radio106704.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Shared across service instances and with outside callers through the static accessors.
	 */
	private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) writes them
     * while the worker thread reads them.
     */
    private volatile PlaylistStatus 		status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader	loader;
    private volatile Playlist.PlaylistExpander	expander;
    private volatile boolean		  		cancelled;
    private LocalBroadcastManager broadcastManager;
	
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent has no age extra.
     */
    static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS 			= 
    		24 * 60 * 60 * 1000;                			// 24 hours
}
