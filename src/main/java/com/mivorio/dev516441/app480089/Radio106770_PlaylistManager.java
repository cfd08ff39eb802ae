/*
 * An IntentService that loads, expands and saves playlists on its single worker thread and reports
 * each outcome as a local broadcast. Every phase change is written as a PlaylistStatus both to a
 * field and to private SharedPreferences, so the static status checks work from any context
 * without a running service. A loaded or expanded playlist is kept in a static field that outlives
 * the service instance. Cancel requests arrive on the main thread through onStartCommand. They set
 * volatile flags and cancel the live loader or expander, and the worker checks these after each
 * long step.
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

public class Radio106770_PlaylistManager extends IntentService {
	static final String PREFIX = "com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String PREFS_NAME = "com.mivorio.dev516441.app480089.Radio106770.PlaylistManager";
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist survives after the service stops once its queue is empty; only a
	 * successful load or expand broadcast, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread; during a save it holds the save loader, not a load
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return PREFIX;
	}

	public Radio106770_PlaylistManager() {
		super("Radio106770_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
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
        // Every intent, CANCEL included, is still queued; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, since it then holds the playlist being written.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Stored values come from saveStatus as enum names; if the key is absent the result is
	 * UNKNOWN.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio106770_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept a saved file of any age; an intent without this
		// extra defaults to one day in onHandleIntent.
		final long maxAgeMillis = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 hours, used only when the extra is absent.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// Any cancel signal discards the result, even a playlist that loaded fully, and it is
			// reported as CANCELLED_LOADING.
			if (!cancelled && !(loader != null && loader.isCancelled())
					&& !(expander != null && expander.isCancelled())) {
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, fileName);
				} else {
					broadcastPlaylistNotLoaded(fileName);
				}
				return;
			}
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(fileName, null);

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field once so the whole expand works on one playlist even if
			// another thread replaces it meanwhile.
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String playlistId = playlist.id;
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Stored in the field before expanding so a cancel arriving mid-expand can
						// reach it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] fileNames = res.getStringArray(filesResourceId);
							final String[] titles = res.getStringArray(titlesResourceId);
							final String[] descriptions = res.getStringArray(descResourceId);
							final String[] trackTypes = res.getStringArray(typesResourceId);
							expander.folder = playlist.folder;
							expander.source = playlist.source;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expandedPlaylist = expander.expand(fileNames,
									titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that landed during the expand outranks the result and is reported as
				// CANCELLED_EXPANDING.
				if (!(expander != null && expander.isCancelled())) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the unexpanded playlist; the broadcast below then
						// makes the expanded one current.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Reached when there is no current playlist to expand.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null playlist or empty file name is reported by savePlaylist as ERROR_SAVING.
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand()
		}
	}

	/**
	 * Returns null when the load is cancelled or failed (status stays LOADING), stale (STALE),
	 * missing (NOT_FOUND) or unreadable (ERROR_LOADING); the caller decides whether to broadcast
	 * it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			Playlist playlist = null;
			// Taken before load so age is measured from the request, not from when reading
			// finished.
			final long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) return playlist;
			else {
				final long ageMillis = now - loader.timestamp;
				// Example: a file saved two hours ago has age 7,200,000 ms, which is at most
				// 86,400,000, so it is fresh; a timestamp in the future gives a negative age and
				// counts as stale unless maxAgeMillis is 0 or less.
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
		    		setStatus(PlaylistStatus.STALE);
		    	}
			}
			return playlist;
		} catch (FileNotFoundException fileNotFound) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any load loader in the field, which is why onDestroy checks for SAVING before
		// cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, fileName);
			// Reached only if save returns without throwing; an IOException falls through to
			// ERROR_SAVING below.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
			return;
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field feeds the broadcast extras, while the preference feeds readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, value.name());
		// commit writes synchronously, so a readStatus call after setStatus returns sees the new
		// value.
		editor.commit();
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			final Intent loaded = new Intent();
			loaded.setAction(BROADCAST_PLAYLIST_LOADED);
			loaded.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is updated before the broadcast is sent, so receivers calling
			// getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			loaded.putExtra(EXTRA_FILENAME, fileName);
			loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loaded);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		final Intent notLoaded = new Intent();
		notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		// Tells receivers why nothing was loaded, for example STALE, NOT_FOUND, ERROR_LOADING, or
		// LOADING when the loader failed.
		notLoaded.putExtra(EXTRA_STATUS, status.name());
		notLoaded.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(notLoaded);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent expanded = new Intent();
			expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expanded.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist becomes current before receivers hear of it.
			currentPlaylist = expandedPlaylist;
			expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(expanded);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		final Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(saved);
	}

	/**
	 * The status extra carries the failure kind. File name and id are added only when known, so
	 * receivers must allow for either extra being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

}
