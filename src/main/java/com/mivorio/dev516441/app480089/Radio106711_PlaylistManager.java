/*
 * Runs playlist work on a single background worker thread: each queued intent asks it to load a
 * playlist from a file, expand the loaded playlist from string-array resources, or save it.
 * Outcomes are reported as local broadcasts, and each status change is also written to
 * SharedPreferences so that the static query helpers can read it from any context. The playlist
 * itself lives in a static field, so an expand or save request works on whatever an earlier load,
 * expand or setLoadedPlaylist left there. Cancel requests are handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after loading or expanding.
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
public class Radio106711_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app480089.PlaylistManager.";
	/**
	 * Broadcast actions are built on the action prefix, not the extra prefix, so receivers must
	 * filter on this exact string.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev516441.app480089.Radio106711.PlaylistManager";

	private static final String BROADCAST_PLAYLIST_LOADED =  BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =  BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =  BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_NOT_LOADED =  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =  BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Static so it outlives one service instance; a later EXPAND or SAVE intent, possibly handled
	 * by a new instance, still sees the playlist loaded earlier.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread; nothing resets cancelled, so once set
	 * it stays true for this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio106711_PlaylistManager() {
		super("Radio106711_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the freshness check in loadPlaylist, because only positive values
	 * are compared; without this extra, onHandleIntent would default to 24 hours.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio106711_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the data is stale, or on an I/O
	 * error, with the status set to match. The loader is stored in the field so that a cancel
	 * arriving during load can flag it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so load duration does not count toward the age.
			// Example: maxAgeMillis 86400000 and a timestamp 25 hours old give ageMillis 90000000,
			// which is larger, so the status is STALE and the result is null; a timestamp in the
			// future gives a negative age and is also STALE.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}

			long ageMillis = now - loader.timestamp;
			if (maxAgeMillis > 0) {
				if (ageMillis < 0 || ageMillis > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}

			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before the loaded broadcast is sent from onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to the error path; success
		// returns early so it never reaches the error status below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// Reached both for rejected arguments and after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Both updates are needed: the field feeds broadcast extras, and the stored copy feeds the
		// static helpers, which cannot see this instance.
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {	
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {			
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is in place before the
				// broadcast that usually follows; this blocks, which is acceptable on the worker
				// thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which failure occurred only from this status name, so callers must call
		// setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);		
		}	
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);				
		}
		broadcastManager.sendBroadcast(intent);		
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * EXPANDING counts as both loading and saving here. These helpers read the stored value, so
	 * they report the last status written even after the service has stopped.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;	
	}

	private static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {	
			// A key that is present but holds text that is not an enum constant name makes valueOf
			// throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this; Android runs onCreate before onStartCommand and
		// before any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left untouched while a save is in progress, so only load runs are flagged
		// as cancelled; an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only to intents built without createLoadIntent, which
			// always passes 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING instead of a not-loaded broadcast.
				if (cancelled  || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver that calls getLoadedPlaylist
						// sees the new playlist.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = loadedPlaylist;
			if (playlist != null) {
				String id = playlist.id;
				// Each of the four array ids must name a real string-array resource; the 0 default
				// is not one, and getStringArray throws for an unknown id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a missing one still passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist result = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (this.expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions  = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							// Folder, source, shuffle and repeat settings are copied from the
							// loaded playlist so that the built result keeps them.
							Playlist.PlaylistExpander currentExpander = this.expander;
							currentExpander.folder = playlist.folder;
							currentExpander.source = playlist.source;
							currentExpander.shuffleMode = playlist.shuffleMode;
							currentExpander.repeatMode = playlist.repeatMode;

							result = currentExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation takes precedence over a null result, matching the order used for
				// loading.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (result == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion; the static
					// field is replaced by the expanded result only afterwards.
					AudioService.onPlaylistExpanded(playlist);
					if (result != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = result;	
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is currently held in the static field, so saving before any
			// load reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect on the
		// loader or expander that is currently running instead of waiting behind queued work. The
		// CANCEL intent is still passed to super and queued, and onHandleIntent ignores it.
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

		return super.onStartCommand(intent, flags, startId);
	}

}
