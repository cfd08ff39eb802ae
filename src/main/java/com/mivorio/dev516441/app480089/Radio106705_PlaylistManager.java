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
import com.mivorio.dev516441.app480089.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio106705_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist is shared by all instances and outlives a single service instance
	 * within the process.
	 */
	private static Playlist currentPlaylist;
	private final static String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106705.PlaylistManager.";
	private	final static String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	final static String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	final static String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	final static String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	static final String ERROR = ACTION_PREFIX+"broadcast.ERROR";
	//SharedPreferences file and key holding the current status
	private final static String PREFERENCES_NAME = "com.mivorio.dev516441.app480089.Radio106705.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";
		//Extras
		final static String EXTRA_FILE_NAME = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME";
		final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID";
		private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS";
		private final static String EXTRA_STATUS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS";  
		final static String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID";
		final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID";
		final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	public Radio106705_PlaylistManager(){
		super("Radio106705_PlaylistManager");
	}

	static Intent createLoadIntent(Context context,final String filename){
		Intent intent = new Intent(ACTION_LOAD,null,context,Radio106705_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	private Playlist loadPlaylist(final String filename,final long maxAge){  
		loader = new PlaylistLoader();
		
		Playlist playlist = null;
		if(null != loader){
			try {
				//Try to Load request playlist
				
				long start = System.currentTimeMillis();
				
				 loader.load(this,filename);
				 if(!loader.isCancelled() &&  !loader.hasFailed()){
						long age = start - loader.timestamp;
						// A maxAge of 0 or less turns off the age check, which is why
						// createLoadIntent passes 0L. A negative age means the stored timestamp is
						// later than now and also counts as stale.
						if(maxAge > 0 && (age < 0 || age > maxAge)){
							//XXX How to refresh playlist?
							setStatus(PlaylistStatus.STALE);
							// Returns null with status STALE, so the caller broadcasts
							// PLAYLIST_NOT_LOADED carrying that status.
							return playlist;
						}	
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);  
					
					//Hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
					

				}//end if not canceled or stopped 
				
			}catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}//end if loader not null
		
		return playlist;
	}
	/**
	 * Receivers can use this to build or match the action strings defined below.
	 */
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	/**
	 * 
	 * @param playlist playlist to save
	 * @param filename name of the file it will be saved to
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// Null or empty arguments skip to ERROR_SAVING below. The return on success is what keeps
		// the error broadcast from being sent.
		if(!(null == playlist || null == filename || "".equals(filename))){
			setStatus(PlaylistStatus.SAVING);
			loader =  new PlaylistLoader(playlist);
			if (null == loader) return;
			
			try {
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}//end if params ok
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}	
	
	//Helper method to update current status and SharedPreferences
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}
	/**
	 * 
	 * @param filename name of file saved to
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE_NAME,filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}	
	private void saveStatus(final String key,final PlaylistStatus newStatus){
		SharedPreferences status = getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
		if(null != status){
			SharedPreferences.Editor editor = status.edit();
			if(null != editor){
				editor.putString(key,newStatus.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}//end if editor is ok
		}//end if status is ok
		
	}
	private void broadcastError(final String filename, final String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which failure or cancellation
		// caused the error.
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		if(null != filename) broadcastIntent.putExtra(EXTRA_FILE_NAME,filename);
		if(null != playlistId)broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * @param context
	 * @return true if the saved status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	/**
	 * @param context
	 * @return true if the saved status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * @param context
	 * @return true if the saved status is SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	private static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
		if(null != preferences && preferences.contains(STATUS_KEY)){
			// Stored values are enum names, and valueOf throws IllegalArgumentException for a name
			// that is not a constant, so renaming a PlaylistStatus constant breaks previously
			// saved status.
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,PlaylistStatus.UNKNOWN.name()));
		}//end if preferences ok 
		return result;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through it. These
		// broadcasts reach only receivers in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// The loader is left alone while SAVING, so a save in progress is not marked cancelled
		// when the service is destroyed.
		if(status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())){
			loader.state = LoaderState.CANCELLED;
		}
		if(null != expander &&  (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent){
		if(null != intent){
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so even a rejected request
				// passes through LOADING.
				setStatus(PlaylistStatus.LOADING);
				//using playlist filename as unique id
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// 86400000 ms is 24 * 60 * 60 * 1000, one day. It applies only when the extra is
				// absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
				if(null != filename && !"".equals(filename)){	
					final Playlist playlist = loadPlaylist(filename,maxAge);	
					// A cancelled expander left over from an earlier EXPAND also makes this load
					// report CANCELLED_LOADING.
					if(!cancelled && (null == loader || !loader.isCancelled()) && (null== expander || !expander.isCancelled())){
						if(null == playlist){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,status.name());
							broadcastIntent.putExtra(EXTRA_FILE_NAME,filename);
							broadcastManager.sendBroadcast(broadcastIntent);						
						}else {
							//Let anyone who is listening know our update is ready
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							//save the playlist so we don't have to reload again later
							currentPlaylist = playlist; 
							broadcastIntent.putExtra(EXTRA_FILE_NAME,filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}else {//playlist was cancelled 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null); 							
					}//end if cancelled
				} else  {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null); 
				}//end if we have a valid filename
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		
				PlaylistExpander expanderTask;
				//el-cheapo Bundle to safeguard against playlist changing while we process it
				Playlist playlist = currentPlaylist;

				if(null != playlist){
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					//get our resource to process
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0); 
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0); 
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(EXTRA_FILE_NAME); 
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
					}else{
						final Resources r = getResources();
						if(null != r){
							expander = new PlaylistExpander(playlist.id,playlist.name);
							
							if(null !=expander){
								//extract our info
								final String[] mp3Files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								//set our info before expanding
								expanderTask = expander;
								expanderTask.folder = playlist.folder;
								expanderTask.source = playlist.source;
								expanderTask.shuffleMode = playlist.shuffleMode;
								expanderTask.repeatMode = playlist.repeatMode;
								//do the expanding
								newPlaylist = expanderTask.expand(mp3Files,titles,descriptions,trackTypes).build();
							}
						}
					}//end if not cancelled
					// Checked before newPlaylist, so a cancellation wins even when expansion
					// produced a playlist.
					if(null != expander && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}else if(null != newPlaylist){
						setStatus(PlaylistStatus.EXPANDED);
						//Let the audio service know the playlist was expanded
						AudioService.onPlaylistExpanded(playlist); 
						
						if(null != newPlaylist){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//Keep it in memory as the current playlist
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}//end if newPlaylist is ok
						
						if(saveAfterExpanding){
							savePlaylist(newPlaylist,filename);
						}//end if we need to save
					}else{//else new playlist is null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}//end if newPlaylist is null
				}else{//no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}//end if playlist not null
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME); 
				savePlaylist(currentPlaylist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Already set flag in onStartCommand()
			}
		}//end if intent not null		
	}//end onHandleIntent()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent){
			final String action = intent.getAction(); 
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(null != loader) loader.state = LoaderState.CANCELLED;
				if(null != expander) expander.cancel();
				stopSelf();
			}//end if cancel action	
		}//end if intent not null
		return super.onStartCommand(intent, flags, startId);
	}

}//end class
