/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose extras are the EXTRA_ keys below. Progress
 * is written both to the status field and to a private preferences file, so other components can
 * query it through the static isLoading, isSaving and isExpanding methods without a service
 * instance. The static lastPlaylist carries data between requests: a load stores it, and expand
 * and save read it, so one of those must follow a load or setLastPlaylist. Cancel requests are
 * handled in onStartCommand on the main thread, which sets flags that the worker checks once an
 * operation returns.
 */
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the service's worker thread and
 * reports the results through local broadcasts.
 */
public class Radio106781_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.mivorio.dev516441.app480089";
	/**
	 * PREFIX ends with a dot, so for example ACTION_LOAD_PLAYLIST becomes PACKAGE_NAME +
	 * ".Radio106781.PlaylistManager.action.LOAD".
	 */
	private static final String PREFIX = PACKAGE_NAME + ".Radio106781.PlaylistManager.";
	public static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST_OPERATION = PREFIX + "action.CANCEL";

	public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = PREFIX + "broadcast.ERROR";

	// extras use a prefix without the "Radio106781" part
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The last loaded or expanded playlist, shared with the other components
	 * of the process.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent; volatile makes the write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus, and is copied into the EXTRA_STATUS of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save and kept afterwards, so onStartCommand and onDestroy can
	 * reach whichever loader or expander was created last.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/*
	 * statuses
	 */
	public static final String PREF_FILE = PREFIX.substring(0, PREFIX.lastIndexOf('.'));
	/**
	 * Preference key for the status; the file name PREF_FILE is PREFIX with its trailing dot
	 * removed.
	 */
	private static final String PR_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int.
	 */
	private static final int ONE_DAY = 24 * 60 * 60 * 1000;
	public static final long PLAYLIST_FRESHNESS_MILLISECS = ONE_DAY;

	public Radio106781_PlaylistManager() {
		super("Radio106781_PlaylistManager");
	}

	/*
	 * statics
	 */

	static Intent createLoadIntent(Context ctx, String filename) {
		// An explicit component, so startService delivers this intent to this service.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Radio106781_PlaylistManager.class);
		intent.putExtra(Radio106781_PlaylistManager.EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(Radio106781_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component of
	 * the app.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/*
	 * Status methods
	 */

	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading here, and in isSaving too, because an expand may save
		// its result afterwards.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PR_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PR_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * commit() writes synchronously, which is acceptable here because setStatus is only called
	 * from the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PR_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/*
	 * 
	 * PlaylistManager implementation
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader that savePlaylist created for the write is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * startService requests are queued for onHandleIntent to later pick off
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a freshness limit of one day; createLoadIntent sends 0
				// instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_FRESHNESS_MILLISECS);

				// A null or empty name fails straight away with ERROR_LOADING, and the broadcast
				// then carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading returns, because a cancel arrives on another thread;
				// expander may still be the one left over from an earlier expand in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, (String) null);
				}

				else if (playlist == null) {
					// A null result covers STALE, NOT_FOUND, ERROR_LOADING and a loader that
					// failed (status stays LOADING), and EXTRA_STATUS tells receivers which one
					// applied.
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoaded);
				} else {
					if (playlist != null) {
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(PLAYLIST_LOADED);
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver that calls
						// getLastPlaylist already sees the new playlist.
						lastPlaylist = playlist;
						playlistLoaded.putExtra(EXTRA_FILENAME, filename);
						playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoaded);
					}

				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String expandedPlaylistId = null;
				Playlist playlist = null;

				String expandedFilename = null;

				// A snapshot, so the whole expansion works on one object even if setLastPlaylist
				// replaces the static in the meantime.
				Playlist currentPlaylistToExpand = lastPlaylist;
				if (currentPlaylistToExpand != null) {
					expandedPlaylistId = currentPlaylistToExpand.id;

					// A missing extra leaves the id at 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					expandedFilename = intent.getStringExtra(EXTRA_FILENAME);

					// For example, "" turns saving off whatever the flag says; a null name passes
					// this test, and savePlaylist later rejects it with ERROR_SAVING.
					boolean save = !"".equals(expandedFilename);

					if (save) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrives before expansion starts skips the work, and playlist
					// stays null.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, currentPlaylistToExpand.id);

					} else if (currentPlaylistToExpand == null) {
						// nothing to expand
					} else {
						Resources resources = getResources();
						if (resources != null) {

							expander = new PlaylistExpander(currentPlaylistToExpand.id, currentPlaylistToExpand.name);
							if (expander != null) {
								String[] expandedFiles = resources.getStringArray(filesId);
								String[] expandedTitles = resources.getStringArray(titlesId);
								String[] expandedDescriptions = resources.getStringArray(descId);
								String[] expandedTypes = resources.getStringArray(typesId);

								// The expander copies these playback settings so the built
								// playlist keeps the folder, source, shuffle and repeat mode of
								// the original.
								expander.folder = currentPlaylistToExpand.folder;
								expander.source = currentPlaylistToExpand.source;
								expander.shuffleMode = currentPlaylistToExpand.shuffleMode;
								expander.repeatMode = currentPlaylistToExpand.repeatMode;

								playlist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build();
							}
						}
					}

					// Catches a cancel sent through onStartCommand or onDestroy while expand ran;
					// it returns before lastPlaylist is touched, so the unexpanded playlist stays
					// in place.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, expandedPlaylistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, not the
						// newly built one.
						AudioService.onPlaylistExpanded(currentPlaylistToExpand);
						if (playlist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing lastPlaylist means a later ACTION_SAVE_PLAYLIST writes the
							// expanded list.
							lastPlaylist = playlist;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}
						// savePlaylist sends its own PLAYLIST_SAVED or ERROR broadcast after
						// PLAYLIST_EXPANDED has gone out.
						if (save) {
							savePlaylist(playlist, expandedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, expandedPlaylistId);
					}
				} else {
					// Reached when nothing has been loaded; the error carries neither a filename
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds; a null playlist or a null or empty name ends
				// in ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);

			} else if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy. stopSelf() with no id stops the service
			// even with intents still queued, and onDestroy then cancels any running loader or
			// expander.
			if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The cancel intent is queued like any other request, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Callers set status first, because it is copied into the broadcast; null arguments are left
	 * out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistLoading = new Intent();
		playlistLoading.setAction(ERROR);
		playlistLoading.addCategory(Intent.CATEGORY_DEFAULT);
		playlistLoading.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistLoading.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistLoading.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(playlistLoading);

	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
				// Taken before load runs, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing loaded
				} else {

					long age = now - loader.timestamp;
					// For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms old,
					// the age exceeds the limit and the result is STALE, with null returned. A
					// timestamp in the future gives a negative age and is treated as stale too.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// FileNotFoundException is caught before IOException, so a missing file maps to
			// NOT_FOUND and other I/O errors map to ERROR_LOADING.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel or onDestroy arriving during the write acts
			// on this saving loader.
			loader = new PlaylistLoader(playlist);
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
		// Reached for invalid arguments and after an IOException; only a successful write returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}

	private void broadcastPlaylistSaved(String savedFilename) {
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, savedFilename);
		broadcastManager.sendBroadcast(playlistSaved);
	}

}
