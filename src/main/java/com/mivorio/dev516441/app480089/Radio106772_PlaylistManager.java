/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker thread
 * and reports each outcome as a local broadcast. A single static playlist is the shared state: a
 * load or an expansion sets it, and expanding and saving read it. Each status change goes to a
 * field and to SharedPreferences, so the static isLoading, isSaving and isExpanding checks work
 * from any context without a service instance. A cancel intent is acted on in onStartCommand on
 * the main thread, where it sets flags that the worker thread checks after the load or expansion
 * returns.
 */
package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio106772_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
	 * receivers can match these intents.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.".concat("Radio106772.PlaylistManager.");
	private static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");
	private static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
	private static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
	private static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
	private static final String BCAST_ERROR = ACTION_PREFIX.concat("broadcast.ERROR");
	private static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
	private static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED");
	private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
	private static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED");
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089.".concat("PlaylistManager.extra.FILENAME");
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089.".concat("PlaylistManager.extra.FILES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089.".concat("PlaylistManager.extra.DESCRIPTIONS_RES_ID");
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.".concat("PlaylistManager.extra.PLAYLIST_ID");
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app480089.".concat("PlaylistManager.extra.MAX_AGE_MILLISECS");
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089.".concat("PlaylistManager.extra.STATUS");
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089.".concat("PlaylistManager.extra.TITLES_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089.".concat("PlaylistManager.extra.TRACK_TYPES_RES_ID");	
	private static final String PREF_FILE = "com.mivorio.dev516441.app480089.".concat("Radio106772.PlaylistManager");
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The field is static, so it outlives a destroyed service instance for as long as the process
	 * lives. Load and expand replace it, and save and expand read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Radio106772_PlaylistManager() {
		super("Radio106772_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio106772_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// the limit is positive. Without this extra, onHandleIntent would use one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, not the instance field. EXPANDING counts as both
	 * loading and saving here.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException on a string that is not a constant name.
			// setStatus, the only writer shown, always stores name().
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));		
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the error so receivers can tell which step failed, for
		// example CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);		
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);		
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the loader reports cancelled or failed, the status stays LOADING and null is
				// returned. onHandleIntent then checks for cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with a one-day limit of 86,400,000 ms and a file stamped two days
					// ago, age is 172,800,000, so the result is STALE and null. A timestamp in the
					// future gives a negative age and is also stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {								
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);  
	}

	@Override
	public void onDestroy() {
		// do not cancel the loader if saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {			
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over any result, so a playlist that loaded anyway is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null){
						Intent nextIntent = new Intent();
						nextIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
						nextIntent.putExtra(EXTRA_STATUS, status.name()); 
						nextIntent.putExtra(EXTRA_FILENAME, filename); 
						broadcaster.sendBroadcast(nextIntent);
					}
					else {
						if (playlist != null) {
							Intent nextIntent = new Intent();
							nextIntent.setAction(BCAST_PLAYLIST_LOADED);
							nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new one.
							currentPlaylist = playlist;
							nextIntent.putExtra(EXTRA_FILENAME, filename); 
							nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);							 
							broadcaster.sendBroadcast(nextIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist; 
				if (playlist != null) {
					String listId = playlist.id;
					// A missing resource-id extra defaults to 0, which is not a valid resource id,
					// so getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					if (cancelled) {					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);			
								// The source playlist's folder, source, shuffle and repeat modes
								// are copied so that the built playlist keeps them.
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander takes priority, even if expand returned a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent nextIntent = new Intent();
							nextIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast,
							// so receivers and a later ACTION_SAVE use it.
							currentPlaylist = expanded;
							nextIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id); 
							broadcaster.sendBroadcast(nextIntent);						
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast. It moves the status on
							// to SAVING and then to SAVED or ERROR_SAVING, and sends its own
							// broadcast.
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, listId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation must be done from onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// cancellation must be done from here to interrupt thread immediately
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread while the worker may be inside a load or an
				// expansion. The flag is never reset, so any intents still queued on this instance
				// are treated as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels a loader or expander that is
				// still pending or running. super.onStartCommand still queues this intent, and
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Any failed check skips the save and falls through to the error reporting at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// The return skips the ERROR_SAVING path, which is reached only by invalid input
				// or an IOException.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}				
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcast extras, while the persisted copy serves the static status
		// checks.
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

}
