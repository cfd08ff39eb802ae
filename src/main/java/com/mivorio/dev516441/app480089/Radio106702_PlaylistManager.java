/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome through local broadcasts. A load reads a file
 * through a PlaylistLoader and checks its age against a limit; an expand builds a new playlist
 * from four string-array resources plus the current playlist's settings and can save it
 * afterwards; a save writes the current playlist to a file. Successful loads and expands replace
 * the static currentPlaylist, which later expand and save requests read. Every status change is
 * also written to private shared preferences, so the static isLoading, isSaving and isExpanding
 * checks work from any context without a service instance. Cancel intents are handled in
 * onStartCommand on the main thread, which marks the volatile loader, expander and cancelled
 * fields that the worker thread checks after its work.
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

/**
 * An {@link IntentService} subclass for loading/saving playlists. The loading/saving actions take in parameters, extras.
 * The {@link Playlist.PlaylistLoader} does the reading from the playlist file.
 * <p/>
 */
public class Radio106702_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives the service; set by a successful load or expand and by
	 * setCurrentPlaylist, and used as the input for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The name of this field's value is copied into error and not-loaded broadcasts, while the
	 * preference copy serves the static status queries.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never reset, so once true every later load in this instance
	 * ends as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * while the worker thread replaces and uses them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager;

	static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.";

	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Extra keys use a prefix separate from the action strings, so filtering on getActionPrefix
	 * does not match them.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app480089.PlaylistManager.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; // whether or not to save the expanded playlist
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; // id inside the playlist file
	/**
	 * Read as a long; zero or less disables the age check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Key of the single preference entry holding a PlaylistStatus name, which getStatus parses
	 * back with valueOf.
	 */
	private static final String ACTION_STATUS = "STATUS"; // for saving status in shared preferences
	private static final String PREFS_NAME = "com.mivorio.dev516441.app480089.Radio106702.PlaylistManager";


	public Radio106702_PlaylistManager() {
		super("Radio106702_PlaylistManager");
	}

	/* package */static Intent createLoadIntent(final Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio106702_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero here means a file of any age is accepted, instead of the one-day default
		// onHandleIntent uses when the extra is absent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Stores a new loader in the field so a cancel can reach it, and returns a playlist only when
	 * loading neither failed nor was cancelled and the age passes; a failed or cancelled load
	 * returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAge 86,400,000 with a timestamp 90,000,000 ms before loadStart
					// gives age 90,000,000, which exceeds maxAge, so the status becomes STALE and
					// null is returned; a timestamp after loadStart gives a negative age, which is
					// also STALE unless maxAge is zero or less.
					long age = loadStart - loader.timestamp;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent's cancel
						// check and before currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}

	/**
	 * To allow interested user objects to pick up the prefix for checking what broadcast commands came in
	 *
	 * @return the prefix for all intents from the playlist manager for easier filtering
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/* package */static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename fails before any loader is made; otherwise the
	 * outcome is SAVED with a saved broadcast or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets a cancel mark this save's loader, though onDestroy
		// leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	private void setStatus(final PlaylistStatus s) {
		status = s;
		saveStatus(ACTION_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(final String key, final PlaylistStatus s) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcast that follows each setStatus call.
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which failure occurred; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}


		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * To check if the playlist is in the process of being expanded
	 *
	 * @param context the calling context
	 * @return whether we are expanding the playlist
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * To allow callers to use the playlist after it has been loaded
	 *
	 * @return the last loaded or expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * To check if the playlist is in the process of being loaded
	 *
	 * @param context the calling context
	 * @return whether loading/expanding is happening
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * To check if the playlist is in the process of being saved and potentially divided
	 *
	 * @param context the calling context
	 * @return whether saving/expanding is happening
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet, for example before the first request is
	 * handled.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper context) {
		// Restore preferences
		PlaylistStatus r = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(ACTION_STATUS)) {
			String s = settings.getString(ACTION_STATUS, PlaylistStatus.UNKNOWN.name());
			r = PlaylistStatus.valueOf(s);
		}
		return r;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any broadcast; every send in this class goes through this app-local
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels unfinished loading/expanding when the service goes down
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // if we were saving, don't interrupt even if quit
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is only the fallback for an absent extra; intents from createLoadIntent
				// always carry 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loaded = loadPlaylist(filename, maxAge);

				// Checked after loading returns, so a cancel that arrived mid-load turns even a
				// successfully read playlist into a CANCELLED_LOADING error, and currentPlaylist
				// keeps its old value.
				if (cancelled ||
						(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loaded != null) {
					if (loaded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loaded;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// The status explains the miss, such as STALE or NOT_FOUND, or still LOADING
					// when the loader failed without an exception.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}

				return;

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// Captured before expanding so the new playlist's id, name and settings come from
				// it and AudioService receives it after success, even though currentPlaylist is
				// then replaced.
				final Playlist original = currentPlaylist; // remember the one we're dividing up for later

				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
				} else if (original != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (expander != null) {
							// The four arrays go to expand in this order: files, titles resource,
							// descriptions resource, track types resource.
							final String[] files = resources.getStringArray(filesResId);
							final String[] tracks = resources.getStringArray(titlesResId);
							final String[] titles = resources.getStringArray(descResId);
							final String[] types = resources.getStringArray(typesResId);

							// The expanded playlist inherits folder, source, shuffle and repeat
							// settings from the original.
							expander.folder = original.folder;
							expander.source = original.source;
							expander.shuffleMode = original.shuffleMode;
							expander.repeatMode = original.repeatMode;
							expanded = expander.expand(files, tracks, titles, types).build();
						}
					}
				}
				// if the expanding was cancelled part way through, need to return to not-expanding nicely and without processing
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(original);
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving starts only after the expanded broadcast, so the stored status moves
					// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, original.id);
				}

				return;

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this intent is handled; null yields
				// ERROR_SAVING with an error broadcast.
				Playlist saved = currentPlaylist;
				savePlaylist(saved, filename);
				return;

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as the intent arrives, so it can mark a loader or
			// expander that the worker thread is still running; the intent is still passed on and
			// does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels a pending or running expander
				// again.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
