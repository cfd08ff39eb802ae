/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome through local broadcasts.
 * Progress is kept as a PlaylistStatus both in a volatile field and in SharedPreferences, so the
 * static isLoading, isExpanding and isSaving checks can read it from any Context without the
 * service instance. The loaded or expanded playlist is held in a static field that callers reach
 * through getCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread,
 * flagging the loader and expander that the worker thread checks once loading or expansion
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio106307_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; written by the loaded and expanded broadcasts
	 * and by setCurrentPlaylist, and read by the EXPAND and SAVE actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written on the main thread by onStartCommand and onDestroy and
	 * read on the worker thread in onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.action.LOAD", null, context,
			Radio106307_PlaylistManager.class);
		// Set extra data
		i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so a load started through
		// this intent reads the file whatever its timestamp.
		i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.";
	}

	/**
	 * EXPANDING also counts as loading, and isSaving below also returns true for EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist ap) {
		currentPlaylist = ap;
	}

	/**
	 * A missing key gives UNKNOWN; a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
			"com.mivorio.dev516441.app480089.Radio106307.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// Get the enum constant from its name
			ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN
				.name()));
		}
		return ps;
	}

	private void saveStatus(String key, PlaylistStatus ps) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, ps.name());
				// commit writes synchronously, so a static status check made after the following
				// broadcast sees the new value.
				spe.commit();
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step; the broadcast helpers read the field for their
	 * STATUS extra.
	 */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		saveStatus("STATUS", ps);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public Radio106307_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Radio106307_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
			final long maxAgeMillisecs = intent.getLongExtra(
				"com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// An empty or missing filename ends the load with ERROR_LOADING before any file
			// access.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Try to load playlist
			Playlist ap = loadPlaylist(filename, maxAgeMillisecs);
			// Checked only after loadPlaylist returns, so a cancel that arrives during the load
			// discards whatever was read.
			if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null
				&& playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result covers stale, missing, unreadable and failed loads; receivers tell
			// them apart by the STATUS extra.
			if (ap != null) {
				broadcastPlaylistLoaded(filename, ap);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else if ("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist ap = null;
			// Local copy, so a setCurrentPlaylist call during expansion does not change the
			// playlist being expanded.
			final Playlist currentAp = currentPlaylist;
			if (currentAp == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = currentAp.id;
			// Read the resource ids of the playlist arrays
			final int filesResId = intent.getIntExtra(
				"com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(
				"com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descsResId = intent.getIntExtra(
				"com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int typesResId = intent.getIntExtra(
				"com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
			// Expand playlist
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentAp.id);
			} else if (currentAp != null) {
				// Load playlist resources
				final Resources resources = this.getResources();
				if (resources != null) {
					// Load playlist resources
					playlistExpander = new Playlist.PlaylistExpander(currentAp.id, currentAp.name);
					if (playlistExpander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descsResId);
						final String[] types = resources.getStringArray(typesResId);
						// Expand
						playlistExpander.folder = currentAp.folder;
						playlistExpander.source = currentAp.source;
						playlistExpander.shuffleMode = currentAp.shuffleMode;
						playlistExpander.repeatMode = currentAp.repeatMode;
						ap = playlistExpander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// A cancel during expansion discards the built playlist even though expand returned.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;

			}
			if (ap != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currentAp);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Always true here, since a null result returned above.
			if (ap != null) {
				broadcastPlaylistExpanded(ap);
			}
			// Save playlist
			if (intent.getBooleanExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				false) && !"".equals(filename)) {
				savePlaylist(ap, filename);
			}
		} else if ("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
			// Saves the shared static playlist; if none is set, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// a load or expansion already running instead of waiting behind it.
		if (intent != null) {
			final String commandName = intent.getAction();
			if ("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.action.CANCEL".equals(commandName)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the current service
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches the empty CANCEL branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * While status is SAVING a running loader is left alone so the save is not cut short; a
	 * running or pending expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		// Cancel loader
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel expander
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ap = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is taken before loading, so age is measured from when the request was
				// handled.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null and leaves status at LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Check if playlist is up to date
					final long age = now - playlistLoader.timestamp;
					// Example: max age 1000 ms and a timestamp 1500 ms before now give age 1500,
					// which exceeds 1000, so the result is STALE and null; a timestamp after now
					// gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Record that the playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						ap = playlistLoader.readPlaylist(this);
						// Record that the playlist is loaded
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ap);
					}
				}
			} catch (FileNotFoundException fe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ap;
	}

	private void savePlaylist(Playlist ap, String filename) {
		boolean saved = false;
		// Null playlist, null filename and empty filename all skip saving and fall through to the
		// error report.
		if (ap != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(ap);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Every path that did not finish save, including an IOException, ends here with
		// ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist ap) {
		if (ap == null) {
			return;
		}
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.PLAYLIST_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is replaced before sending, so receivers calling getCurrentPlaylist
		// see the new one.
		currentPlaylist = ap;
		i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", ap.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist ap) {
		if (ap == null) {
			return;
		}
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = ap;
		i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", ap.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS", status.name());
		i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The STATUS extra reads the field, so callers set the error status first; null filename or id
	 * extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
