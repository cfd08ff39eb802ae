/*
 * A background service that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome through local broadcasts. Requests arrive as intents whose
 * action picks the branch in onHandleIntent, with file names and resource IDs passed as extras.
 * Each step records progress through setStatus, which writes both a field and shared preferences,
 * so the static query methods can read it from other components. The loaded or expanded playlist
 * lives in a static field shared across the process. Cancel requests are handled in onStartCommand
 * on the main thread by setting flags the worker checks once loading or expanding returns.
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

public class Radio106775_PlaylistManager extends IntentService {

	/**
	 * Volatile because these are assigned on the worker thread but read and cancelled from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue
	 * drains.
	 */
	private static Playlist currentPlaylist = null;
	
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written to preferences under PREF_STATUS; broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	public Radio106775_PlaylistManager() {
		super("Radio106775_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any saved copy is accepted.
	 * A load intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio106775_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel must act here because onHandleIntent runs requests one after another, so a
			// queued cancel would only be seen after the current job had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, since savePlaylist reuses the same field. Only
		// pending or running work is cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
			final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				final Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked after the load returns, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled
						|| (playlistLoader != null && playlistLoader
								.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent serviceIntent = new Intent();
			        	serviceIntent.setAction(BC_PLAYLIST_LOADED);
			        	serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// Stored before the broadcast so receivers can fetch it through
			        	// getCurrentPlaylist.
			        	currentPlaylist = playlist;
			        	serviceIntent.putExtra(EXTRA_FILENAME, fileName);
			        	serviceIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        	localBroadcastManager.sendBroadcast(serviceIntent);
					}
				} else {
					Intent serviceIntent = new Intent();
		        	serviceIntent.setAction(BC_PLAYLIST_NOT_LOADED);
		        	serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
		        	// ERROR_LOADING, or LOADING if the loader failed without throwing.
		        	serviceIntent.putExtra(EXTRA_STATUS, status.name());
		        	serviceIntent.putExtra(EXTRA_FILENAME, fileName);
		        	localBroadcastManager.sendBroadcast(serviceIntent);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the shared current playlist, so a load or setCurrentPlaylist must
			// come first; otherwise the request ends in ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String previousPlaylistId = playlist.id;
				// Callers must pass all four string-array resource IDs; each defaults to 0.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// True only when the flag is set and the name is not empty. A null name still
				// gives true (null flag true: false || false, so true), and savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveAfterExpand = "".equals(fileName)
						|| !intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false) ? false : true;

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					
					final Resources resources = this.getResources();

					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {

							final String[] fileNames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expander starts from only the ID and name, so these settings are
							// copied so that the expanded playlist keeps them.
							playlistExpander.folder = playlist.folder;
							playlistExpander.source = playlist.source;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.repeatMode = playlist.repeatMode;

							expandedPlaylist = playlistExpander
									.expand(fileNames, titles, descriptions,
											trackTypes).build();

						}
					}
				}

				// A cancel wins over a built playlist. The error carries the ID the playlist had
				// before expanding.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (expandedPlaylist != null) {
						Intent serviceIntent = new Intent();
			        	serviceIntent.setAction(BC_PLAYLIST_EXPANDED);
			        	serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The shared playlist is replaced before the broadcast so receivers see
			        	// the expanded one.
			        	currentPlaylist = expandedPlaylist;
			        	serviceIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        	localBroadcastManager.sendBroadcast(serviceIntent);
					}
					
					// Saving runs on the same worker thread, so status moves EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpand)
						savePlaylist(expandedPlaylist, fileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, previousPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);

		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the stored copy
	 * is fresh. Age is start minus the loader's timestamp: with one day allowed, a copy saved 2
	 * hours earlier (7,200,000 ms) is FRESH, while one 30 hours old is STALE and gives null. A
	 * timestamp later than start gives a negative age, which counts as stale unless maxAge is 0 or
	 * less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so cancel and onDestroy can reach the running loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long start = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					final long age = start - playlistLoader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file gets its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Every status change is persisted at once so the static readers see the same value as this
	 * instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void savePlaylist(final Playlist playlist,
			final String fileName) {
		boolean success = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy checks for SAVING before cancelling
			// it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// A missing playlist, a null or empty name, or an IOException all end here.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BC_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is always sent; file name and playlist ID are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BC_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// Commit writes synchronously, which is acceptable here because the caller runs on
				// the worker thread.
				edit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Expanding also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Replaces the shared playlist used by later expand and save requests.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * The same preference file is used when writing and reading status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev516441.app480089.Radio106775.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras use a prefix separate from the actions and broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Receivers must register with LocalBroadcastManager for these actions; every broadcast also
	 * carries CATEGORY_DEFAULT.
	 */
	private static final String BC_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BC_PLAYLIST_LOADED = BC_PREFIX + "PLAYLIST_LOADED";
	private static final String BC_PLAYLIST_NOT_LOADED = BC_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BC_PLAYLIST_SAVED = BC_PREFIX + "PLAYLIST_SAVED";
	private static final String BC_PLAYLIST_EXPANDED = BC_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BC_ERROR = BC_PREFIX + "ERROR";
}
