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

/*
 * This service has four functions that can be requested in intents:
 * 1) LOAD - load a playlist from file storage in the background (per the extra in the intent,
 *      only if the file is younger than a given age). Broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
 *      when this is complete. 
 * 2) EXPAND - expand the current playlist from the string array resources named in the intent.
 *      Broadcasts PLAYLIST_EXPANDED or ERROR
 * 3) SAVE - save the current playlist to file storage in the background
 * 4) CANCEL - cancel any operations in-progress
 * The status is saved to shared prefs whenever it changes (including when an error occurs)
 * so the activities will know.
 */
public class Radio106786_PlaylistManager extends IntentService {
	
	// constants
	private static final String ACTION_PREFIX = 
		"com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.";
	
	// action constants
	private static final String ACTION_FORCE_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// broadcast action constants
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	// extra info constants
	private static final String EXTRA_INFO_PREFIX = "com.mivorio.dev516441.app480089.PlaylistManager.extra.";	
	private static final String EXTRA_FILENAME = EXTRA_INFO_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_INFO_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_INFO_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_INFO_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_INFO_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_INFO_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_INFO_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_INFO_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_INFO_PREFIX + "STATUS";
	
	// preference sets (files) names constants
	private static final String PREF_SET_PLAYLIST_MGR = "com.mivorio.dev516441.app480089.Radio106786.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * 86,400,000 ms. This fits in an int, so the multiplication cannot overflow before it is
	 * widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
	
	/**
	 * This is static, so it is shared by every instance of the service and by the activities that
	 * read it through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	
	// member fields
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Persisted to shared prefs whenever changed
	private volatile Playlist.PlaylistLoader loader; // Kept as a field so can cancel it
	private volatile Playlist.PlaylistExpander expander; // Keep as field so can cancel it
	private LocalBroadcastManager broadcaster; // Broadcasts status updates to interested listeners
	private volatile boolean cancelled;

	/*
	 * Constructors
	 */
	
	/**
	 * Creates the service, naming its worker thread.
	 */
	public Radio106786_PlaylistManager() {
		// This names the worker thread that runs onHandleIntent. Intents are handled one at a
		// time, in arrival order.
		super("Radio106786_PlaylistManager");
	}
	
	/**
	 * Helper method to create an intent to load a playlist.
	 * @param filename The name of the playlist file
	 * @return an intent that loads the playlist regardless of its age
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // This is an explicit intent aimed at this class, with a null data URI.
        Intent intent = new Intent(ACTION_FORCE_LOAD, null, context, Radio106786_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0L makes loadPlaylist skip the age check, so the file is loaded however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	/* 
	 * Execute the request to load a playlist from file storage. Returns null if the playlist
	 * could not be loaded or is older than the given maximum age; the status is updated accordingly.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			// The time is taken before load(), so the age is measured from the start of loading.
			// With the 1-day default (86,400,000 ms), a file stamped 25 hours earlier has an age
			// of 90,000,000 ms and is STALE.
			long age = now - loader.timestamp;
			// A maxAge of 0 turns the age check off. A negative age, meaning a timestamp later
			// than now, also counts as stale.
			if (maxAgeMillisecs > 0L
				&& (age < 0L || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
	        // AudioService is told about the new playlist here, before onHandleIntent stores it in
	        // currentPlaylist.
	        AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	/**
	 * @return the actionPrefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist in the playlist manager.
	 *
	 * @param currentPlaylist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio106786_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Make sure we have a playlist and a filename
		if (playlist != null
			&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				// Save the playlist file
				loader.save(this, filename);
				
				// Broadcast the playlist is saved
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// This is reached for a null playlist, a null or empty filename, or an IOException during
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*
	 * Update the status of this service to the given value, going to the trouble to save the 
	 * status to preferences so interested activities can see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(PREF_STATUS, status);
	}
	
	/*
	 * Broadcast a PLAYLIST_SAVED notice, including the filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
		// CATEGORY_DEFAULT is added to every broadcast so that receivers can filter on it along
		// with the action.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREF_SET_PLAYLIST_MGR, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is already on disk when the next
				// step runs and readStatus in an activity sees it.
				editor.commit();
			}
		}
	}
	
	/*
	 * Create and broadcast an ERROR notice.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field at send time, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/*
	 * Helper methods called by the activities to find out what the current status is
	 */
	
	/*
	 * @return true if currently expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;	
	}
	
	/*
	 * @return the current playlist. Note that a current playlist may not yet have 
	 * been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * @return true if loading/expanding a playlist
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading because an expansion replaces the current playlist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * @return true if saving/expanding a playlist
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving because an expansion may be followed by a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Helper method that reads status from preferences and returns it
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Assume unknown status until/unless we learn otherwise 
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_SET_PLAYLIST_MGR, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name. saveStatusPreference only ever stores
				// value.name().
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/*
	 * Handles life cycle events - onCreate, onDestroy
	 */
	
	/*
	 * Initializes the service
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Fetch a reference to the local broadcast manager, which we'll use to keep
		// interested activities informed about the status of the playlist manager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * Shuts down this service
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Stop what we're doing...
		if (status != PlaylistStatus.SAVING) {
			// don't cancel a save, already in progress
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		// ...and shut down
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_FORCE_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Don't broadcast a result if we've been interrupted or cancelled
				if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
					// Set status to CANCELLED_LOADING in case it was interrupted
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
					// tells receivers why nothing was loaded.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This is assigned before the broadcast, so receivers calling
					// getCurrentPlaylist() get the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The current playlist acts as a template. Its id, name, folder, source, shuffle
				// and repeat modes are carried into the expanded playlist.
				Playlist template = currentPlaylist;
				String playlistId = null;
				if (template != null) {
					playlistId = template.id;
					// Resource ids default to 0 when absent. Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Optionally save the playlist as well
					String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra is null and passes this check. When saving was
					// requested, savePlaylist then rejects the null name with ERROR_SAVING and an
					// ERROR broadcast.
					boolean saveAfterExpanding = !"".equals(saveAsFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
					} else if (template != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(template.id, template.name);
							if (expander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								// Copy the template's settings into the expander
								expander.folder = template.folder;
								expander.source = template.source;
								expander.shuffleMode = template.shuffleMode;
								expander.repeatMode = template.repeatMode;
								// Expand the tracks and build the new playlist
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
				        AudioService.onPlaylistExpanded(template);
					
						// Broadcast notice
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This is assigned before the broadcast, so receivers see the expanded
							// playlist through getCurrentPlaylist().
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						
							// Maybe save as well
							if (saveAfterExpanding) {
								savePlaylist(playlist, saveAsFilename);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING. Setting it here
				// marks the request as started before any checks run.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing - handled in onStartCommand()
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent works on the single worker
				// thread, so cancellation takes effect here rather than waiting in the queue. Once
				// set, cancelled stays true for the life of this service instance, so later LOAD
				// and EXPAND requests handled by it report cancellation.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Ask the expander to cancel - it's running in a different thread
    				expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL is
		// a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
