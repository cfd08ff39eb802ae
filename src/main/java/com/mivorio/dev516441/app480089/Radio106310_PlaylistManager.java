/*
 * A background IntentService that loads, expands and saves the current playlist, and reports each
 * outcome through in-process local broadcasts. Intents are queued and handled one at a time on a
 * worker thread. A cancel request is acted on at once in onStartCommand on the main thread, which
 * is why the flags and worker objects it touches are volatile. Each status change is written to
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from other components without a service instance. The loaded or expanded playlist is kept in a
 * static field that the rest of the app reads.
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

public class Radio106310_PlaylistManager extends IntentService {

	private static final String INTENT_PREFIX = "com.mivorio.dev516441.app480089.Radio106310.PlaylistManager.";

	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}
	
	private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	/**
	 * Builds the only load request made here. Its max age of 0 means the staleness check in
	 * loadPlaylist is skipped, so any saved file counts as fresh. An intent without this extra
	 * falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio106310_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
			
	private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Holds the same value as the persisted preference, but only within this service instance. The
	 * broadcast helpers read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	static boolean isLoading(ContextWrapper cw) { 
		PlaylistStatus status = readStatus(cw); 
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving here, since an expand request may end by saving the expanded
	 * playlist.
	 */
	static boolean isSaving(ContextWrapper cw) { 
		PlaylistStatus status = readStatus(cw); 
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) { 
		PlaylistStatus status = readStatus(cw); 
		return(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Shared by every caller in the process. It is replaced just before the loaded or expanded
	 * broadcast is sent, so receivers calling getCurrentPlaylist see the new playlist.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return(currentPlaylist); }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	private static final String KEY_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev516441.app480089.Radio106310.PlaylistManager";
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored text must be a PlaylistStatus
	 * constant name for valueOf to accept it, and saveStatus always writes name().
	 */
	private static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(KEY_STATUS)) {
			String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return(status);
	}

	public Radio106310_PlaylistManager() {
		super("Radio106310_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, because savePlaylist reuses the playlistLoader
		// field for the write. Cancelling it then would cut the save short.
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent. createLoadIntent
				// always sets it to 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// The cancel flag or a cancelled worker takes priority over the result. A
					// playlist read just before the cancel is therefore dropped, and
					// CANCELLED_LOADING is reported instead.
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if(loadedPlaylist != null) {
							broadcastPlaylistLoaded(fileName, loadedPlaylist);
						} else {
							// Covers the STALE and NOT_FOUND outcomes. It also covers a loader
							// that failed or an IOException; in the failed-loader case the status
							// still reads LOADING.
							broadcastPlaylistNotLoaded(fileName);
						}
					}
				}
				
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = (playlist != null) ? playlist.id : null;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off even when the flag is set. A null name
					// still passes this test.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.folder = playlist.folder;
								playlistExpander.source = playlist.source;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								// The four string arrays come from resource ids passed in the
								// intent, each defaulting to 0. The copied folder, source, shuffle
								// and repeat settings carry over to the built playlist.
								Playlist.PlaylistExpander expander = playlistExpander.expand(files, titles, descriptions, trackTypes);
								expandedPlaylist = expander.build();
							}
						}
					}
					// A cancel that arrives while expand runs is checked here. It overrides a
					// successfully built playlist.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion. The expanded
						// one becomes current through broadcastPlaylistExpanded just below.
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
				
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Cancellation must happen here, not in onHandleIntent. Queued intents wait behind the
			// running one, so a cancel handled there would arrive only after the work it is meant
			// to stop. The cancel intent is still queued by super and then ignored.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the measured
				// age. For example, with a one-day max age (86,400,000 ms) and a file saved two
				// days earlier, the age is 172,800,000 ms and the status becomes STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A timestamp in the future gives a negative age, which is also treated as
					// stale.
					long age = now - playlistLoader.timestamp;
					// a non-positive max age means the saved playlist never goes stale
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay above the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}
	
	private void savePlaylist(Playlist playlist, final String fileName) {
		boolean saved = false;
		// A null playlist, or a null or empty name, skips the write entirely and goes straight to
		// the ERROR_SAVING report below.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) { 
				try {
					playlistLoader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The saved flag is set only after save returns without throwing. Any failure path,
		// including an IOException, ends here and broadcasts with the file name.
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The in-memory field and the preference are both updated together. This keeps the static
	 * checks in other components agreeing with the status this service reports in its broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	private void broadcastPlaylistLoaded(String fileName, Playlist loadedPlaylist) {
		if(loadedPlaylist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(loadedPlaylist);
			loadedIntent.putExtra(EXTRA_FILENAME, fileName);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever loadPlaylist last set, such as STALE or NOT_FOUND. This lets
		// receivers tell why no playlist arrived.
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}
	
	/**
	 * Must be called after setStatus, because EXTRA_STATUS is taken from the current field. File
	 * name and playlist id are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is on disk
				// before the broadcast that follows.
				editor.commit();
			}
		}
	}
	
}
