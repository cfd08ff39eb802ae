/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist from string-array resources, and saving it back. Each outcome is
 * sent as a local broadcast within the app. A cancel intent is acted on in onStartCommand rather
 * than waiting in the queue, so it can flag the loader or expander that the worker is using. The
 * loaded or expanded playlist is kept in a static field that outlives each service instance, and
 * expand and save both work on it, so a load or setCurrentPlaylist must come first. Every status
 * change is committed to shared preferences, which the static isLoading, isSaving and isExpanding
 * queries read.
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

public class Radio106765_PlaylistManager extends IntentService {
	
	/**
	 * This is a compile-time constant, so it is already set when getActionPrefix() is called to
	 * build the action and broadcast names below.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.";
	/**
	 * Name of the shared preferences file that holds the persisted status under KEY_STATUS.
	 */
	private static final String SAVED_PROPS_NAME = "com.mivorio.dev516441.app480089.Radio106765.PlaylistManager";
	
	// operations
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// local broadcasts
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// parameters
	public static final String PARAM_EXTRA = "com.mivorio.dev516441.app480089.PlaylistManager.extra.";
	public static final String PARAM_FILENAME = PARAM_EXTRA + "FILENAME";
	public static final String PARAM_STATUS = PARAM_EXTRA + "STATUS";
	public static final String PARAM_PLAYLIST_ID = PARAM_EXTRA + "PLAYLIST_ID";
	public static final String PARAM_MAX_AGE_MILLISECS = PARAM_EXTRA + "MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the four parallel string arrays used by the expand handler; an absent extra
	 * reads as 0.
	 */
	private static final String PARAM_FILES_RES_ID = PARAM_EXTRA + "FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = PARAM_EXTRA + "TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_EXTRA + "TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_EXTRA + "SAVE_AFTER_EXPANDING";
	
	// preference key of the saved status
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist survives the service stopping between batches of intents; accessed
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// delivers the service's broadcasts within the app
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker; nothing here clears it, so
	 * it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio106765_PlaylistManager() {
		super("Radio106765_PlaylistManager");
	}
	
	/**
	 * Passes 0 as the max age, which turns the age check off; without the extra, the handler uses
	 * one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio106765_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L); // no age limit
		return intent;
	}
	
	/**
	 * Loads a saved playlist from a file, unless it is older than maxAgeMillis
	 * @param filename name of the file to load
	 * @param maxAgeMillis maximum accepted age, no limit if not positive
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when the load is cancelled, fails, finds no file, or finds a playlist that
		// is too old; only the last two cases set a new status, so a cancelled or failed load
		// leaves it at LOADING.
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				long createTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with the default max age of 86,400,000 ms and a timestamp
					// 90,000,000 ms old, the playlist is STALE and null is returned; a timestamp
					// in the future gives a negative age and is also STALE unless the check is
					// off.
					long age = createTime - loader.timestamp;
					
					// a non-positive max age disables the age check
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// that it loaded.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	// prefix of the action and broadcast names
	public static String getActionPrefix() { return ACTION_PREFIX; }

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * savePlaylist reuses the loader field for writing, so the SAVING check keeps a save from
	 * being cancelled halfway.
	 */
	@Override
	public void onDestroy() {
		// don't cancel the loader while it is saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// The default is 86,400,000 ms; an explicit 0 or a negative value turns off the
				// age check.
				final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000); // default is 1 day
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// tell listener loading was attempted but not completed
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancellation is checked before the null result, so a cancelled load
						// sends BROADCAST_ERROR rather than PLAYLIST_NOT_LOADED. An expander left
						// over from an earlier expand in this instance also counts.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, (String) null);
					} else if (playlist == null) {
						// PARAM_STATUS tells the listener why: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed without throwing.
						Intent runningIntent = new Intent();
						
						runningIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						runningIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						runningIntent.putExtra(PARAM_STATUS, status.name());
						runningIntent.putExtra(PARAM_FILENAME, filename);
						
						localBroadcastManager.sendBroadcast(runningIntent);
					} else if (playlist != null) {
						Intent runningIntent = new Intent();
						
						runningIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						runningIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The shared playlist is replaced only after a successful load;
						// loadPlaylist has already set the status to FRESH.
						currentPlaylist = playlist;
						
						runningIntent.putExtra(PARAM_FILENAME, filename);
						runningIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						
						localBroadcastManager.sendBroadcast(runningIntent);
					}
				} else {
					// Reached for a null or empty filename; no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, (String) null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy, so a call to setCurrentPlaylist during the expand does not change
				// which playlist is used.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PARAM_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							PARAM_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded;
					
					// A cancel seen before starting skips the expander, but the reporting block
					// below still runs with expanded set to null.
					if (cancelled) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError((String) null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null) {
								// The four arrays are read by resource id; an id of 0 from a
								// missing extra does not name a resource.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources.getStringArray(
										trackTypesResId);
								
								// The playback settings are copied so that the expanded playlist
								// keeps the folder, source, shuffle mode and repeat mode of the
								// original.
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								
								expanded = expander.expand(files, titles, descriptions, trackTypeNames)
										.build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
					
					// report the outcome of expanding
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError((String) null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist from before the expand; only the
						// static field is switched to the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						
						Intent runningIntent = new Intent();
						
						runningIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						runningIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expanded;
						
						runningIntent.putExtra(PARAM_PLAYLIST_ID, expanded.id);
						
						localBroadcastManager.sendBroadcast(runningIntent);
						
						// The save runs after the EXPANDED broadcast, so listeners see it before
						// PLAYLIST_SAVED, and the status then moves on to SAVING and SAVED.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError((String) null, playlistId);
					}
				} else {
					// No playlist has been loaded or set yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or a missing or empty filename ends with ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread for each start request, before the intent is queued, so a cancel can
	 * reach work already running on the worker. The cancel intent is still queued by super and is
	 * ignored in onHandleIntent. stopSelf() with no id asks the whole service to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean canceling;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			canceling = ACTION_CANCEL.equals(action);
			
			if (canceling) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The field serves this instance; the persisted copy is what the static queries read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus(KEY_STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio106765_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio106765_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Saves the given playlist and broadcasts whether saving succeeded
	 * @param playlist playlist to save
	 * @param filename name of the file to write
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to the
		// ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the loader field is replaced, so onDestroy will not cancel the
			// write.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				// Returning here skips the error path that follows.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, (String) null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent runningIntent = new Intent();
		
		runningIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		runningIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		runningIntent.putExtra(PARAM_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(runningIntent);
	}

	/**
	 * The current status goes into PARAM_STATUS, so callers set it before calling; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences props = getSharedPreferences(SAVED_PROPS_NAME,
				MODE_PRIVATE);
		
		if (props != null) {
			SharedPreferences.Editor editor = props.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				
				// commit() writes synchronously on the worker thread, so the new status is stored
				// by the time setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Stored names come only from status.name(),
	 * so valueOf finds a matching constant for them.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences props = context.getSharedPreferences(SAVED_PROPS_NAME,
				MODE_PRIVATE);
		
		if (props != null && props.contains(KEY_STATUS)) {
			String statusName = props.getString(KEY_STATUS, PlaylistStatus.UNKNOWN
					.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
}
